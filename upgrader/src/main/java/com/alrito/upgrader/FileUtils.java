package com.alrito.upgrader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	public static void unZipIt(File zipFile, File outputFolder) throws IOException {
		unZipIt(zipFile, outputFolder.getAbsolutePath(), "");
	}

	/**
	 * Extracts the entries under root into outputFolder, with root cut from their names. Entries
	 * whose full name starts with one of the skipped prefixes are left out.
	 */
	public static void unZipIt(File zipFile, String outputFolder, String root, String... skipped) throws IOException {
		String prefix = root.isEmpty() || root.endsWith("/") ? root : root + "/";
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				if (!name.startsWith(prefix) || name.equals(prefix) || isSkipped(name, skipped)) {
					continue;
				}
				Path target = Paths.get(outputFolder, name.substring(prefix.length()));
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static boolean isSkipped(String name, String... skipped) {
		for (String s : skipped) {
			if (name.startsWith(s)) {
				return true;
			}
		}
		return false;
	}

	public static void deleteDir(File folder) {
		deleteDir(folder, false);
	}

	/**
	 * Removes everything below the folder, and the folder too unless keepFolder. A missing folder
	 * is left alone.
	 */
	public static void deleteDir(File folder, boolean keepFolder) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child, false);
			}
		}
		if (!keepFolder) {
			folder.delete();
		}
	}

	/**
	 * Whether the file can be written; a file created to find out is removed again.
	 */
	public static boolean testWrite(Path file) {
		if (Files.exists(file)) {
			return Files.isWritable(file);
		}
		try {
			Files.createFile(file);
			Files.delete(file);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void copy(Path source, Path target) throws IOException {
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Bytes that are not UTF-8 become replacement characters instead of failing the read.
	 */
	public static List<String> readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).lines().toList();
	}
}
