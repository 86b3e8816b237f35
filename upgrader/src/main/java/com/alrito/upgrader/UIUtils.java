/*
 * Handles user interaction for the upgrader. Messages go to standard output, with an HTML line
 * break prefix once HTML mode is on. Prompts use a Swing input dialog when there is no console,
 * and otherwise a lazily created reader on System.in.
 */
package com.alrito.upgrader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class UIUtils {

	private static BufferedReader in;
	private static boolean htmlMode;

	public static String prompt(String msg) {
		if (isJavaw()) {
			return JOptionPane.showInputDialog(msg);
		}
		init();
		msg(msg);
		try {
			return in.readLine();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An IOException from System.in.available() is taken to mean there is no console input, as
	 * under javaw.
	 */
	public static boolean isJavaw() {
		try {
			System.in.available();
		} catch (IOException e) {
			return true;
		}
		return false;
	}

	private static void init() {
		if (in == null) {
			in = new BufferedReader(new InputStreamReader(System.in));
		}
	}

	/**
	 * Writing, removing and flushing a key in system-root preferences needs write access, so any
	 * exception means not admin; debug mode skips the check.
	 */
	public static boolean isAdmin() {
		if (Platform.isInDebugMode())
			return true;
		Preferences prefs = Preferences.systemRoot();
		try {
			prefs.put("foo", "bar");
			prefs.remove("foo");
			prefs.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void msg(String msg) {
		// A message starting with a lone carriage return is printed without a newline, so each
		// progress message overwrites the same console line.
		if (msg.startsWith("\r") && !msg.startsWith("\r\n")) {
			System.out.print(msg);
		} else {
			if (htmlMode) {
				System.out.println("<br/>" +msg);
			} else {
				System.out.println(msg);
			}
		}
		System.out.flush();
	}

	public static void activateHTMLMode() {
		htmlMode = true;
	}

	public static boolean isHtmlMode() {
		return htmlMode;
	}

	public static void error(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		UIUtils.msg(writer.getBuffer().toString());
	}

}
