/*
 * Checks the war upgraders against loopback HTTP servers that answer each configured path with the
 * bytes "new war". AttendanceCronUpgrader is called in-process with an explicit http URL. The
 * other three upgraders are called in-process only where their wars are missing, and through the
 * Caller class in a child JVM where their wars exist. Caller maps https URLs onto the server whose
 * base is given in the war-server property.
 */
package com.alrito.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarUpgradersTest {

	@TempDir
	Path dir;

	/**
	 * A loopback server that answers these paths with "new war".
	 */
	private static HttpServer warServer(String... paths) throws IOException {
		// Port 0 takes any free port, which the tests read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		for (String path : paths) {
			server.createContext(path, exchange -> {
				// The length is known in advance, so the body is sent with a fixed length.
				exchange.sendResponseHeaders(200, "new war".length());
				try (OutputStream out = exchange.getResponseBody()) {
					out.write("new war".getBytes());
				}
			});
		}
		server.start();
		return server;
	}

	/**
	 * Another program that upgrades the wars of the Tomcat folder it names, from its own working
	 * folder; its https requests go to the war-server property's loopback server.
	 */
	public static class Caller {
		public static void main(String[] args) throws Exception {
			// A JVM accepts this factory only once, which is why it runs in a child JVM. Returning
			// null for other protocols leaves their default handlers in place.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL url) throws IOException {
					// Scheme and host are dropped and only the path is kept, so "/bin/zatca.war"
					// goes to the loopback server's "/bin/zatca.war".
					return URI.create(System.getProperty("war-server") + url.getPath()).toURL().openConnection();
				}
			});
			// Each upgrader gets the same arguments, whose first element is the Tomcat folder.
			KitchenAppUpgrader.upgradeIfWarExists(args);
			CustomerPortalUpgrader.upgradeIfWarExists(args);
			ZatcaUpgrader.upgradeIfWarExists(args);
		}
	}

	@Test
	void theWarIsReplacedAndItsExplodedFolderGoes() throws Exception {
		Path webapps = Files.createDirectories(dir.resolve("tomcat/webapps"));
		Files.writeString(webapps.resolve("attcron.war"), "old war");
		// An exploded copy of the old war, which the upgrade is expected to remove.
		Files.writeString(Files.createDirectories(webapps.resolve("attcron/WEB-INF")).resolve("web.xml"), "<web-app/>");
		HttpServer server = warServer("/bin/attcron.war");
		try {
			// A plain http URL, so no custom handler is needed in-process.
			AttendanceCronUpgrader.upgradeWarFile(new String[] { dir.resolve("tomcat").toString() }, "attcron.war",
					"http://localhost:" + server.getAddress().getPort() + "/bin/attcron.war");
		} finally {
			server.stop(0);
		}

		assertEquals("new war", Files.readString(webapps.resolve("attcron.war")));
		// Only the new war remains; the attcron folder is gone.
		assertEquals(List.of(webapps.resolve("attcron.war")), Files.list(webapps).toList());
	}

	@Test
	void upgradeIfWarExistsDoesNothingWhereTheWarIsMissing() throws Exception {
		Path webapps = Files.createDirectories(dir.resolve("tomcat/webapps"));
		Files.writeString(webapps.resolve("erp.war"), "erp");
		String[] args = { dir.resolve("tomcat").toString() };

		// None of the three wars exists and no server is running, so any download attempt would
		// fail.
		KitchenAppUpgrader.upgradeIfWarExists(args);
		CustomerPortalUpgrader.upgradeIfWarExists(args);
		ZatcaUpgrader.upgradeIfWarExists(args);

		assertEquals(List.of(webapps.resolve("erp.war")), Files.list(webapps).toList());
		assertFalse(Files.exists(webapps.resolve(KitchenAppUpgrader.KITCHEN_APP_WAR)));
	}

	@Test
	void upgradeIfWarExistsReplacesTheWarsOfTheFolderItIsGiven() throws Exception {
		Path webapps = Files.createDirectories(dir.resolve("tomcat/webapps"));
		String[] wars = { "kitchenapp.war", "customerportal.war", "zatca.war" };
		for (String war : wars) {
			Files.writeString(webapps.resolve(war), "old war");
		}
		// One context for each war, under /bin/.
		HttpServer server = warServer("/bin/kitchenapp.war", "/bin/customerportal.war", "/bin/zatca.war");
		ChildJvm.Result result;
		try {
			// The server runs until the child has exited, and is stopped in finally even if the
			// run throws.
			result = ChildJvm.run(Files.createDirectories(dir.resolve("run")), "", Map.of(),
					List.of("-Dwar-server=http://localhost:" + server.getAddress().getPort()),
					Caller.class.getName(), dir.resolve("tomcat").toString());
		} finally {
			server.stop(0);
		}

		// The child's output is the failure message, so a failed upgrade shows its log.
		assertEquals(0, result.exitCode(), result.output());
		for (String war : wars) {
			assertEquals("new war", Files.readString(webapps.resolve(war)), result.output());
		}
	}
}
