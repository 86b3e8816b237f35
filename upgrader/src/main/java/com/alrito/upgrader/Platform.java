package com.alrito.upgrader;

import java.lang.management.ManagementFactory;

public class Platform {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}

	/**
	 * True when the JVM was started with a jdwp agent, i.e. under a debugger.
	 */
	public static boolean isInDebugMode() {
		return ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");
	}
}
