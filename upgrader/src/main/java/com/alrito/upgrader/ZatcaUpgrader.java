/*
 * Upgrades the zatca war through AttendanceCronUpgrader: start requests elevation for the current
 * directory and then fetches the war from a fixed URL, while upgradeIfWarExists runs start only
 * when warExists reports the war present.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;

public class ZatcaUpgrader {

    /**
     * Used both as the file name checked locally and as the last segment of the download URL.
     */
    private static final String ZATCA_WAR = "zatca.war";

    public static void start(String[] args) throws IOException, InterruptedException {
        // Elevation is requested for the current directory before the war is downloaded and
        // replaced.
        Upgrader.runAsAdminIfNeeded(new File(".").getAbsoluteFile().getAbsolutePath());
        AttendanceCronUpgrader.upgradeWarFile(args, ZATCA_WAR, "https://vendor.example/bin/" + ZATCA_WAR);
    }

    public static void upgradeIfWarExists(String[] args) throws IOException, InterruptedException {
        if (AttendanceCronUpgrader.warExists(args, ZATCA_WAR)) {
            start(args);
        }
    }
}
