/*
 * Replaces the local POS application with a freshly downloaded release and restarts it. upgrade
 * asks for confirmation unless the systemCall property is "true", then reads nama.properties to
 * choose between a configured domain server and the public release server. It downloads the zip
 * while a splash screen shows progress, and keeps asking any running instance to shut down until
 * the old jar can be deleted. It then unzips the release and launches the new jar.
 * downloadUpgraderAndStartIt instead fetches the upgrader jar and starts it with systemCall=true,
 * the flag upgrade reads to skip its dialog.
 */
package com.alrito.pos.upgrader;

import com.alrito.upgrader.ConsoleProgressHandler;
import com.alrito.upgrader.FileDownloader;
import com.alrito.upgrader.FileUtils;
import com.alrito.upgrader.ProcessesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.JOptionPane;

public class POSUpgrader {
	private final static String POS_UPGRADER_JAR_NAME = "nama-pos-upgrader.jar";

	public static void upgrade(String[] args) {
		String systemCall = System.getProperty("systemCall");
		// Any value other than a case-insensitive "true", including an absent property, means an
		// interactive run that needs the user's confirmation.
		if (systemCall == null || !"true".equalsIgnoreCase(systemCall)) {
			int dialogResult = showConfirmationDialog();
			if (dialogResult == JOptionPane.NO_OPTION)
				return;
		}

		try {
			POSUpgraderSplashScreen screen = new POSUpgraderSplashScreen("تنزيل أخر أصدار نقاط بيع ", "POS Download");
			Properties properties = loadProperties();
			String useDomainServerForRelease = properties.getProperty("useDomainServerForRelease", "false").trim();
			
			// Accepts "1" or any case of "true"; a missing property defaults to "false", which
			// selects the public release server.
			boolean useDomainServer = useDomainServerForRelease.equals("1"); 
			useDomainServer = useDomainServer || Boolean.parseBoolean(useDomainServerForRelease);
			
			// This suffix is kept when the domain server is used, so the local archive is then
			// named pos-from-server.zip.
			String latestVersion = "-from-server";
			if(!useDomainServer) {
				// The \A delimiter makes next() return the whole response body as the version
				// suffix, so a body of "-2.0" gives pos-2.0.zip.
				try (Scanner scanner = new Scanner(
						new URL("https://crm.upgrades.example/nlm/download.php?releasename=get").openStream(),
						"UTF-8").useDelimiter("\\A")) {
					latestVersion = scanner.next();
				}
			}

			String posLatestName = "pos" + latestVersion;

			File releaseFile = new File(posLatestName + ".zip");
			// Removes an archive left by an earlier run before downloading to the same name.
			releaseFile.delete();

			if(useDomainServer) {
				// namaServerURL must be present whenever useDomainServer is true; the slash is
				// appended so "host/app" becomes "host/app/pos.zip".
				String serverURL = properties.getProperty("namaServerURL").trim();
				if(!serverURL.endsWith("/")) {
					serverURL += "/";
				}
				
				releaseFile = FileDownloader.download(serverURL + "pos.zip", screen, releaseFile);
			} else {
				releaseFile = FileDownloader.download("https://upgrades.example/bin/pos/" + posLatestName + ".zip", screen,
						releaseFile);
			}

			File file = new File("pos-0.0.1-SNAPSHOT-jfx.jar");

			// Each pass re-sends the shutdown request and retries deletion after a one-second
			// pause until the jar is gone; if no jar existed, delete fails, exists is false and
			// the loop ends after one pause.
			do {
				shutDownRunningInstance();
				if (!file.delete()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.out.println("Could not delete pos jar, retrying in 1 second");
				}
			} while (file.exists());

			// Extraction into the working directory runs only after the old jar is gone, and the
			// archive is removed once its contents are written.
			FileUtils.unZipIt(releaseFile, ".", "pos/app");
			releaseFile.delete();
			launchPosApp();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

		// Reached after launchPosApp has started a separate process, so this JVM can end.
		System.exit(0);

	}

	/**
	 * Sends one newline-terminated SHUTDOWN-POS line to port 9999 on the local host address. A
	 * ConnectException means nothing is listening and counts as no instance; other I/O errors are
	 * logged and the upgrade goes on.
	 */
	public static void shutDownRunningInstance() {
		try {
			Socket clientSocket = new Socket(InetAddress.getLocalHost(), 9999);

			OutputStream out = clientSocket.getOutputStream();

			String shutdownCommand = "SHUTDOWN-POS" + "\n";

			out.write(shutdownCommand.getBytes());

			out.close();
			clientSocket.close();
		} catch (ConnectException e) {
			System.out.println("No running instance of POS was found.");
		} catch (IOException e) {
			System.err.println("Could not notify instance to shutdown, attempting release downlaod any way");
			e.printStackTrace();
		}
	}

	public static void downloadUpgraderAndStartItWithoutConfirmation() {
		downloadUpgraderAndStartIt(false);
	}

	public static void downloadUpgraderAndStartIt() {
		downloadUpgraderAndStartIt(true);
	}

	private static void downloadUpgraderAndStartIt(boolean showConfirmation) {
		try {
			if (showConfirmation) {
				int dialogResult = showConfirmationDialog();
				if (dialogResult == JOptionPane.NO_OPTION)
					return;
			}

			// Uses the parent of the working directory, which is also passed to the new process as
			// posFolder.
			File downloadDirectory = new File(".").getAbsoluteFile().getParentFile();
			File jarFile = new File(downloadDirectory, POS_UPGRADER_JAR_NAME);

			jarFile.delete();

			FileDownloader.download("https://upgrades.example/bin/" + POS_UPGRADER_JAR_NAME, new ConsoleProgressHandler(),
					jarFile);

			// "cmd /c start" opens the upgrader in its own console window, separate from this JVM.
			ProcessesUtil.runProcessToConsole(downloadDirectory, "cmd", "/c", "start", "java",
					"-DposFolder=\"" + downloadDirectory + "\"", "-DsystemCall=true", "-jar",
					jarFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns YES_OPTION, NO_OPTION or CLOSED_OPTION from a bilingual warning.
	 */
	public static int showConfirmationDialog() {
		return JOptionPane.showConfirmDialog(null,
				"This will delete the current release and download the latest one. Are you sure ?\n" + "سوف يتم مسح النسخه الحالية من نقاط البيع "
						+ "و تحميل اخر اصدار هل انت متأكد من ذلك ؟",
				"Warning", JOptionPane.YES_NO_OPTION);
	}

	public static void main(String[] args) {
		launchPosApp();
	}

	/**
	 * The relative jar name resolves against the working directory, the same place upgrade deletes
	 * and extracts it; exec failures are only printed.
	 */
	public static void launchPosApp() {
		try {
			Runtime.getRuntime().exec("javaw -jar pos-0.0.1-SNAPSHOT-jfx.jar");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing nama.properties yields an empty Properties, so every getProperty default applies.
	 */
	private static Properties loadProperties() throws IOException {
		Properties namaProperties = new Properties();

		File propertiesFile = new File("nama.properties");
		if (propertiesFile.exists()) {
			FileInputStream propertiesStream = new FileInputStream(propertiesFile);
			namaProperties.load(propertiesStream);
			propertiesStream.close();
		}

		return namaProperties;
	}
}
