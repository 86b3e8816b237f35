/*
 * Calls Upgrader.runAsAdminIfNeeded with the absolute working directory, then uses the WAR swap in
 * AttendanceCronUpgrader to replace cloudman.war.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;

public class CloudManUpgrader {

	public static void start(String[] args) throws IOException, InterruptedException {
		Upgrader.runAsAdminIfNeeded(new File(".").getAbsoluteFile().getAbsolutePath());
		AttendanceCronUpgrader.upgradeWarFile(args, "cloudman.war", "https://updates.example/zorgfs");
	}

}
