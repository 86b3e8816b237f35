/*
 * Tests moving site files from a Tomcat 9 folder to a Tomcat 10 folder and adding JVM options to
 * the Tomcat 10 service. Each Tomcat folder gets bin/<service>.exe copied from
 * ../stubs/tomcat-service-wrapper, and the tests check that program's effect through
 * bin/<service>.exe.settings. Around every test, System.in is swapped for a stream that fails on
 * every read and restored afterwards.
 */
package com.alrito.upgrader.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrito.upgrader.ChildJvm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs on Linux, with the service-wrapper stand-in as each Tomcat's bin/Tomcat*.exe.
 */
class Tomcat10MigratorTest {

	@TempDir
	Path dir;

	/**
	 * Saved so restoreConsole can put it back after each test.
	 */
	private final InputStream console = System.in;

	/**
	 * Without a console (javaw), migrate leaves the upgrade itself to the caller.
	 */
	@BeforeEach
	void noConsole() {
		// Both read and available throw, so any attempt to read the console fails at once.
		System.setIn(new InputStream() {
			public int read() throws IOException {
				throw new IOException("no console");
			}

			public int available() throws IOException {
				throw new IOException("no console");
			}
		});
	}

	@AfterEach
	void restoreConsole() {
		System.setIn(console);
	}

	private Path tomcat(String name, String service) throws IOException {
		Path tomcat = ChildJvm.tomcat(dir.resolve(name), "customer=acme", "tomcatservice=" + service);
		Path bin = Files.createDirectories(tomcat.resolve("bin"));
		// COPY_ATTRIBUTES keeps the source file's permissions, including the executable bit.
		Files.copy(Path.of("../stubs/tomcat-service-wrapper"), bin.resolve(service + ".exe"), StandardCopyOption.COPY_ATTRIBUTES);
		// An empty companion file, present only by name.
		Files.createFile(bin.resolve(service + "w.exe"));
		return tomcat;
	}

	private static String settings(Path tomcat, String service) throws IOException {
		// The file under test is bin/<service>.exe.settings.
		return Files.readString(tomcat.resolve("bin/" + service + ".exe.settings"));
	}

	@Test
	void migrateMovesTheSiteFilesAndAddsTheAgentOnce() throws Exception {
		Path tomcat9 = tomcat("tomcat9", "Tomcat9");
		Files.writeString(tomcat9.resolve("conf/context.xml"), "<Context/>");
		Files.writeString(tomcat9.resolve("lib/nc.jars"), "licence");
		Path tomcat10 = tomcat("tomcat10", "Tomcat10");
		// Removed so the moved nama.properties from tomcat9 can be told apart.
		Files.delete(tomcat10.resolve("lib/nama.properties"));
		// The same current library versions for which ExtrasOnlyUpgraderTest sees no extras
		// prompt.
		for (String jar : new String[] { "mssql-jdbc-12.2.0.jre11.jar", "jasperreports-6.21.4.jar", "poi-5.2.3.jar", "batik-bridge-1.17.jar" }) {
			Files.createFile(tomcat10.resolve("lib").resolve(jar));
		}
		// Written next to both Tomcat folders; the assertion below expects this exact path in the
		// javaagent option.
		Path agent = Files.writeString(dir.resolve("spring-instrument-6.1.10.jar"), "agent");

		Tomcat10Migrator.migrate(tomcat9.toString(), tomcat10.toString());

		for (String moved : new String[] { "conf/context.xml", "lib/nc.jars", "lib/nama.properties" }) {
			assertFalse(Files.exists(tomcat9.resolve(moved)), moved);
			assertTrue(Files.exists(tomcat10.resolve(moved)), moved);
		}
		// Tomcat 9's service is set to manual start.
		assertEquals("Startup=manual\n", settings(tomcat9, "Tomcat9"));
		assertEquals("JvmOptions9=-javaagent:" + agent + "\n", settings(tomcat10, "Tomcat10"));

		Tomcat10Migrator.addSpringInstrumentAsJavaAgentToTomcatJvmOptions9IfNeeded(tomcat10.toFile());
		// A second call leaves the line unchanged, so the agent is not added twice.
		assertEquals("JvmOptions9=-javaagent:" + agent + "\n", settings(tomcat10, "Tomcat10"));
	}

	@Test
	void theOptionAddersEachAddTheirOption() throws Exception {
		String tomcat = tomcat("tomcat10", "Tomcat10").toString();

		assertEquals(0, Tomcat10Migrator.addXXOmitStackTraceInFastThrow(tomcat));
		assertEquals(0, Tomcat10Migrator.addUserLanguageUS(tomcat));
		assertEquals(0, Tomcat10Migrator.addForceURLConnectionConduit(tomcat));

		// The options are joined with ';' in the order the calls were made.
		assertEquals("-XX:-OmitStackTraceInFastThrow;-Duser.language=en;" + Tomcat10Migrator.FORCE_URL_CONNECTION_CONDUIT_OPTION,
				TomcatExeArgsParser.fetchAndParse(tomcat).getJvmOptions());
	}

	@Test
	void aFolderWithoutLibConfAndWebappsIsNotMigrated() throws Exception {
		Path tomcat9 = tomcat("tomcat9", "Tomcat9");
		// Only lib exists, without conf or webapps.
		Path notTomcat = Files.createDirectories(dir.resolve("other/lib"));

		// The parent "other" is given as the target, not lib.
		Tomcat10Migrator.migrate(tomcat9.toString(), notTomcat.getParent().toString());

		// Nothing is moved and Tomcat 9's service is left as it was.
		assertTrue(Files.exists(tomcat9.resolve("lib/nama.properties")));
		assertFalse(Files.exists(tomcat9.resolve("bin/Tomcat9.exe.settings")));
	}
}
