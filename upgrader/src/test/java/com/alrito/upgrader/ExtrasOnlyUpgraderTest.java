/*
 * Runs the extras-only upgrade in a child JVM whose working folder is a prepared Tomcat folder,
 * then checks what that folder holds afterwards. Each test builds the folder through
 * tomcatWithLibs, so lib holds nama.properties plus the named empty jars, and conf holds only
 * CONTEXT. One test feeds a built zip and checks that libraries are replaced and the connection
 * URL is rewritten. The other starts from current jars and expects no prompt and an unchanged
 * context.
 */
package com.alrito.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The extras-only pass, started from inside the Tomcat folder; offline, the extras zip is the
 * path typed at the prompt.
 */
class ExtrasOnlyUpgraderTest {

	/**
	 * The url has no encryption settings, so the first test can see them appended and the second
	 * can compare the whole file unchanged.
	 */
	private static final String CONTEXT = "<Context><Resource name=\"jdbc/nama\" url=\"jdbc:sqlserver://db;databaseName=nama\"/></Context>";

	@TempDir
	Path dir;

	/**
	 * The jars are empty files; only their names matter, because the upgrader reads name and
	 * version from the file name.
	 */
	private Path tomcatWithLibs(String... jars) throws IOException {
		Path tomcat = ChildJvm.tomcat(dir.resolve("tomcat"), "customer=acme", "tomcatservice=tomcat9");
		Files.writeString(tomcat.resolve("conf/context.xml"), CONTEXT);
		for (String jar : jars) {
			Files.createFile(tomcat.resolve("lib").resolve(jar));
		}
		return tomcat;
	}

	private static Set<String> list(Path folder) throws IOException {
		try (var files = Files.list(folder)) {
			return files.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	@Test
	void oldLibrariesAreReplacedFromTheExtrasZip() throws Exception {
		// Two old SQL Server drivers, plus one library that has no counterpart in the zip.
		Path tomcat = tomcatWithLibs("mssql-jdbc-9.2.1.jre8.jar", "sqljdbc-4.0.jar", "commons-io-2.11.0.jar");
		Path extras = dir.resolve("extras.zip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(extras))) {
			// Only the first entry sits under tomcat-server/lib. The assertions below expect that
			// jar alone to reach lib, with server.xml, the dev-deps jar and readme.txt left out.
			for (String entry : new String[] { "extras/tomcat-server/lib/mssql-jdbc-12.2.0.jre11.jar",
					"extras/tomcat-server/conf/server.xml", "extras/dev-deps/junit-4.13.jar", "readme.txt" }) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes());
			}
		}

		ChildJvm.Result result = ChildJvm.run(tomcat, extras + "\n", "com.alrito.upgrader.ExtrasOnlyUpgrader");

		assertTrue(result.output().contains("Exiting because handle-extras-only was specified"), result.output());
		assertEquals(0, result.exitCode());
		assertTrue(Files.readString(tomcat.resolve("conf/context.xml"))
				.contains("url=\"jdbc:sqlserver://db;databaseName=nama;encrypt=true;trustServerCertificate=true;\""));
		// Both old drivers are gone, and commons-io stays because the zip holds no newer copy of
		// it.
		assertEquals(Set.of("nama.properties", "mssql-jdbc-12.2.0.jre11.jar", "commons-io-2.11.0.jar"), list(tomcat.resolve("lib")));
		assertEquals(Set.of("context.xml"), list(tomcat.resolve("conf")));
		assertEquals(Set.of("lib", "conf", "webapps"), list(tomcat));
	}

	@Test
	void currentLibrariesNeedNoExtrasAndKeepTheContext() throws Exception {
		Path tomcat = tomcatWithLibs("mssql-jdbc-12.2.0.jre11.jar", "jasperreports-6.21.4.jar", "poi-5.2.3.jar",
				"batik-bridge-1.17.jar");

		// With empty input, any prompt would read end of stream, so the assertions below also show
		// that no prompt was printed.
		ChildJvm.Result result = ChildJvm.run(tomcat, "", "com.alrito.upgrader.ExtrasOnlyUpgrader");

		assertFalse(result.output().contains("Please Specify Extras file path"), result.output());
		assertTrue(result.output().contains("Exiting because handle-extras-only was specified"), result.output());
		assertEquals(CONTEXT, Files.readString(tomcat.resolve("conf/context.xml")));
	}
}
