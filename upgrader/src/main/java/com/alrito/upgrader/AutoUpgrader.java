/*
 * Runs at most one self-upgrade at a time in this JVM. It claims a static slot and checks that the
 * upgrade is allowed and that customer and Tomcat service names are set, reporting problems
 * through the provider. It then downloads the new jar and launches it as a separate java process.
 * The release name fetched from the provider's URL is compared with the current version, and a
 * match stops the run unless the update is forced. getStatus reads the upgrader's output file, not
 * the in-memory buffer.
 */
package com.alrito.upgrader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

public class AutoUpgrader {

    /**
     * Non-null only while an upgrade holds the slot. It is both the busy flag tested under the
     * class lock and the buffer the launched process writes into.
     */
    private static volatile ByteArrayOutputStream writer;
    private static Date startedAt;

    public static void upgrade(UpgradeInfoProvider provider) {
        boolean started = false;
        try {
            // Testing and setting writer under the class lock keeps two callers from both
            // starting; the second is told when the first began.
            synchronized (AutoUpgrader.class) {
                if (writer != null) {
                    provider.errorMsg("There is already an upgrader started at " + startedAt);
                    provider.errorMsg(getStatus());
                    return;
                }
                writer = new ByteArrayOutputStream();
                startedAt = new Date();
                // Lets finally clear the slot only when this call claimed it, so a refused caller
                // cannot free a running upgrade's slot.
                started = true;
            }
            // A refusal here does not return at once, so the remaining checks still report their
            // messages.
            boolean error = !provider.canMakeUpgrade();

            String latestRelease, current;
            // The \A delimiter makes next() return the whole response body as one token.
            try (Scanner scanner = new Scanner(new URL(provider.fetchCrmAlritoUrl() + "/nlm/download.php?releasename=get").openStream(), "UTF-8").useDelimiter("\\A")) {
                latestRelease = scanner.next();
            }


            current = provider.getApplicationVersion();
            if (latestRelease.equalsIgnoreCase(current) && !provider.isForcedUpdate()) {
                provider.errorMsg("You already have latest release");
                if (!provider.isForcedUpdate()) {
                    error = true;
                }
            }

            if (provider.getCustomerName() == null || provider.getCustomerName().isEmpty()) {
                provider.errorMsg("You must specify customer name in nama.properties (customer=xyz),");
                provider.errorMsg(" you can use this url to set the customer name remotely");
                provider.errorMsg("test?setprop=customer@@@customername");
                error = true;
            }
            if (provider.getTomcatServiceName() == null || provider.getTomcatServiceName().isEmpty()) {
                provider.errorMsg("You must specify tomcat service name in nama.properties (tomcatservice=tomcatxxx)");
                provider.errorMsg("You can use this url to set the service name remotely");
                // Prints one setprop line for each available Tomcat service, so any of them can be
                // copied.
                List<String> availableTomcatServices = Upgrader.getAvailableTomcatServices();
                for (String tomcat : availableTomcatServices) {
                    provider.errorMsg("test?setprop=tomcatservice@@@" + tomcat);
                }
                error = true;
            }

            // Nothing is downloaded when any check failed; finally releases the slot as well.
            if (error) {
                writer = null;
                return;
            }
            // The parent of the absolute "." is the working directory itself. A folder named bin
            // is stepped out of, so /opt/app/bin gives /opt/app.
            File workingDirectory = new File(".").getAbsoluteFile().getParentFile();
            if (workingDirectory.getAbsoluteFile().getName().equalsIgnoreCase("bin")) {
                workingDirectory = workingDirectory.getParentFile();
            }
            File jarFile = new File(workingDirectory, provider.JAR_NAME());

            jarFile.delete();

            FileDownloader.download("https://upgrades.example/bin/" + provider.JAR_NAME(), new ConsoleProgressHandler(), jarFile);

            // The provider's folder changes only where the new process runs; the jar was already
            // placed above.
            if (provider.getWorkingDirectory() != null && !provider.getWorkingDirectory().isEmpty()) {
                workingDirectory = new File(provider.getWorkingDirectory());
            }
            provider.upgradeAboutToStart();
            String debugParam = System.getProperty("dbg-upgraer-param");
            if (debugParam == null || debugParam.isEmpty()) {
                // A dummy system property fills this argument slot when none is given.
                debugParam = "-DxDummyPNama=y";
            }
            boolean outputToFile = provider != null && provider.outputToFile();
            // On Windows, cmd /c start opens java in its own window. Elsewhere, nohup keeps it
            // running past a hangup.
            if (Platform.isWindows()) {
                ProcessesUtil.runProcessToStream(writer, workingDirectory, "cmd", "/c", "start", "java", debugParam, "-Doutputtofile=" + outputToFile, "-jar", jarFile.getAbsolutePath());
            } else {
                ProcessesUtil.runProcessToStream(writer, workingDirectory, "nohup", "java", debugParam, "-Doutputtofile=" + outputToFile, "-jar", jarFile.getAbsolutePath());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (started) {
                startedAt = null;
                writer = null;
            }
        }
    }

    /**
     * Lines are joined with no separator, so the lines "a" and "b" read as "ab".
     */
    public static String getStatus() throws IOException {
        File file = new File(Upgrader.UPGRADER_OUTPUT_FILE_NAME);
        if (!file.exists()) {
            return "No upgrader is running";
        }
        StringBuilder builder = new StringBuilder();
        Files.readAllLines(file.toPath()).forEach(builder::append);
        return builder.toString();
    }
}
