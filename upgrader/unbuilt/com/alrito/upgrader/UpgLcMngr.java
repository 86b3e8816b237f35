/*
 * Manages a licence stored as one encrypted JSON line in lib/nc.jars under a Tomcat folder, and
 * queries a licence server over HTTP GET. The constructor decrypts and parses that file to expose
 * the server token and reason text. installKey and installToken reload the same object, change
 * fields and write it back encrypted with the same shared key. A licence key is itself an
 * encrypted string whose decrypted text holds fields separated by a fixed marker, read by position
 * through splitPWD.
 */
package com.alrito.upgrader;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Pattern;

public class UpgLcMngr {
	private static final String NLM_SERVER = "https://crm.vendor.example";
	private static final String ALRITO_NLM_SERVER = "https://www.vendor.example";
	
	/**
	 * The same key encrypts and decrypts the licence file and decrypts licence keys.
	 */
	public static String p = "<encryption-key>";
	
	/**
	 * Stays null when the file is absent or unreadable; noLicence and invalid then report true,
	 * and the install methods start from an empty object.
	 */
	private JsonObject object;
	private String invalidReasonText;
	private String serverTokenValue;

	public UpgLcMngr(String tomcatFoler) {
		File ncFile = getNcFile(tomcatFoler);
		if (!ncFile.exists()) {
			return;
		}
		try {
			// Only the first line is used; an empty file yields an empty string to decrypt.
			String firstLine = Files.readAllLines(ncFile.toPath(), StandardCharsets.UTF_8).stream().findFirst().orElse("");
			String serialization = CryptoUtils.decrypt(firstLine,p);
			object = (JsonObject) Jsoner.deserialize(serialization);
			serverTokenValue = (String) object.get("st");
			invalidReasonText = (String) object.get("sr");
		} catch (Exception ex) {
			// unreadable licence data is treated as no licence
		}
	}

	private static File getNcFile(String tomcatFoler) {
		return new File(new File(tomcatFoler), "lib/nc.jars");
	}

	/**
	 * String.valueOf turns null into the text "null" before encoding; UTF-8 is supported on every
	 * Java platform, so the catch is not expected to run.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String checkKey(String sakKey) {
		// The \A delimiter matches only at the start of input, so next returns the whole response
		// body as one token.
		try (java.util.Scanner s = new java.util.Scanner(new URL(fetchNlmServer()+"/nlm/nlm?operation=validatekey&key=" + encodeParam(sakKey))
				.openStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next().trim() : "";
		} catch (java.io.IOException e) {
			if ("true".equalsIgnoreCase(System.getProperty("use-alrito-com-not-crm"))) {
				e.printStackTrace();
			}
			return "invalid - EXCPTN";
		}
	}

	/**
	 * The localhost property takes precedence over the alternate-server property; with neither
	 * set, the default server is used.
	 */
	public static String fetchNlmServer() {
		if ("true".equalsIgnoreCase(System.getProperty("use-local-host-for-nlm"))) {
			return "http://localhost:7575";
		} else if ("true".equalsIgnoreCase(System.getProperty("use-alrito-com-not-crm"))) {
			return ALRITO_NLM_SERVER;
		}
		return NLM_SERVER;
	}

	public static String requestKey(String name, String ss, String ioru) {
		if (ss == null) {
			ss = "";
		}
		String url = fetchNlmServer() + "/nlm/nlm?operation=externalrequestkey&cst=" + encodeParam(name) + "&ss=" + encodeParam(ss) + "&ioru=" + encodeParam(ioru);
		try (java.util.Scanner s = new java.util.Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next().trim() : "invalid - server did not respond correctly";
		} catch (java.io.IOException e) {
			if ("true".equalsIgnoreCase(System.getProperty("use-alrito-com-not-crm"))) {
				e.printStackTrace();
			}
			return "invalid - EXCPTN";
		}
	}

