/*
 * Serves a fixed latest release from a local HttpServer and runs AutoUpgrader.upgrade with two
 * providers that must both be refused, checking the messages each one collects and that neither
 * reaches upgradeAboutToStart.
 */
package com.alrito.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AutoUpgraderTest {

	/**
	 * What a caller of AutoUpgrader hands in: the host's settings and where its messages go.
	 */
	static class Provider implements UpgradeInfoProvider {
		/**
		 * Collects every errorMsg text in call order for the assertions.
		 */
		final List<String> messages = new ArrayList<>();
		String url;
		String version;
		String customer;
		boolean started;

		public void errorMsg(String msg) {
			messages.add(msg);
		}

		public boolean isForcedUpdate() {
			return false;
		}

		public String getWorkingDirectory() {
			return null;
		}

		public String getApplicationVersion() {
			return version;
		}

		public boolean canMakeUpgrade() {
			return true;
		}

		public String getCustomerName() {
			return customer;
		}

		public String getTomcatServiceName() {
			return "tomcat9";
		}

		public String JAR_NAME() {
			return NORMAL_JAR_NAME;
		}

		public void upgradeAboutToStart() {
			started = true;
		}

		public String fetchCrmAlritoUrl() {
			return url;
		}
	}

	@Test
	void refusesWhenTheReleaseIsCurrentOrTheCustomerIsMissing() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address, and the handler answers
		// 5.2 to any request on that path.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/nlm/download.php", exchange -> {
			exchange.sendResponseHeaders(200, "5.2".length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("5.2".getBytes());
			}
		});
		server.start();
		Provider current = new Provider();
		current.url = "http://localhost:" + server.getAddress().getPort();
		current.version = "5.2";
		current.customer = "acme";
		Provider noCustomer = new Provider();
		noCustomer.url = current.url;
		noCustomer.version = "5.1";
		// stop runs in finally so the server is released even when an upgrade call throws.
		try {
			AutoUpgrader.upgrade(current);
			// This provider has no customer and an older version, 5.1, so the test expects the
			// customer message as its first error.
			AutoUpgrader.upgrade(noCustomer);
		} finally {
			server.stop(0);
		}

		assertEquals(List.of("You already have latest release"), current.messages);
		assertEquals("You must specify customer name in nama.properties (customer=xyz),", noCustomer.messages.get(0));
		assertEquals(false, current.started || noCustomer.started);
	}
}
