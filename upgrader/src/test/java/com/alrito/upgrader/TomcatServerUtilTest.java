/*
 * Checks that log cleanup is added to a minimal server.xml and logging.properties, and that
 * isLogCleanupConfigured reports false before configureLogCleanup runs and true after it.
 */
package com.alrito.upgrader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatServerUtilTest {

	@TempDir
	Path tomcat;

	@Test
	void logCleanupIsAddedToTheAccessLogAndEveryFileHandler() throws Exception {
		Path conf = Files.createDirectories(tomcat.resolve("conf"));
		// The access log valve already has a directory attribute, and maxDays is expected to
		// follow it.
		Files.writeString(conf.resolve("server.xml"), "<Valve className=\"org.apache.catalina.valves.AccessLogValve\" directory=\"logs\"/>");
		// Two handlers, each named with its own numbered prefix, so both must receive a maxDays
		// line.
		Files.writeString(conf.resolve("logging.properties"), "1catalina.org.apache.juli.AsyncFileHandler.prefix = catalina.\n"
				+ "2localhost.org.apache.juli.AsyncFileHandler.prefix = localhost.\n");
		assertFalse(TomcatServerUtil.isLogCleanupConfigured(tomcat.toString()));

		TomcatServerUtil.configureLogCleanup(tomcat.toString());

		// Access logs keep 2 days.
		assertTrue(Files.readString(conf.resolve("server.xml")).contains("directory=\"logs\" maxDays=\"2\""));
		String logging = Files.readString(conf.resolve("logging.properties"));
		// Each handler keeps 5 days, under its own prefixed key.
		assertTrue(logging.contains("1catalina.org.apache.juli.AsyncFileHandler.maxDays = 5"), logging);
		assertTrue(logging.contains("2localhost.org.apache.juli.AsyncFileHandler.maxDays = 5"), logging);
		assertTrue(TomcatServerUtil.isLogCleanupConfigured(tomcat.toString()));
	}
}
