/*
 * Downloads a WAR into a Tomcat webapps folder and swaps it in for the deployed one. The download
 * goes to a .temp file first. The old WAR and its unpacked folder are then removed, and only after
 * that is the temp file moved to the final name. The webapps folder is args[0]/webapps when
 * args[0] is given and non-empty, otherwise webapps under the working directory.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AttendanceCronUpgrader {

	public static void start(String[] args) throws IOException, InterruptedException {
		upgradeWarFile(args, "attcron.war", "https://updates.example/bin/attcron.war");
	}

	public static void upgradeWarFile(String[] args, String warName, String warURL)
			throws IOException, InterruptedException {
		File webApps = (args.length > 0 && !args[0].isEmpty()) ? new File(args[0], "webapps") : new File("webapps");
		if (!webApps.exists()) {
			System.out.println("Please run from inside tomcat folder, current folder is "
					+ new File("").getAbsolutePath());
			return;
		}
		File temp = new File(webApps, warName + ".temp");
		FileDownloader.downloadLarge(warURL, new ConsoleProgressHandler(true), temp);
		File warFile = new File(webApps, warName);
		if (warFile.exists()) {
			deleteWarFileAndWaitTillFolderIsAlsoDeleted(warFile);
		}
		Files.move(temp.toPath(), warFile.toPath());
	}

	private static void deleteWarFileAndWaitTillFolderIsAlsoDeleted(File war) throws IOException {
		// Drops the last four characters (the ".war" suffix), so "attcron.war" maps to the sibling
		// folder "attcron".
		File warFolder = new File(war.getParent(), war.getName().substring(0, war.getName().length() - 4));
		Files.delete(war.toPath());
		FileUtils.deleteDir(warFolder);
		int count = 0;
		// Polls every 2 seconds, up to 50 times (about 100 seconds), for the folder to disappear.
		// After that it tries one more manual delete and throws if the folder is still there.
		while (warFolder.exists() && count < 50) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			System.out.println("\rWaiting for folder " + warFolder.getPath() + " to be deleted by tomcat " + ".".repeat(count));
			count++;
		}
		if (warFolder.exists()) {
			System.out.println("Folder " + warFolder.getPath() + " still exists, maybe tomcat is not running! trying to manually delete it now");
			FileUtils.deleteDir(warFolder);
		}
		if (warFolder.exists()) {
			throw new RuntimeException("Could not delete war folder " + warFolder.getPath());
		}
	}

	public static boolean warExists(String[] args, String warName) {
		File webApps = (args.length > 0 && !args[0].isEmpty()) ? new File(args[0], "webapps") : new File("webapps");
		return new File(webApps, warName).exists();
	}

}
