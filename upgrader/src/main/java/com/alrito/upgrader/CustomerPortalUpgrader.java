/*
 * Replaces customerportal.war through the shared WAR swap after Upgrader.runAsAdminIfNeeded.
 * upgradeIfWarExists does this only when the WAR is already in webapps, so an install without it
 * gets nothing new.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;

public class CustomerPortalUpgrader {

	public static final String CUSTOMER_PORTAL_WAR = "customerportal.war";

	public static void start(String[] args) throws IOException, InterruptedException {
		Upgrader.runAsAdminIfNeeded(new File(".").getAbsoluteFile().getAbsolutePath());
		AttendanceCronUpgrader.upgradeWarFile(args, CUSTOMER_PORTAL_WAR,
				"https://updates.example/bin/" + CUSTOMER_PORTAL_WAR);
	}

	public static void upgradeIfWarExists(String[] args) throws IOException, InterruptedException {
		if (AttendanceCronUpgrader.warExists(args, CUSTOMER_PORTAL_WAR)) {
			start(args);
		}
	}

}
