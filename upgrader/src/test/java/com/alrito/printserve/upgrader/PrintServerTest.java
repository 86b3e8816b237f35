/*
 * Runs the Upgrader main class in a child JVM as a printing-server upgrade, with a home folder
 * that already holds the server jar and its lib folder, and checks which command it hands to cmd.
 */
package com.alrito.printserve.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrito.upgrader.ChildJvm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintServerTest {

	@TempDir
	Path dir;

	@Test
	void anInstalledPrintingServerIsStartedWithoutDownloading() throws Exception {
		Path installed = Files.createDirectories(dir.resolve("home/nama-printing-server/lib"));
		Path jar = Files.createFile(installed.resolveSibling("printing-server-0.0.1-SNAPSHOT-jfx.jar"));
		Files.createFile(installed.resolve("jasperreports-6.21.4.jar"));
		// a cmd that writes down how it was called
		Path bin = Files.createDirectories(dir.resolve("bin"));
		// A POSIX shell script named cmd, put first on PATH, writes its arguments to cmd.txt; the
		// permission call that follows needs a POSIX file system.
		Files.writeString(bin.resolve("cmd"), "#!/bin/sh\necho \"$@\" > \"" + dir.resolve("cmd.txt") + "\"\n");
		Files.setPosixFilePermissions(bin.resolve("cmd"), PosixFilePermissions.fromString("rwxr-xr-x"));

		ChildJvm.Result result = ChildJvm.run(Files.createDirectories(dir.resolve("run")), "",
				Map.of("PATH", bin + ":" + System.getenv("PATH")),
				List.of("-Duser.home=" + dir.resolve("home"), "-Dupgrader-type=printing-server"),
				"com.alrito.upgrader.Upgrader");

		assertEquals(0, result.exitCode(), result.output());
		// echo joins the arguments with single spaces and adds the trailing newline.
		assertEquals("/c start javaw -jar " + jar + "\n", Files.readString(dir.resolve("cmd.txt")));
	}
}
