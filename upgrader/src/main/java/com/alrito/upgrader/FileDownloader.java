/*
 * Fetches a URL into a file, either inside this JVM through NIO channels with progress sent to a
 * ProgressHandler, or in downloadLarge through an external wget. Both paths first check system
 * properties that name a local file to return instead: a property keyed by the URL itself, cstfile
 * for URLs containing "&cst=", and extrasfile for URLs containing "extras.zip". It also turns a
 * byte count into a percentage and builds time-stamped file names.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileDownloader {

	public static File downloadLarge(final String url, ProgressHandler progressHandler, File destination)
			throws IOException, InterruptedException {
		// Uses the in-process download unless wget is forced or the class path's file name
		// contains wget.
		if (shouldUseNormalDownloadMethod()) {
			return download(url, progressHandler, destination);
		}
		if (System.getProperty(url) != null && !System.getProperty(url).isEmpty()) {
			return new File(System.getProperty(url));
		}
		if (url.contains("&cst=") && System.getProperty("cstfile") != null && !System.getProperty("cstfile").isEmpty()) {
			return new File(System.getProperty("cstfile"));
		}
		if (url.contains("extras.zip") && System.getProperty("extrasfile") != null
				&& !System.getProperty("extrasfile").isEmpty()) {
			return new File(System.getProperty("extrasfile"));
		}
		String wget = "wget";
		if (Platform.isWindows()) {

			File system32WGET = new File(new File(System.getenv("SystemRoot"), "system32"), "wget.exe");

			// Uses system32's wget.exe when it exists or when running as admin; otherwise it uses
			// wget.exe in the working directory, fetched first if missing.
			File file = (!UIUtils.isAdmin() && !system32WGET.exists()) ? new File("wget.exe") : system32WGET;

			if (!file.exists()) {
				download("https://downloads.example/bin/wget.exe", progressHandler, file);
			}
			wget = "wget.exe";
		}
		// wget's -O writes the download to the destination path.
		ProcessesUtil.runProcessToConsole(wget, url, "-O", destination.getAbsolutePath());
		return destination;
	}

	private static boolean forceUseWGET = false;

	public static void setForceUseWGET(boolean forceUseWGET) {
		FileDownloader.forceUseWGET = forceUseWGET;
	}

	private static boolean shouldUseNormalDownloadMethod() {
		if (forceUseWGET) {
			return false;
		}
		// Takes the last name segment of the whole class path string, so tools/wget-runner.jar
		// gives wget-runner.jar.
		String classPath = new File(ManagementFactory.getRuntimeMXBean().getClassPath()).getName();
		if (classPath.toLowerCase().contains("wget")) {
			return false;
		}
		return true;
	}

	public static File download(String url, ProgressHandler progressHandler, File destination) throws IOException {
		if (System.getProperty(url) != null && !System.getProperty(url).isEmpty()) {
			return new File(System.getProperty(url));
		}
		if (url.contains("&cst=") && System.getProperty("cstfile") != null && !System.getProperty("cstfile").isEmpty()) {
			return new File(System.getProperty("cstfile"));
		}
		if (url.contains("extras.zip") && System.getProperty("extrasfile") != null
				&& !System.getProperty("extrasfile").isEmpty()) {
			return new File(System.getProperty("extrasfile"));
		}
		URL website = new URL(url);
		if (destination.getParentFile() != null && !destination.getParentFile().exists()) {
			destination.getParentFile().mkdirs();
		}
		progressHandler.setToPath(destination.getAbsolutePath());
		progressHandler.setUrl(url);

		URLConnection connection = website.openConnection();
		// Timeouts of Integer.MAX_VALUE milliseconds let a stalled transfer wait about 24 days
		// before failing.
		connection.setConnectTimeout(Integer.MAX_VALUE);
		connection.setReadTimeout(Integer.MAX_VALUE);
		try (ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
				FileOutputStream fos = new FileOutputStream(destination)) {
			// getContentLength is -1 when the server sends no length, and the handler receives
			// that value as is.
			progressHandler.onContentLengthAvailaible(connection.getContentLength());
			long read = 0;
			int bufferSize = 10240;
			// The buffersize property overrides the default chunk size; a value that is not a
			// number throws NumberFormatException.
			if (System.getProperty("buffersize") != null) {
				bufferSize = Integer.parseInt(System.getProperty("buffersize"));
			}
			long currentRead;
			// Each transferFrom writes up to bufferSize bytes at offset read. The loop stops at
			// the first call that moves no bytes, and the handler gets the running total.
			while ((currentRead = fos.getChannel().transferFrom(rbc, read, bufferSize)) > 0) {
				read += currentRead;
				progressHandler.onReadProgress(read);
				fos.flush();
			}
		}
		return destination;
	}

	public static BigDecimal percent(long read, int maximum) {
		// Example: a read of 1 out of 3 gives 3333.33, ceiled to 3334, then 33.34, so the result
		// rounds up to the next hundredth. A maximum of zero gives an infinite or NaN double,
		// which BigDecimal rejects with NumberFormatException.
		double percent = toDouble(read) * toDouble(10000) / toDouble(maximum);
		return new BigDecimal(Math.ceil(percent)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
	}

	private static double toDouble(long l) {
		return Double.valueOf(l);
	}

	public static File timeStampedFile(String prefix, String destination, String url) {
		Date date = new Date();

		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		// The extension is the URL's text after its last dot, so extras.zip gives zip; with no
		// dot, the whole URL is used.
		return new File(
				new File(destination).getAbsolutePath() + "/" + prefix + format.format(date) + "." + url.substring(url.lastIndexOf('.') + 1));
	}

	public static void main(String[] args) {
		System.out.println();
	}

}
