/*
 * Runs the upgrader as a child JVM against a prepared Tomcat folder and checks its output, its
 * exit code and the files it writes. Two tests start an in-process HTTP server on loopback port
 * 7575 that records every request URI and refuses every key, and the child is pointed at it with
 * use-local-host-for-nlm. The stored URIs show which licence calls were made and in what order.
 * Every test creates the run folder before starting the child, because it becomes the child's
 * working directory.
 */
package com.alrito.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ERP upgrade, run as `java -jar nama-upgrader.jar <tomcat folder>`, up to the licence check.
 */
class UpgraderTest {

	@TempDir
	Path dir;

	/**
	 * Null in tests that do not start it.
	 */
	private HttpServer licenceServer;

	/**
	 * The server's handler thread appends while the test thread reads, so the list must be safe
	 * for concurrent use.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();

	/**
	 * A licence server on http://localhost:7575 (use-local-host-for-nlm) that refuses every key.
	 */
	private void startRefusingLicenceServer() throws IOException {
		// The port is fixed at 7575, so only one such server can run at a time.
		licenceServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7575), 0);
		licenceServer.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			// fetchsubservers gets an empty body; every other operation gets the refusal text.
			byte[] answer = (exchange.getRequestURI().getQuery().contains("fetchsubservers") ? ""
					: "invalid - refused by the test").getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		licenceServer.start();
	}

	@AfterEach
	void stopLicenceServer() {
		if (licenceServer != null) {
			licenceServer.stop(0);
		}
	}

	/**
	 * The Tomcat folder is the only argument; use-local-host-for-nlm sends licence calls to the
	 * loopback server.
	 */
	private ChildJvm.Result upgrade(String input, Path tomcat) throws Exception {
		return ChildJvm.run(dir.resolve("run"), input, Map.of(), List.of("-Duse-local-host-for-nlm=true"),
				"com.alrito.upgrader.Upgrader", tomcat.toString());
	}

	@Test
	void stopsWhenNoCustomerIsDefined() throws Exception {
		Files.createDirectories(dir.resolve("run"));
		// nama.properties has no customer line.
		ChildJvm.Result result = upgrade("\n", ChildJvm.tomcat(dir.resolve("tomcat"), "tomcatservice=tomcat9"));

		assertTrue(result.output().contains("Please define customer name in nama.properties"), result.output());
		assertEquals(1, result.exitCode());
	}

	@Test
	void aTypedKeyGoesToTheLicenceServerAndItsRefusalEndsTheRun() throws Exception {
		startRefusingLicenceServer();
		Files.createDirectories(dir.resolve("run"));
		Path tomcat = ChildJvm.tomcat(dir.resolve("tomcat"), "customer=acme", "tomcatservice=tomcat9");
		// an unreadable licence file counts as no licence
		Files.writeString(tomcat.resolve("lib/nc.jars"), "not a licence");

		// The typed key is followed by a newline to end the prompt's line.
		ChildJvm.Result result = upgrade("key-42\n", tomcat);

		assertTrue(result.output().contains("There is no licence defined"), result.output());
		assertTrue(result.output().contains("Key invalid - Reason: invalid - refused by the test"), result.output());
		// A single validatekey call carrying the key without its newline.
		assertEquals(List.of("/nlm/nlm?operation=validatekey&key=key-42"), requests);
		assertEquals(255, result.exitCode());
	}

	@Test
	void anEmptyAnswerRequestsAKeyForTheCustomer() throws Exception {
		startRefusingLicenceServer();
		Files.createDirectories(dir.resolve("run"));
		Path tomcat = ChildJvm.tomcat(dir.resolve("tomcat"), "customer=acme", "tomcatservice=tomcat9");

		// An empty line is the empty answer to the key prompt.
		ChildJvm.Result result = upgrade("\n", tomcat);

		assertTrue(result.output().contains("Could not request a key, reason: invalid - refused by the test"), result.output());
		// Subservers are fetched first. The empty answer leaves ss empty in the key request that
		// follows.
		assertEquals(List.of("/nlm/nlm?operation=fetchsubservers&cst=acme",
				"/nlm/nlm?operation=externalrequestkey&cst=acme&ss=&ioru=upgrader"), requests);
		// A refused request writes no licence file.
		assertFalse(Files.exists(tomcat.resolve("lib/nc.jars")));
	}

	@Test
	void withoutAdminRightsItWritesTheElevatedRunnerAndExits() throws Exception {
		Path run = Files.createDirectories(dir.resolve("run"));
		Path tomcat = ChildJvm.tomcat(dir.resolve("tomcat"), "customer=acme", "tomcatservice=tomcat9");

		// The read-only factory makes the admin probe fail. No licence server or
		// use-local-host-for-nlm option is given, so the run must stop before any licence call.
		ChildJvm.Result result = ChildJvm.run(run, "", Map.of(),
				List.of("-Djava.util.prefs.PreferencesFactory=com.alrito.upgrader.ReadOnlyPreferencesFactory"),
				"com.alrito.upgrader.Upgrader", tomcat.toString());

		assertTrue(result.output().contains("Admin not handled in linux systems"), result.output());
		assertEquals(0, result.exitCode());
		String script = Files.readString(run.resolve("run-nama-upgraded-elevated.js"));
		assertTrue(script.contains("\"runas\""), script);
		// Every "/" in the Tomcat path appears as two backslash characters in the script.
		assertTrue(script.contains(tomcat.toString().replace("/", "\\\\")), script);
		assertFalse(result.output().contains("There is no licence defined"), result.output());
	}
}
