package com.alrito.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarUpgradersTest {

	@TempDir
	Path dir;

	@Test
	void theWarIsReplacedAndItsExplodedFolderGoes() throws Exception {
		Path webapps = Files.createDirectories(dir.resolve("tomcat/webapps"));
		Files.writeString(webapps.resolve("attcron.war"), "old war");
		Files.writeString(Files.createDirectories(webapps.resolve("attcron/WEB-INF")).resolve("web.xml"), "<web-app/>");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/bin/attcron.war", exchange -> {
			exchange.sendResponseHeaders(200, "new war".length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("new war".getBytes());
			}
		});
		server.start();
		try {
			AttendanceCronUpgrader.upgradeWarFile(new String[] { dir.resolve("tomcat").toString() }, "attcron.war",
					"http://localhost:" + server.getAddress().getPort() + "/bin/attcron.war");
		} finally {
			server.stop(0);
		}

		assertEquals("new war", Files.readString(webapps.resolve("attcron.war")));
		assertEquals(List.of(webapps.resolve("attcron.war")), Files.list(webapps).toList());
	}

	@Test
	void upgradeIfWarExistsDoesNothingWhereTheWarIsMissing() throws Exception {
		Path webapps = Files.createDirectories(dir.resolve("tomcat/webapps"));
		Files.writeString(webapps.resolve("erp.war"), "erp");
		String[] args = { dir.resolve("tomcat").toString() };

		KitchenAppUpgrader.upgradeIfWarExists(args);
		CustomerPortalUpgrader.upgradeIfWarExists(args);
		ZatcaUpgrader.upgradeIfWarExists(args);

		assertEquals(List.of(webapps.resolve("erp.war")), Files.list(webapps).toList());
		assertFalse(Files.exists(webapps.resolve(KitchenAppUpgrader.KITCHEN_APP_WAR)));
	}
}