	public static String tryFetchKey(String keyId) {
		try (java.util.Scanner s = new java.util.Scanner(new URL(fetchNlmServer()+"/nlm/nlm?operation=fetchkey&keyid=" + encodeParam(keyId))
				.openStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next().trim() : "";
		} catch (java.io.IOException e) {
			if ("true".equalsIgnoreCase(System.getProperty("use-alrito-com-not-crm"))) {
				e.printStackTrace();
			}
			return "invalid - EXCPTN";
		}
	}

	public static void installKey(String tomcatFoler, String key) throws IOException {
		UpgLcMngr upg = new UpgLcMngr(tomcatFoler);
		if (upg.object == null) {
			upg.object = new JsonObject();
		}
		// Removing ss when the new key has no sub-server stops an earlier licence's value from
		// surviving.
		if (CryptoUtils.isNotEmptyOrNull(subServer(key))) {
			upg.object.put("ss", subServer(key));
		} else {
			upg.object.remove("ss");
		}
		// rid and st both get the key's first field; a key that cannot be decrypted makes every
		// extracted value null.
		upg.object.put("rid", serverToken(key));
		upg.object.put("st", serverToken(key));
		upg.object.put("nt", currentToken(key));
		upg.object.put("cn", customerName(key));
		String serialized = Jsoner.serialize(upg.object);
		Files.write(getNcFile(tomcatFoler).toPath(), CryptoUtils.encrypt(serialized,p).getBytes(StandardCharsets.UTF_8));
	}
	
	public static void installToken(String tomcatFoler, String token) throws IOException {
		UpgLcMngr upg = new UpgLcMngr(tomcatFoler);
		if (upg.object == null) {
			upg.object = new JsonObject();
		}
		upg.object.put("nt", token);
		String serialized = Jsoner.serialize(upg.object);
		Files.write(getNcFile(tomcatFoler).toPath(), CryptoUtils.encrypt(serialized,p).getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Unlike the other server calls, an I/O failure here yields an empty string rather than an
	 * error text.
	 */
	public static String fetchSubServers(String customerName) {
		try (java.util.Scanner s = new java.util.Scanner(new URL(fetchNlmServer()+"/nlm/nlm?operation=fetchsubservers&cst=" + encodeParam(customerName))
				.openStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next().trim() : "";
		} catch (java.io.IOException e) {
			return "";
		}
	}

	public boolean invalid() {
		if (noLicence())
			return true;
		if (invalidReasonText != null && !invalidReasonText.isEmpty())
			return true;
		return false;
	}

	public boolean noLicence() {
		return serverTokenValue == null || serverTokenValue.isEmpty();
	}

	public String invalidReason() {
		return invalidReasonText;
	}

	public String getServerToken() {
		return serverTokenValue;
	}

	/**
	 * Fields by position: 0 server token, 1 customer name, 2 current token, 3 sub-server; each
	 * accessor returns null when the key has too few fields.
	 */
	public static String serverToken(String key) {
		String keyParts[] = splitPWD(key);
		if (keyParts != null && keyParts.length >= 2)
			return (keyParts[0]);
		return null;
	}

	public static String customerName(String key) {
		String keyParts[] = splitPWD(key);
		if (keyParts != null && keyParts.length >= 2)
			return (keyParts[1]);
		return null;
	}

	public static String currentToken(String key) {
		String keyParts[] = splitPWD(key);
		if (keyParts != null && keyParts.length >= 3)
			return (keyParts[2]);
		return null;
	}

	public static String subServer(String key) {
		String keyParts[] = splitPWD(key);
		if (keyParts != null && keyParts.length >= 4)
			return (keyParts[3]);
		return null;
	}
	
	/**
	 * Pattern.quote is needed because $ is a regex metacharacter. Returns null on a decryption
	 * failure or a missing marker. split drops trailing empty fields, so a key ending in an empty
	 * sub-server gives three parts.
	 */
	public static String[] splitPWD(String keyId) {
		try {
			String pwdString = CryptoUtils.decrypt(keyId, p);
			if (!pwdString.contains("@#@$"))
				return null;
			return (pwdString.split(Pattern.quote("@#@$")));
		} catch (Exception e) {
			return null;
		}
	}

}
