/*
 * Checks two upgrade steps by their visible effects: a line received on a listening socket, and
 * the set of files that an extraction leaves in a JUnit temp folder.
 */
package com.alrito.pos.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrito.upgrader.FileUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The POS upgrade's steps that need no window: the running POS is told to shut down, and the
 * release's pos/app is unpacked into the POS folder.
 */
class POSUpgraderTest {

	@TempDir
	Path dir;

	@Test
	void theRunningPosIsToldToShutDown() throws Exception {
		// Port 9999 must be free, and the test passes only if shutDownRunningInstance connects to
		// this port and sends a line.
		try (ServerSocket pos = new ServerSocket(9999)) {
			// Accepting off the test thread keeps the call below from blocking, and an exception's
			// text is returned so it shows up in the assertion's failure message.
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try (Socket client = pos.accept()) {
					return new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
				} catch (Exception e) {
					return e.toString();
				}
			});

			POSUpgrader.shutDownRunningInstance();

			assertEquals("SHUTDOWN-POS", received.get(30, TimeUnit.SECONDS));
		}
	}

	@Test
	void theReleaseAppIsUnpackedIntoThePosFolder() throws Exception {
		Path release = dir.resolve("pos5.2.zip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(release))) {
			for (String entry : new String[] { "pos/app/pos-0.0.1-SNAPSHOT-jfx.jar", "pos/app/lib/javafx-base.jar", "pos/readme.txt" }) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes());
			}
		}
		Path folder = Files.createDirectories(dir.resolve("pos"));

		// unZipIt appends a slash to the root, so only names under pos/app/ are extracted, with
		// that prefix cut: pos/app/lib/javafx-base.jar lands at lib/javafx-base.jar and
		// pos/readme.txt is skipped.
		FileUtils.unZipIt(release.toFile(), folder.toString(), "pos/app");

		try (var files = Files.walk(folder)) {
			assertEquals(Set.of("pos-0.0.1-SNAPSHOT-jfx.jar", "lib/javafx-base.jar"), files.filter(Files::isRegularFile)
					.map(p -> folder.relativize(p).toString()).collect(Collectors.toSet()));
		}
		// Each entry holds its own name as bytes, so reading the file back shows which entry
		// reached this path.
		assertEquals("pos/app/lib/javafx-base.jar", Files.readString(folder.resolve("lib/javafx-base.jar")));
	}
}
