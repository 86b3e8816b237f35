package com.alrito.printingserver;

/**
 * The jar's main class: the JVM refuses to launch an Application subclass from the class path.
 */
public class PrinterServerLauncher {

	public static void main(String[] args) {
		PrinterServerEntryPoint.main(args);
	}
}
