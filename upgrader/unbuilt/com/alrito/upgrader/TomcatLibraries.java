/*
 * Compares the jars installed in a server's lib folder with the jars packed in an upgrade zip, and
 * deletes installed jars that the zip supersedes. initTomcatLibraries and initZipFileLibraries
 * must run first; they fill the two lists by splitting each jar's file name into a name and a
 * LibraryVersion. Lookups return the oldest version among jars that share a name.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TomcatLibraries {

	public static class LibraryVersion {
		private String version;

		public static LibraryVersion empty() {
			return new LibraryVersion();
		}

		public LibraryVersion() {
			this("");
		}

		public LibraryVersion(String version) {
			this.version = version;
		}

		public static LibraryVersion create(String version) {
			return new LibraryVersion(version);
		}

		/**
		 * Returns null for an empty list; when two versions are equal, the earlier entry is kept.
		 */
		public static LibraryVersion selectOldest(List<LibraryVersion> versions) {
			LibraryVersion oldest = null;
			for (LibraryVersion version : versions) {
				if (oldest == null || version.isBefore(oldest.version)) {
					oldest = version;
				}
			}
			return oldest;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		/**
		 * Compares dotted versions part by part: parts that both parse as integers compare
		 * numerically and others as strings, so "2.10" is after "2.9" because 10 > 9. Null or
		 * empty sorts before any other value. When one version is a prefix of the other, the
		 * longer is later, so "1.2" comes before "1.2.1".
		 */
		public int compareTo(String other) {
			if (getVersion() == null || version.isEmpty()) {
				if (other == null || other.isEmpty()) {
					return 0;
				} else {
					return -1;
				}
			} else {
				if (other == null || other.isEmpty()) {
					return 1;
				}
				String[] otherParts = other.split("\\.");
				String[] myParts = getVersion().split("\\.");
				for (int i = 0; i < myParts.length; i++) {
					if (i >= otherParts.length) {
						return 1;
					}
					String mv = myParts[i];
					String ov = otherParts[i];
					int compare;
					if (tryParseInt(mv) != null && tryParseInt(ov) != null) {
						compare = tryParseInt(mv).compareTo(tryParseInt(ov));
					} else {
						compare = mv.compareTo(ov);
					}
					if (compare != 0) {
						return compare;
					}
				}
				return Integer.compare(myParts.length, otherParts.length);
			}
		}

		private Integer tryParseInt(String v) {
			try {
				return Integer.parseInt(v);
			} catch (Exception e) {
				return null;
			}
		}

		public boolean isBefore(String version) {
			return compareTo(version) < 0;
		}

		/**
		 * A null argument is compared as an empty version, which any non-empty version is after.
		 */
		public boolean isAfter(LibraryVersion version) {
			String str = "";
			if (version != null) {
				str = version.getVersion();
			}
			return isAfter(str);
		}

		public boolean isAfter(String version) {
			return compareTo(version) > 0;
		}

		public boolean isSameAs(String version) {
			return compareTo(version) == 0;
		}

		@Override
		public String toString() {
			return getVersion();
		}
	}

	public static class TomcatLib {
		private String name;
		private String fullPath;
		private String fileName;
		private LibraryVersion version;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public LibraryVersion getVersion() {
			return version;
		}

		public void setVersion(LibraryVersion version) {
			this.version = version;
		}

		public String getFullPath() {
			return fullPath;
		}

		public void setFullPath(String fullPath) {
			this.fullPath = fullPath;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		@Override
		public String toString() {
			return getFullPath() + ": " + getName() + "," + getVersion();
		}

		public boolean delete() {
			return new File(getFullPath()).delete();
		}
	}

	private List<TomcatLib> tomcatLibs;
	private List<TomcatLib> zipFileLibs;

	public LibraryVersion tomcatOldestVersionOf(String libName) {
		return oldestVersionOf(getTomcatLibs(), libName, false);
	}

	public LibraryVersion zipFileVersionOf(String libName) {
		return oldestVersionOf(getZipFileLibs(), libName, false);
	}

	/**
	 * Returns an empty version when the list is null or empty, or has no jar with that name. With
	 * several matches it either throws or returns the oldest; both callers ask for the oldest.
	 */
	private LibraryVersion oldestVersionOf(List<TomcatLib> libs, String libName,
			boolean exceptionIfMoreThanOneVersionExists) {
		if (libs == null || libs.isEmpty()) {
			return LibraryVersion.empty();
		}
		List<TomcatLib> lib = libs.stream()
				.filter(l -> l.getName() != null && l.getName().equals(libName)).collect(Collectors.toList());
		if (lib.isEmpty()) {
			return LibraryVersion.empty();
		} else if (lib.size() == 1) {
			return lib.get(0).getVersion();
		} else {
			if (exceptionIfMoreThanOneVersionExists) {
				throw new RuntimeException(MessageFormat.format(
						"More than one version of the library {0} exist, here they are {1}", libName, lib));
			} else {
				return LibraryVersion
						.selectOldest(lib.stream().map(TomcatLib::getVersion).collect(Collectors.toList()));
			}
		}
	}

	/**
	 * Deletes every installed jar whose parsed name matches, whatever its version; the boolean
	 * results of delete are discarded.
	 */
	public void deleteAllVersionsOfTomcatLibraryIfFound(String libName) {
		getTomcatLibs().stream().filter(l -> l.getName() != null && l.getName().equals(libName))
				.forEach(TomcatLib::delete);
	}

	public void deleteOldTomcatLibraries() {
		for (TomcatLib lib : getTomcatLibs()) {
			// A jar that is absent from the zip gets an empty zip version and is kept. A jar whose
			// file name has no hyphen has a null name, so it is never deleted.
			if (zipFileVersionOf(lib.getName()).isAfter(lib.getVersion())) {
				lib.delete();
			}
		}
	}

	public List<TomcatLib> getTomcatLibs() {
		return tomcatLibs;
	}

	public void setTomcatLibs(List<TomcatLib> tomcatLibs) {
		this.tomcatLibs = tomcatLibs;
	}

	public List<TomcatLib> getZipFileLibs() {
		return zipFileLibs;
	}

	public void setZipFileLibs(List<TomcatLib> zipFileLibs) {
		this.zipFileLibs = zipFileLibs;
	}

	public void initTomcatLibraries(String tomcatFolder) {
		File libFolder = new File(new File(tomcatFolder), "lib");
		// Replaces the installed list with one entry for each direct child of <tomcatFolder>/lib
		// whose name ends in .jar, ignoring case.
		this.tomcatLibs = Arrays.stream(libFolder.listFiles())
				.filter(file -> file.getName().toLowerCase().endsWith(".jar")).map(TomcatLibraries::toLib)
				.collect(Collectors.toList());

	}

	public void initZipFileLibraries(String zipFilePath) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
			// The list is created only after the zip opens, so a failed open leaves the previous
			// list in place.
			zipFileLibs = new ArrayList<>();
			// get the zipped file list entry
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.getName().toLowerCase().endsWith(".jar")) {
					this.zipFileLibs.add(toLib(ze));
				}
			}
			zis.closeEntry();
		}
	}

	private static TomcatLib toLib(File file) {
		TomcatLib lib = new TomcatLib();
		lib.setFullPath(file.getAbsolutePath());
		fileToLib(file, lib);
		return lib;
	}

	private static TomcatLib toLib(ZipEntry entry) {
		File file = new File(entry.getName());
		TomcatLib lib = new TomcatLib();
		lib.setFullPath("zip://" + entry.getName());
		fileToLib(file, lib);
		return lib;
	}

	/**
	 * Splits at the last hyphen and drops the final four characters as the extension, e.g.
	 * "commons-io-2.11.0.jar" gives name "commons-io" and version "2.11.0". With no hyphen, both
	 * name and version stay null.
	 */
	private static void fileToLib(File file, TomcatLib lib) {
		lib.setFileName(file.getName());
		int versionSeparator = lib.getFileName().lastIndexOf("-");
		if (versionSeparator >= 0) {
			lib.setName(lib.getFileName().substring(0, versionSeparator));
			lib.setVersion(LibraryVersion
					.create(lib.getFileName().substring(versionSeparator + 1, lib.getFileName().length() - 4)));
		}
	}

	/**
	 * Prints the libraries parsed from a fixed server folder and zip file, zip entries first.
	 */
	public static void main(String[] args) throws IOException {
		TomcatLibraries libraries = new TomcatLibraries();
		libraries.initTomcatLibraries("C:\\Program Files\\Apache Software Foundation\\Tomcat 9.0");
		libraries.initZipFileLibraries("C:\\Users\\sampleuser\\Downloads\\extras.zip");
		libraries.zipFileLibs.forEach(System.out::println);
		libraries.tomcatLibs.forEach(System.out::println);
	}

}
