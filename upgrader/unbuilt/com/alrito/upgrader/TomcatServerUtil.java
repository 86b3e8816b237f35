/*
 * Caps how long a Tomcat install keeps old logs. The access log valve in conf/server.xml gets 3
 * days, and the juli handlers in conf/logging.properties get 10. Each edit reads a whole file,
 * applies a regex replacement and writes the file back, and a file that does not exist is skipped.
 * isLogCleanupConfigured only looks for the maxDays text.
 */
package com.alrito.upgrader;

import java.nio.file.Files;
import java.nio.file.Path;

public class TomcatServerUtil {

	/**
	 * One try covers both edits, so a server.xml failure skips logging.properties; errors are
	 * printed, not thrown.
	 */
	public static void configureLogCleanup(String tomcatPath) {
		try {
			configureAccessLogMaxDays(tomcatPath, 3);
			configureLoggingMaxDays(tomcatPath, 10);
		} catch (Exception e) {
			System.err.println("Warning: Could not configure log cleanup for " + tomcatPath + ": " + e.getMessage());
		}
	}

	public static boolean isLogCleanupConfigured(String tomcatPath) {
		try {
			Path serverXmlPath = Path.of(tomcatPath, "conf", "server.xml");
			if (Files.exists(serverXmlPath)) {
				String content = Files.readString(serverXmlPath);
				// (?s) lets .* cross line breaks, so a maxDays anywhere after an AccessLogValve
				// mention passes.
				if (content.contains("AccessLogValve") && !content.matches("(?s).*AccessLogValve.*maxDays.*")) {
					return false;
				}
			}

			Path loggingPropsPath = Path.of(tomcatPath, "conf", "logging.properties");
			if (!Files.exists(loggingPropsPath)) {
				return true;
			}

			String content = Files.readString(loggingPropsPath);

			if (content.contains(".maxDays")) {
				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private static void configureAccessLogMaxDays(String tomcatPath, int maxDays) throws Exception {
		Path serverXmlPath = Path.of(tomcatPath, "conf", "server.xml");
		if (!Files.exists(serverXmlPath)) {
			return;
		}

		String content = Files.readString(serverXmlPath);

		if (content.contains("AccessLogValve") && content.contains("maxDays")) {
			// Rewrites the number and collapses the whitespace before it to one space, e.g.
			// directory="logs"  maxDays="30" becomes directory="logs" maxDays="3".
			content = content.replaceAll(
					"(?s)(className=\"org\\.apache\\.catalina\\.valves\\.AccessLogValve\".*?)\\s*maxDays=\"\\d+\"",
					"$1 maxDays=\"" + maxDays + "\"");
		} else if (content.contains("AccessLogValve")) {
			// Inserts maxDays on its own indented line just before the first /> after the valve's
			// className.
			content = content.replaceAll(
					"(?s)(className=\"org\\.apache\\.catalina\\.valves\\.AccessLogValve\".*?)(/>)",
					"$1 maxDays=\"" + maxDays + "\"\n               $2");
		}

		Files.writeString(serverXmlPath, content);
	}

	private static void configureLoggingMaxDays(String tomcatPath, int maxDays) throws Exception {
		Path loggingPropsPath = Path.of(tomcatPath, "conf", "logging.properties");
		if (!Files.exists(loggingPropsPath)) {
			return;
		}

		String content = Files.readString(loggingPropsPath);

		if (content.contains(".maxDays")) {
			content = content.replaceAll("(\\.maxDays)\\s*=\\s*\\d+", "$1 = " + maxDays);
		} else {
			// Appends a sibling line after each handler prefix line, e.g.
			// 1catalina.org.apache.juli.AsyncFileHandler.prefix = catalina. gains
			// 1catalina.org.apache.juli.AsyncFileHandler.maxDays = 10.
			content = content.replaceAll(
					"(\\w+\\.org\\.apache\\.juli\\.[A-Za-z]+Handler)\\.prefix(\\s*=[^\\n]+)",
					"$0\n$1.maxDays = " + maxDays);
		}

		Files.writeString(loggingPropsPath, content);
	}
}
