/*
 * Moves an installation from one Tomcat folder to another. After checking both folders, it stops
 * both services, moves three configuration files from the source to the target, switches the
 * source service to manual startup and prepares the target's JVM options. The public helpers each
 * run the Tomcat service executable with one option change, and the Spring instrument jar is
 * fetched only when it is absent. The steps run in a fixed order, so a failure partway leaves the
 * earlier steps done; any checked exception is rethrown wrapped in a RuntimeException.
 */
package com.alrito.upgrader.migrator;

import com.alrito.upgrader.ConsoleProgressHandler;
import com.alrito.upgrader.FileDownloader;
import com.alrito.upgrader.ProcessesUtil;
import com.alrito.upgrader.UIUtils;
import com.alrito.upgrader.Upgrader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Tomcat10Migrator {

	/**
	 * addForceURLConnectionConduit wraps this in quotes so it is passed as a single JVM option.
	 */
	public static final String FORCE_URL_CONNECTION_CONDUIT_OPTION = "-Dorg.apache.cxf.transport.http.forceURLConnection=true";

	public static void migrate(String tomcat9Path, String tomcat10Path) {
		// Invalid folders end the migration silently, before any service is stopped.
		if (!validateTomcatPaths(tomcat9Path, tomcat10Path))
			return;
		var source = new File(tomcat9Path);
		var target = new File(tomcat10Path);
		try {
			UIUtils.msg("Stopping tomcat 9");
			// Both services are stopped first so that neither Tomcat is running while its conf and
			// lib files are moved.
			stopTomcat(source);
			stopTomcat(target);
			// Each file is copied over any existing target copy and then deleted from the source.
			// A missing source file makes Files.copy throw NoSuchFileException, which aborts the
			// remaining steps.
			copyAndThenDeleteSource(source, target, "conf/context.xml");
			copyAndThenDeleteSource(source, target, "lib/nc.jars");
			copyAndThenDeleteSource(source, target, "lib/nama.properties");
			UIUtils.msg("Making tomcat 9 manual");
			makeTomcat9Manual(source);
			Upgrader.migrateExtrasAndContextForTomcat10(tomcat10Path);
			addSpringInstrumentAsJavaAgentToTomcatJvmOptions9IfNeeded(target);
			if (!UIUtils.isJavaw()) {
				var args = new String[] { tomcat10Path };
				var upgrader = new Upgrader(args);
				upgrader.upgrade(args);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void addSpringInstrumentAsJavaAgentToTomcatJvmOptions9IfNeeded(File target)
			throws IOException, InterruptedException {
		var instrumentJar = downloadSpringInstrumentIfNeeded(target);
		var args = TomcatExeArgsParser.fetchAndParse(target.getAbsolutePath());
		// Any -javaagent substring in the first --JvmOptions9 value blocks the addition, whatever
		// jar it names.
		if (!args.getJvmOptions9().contains("-javaagent")) {
			addJavaAgentToTomcat(target.getAbsolutePath(), instrumentJar);
		}
	}

	public static int addJavaAgentToTomcat(String tomcatPath, File instrumentJar)
			throws IOException, InterruptedException {
		// //US updates the service, and the ++ prefix appends to JvmOptions9 instead of replacing
		// it. The quotes keep a jar path with spaces as one option. The method returns whatever
		// runProcessToConsole returns.
		return ProcessesUtil.runProcessToConsole(Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath(), "//US",
				"++JvmOptions9", "\"-javaagent:" + instrumentJar.getAbsolutePath() + "\"");
	}

	public static int addXXOmitStackTraceInFastThrow(String tomcatPath)
			throws IOException, InterruptedException {
		return ProcessesUtil.runProcessToConsole(Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath(), "//US",
				"++JvmOptions", "\"-XX:-OmitStackTraceInFastThrow\"");
	}

	public static int addUserLanguageUS(String tomcatPath) throws IOException, InterruptedException {
		String tomcatExe = Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath();
		return ProcessesUtil.runProcessToConsole(tomcatExe, "//US", "++JvmOptions",
				"\"-Duser.language=en\"");
	}

	public static int addForceURLConnectionConduit(String tomcatPath) throws IOException, InterruptedException {
		String tomcatExe = Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath();
		return ProcessesUtil.runProcessToConsole(tomcatExe, "//US", "++JvmOptions",
				"\"" + FORCE_URL_CONNECTION_CONDUIT_OPTION + "\"");
	}

	public static File downloadSpringInstrumentIfNeeded(File saveInPath)
			throws IOException, InterruptedException {
		var springVersion = "6.1.10";
		// The jar is stored beside the Tomcat folder, in its parent directory; for example,
		// C:\Tomcat 10.1 gives C:\spring-instrument-6.1.10.jar.
		var springInstrument = new File(saveInPath.getParent(), "spring-instrument-" + springVersion + ".jar");
		// An existing file of that name is reused as is, with no check of its size or content.
		if (!springInstrument.exists()) {
			FileDownloader.downloadLarge("https://repo.maven.apache.org/maven2/org/springframework/spring-instrument/"
							+ springVersion + "/spring-instrument-" + springVersion + ".jar", new ConsoleProgressHandler(true),
					springInstrument);
		}
		return springInstrument;
	}

	private static void stopTomcat(File tomcatPath) throws IOException, InterruptedException {
		ProcessesUtil.stopServiceAndWaitTilItIsStopped(
				Upgrader.calcTomcatServiceNameFromPath(tomcatPath.getAbsolutePath()));
	}

	private static void makeTomcat9Manual(File tomcat9Path) throws IOException, InterruptedException {
		var tomcatExe = Upgrader.calcTomcatExeFile(tomcat9Path.getAbsolutePath());
		// Only the startup mode changes, so the Tomcat 9 service stays installed but no longer
		// starts on its own.
		ProcessesUtil.runProcessToConsole(tomcatExe.getAbsolutePath(), "update", "--Startup",
				"manual");
	}

	private static void copyAndThenDeleteSource(File source, File target, String file) throws IOException {
		File sourceFile = new File(source, file);
		Files.copy(sourceFile.toPath(), new File(target, file).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.deleteIfExists(sourceFile.toPath());
	}

	private static boolean validateTomcatPaths(String tomcat9Path, String tomcat10Path) {
		return validateTomcatPath(new File(tomcat9Path)) && validateTomcatPath(new File(tomcat10Path));
	}

	public static boolean validateTomcatPath(File tomcatDir) {
		// The filter keeps only entries named lib, conf or webapps, whether they are files or
		// folders.
		var files = tomcatDir.listFiles((dir, name) -> dir == tomcatDir
				&&
				(name.equals("lib") || name.equals("conf") || name.equals("webapps"))
		);
		// listFiles returns null when the path is not a directory or cannot be read.
		if (files == null) {
			return false;
		}
		// Returns true only when all three names are present.
		return files.length == 3;
	}

}
