/*
 * Compares the jars in a Tomcat installation's lib folder with the jars inside an upgrade zip, and
 * deletes installed jars that the zip supersedes. initTomcatLibraries and initZipFileLibraries
 * fill the two lists by splitting each jar file name at its last hyphen into a name and a dotted
 * version. The query and delete methods then match entries by equal name, substring or prefix.
 * deleteOldTomcatLibraries needs the Tomcat list loaded first, and deletes a jar only when the zip
 * holds a strictly newer version under exactly the same name.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TomcatLibraries {
	/**
	 * The delete methods iterate this list directly, so it must be set before they run; the
	 * version queries treat null as no match.
	 */
	private List<TomcatLib> tomcatLibs;
	private List<TomcatLib> zipFileLibs;

	public LibraryVersion tomcatOldestVersionOf(String libName) {
		return oldestVersionOf(getTomcatLibs(), libName, false);
	}
	
	public LibraryVersion tomcatOldestVersion_nameContains(String libName) {
		return oldestVersionOf_(getTomcatLibs(), libName, false, String::contains);
	}
	
	public LibraryVersion tomcatOldestVersion_nameStartsWith(String libName) {
		return oldestVersionOf_(getTomcatLibs(), libName, false, String::startsWith);
	}
	
	public LibraryVersion zipFileVersionOf(String libName) {
		return oldestVersionOf(getZipFileLibs(), libName, false);
	}

	private LibraryVersion oldestVersionOf(List<TomcatLib> libs, String libName, boolean exceptionIfMoreThanOneVersionExists) {
		return oldestVersionOf_(libs, libName, exceptionIfMoreThanOneVersionExists, String::equals);
	}

	/**
	 * Applies comparator to (library name, libName): with String::startsWith and libName
	 * "tomcat-", "tomcat-jdbc" matches. Libraries without a name are skipped. Null or empty input
	 * and no match both give an empty version, and one match returns its version directly. Several
	 * matches return the oldest, unless the flag asks for an exception.
	 */
	private LibraryVersion oldestVersionOf_(List<TomcatLib> libs, String libName, boolean exceptionIfMoreThanOneVersionExists, BiFunction<String, String, Boolean> comparator) {
		if(libs == null || libs.isEmpty()) 
			return LibraryVersion.empty();
		
		List<TomcatLib> matches = libs.stream().filter(
				l -> l.getName() != null && comparator.apply(l.getName(), libName)).collect(Collectors.toList());
		
		if(matches.isEmpty())
			return LibraryVersion.empty();
		
		if(matches.size() == 1)
			return matches.get(0).getVersion();
			
		if(exceptionIfMoreThanOneVersionExists)
			throw new RuntimeException(MessageFormat.format("More than one version of the library {0} exist, here they are {1}", libName, matches));
		
		return LibraryVersion.selectOldest(matches.stream().map(TomcatLib::getVersion).collect(Collectors.toList()));
	}
	
	/**
	 * The boolean from each delete is discarded, so a file that cannot be removed is passed over
	 * silently.
	 */
	public void deleteAllVersionsOfTomcatLibraryIfFound(String libName) {
		getTomcatLibs().stream().filter(l -> l.getName() != null && l.getName().equals(libName))
			.forEach(TomcatLib::delete);
	}
	
	public void deleteAllVersionsOfTomcatLibraryIfFound_nameContains(String libName) {
		getTomcatLibs().stream().filter(l -> l.getName() != null && l.getName().contains(libName))
			.forEach(TomcatLib::delete);
	}
	public void deleteAllVersionsOfTomcatLibraryIfFound_nameStartsWith(String libName) {
		getTomcatLibs().stream().filter(l -> l.getName() != null && l.getName().startsWith(libName))
			.forEach(TomcatLib::delete);
	}
	
	/**
	 * Looks up the zip jar with exactly the same name. When there is none, the zip version is
	 * empty, isAfter returns false and the file stays. Example: installed 9.0.8 against zip 9.0.10
	 * compares 10 > 9 at the third segment, so the installed jar is deleted.
	 */
	public void deleteOldTomcatLibraries() {
		for (TomcatLib lib : getTomcatLibs()) {
			LibraryVersion zipFileVersion = zipFileVersionOf(lib.getName());
			if(zipFileVersion.isAfter(lib.getVersion())) {
				lib.delete();
			}
		}
	}
	public static class LibraryVersion{
		private String version;

		public static LibraryVersion create(String version) {
			return new LibraryVersion(version);
		}
		
		public static LibraryVersion empty() {
			return new LibraryVersion();
		}
		
		/**
		 * Replaces the current pick only when a later version is strictly before it, so ties keep
		 * the earliest entry; an empty list yields null.
		 */
		public static LibraryVersion selectOldest(List<LibraryVersion> versions) {
			LibraryVersion oldest = null;
			for (LibraryVersion version : versions) {
				if(oldest == null || version.isBefore(oldest.version)) {
					oldest = version;
				}
			}
			return oldest;
		}
		
		public LibraryVersion() {
			this("");
		}
		
		public LibraryVersion(String version) {
			super();
			this.version = version;
		}
		public String getVersion() {
			return version;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		/**
		 * Splits on literal dots and compares segment by segment: segments that both parse as ints
		 * compare numerically, otherwise as strings. Example: 9.0.10 vs 9.0.9 gives 10 > 9,
		 * positive. With 1.2 vs 1.2.0 the shared segments tie, so the one with fewer segments, 2
		 * against 3, is smaller.
		 */
		public int compareTo(String version2) {
			// Both empty are equal; only this one empty is smaller; only the argument empty is
			// larger.
			if(getVersion() == null || version.isEmpty()) {
				if(version2 == null || version2.isEmpty()) return 0; else return -1;  
			}
			
			if(version2 == null || version2.isEmpty()) {
				return 1;
			}
			String[] v2 = version2.split("\\.");
			String[] v1 = getVersion().split("\\.");
			
			for(int i = 0; i < v1.length && i < v2.length; i++) {
				String sV1 = v1[i];
				String sV2 = v2[i];
				int compare;
				if(tryParseInt(sV1) != null && tryParseInt(sV2) != null) {
					compare = tryParseInt(sV1).compareTo(tryParseInt(sV2));
				} else {
					compare = sV1.compareTo(sV2);
				}
				
				if(compare != 0) return compare;
			}
			
			return Integer.compare(v1.length, v2.length);
		}
		private Integer tryParseInt(String v) {
			try { return Integer.parseInt(v);
			} catch (Exception e) { return null; }
		}
		public boolean isBefore(String version2) {
			return compareTo(version2) < 0;
		}
		/**
		 * A null argument counts as an empty version, so any non-empty version is after it.
		 */
		public boolean isAfter(LibraryVersion version) {
			String str = "";
			if(version != null) 
				str = version.getVersion();
			return isAfter(str);
		}
		public boolean isAfter(String version2) {
			return compareTo(version2) > 0;
		}
		public boolean isSameAs(String version2) {
			return compareTo(version2) == 0;
		}
		
		public boolean isEmpty() {
			return version == null || version.isEmpty();
		}
		
		public boolean exists() {
			return ! isEmpty();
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
			return getFullPath()+": " + getName() + "," + getVersion();
		}
		public boolean delete() {
			return new File(getFullPath()).delete();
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
	
	/**
	 * Keeps files ending in .jar in any letter case and records absolute paths, so delete does not
	 * depend on the working directory.
	 */
	public void initTomcatLibraries(String tomcatFolder) {
		File libFolder = new File(new File(tomcatFolder), "lib");
		tomcatLibs = Arrays.stream(libFolder.listFiles()).filter(file -> file.getName().toLowerCase().endsWith(".jar"))
				.map(TomcatLibraries::toLib).collect(Collectors.toList());
	}
	
	/**
	 * Reads the whole zip in order and collects each entry ending in .jar, at any depth; each call
	 * replaces the list.
	 */
	public void initZipFileLibraries(String zipFilePath) throws IOException {
		try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zipFilePath))) {
			ZipEntry entry = null;  
			zipFileLibs = new ArrayList<TomcatLibraries.TomcatLib>();
			while((entry = zipStream.getNextEntry()) != null) {
				if(entry.getName().toLowerCase().endsWith(".jar")) {
					zipFileLibs.add(toLib(entry));
				}
			}
			zipStream.closeEntry();  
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
	 * Splits at the last hyphen: servlet-api-4.0.1.jar gives name servlet-api and version 4.0.1,
	 * with the final four characters, the .jar suffix both scans require, dropped. A name without
	 * a hyphen leaves name and version null.
	 */
	private static void fileToLib(File file, TomcatLib lib) {
		lib.setFileName(file.getName());
		int versionSeparator = lib.getFileName().lastIndexOf("-");
		if(versionSeparator >= 0) {
			lib.setName( lib.getFileName().substring(0,versionSeparator) );
			lib.setVersion(LibraryVersion.create(lib.getFileName().substring(versionSeparator+1, lib.getFileName().length()-4)) );
		}
	}

	/**
	 * Runs both scans on fixed local paths and prints each entry found, zip entries first.
	 */
	public static void main(String[] args) throws IOException {
		TomcatLibraries libraries = new TomcatLibraries();
		libraries.initTomcatLibraries("C:\\Program Files\\Apache Software Foundation\\Tomcat 9.0");
		libraries.initZipFileLibraries("C:\\Users\\jdoe\\Downloads\\extras.zip");
		libraries.zipFileLibs.forEach(System.out::println);
		libraries.tomcatLibs.forEach(System.out::println);
	}
}
