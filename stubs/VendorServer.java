/*
 * Stand-in for the vendor's servers (release downloads, the upgrader's files and the licence
 * server), for runs on this machine. It is not the vendor's code.
 *
 *   java stubs/VendorServer.java FOLDER
 *
 * It serves FOLDER on loopback, over HTTPS on port 443 for the host names in stubs/hosts and over
 * plain HTTP on port 7575. At its start it makes a self-signed certificate for those names with
 * keytool, and writes stand-in-tls/truststore.p12 (password "changeit") into the working folder.
 *
 * - a path answers the file at that path in FOLDER;
 * - /nlm/download.php?releasename=get answers the release name kept in FOLDER/release-name.txt;
 * - /nlm/cmods?haspos=CUSTOMER answers whether CUSTOMER is a line of FOLDER/pos-customers.txt;
 * - every licence operation and the licensed release download are refused, as a licence server's
 *   stand-in always refuses: an "invalid - ..." text, and an empty list of sub-servers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {

	static final String REFUSED = "invalid - the licence server stand-in refuses every request";
	static final String[] HOSTS = { "localhost", "crm.upgrades.example", "upgrades.example", "updates.example",
			"vendor.example", "downloads.example", "alrito.com", "crm.licensing.example", "www.licensing.example",
			"repo.maven.apache.org" };

	public static void main(String[] args) throws Exception {
		Path folder = Paths.get(args[0]).toAbsolutePath();
		InetAddress loopback = InetAddress.getLoopbackAddress();

		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 7575), 0);
		http.createContext("/", exchange -> answer(folder, exchange));
		http.start();

		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", exchange -> answer(folder, exchange));
		https.start();
		System.out.println("Serving " + folder + " on https port 443 and http port 7575");
	}

	static void answer(Path folder, HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			if (path.equals("/nlm/nlm")) {
				send(exchange, 200, "fetchsubservers".equals(query.get("operation")) ? "" : REFUSED);
			} else if (path.equals("/nlm/download.php") && "get".equals(query.get("releasename"))) {
				send(exchange, 200, Files.readString(folder.resolve("release-name.txt")).trim());
			} else if (path.equals("/nlm/download.php")) {
				send(exchange, 200, REFUSED);
			} else if (path.equals("/nlm/cmods")) {
				Path customers = folder.resolve("pos-customers.txt");
				boolean hasPos = Files.exists(customers)
						&& Files.readAllLines(customers).stream().anyMatch(l -> l.trim().equals(query.get("haspos")));
				send(exchange, 200, String.valueOf(hasPos));
			} else {
				Path file = folder.resolve(path.substring(1)).normalize();
				if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
					send(exchange, 404, "Not found: " + path);
					return;
				}
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			}
		}
	}

	static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * A new self-signed certificate with the host names as subject alternative names, and a trust
	 * store that holds it.
	 */
	static SSLContext sslContext() throws Exception {
		Path tls = Paths.get("stand-in-tls").toAbsolutePath();
		Files.createDirectories(tls);
		Path keyStore = tls.resolve("keystore.p12");
		Path trustStore = tls.resolve("truststore.p12");
		Path certificate = tls.resolve("stand-in.crt");
		for (Path p : new Path[] { keyStore, trustStore, certificate }) {
			Files.deleteIfExists(p);
		}
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		run(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=vendor stand-in", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
				"-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "changeit");
		run(keytool, "-exportcert", "-alias", "stand-in", "-keystore", keyStore.toString(), "-storepass", "changeit",
				"-file", certificate.toString());
		run(keytool, "-importcert", "-noprompt", "-alias", "stand-in", "-file", certificate.toString(),
				"-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", "changeit");

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		System.out.println("Trust store: " + trustStore);
		return context;
	}

	static void run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("Failed: " + String.join(" ", command));
		}
	}
}
