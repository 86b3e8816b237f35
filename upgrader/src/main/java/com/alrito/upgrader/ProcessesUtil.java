/*
 * Controls operating-system services and child processes for the upgrader, and rewrites zip
 * archives in place. Service start, stop and status calls use Platform to choose Windows commands
 * (net, sc) or Linux commands (service), then run them through the process helpers. Those helpers
 * either copy a child's output live to a stream or collect it as lines from a temporary file.
 * waitTillTomcatIsStopped combines status queries and stop calls in a polling loop that ends the
 * JVM if the services never stop.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ProcessesUtil {

	/**
	 * Runs the platform's start command and prints its output to the console; the exit code is
	 * discarded, and on any platform other than Windows or Linux nothing runs.
	 */
	public static void startService(String service) throws InterruptedException, IOException {
		if (Platform.isWindows()) {
			runProcessToConsole("net", "start", service);
		} else if (Platform.isLinux()) {
			runProcessToConsole("service", service, "start");
		}
	}

	public static void stopService(String service) throws InterruptedException, IOException {
		if (Platform.isWindows()) {
			runProcessToConsole("net", "stop", service);
		} else if (Platform.isLinux()) {
			runProcessToConsole("service", service, "stop");
		}
	}

	public static void waitTillTomcatIsStopped(List<String> tomcatServiceNames)
			throws IOException, InterruptedException {
		boolean tomcatRunning = false;
		UIUtils.msg("Checking tomcat status");
		int count = 0;
		do {
			count++;
			tomcatRunning = false;
			// Each round sends a stop to the first service not reported STOPPED, then sleeps 2
			// seconds before checking again. STOP_PENDING and UNKNOWN also count as running, so a
			// stop is sent every round until the status reads STOPPED.
			for (String tomcat : tomcatServiceNames) {
				tomcatRunning = false;
				ServiceStatus serviceStatus = getServiceStatus(tomcat);
				if (ServiceStatus.STOPPED != serviceStatus) {
					tomcatRunning = true;
					stopService(tomcat);
					break;
				}
			}

			if (tomcatRunning) {
				UIUtils.msg("\rTomcat Still Running - " + count);
				Thread.sleep(2000);
			}
		} while (tomcatRunning && count < 60 * 20);
		if (tomcatRunning) {
			UIUtils.prompt("Tomcat is still running, please stop it manually and run upgrade again");
			// Exits the JVM with status 1 once the prompt returns, so callers never get control
			// back while a service is still up.
			System.exit(1);
		}
	}
	public static void stopServiceAndWaitTilItIsStopped(String service) throws IOException, InterruptedException {
		stopService(service);
		waitTillTomcatIsStopped(Arrays.asList(service));
	}

	public enum ServiceStatus {
		RUNNING, STOPPED, STOP_PENDING, UNKNOWN, START_PENDING
	}

	public static ServiceStatus getServiceStatus(String service) throws IOException, InterruptedException {
		if (Platform.isWindows()) {
			return parseWindowsStatus(runProcessAndGetOutput("sc", "query", "\"" + service + "\""));
		} else if (Platform.isLinux()) {
			return parseLinuxStatus(runProcessAndGetOutput("service", service, "status"));
		} else {
			throw new RuntimeException("Unknown platform");
		}
	}

	/**
	 * Any line containing "(running)" means RUNNING; every other output, including an error
	 * message or no output at all, maps to STOPPED.
	 */
	private static ServiceStatus parseLinuxStatus(List<String> output) {
		for (String s : output) {
			if (s.contains("(running)")) {
				return ServiceStatus.RUNNING;
			}

		}
		return ServiceStatus.STOPPED;
	}

	/**
	 * Reads the first digit after the colon on the STATE line of sc query output, e.g. "STATE : 1
	 * STOPPED" gives 1 and so STOPPED. A missing STATE line, no digit, or a digit outside 1 to 4
	 * gives UNKNOWN.
	 */
	private static ServiceStatus parseWindowsStatus(List<String> output) {
		for (String s : output) {
			if (s.trim().startsWith("STATE ")) {
				int start = s.indexOf(":") + 1;
				for (int i = start; i < s.length(); i++) {
					if (Character.isDigit(s.charAt(i))) {
						int state = Integer.valueOf(String.valueOf(s.charAt(i)));
						switch (state) {
						case 1:
							return ServiceStatus.STOPPED;
						case 2:
							return ServiceStatus.START_PENDING;
						case 3:
							return ServiceStatus.STOP_PENDING;
						case 4:
							return ServiceStatus.RUNNING;
						default:
							return ServiceStatus.UNKNOWN;
						}
					}
				}
			}
		}
		return ServiceStatus.UNKNOWN;
	}

	public static void runProcessToConsole(File workingDirectory, String... cmd) throws IOException, InterruptedException {
		runProcessToStream(System.out, workingDirectory, cmd);
	}

	
	public static void runProcessToStream(OutputStream stream, File workingDirectory, String... cmd) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(workingDirectory);
		runProcessToStream(builder, stream);
	}
	

	public static int runProcessToConsole(String... cmd) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(cmd);
		return runProcessToConsole(builder);
	}

	public static int runProcessToConsole(ProcessBuilder builder) throws IOException, InterruptedException {
		builder.redirectError(ProcessBuilder.Redirect.PIPE);
		return runProcessToStream(builder, System.out);
	}

	/**
	 * Polls every 250 ms and copies stdout, then stderr, one byte at a time, while the process is
	 * alive, then what it left buffered when it exited. Returns its exit code.
	 */
	public static int runProcessToStream(ProcessBuilder builder, OutputStream stream)
			throws IOException, InterruptedException {
		Process process = builder.start();

		while (process.isAlive()) {
			// Checking available() before read() copies only bytes already buffered, so a read
			// never waits on a process that is silent but still alive.
			while (process.isAlive() && process.getInputStream().available() > 0) {
				if (process.isAlive()) {
					stream.write(new byte[] { (byte) process.getInputStream().read() });
				}
			}
			while (process.isAlive() && process.getErrorStream() != null
					&& process.getErrorStream().available() > 0) {
				if (process.isAlive()) {
					stream.write(new byte[] { (byte) process.getErrorStream().read() });
				}
			}
			Thread.sleep(250);
		}
		// After exit, whatever is still buffered is written to the stream, standard output first
		// and standard error second.
		stream.write(process.getInputStream().readNBytes(process.getInputStream().available()));
		stream.write(process.getErrorStream().readNBytes(process.getErrorStream().available()));
		return process.exitValue();
	}

	/**
	 * Sends standard output and standard error to the same temporary file, waits for the process
	 * to end, then reads the file back as lines with NUL characters removed; the exit code is not
	 * checked.
	 */
	public static List<String> runProcessAndGetOutput(String... cmd) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(cmd);
		Path tempFile = Files.createTempFile("xx", "yy");
		builder.redirectOutput(tempFile.toFile());
		builder.redirectError(tempFile.toFile());
		builder.start().waitFor();
		List<String> lines = FileUtils.readFile(tempFile.toFile().getAbsolutePath());
		tempFile.toFile().delete();
		return lines.stream().map(s -> s.replace("\0", "")).collect(Collectors.toList());
	}

	/**
	 * Returns the text after the first occurrence of separator, e.g. ("a=b=c", "=") gives "b=c".
	 * Null or empty str, or a null or empty separator, returns str unchanged; a separator that is
	 * not found returns "".
	 */
	public static String substringAfter(String str, String separator) {
        if (str == null || str.isEmpty() || separator == null || separator.isEmpty()) {
            return str;
        }
        int pos = str.indexOf(separator);
        if (pos == -1) {
            return "";
        }
        return str.substring(pos + separator.length());
    }

	/**
	 * Renames zipFile to a temporary file, copies over each old entry whose name is not being
	 * replaced, then appends each new file under its path relative to entriesRoot. The temporary
	 * copy is deleted at the end.
	 */
	public static void addFilesToZipFile(File zipFile, File entriesRoot, File... newEntries) throws IOException {
		File tempFile = File.createTempFile(zipFile.getName(), null);
		// delete it, otherwise you cannot rename your existing zip to it.
		tempFile.delete();

		boolean renameOk = zipFile.renameTo(tempFile);
		if (!renameOk) {
			throw new RuntimeException("Could not rename the file " + zipFile.getAbsolutePath() + " to "
					+ tempFile.getAbsolutePath());
		}
		byte[] buf = new byte[1024];

		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				String name = entry.getName();
				// Skipping old entries that a new file replaces keeps each name once, since
				// ZipOutputStream rejects a duplicate entry name.
				if (isEntryNotFoundInNewEntries(entriesRoot, name, newEntries)) {
					// Add ZIP entry to output stream.
					out.putNextEntry(new ZipEntry(name));
					// Transfer bytes from the ZIP file to the output file
					copy(buf, zin, out);
				}
			}
			// Close the streams
			zin.close();
			// Compress the files
			for (int i = 0; i < newEntries.length; i++) {
				File newEntry = newEntries[i];
				try (InputStream in = new FileInputStream(newEntry)) {
					// Add ZIP entry to output stream.
					out.putNextEntry(new ZipEntry(entryName(entriesRoot, newEntry)));
					// Transfer bytes from the file to the ZIP file
					copy(buf, in, out);
					// Complete the entry
					out.closeEntry();
				}
			}
			// Complete the ZIP file
			out.close();
		}
		tempFile.delete();
	}

	private static void copy(byte[] buf, InputStream in, OutputStream out) throws IOException {
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	private static boolean isEntryNotFoundInNewEntries(File entriesRoot, String entryName, File[] newEntries) {
		boolean notInFiles = true;
		for (File f : newEntries) {
			if (entryName(entriesRoot, f).equals(entryName)) {
				notInFiles = false;
				break;
			}
		}
		return notInFiles;
	}

	/**
	 * Strips the root's absolute path plus one separator and converts backslashes to slashes, e.g.
	 * root C:\app with file C:\app\lib\x.jar gives "lib/x.jar". The file must lie under
	 * entriesRoot for this offset to be right.
	 */
	private static String entryName(File entriesRoot, File entry) {
		return entry.getAbsoluteFile().getAbsolutePath()
				.substring(entriesRoot.getAbsoluteFile().getAbsolutePath().length() + 1).replace('\\', '/');
	}
}
