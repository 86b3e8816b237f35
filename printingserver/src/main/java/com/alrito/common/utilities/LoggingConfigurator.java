/*
 * Resets the root java.util.logging logger to one console handler at INFO, or FINE in debug mode,
 * and can add a file handler that appends. Loggers that pass records up to the root follow this
 * setup.
 */
package com.alrito.common.utilities;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sets up java.util.logging in code: console output, plus a log file and debug level when asked.
 */
public class LoggingConfigurator {

	public static void configureUsingCode(boolean logToFile, boolean debug) {
		Logger root = Logger.getLogger("");
		// Removing the existing handlers first keeps repeated calls from duplicating console
		// output.
		for (var handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		Level level = debug ? Level.FINE : Level.INFO;
		root.setLevel(level);
		ConsoleHandler console = new ConsoleHandler();
		console.setLevel(level);
		console.setFormatter(new SimpleFormatter());
		// The console handler is added before the file is opened, so a failure to open the file
		// still shows on the console.
		root.addHandler(console);
		if (logToFile) {
			try {
				root.addHandler(new FileHandler("printing-server.log", true));
			} catch (IOException e) {
				root.warning("Could not open the log file: " + e.getMessage());
			}
		}
	}
}
