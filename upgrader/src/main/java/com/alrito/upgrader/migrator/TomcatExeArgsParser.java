/*
 * Reads the Tomcat service configuration by running its executable with print and splitting the
 * output into name/value pairs, kept in order. Each getter returns the value of the first pair
 * with a matching name, or a default when none matches, so later duplicates are ignored.
 */
package com.alrito.upgrader.migrator;

import com.alrito.upgrader.ProcessesUtil;
import com.alrito.upgrader.Upgrader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TomcatExeArgsParser {

	public record TomcatArg(String name, String value) {
	}

	private final List<TomcatArg> args = new ArrayList<>();

	/**
	 * Matches any name containing jvmmx in any case; for example, --JvmMx 1024 gives 1024. It
	 * returns 0 when no such name exists, and a non-numeric value throws NumberFormatException.
	 */
	public int getMaxMemoryInMB() {
		return args.stream().filter(arg -> arg.name.toLowerCase().contains("jvmmx"))
				.map(arg -> Integer.parseInt(arg.value))
				.findFirst()
				.orElse(0);
	}

	public String getJvm() {
		return args.stream().filter(arg -> arg.name.equals("--Jvm"))
				.findFirst()
				.map(TomcatArg::value)
				.orElse("");
	}

	public String getJvmOptions9() {
		return args.stream().filter(arg -> arg.name.equals("--JvmOptions9"))
				.findFirst()
				.map(TomcatArg::value)
				.orElse("");
	}

	public String getJvmOptions() {
		return args.stream().filter(arg -> arg.name.equals("--JvmOptions"))
				.findFirst()
				.map(TomcatArg::value)
				.orElse("");
	}

	public static TomcatExeArgsParser fetchAndParse(String tomcatPath) throws IOException, InterruptedException {
		var tomcatExe = Upgrader.calcTomcatExeFile(tomcatPath);
		// Only the first element of the process output is parsed.
		var output = ProcessesUtil.runProcessAndGetOutput(tomcatExe.getAbsolutePath(), "print").getFirst();
		int startFrom = 0;
		var parser = new TomcatExeArgsParser();
		// Reads pairs of the form --Name value or --Name "quoted value"
		while ((startFrom = output.indexOf("--", startFrom)) >= 0) {
			// A name runs from -- up to the next space; a final -- with no space after it ends the
			// scan.
			var argNameEnd = output.indexOf(' ', startFrom);
			if (argNameEnd < 0)
				break;
			String argName = output.substring(startFrom, argNameEnd);
			String argValue;
			// A quoted value runs to the next quote and an unquoted one to the next space; an
			// unclosed value takes the rest of the output. For example, --Jvm auto --JvmOptions9
			// "-javaagent:C:\a b.jar" gives (--Jvm, auto) and (--JvmOptions9, -javaagent:C:\a
			// b.jar).
			if (output.charAt(argNameEnd + 1) == '"') {
				var argValueStart = argNameEnd + 2;
				var argValueEnd = output.indexOf('"', argValueStart);
				if (argValueEnd < 0) {
					argValue = output.substring(argValueStart);
					startFrom = output.length();
				} else {
					argValue = output.substring(argValueStart, argValueEnd);
					// Scanning resumes past the closing quote, so a -- inside a quoted value is
					// not taken as a new name.
					startFrom = argValueEnd + 1;
				}
			} else {
				var argValueStart = argNameEnd + 1;
				var argValueEnd = output.indexOf(' ', argValueStart);
				if (argValueEnd < 0) {
					argValue = output.substring(argValueStart);
					startFrom = output.length();
				} else {
					argValue = output.substring(argValueStart, argValueEnd);
					startFrom = argValueEnd + 1;
				}
			}
			parser.args.add(new TomcatArg(argName, argValue));
		}
		return parser;
	}

}
