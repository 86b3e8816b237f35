/*
 * Checks the version ordering of LibraryVersion and how TomcatLibraries splits jar file names into
 * a name and a version. The second test lists real empty files in a temporary lib folder.
 */
package com.alrito.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrito.upgrader.TomcatLibraries.LibraryVersion;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatLibrariesTest {

	@TempDir
	Path tomcat;

	@Test
	void versionsCompareByNumberThenByLength() {
		// 10 beats 9 because both parts parse as integers; compared as text, "10" would come
		// first.
		assertTrue(LibraryVersion.create("9.0.10").isAfter("9.0.9"));
		// The prefixes are equal, so the longer version is the later one.
		assertTrue(LibraryVersion.create("1.2").isBefore("1.2.0"));
		assertTrue(LibraryVersion.empty().isBefore("0.1"));
		assertTrue(LibraryVersion.create("4.0").isSameAs("4.0"));
	}

	@Test
	void theOldestVersionOfALibraryIsFoundByItsName() throws Exception {
		Files.createDirectories(tomcat.resolve("lib"));
		// Names are cut at the last '-', which gives "poi", "poi", "poi-ooxml", and "tomcat" with
		// version "jdbc".
		for (String jar : new String[] { "poi-4.0.1.jar", "poi-3.16.jar", "poi-ooxml-3.7.jar", "tomcat-jdbc.jar" }) {
			Files.createFile(tomcat.resolve("lib").resolve(jar));
		}
		TomcatLibraries libraries = new TomcatLibraries();
		libraries.initTomcatLibraries(tomcat.toString());

		// 3 is less than 4, so 3.16 is older than 4.0.1.
		assertEquals("3.16", libraries.tomcatOldestVersionOf("poi").getVersion());
		// Of the parsed names, only "poi-ooxml" begins with "poi-".
		assertEquals("3.7", libraries.tomcatOldestVersion_nameStartsWith("poi-").getVersion());
		// No jar is named "tomcat-jdbc" after the split, so the result is an empty version.
		assertTrue(libraries.tomcatOldestVersionOf("tomcat-jdbc").isEmpty());
	}
}
