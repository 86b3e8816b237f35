/*
 * Makes sure a printing server jar is installed under the user's home directory, then starts it.
 * An existing jar whose lib folder lacks jasperreports-6.16.0 is launched as it is. If that
 * library is present, the whole folder is deleted and reinstalled. Installing fetches the latest
 * version name, downloads the matching zip with a splash screen, unzips it into the folder, and
 * launches the jar.
 */
package com.alrito.printserve.upgrader;

import com.alrito.pos.upgrader.POSUpgraderSplashScreen;
import com.alrito.upgrader.FileDownloader;
import com.alrito.upgrader.FileUtils;
import com.alrito.upgrader.ProcessesUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

public class PrintServer {

	public static void start(String[] args) throws IOException, InterruptedException {
		File home = new File(System.getProperty("user.home"));
		File namaPrintServer = new File(home, "nama-printing-server/printing-server-0.0.1-SNAPSHOT-jfx.jar");
		if (namaPrintServer.exists()) {
			// The presence of this library marks an installation to be replaced; without it the
			// existing server is started directly.
			if (!new File(namaPrintServer.getParentFile(), "lib/jasperreports-6.16.0.jar").exists()) {
				launchPrintingServer(namaPrintServer);
				return;
			}
			FileUtils.deleteDir(namaPrintServer.getParentFile());

		}
		POSUpgraderSplashScreen screen = new POSUpgraderSplashScreen("تنزيل اصدار خادم الطباعة ", "Printing Server Download");
		String latestVersion;
		try (Scanner scanner = new Scanner(new URL("https://crm.upgrades.example/nlm/download.php?releasename=get").openStream(), "UTF-8").useDelimiter("\\A")) {
			latestVersion = scanner.next();
		}

		// Recreates the folder, which may have just been deleted, before unzipping into it.
		namaPrintServer.getParentFile().mkdirs();

		String printingServerLatestName = "printing-server" + latestVersion;

		File releaseFile = new File(printingServerLatestName + ".zip");
		releaseFile.delete();
		
		releaseFile = FileDownloader.download("https://upgrades.example/bin/printing-server/" + printingServerLatestName + ".zip", screen, releaseFile);
		FileUtils.unZipIt(releaseFile, namaPrintServer.getParentFile().getAbsolutePath(), "printing-server");
		
		launchPrintingServer(namaPrintServer);
	}

	private static void launchPrintingServer(File namaPrintServer) throws IOException, InterruptedException {
		// "start" with javaw runs the server in its own process without a console window, using
		// the jar's folder as working directory.
		ProcessesUtil.runProcessToConsole(namaPrintServer.getParentFile(), "cmd", "/c", "start", "javaw", "-jar",
				namaPrintServer.getAbsolutePath());

	}
	
}
