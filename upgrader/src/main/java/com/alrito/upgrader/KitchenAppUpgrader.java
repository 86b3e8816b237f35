/*
 * Replaces kitchenapp.war via Upgrader.runAsAdminIfNeeded and the shared WAR swap.
 * upgradeIfWarExists does nothing when kitchenapp.war is not already in webapps.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;

public class KitchenAppUpgrader {

	public static final String KITCHEN_APP_WAR = "kitchenapp.war";

	public static void start(String[] args) throws IOException, InterruptedException {
		Upgrader.runAsAdminIfNeeded(new File(".").getAbsoluteFile().getAbsolutePath());
		AttendanceCronUpgrader.upgradeWarFile(args, KITCHEN_APP_WAR, "https://updates.example/bin/" + KITCHEN_APP_WAR);
	}

	public static void upgradeIfWarExists(String[] args) throws IOException, InterruptedException {
		if(AttendanceCronUpgrader.warExists(args, KITCHEN_APP_WAR)) {
			start(args);
		}
	}

}
