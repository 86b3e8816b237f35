package com.alrito.upgrader;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Edits the text of conf/server.xml and conf/logging.properties in place.
 */
public class TomcatServerUtil {

	/**
	 * Configure Tomcat to automatically delete log files older than specified days.
	 * 
	 * @param tomcatPath Path to Tomcat installation directory
	 */
	public static void configureLogCleanup(String tomcatPath) {
		// Any failure is only printed to stderr, so an upgrade continues without log cleanup.
		try {
			configureAccessLogMaxDays(tomcatPath, 2); // 2 days for access logs
			configureLoggingMaxDays(tomcatPath, 5); // 5 days for general logs
		} catch (Exception e) {
			// Report the error but don't fail
			System.err.println(
					"Warning: Could not configure log cleanup for " + tomcatPath + ": "
							+ e.getMessage());
		}
	}

	/**
	 * Check if log cleanup configuration already exists
	 * 
	 * @param tomcatPath Path to Tomcat installation directory
	 * @return true if configuration exists, false otherwise
	 */
	public static boolean isLogCleanupConfigured(String tomcatPath) {
		try {
			// Check server.xml for AccessLogValve maxDays
			Path serverXmlPath = Path.of(tomcatPath, "conf", "server.xml");
			if (Files.exists(serverXmlPath)) {
				String content = Files.readString(serverXmlPath);
				// (?s) lets .* cross lines. An AccessLogValve with no maxDays anywhere after it
				// means cleanup is not configured.
				if (content.contains("AccessLogValve") && !content.matches("(?s).*AccessLogValve.*maxDays.*")) {
					return false;
				}
			}

			// Check logging.properties for .maxDays entries
			Path loggingPropsPath = Path.of(tomcatPath, "conf", "logging.properties");
			if (!Files.exists(loggingPropsPath)) {
				// A missing logging.properties counts as configured, because there is nothing to
				// change.
				return true; // File doesn't exist, so nothing to configure
			}

			String content = Files.readString(loggingPropsPath);
			if (content.contains(".maxDays")) {
				return true; // Configuration exists
			}

			return false; // Configuration doesn't exist
		} catch (Exception e) {
			// If we can't check, assume it's not configured
			return false;
		}
	}

	/**
	 * Configure AccessLogValve maxDays in server.xml
	 * 
	 * @param tomcatPath Path to Tomcat installation directory
	 * @param days       Number of days to retain logs
	 */
	private static void configureAccessLogMaxDays(String tomcatPath, int days) throws Exception {
		Path serverXmlPath = Path.of(tomcatPath, "conf", "server.xml");
		if (!Files.exists(serverXmlPath)) {
			return; // server.xml doesn't exist, skip
		}

		String content = Files.readString(serverXmlPath);

		// Check if AccessLogValve exists
		if (content.contains("AccessLogValve") && content.contains("maxDays")) {
			// Update existing maxDays
			content = content.replaceAll("(?s)(className=\"org\\.apache\\.catalina\\.valves\\.AccessLogValve\".*?)\\s*maxDays=\"\\d+\"",
					"$1 maxDays=\"" + days + "\"");
		} else if (content.contains("AccessLogValve")) {
			// Add maxDays attribute to existing AccessLogValve
			content = content.replaceAll(
					"(?s)(className=\"org\\.apache\\.catalina\\.valves\\.AccessLogValve\".*?)(/>)",
					"$1 maxDays=\"" + days + "\"\n               $2");
		}

		Files.writeString(serverXmlPath, content);
	}

	/**
	 * Configure maxDays in logging.properties
	 * 
	 * @param tomcatPath Path to Tomcat installation directory
	 * @param days       Number of days to retain logs
	 */
	private static void configureLoggingMaxDays(String tomcatPath, int days) throws Exception {
		Path loggingPropsPath = Path.of(tomcatPath, "conf", "logging.properties");
		if (!Files.exists(loggingPropsPath)) {
			return; // logging.properties doesn't exist, skip
		}

		String content = Files.readString(loggingPropsPath);

		// Replace existing maxDays values
		if (content.contains(".maxDays")) {
			// Rewrites every handler's value. "1catalina.org.apache.juli.AsyncFileHandler.maxDays
			// = 90" becomes "... = 5".
			content = content.replaceAll("(\\.maxDays)\\s*=\\s*\\d+", "$1 = " + days);
		} else {
			// Add maxDays after prefix entries for file handlers
			// Find lines that match pattern like "2localhost.org.apache.juli.FileHandler.prefix = localhost."
			content = content.replaceAll("(\\w+\\.org\\.apache\\.juli\\.[A-Za-z]+Handler)\\.prefix(\\s*=[^\\n]+)",
					"$0\n$1.maxDays = " + days);
		}

		Files.writeString(loggingPropsPath, content);
	}
}
