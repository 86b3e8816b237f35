/*
 * Moves a Tomcat service setup from a Tomcat 9 folder to a Tomcat 10 folder. migrate checks both
 * folders, stops both services and moves three files across. It then sets the old service to
 * manual startup, hands extras and context migration to Upgrader, ensures a spring-instrument
 * agent in JvmOptions9 and runs a full Upgrader pass on the new folder. The add* helpers each
 * append one JVM option through the service executable's //US command.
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
   * Invalid folders end the call silently; any later exception is rethrown wrapped in
   * RuntimeException, with earlier steps already done.
   */
  public static void migrate(String tomcat9_pathString, String tomcat10_pathString) {
    if (!validateTomcatPaths(tomcat9_pathString, tomcat10_pathString)) {
      return;
    }
    final File source = new File(tomcat9_pathString);
    final File target = new File(tomcat10_pathString);
    try {
      UIUtils.msg("Stopping tomcat 9");
      stopTomcat(source);
      stopTomcat(target);
      // Runs only after both services are stopped. A missing source file makes Files.copy throw
      // and aborts the remaining steps.
      copyAndThenDeleteSource(source, target, "conf/context.xml");
      copyAndThenDeleteSource(source, target, "lib/nc.jars");
      copyAndThenDeleteSource(source, target, "lib/nama.properties");
      UIUtils.msg("Making tomcat 9 manual");
      makeTomcat9Manual(source);
      Upgrader.migrateExtrasAndContextForTomcat10(tomcat10_pathString);
      addSpringInstrumentAsJavaAgentToTomcatJvmOptions9IfNeeded(target);
      // The full upgrade of the new folder runs only when UIUtils.isJavaw() returns false.
      if (!UIUtils.isJavaw()) {
        final String[] args = {tomcat10_pathString};
        Upgrader upgrader = new Upgrader(args);
        upgrader.upgrade(args);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The jar is fetched or reused before the check. Any existing -javaagent option, not just this
   * jar, suppresses adding it.
   */
  public static void addSpringInstrumentAsJavaAgentToTomcatJvmOptions9IfNeeded(File target) throws IOException, InterruptedException {
    File instrumentJar = downloadSpringInstrumentIfNeeded(target);
    TomcatExeArgsParser args = TomcatExeArgsParser.fetchAndParse(target.getAbsolutePath());
    if (!args.getJvmOptions9().contains("-javaagent"))
      addJavaAgentToTomcat(target.getAbsolutePath(), instrumentJar);
  }

  /**
   * Passes the agent as one quoted argument built from the jar's absolute path and returns
   * runProcessToConsole's result.
   */
  public static int addJavaAgentToTomcat(String tomcatPath, File instrumentJar) throws IOException, InterruptedException {
    return ProcessesUtil.runProcessToConsole(Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath(), "//US", "++JvmOptions9",
        "\"-javaagent:" + instrumentJar.getAbsolutePath() + "\"");
  }
  
  /**
   * Unlike addJavaAgentToTomcat, this and addUserLanguageUS append to the plain JvmOptions list
   * rather than JvmOptions9.
   */
  public static int addXXOmitStackTraceInFastThrow(String tomcatPath) throws IOException, InterruptedException {
	  return ProcessesUtil.runProcessToConsole(Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath(), "//US", "++JvmOptions",
		        "\"-XX:-OmitStackTraceInFastThrow\"");
  }
  public static int addUserLanguageUS(String tomcatPath) throws IOException, InterruptedException {
	  String tomcatExe = Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath();
	  return ProcessesUtil.runProcessToConsole(tomcatExe, "//US", "++JvmOptions",
			        "\"-Duser.language=en\"");
  }

  /**
   * The jar goes in the parent of the given folder, e.g. /opt/tomcat10 yields
   * /opt/spring-instrument-6.1.10.jar. An existing file is reused without any content check.
   */
  public static File downloadSpringInstrumentIfNeeded(File saveInPath) throws IOException, InterruptedException {
    final String springVersion = "6.1.10";
    File springInstrument = new File(saveInPath.getParent(), "spring-instrument-" + springVersion + ".jar");
    if (!springInstrument.exists()) {
      FileDownloader.downloadLarge(
          "https://repo.maven.apache.org/maven2/org/springframework/spring-instrument/" + springVersion + "/spring-instrument-"
              + springVersion + ".jar", new ConsoleProgressHandler(true), springInstrument);
    }
    return springInstrument;
  }

  private static void stopTomcat(File tomcatPath) throws IOException, InterruptedException {
    ProcessesUtil.stopServiceAndWaitTilItIsStopped(Upgrader.calcTomcatServiceNameFromPath(tomcatPath.getAbsolutePath()));
  }

  private static void makeTomcat9Manual(File tomcat9Path) throws IOException, InterruptedException {
    File tomcatExe = Upgrader.calcTomcatExeFile(tomcat9Path.getAbsolutePath());
    // Uses the executable's update command to set the old service's startup type to manual, so it
    // no longer starts automatically.
    ProcessesUtil.runProcessToConsole(tomcatExe.getAbsolutePath(), "update", "--Startup", "manual");
  }

  /**
   * The relative path is resolved against both folders. REPLACE_EXISTING overwrites the target,
   * and the source is deleted only after the copy succeeds.
   */
  private static void copyAndThenDeleteSource(File source, File target, String file) throws IOException {
    File sourceFile = new File(source, file);
    Files.copy(sourceFile.toPath(), new File(target, file).toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.deleteIfExists(sourceFile.toPath());
  }

  private static boolean validateTomcatPaths(String tomcat9_pathString, String tomcat10_pathString) {
    // Short-circuits, so the Tomcat 10 folder is not checked when the Tomcat 9 one fails.
    return validateTomcatPath(new File(tomcat9_pathString)) && validateTomcatPath(new File(tomcat10_pathString));
  }

  public static boolean validateTomcatPath(File tomcatDir) {
    // a tomcat folder must directly contain lib, conf and webapps
    File[] files = tomcatDir.listFiles((dir, name) -> dir == tomcatDir && (name.equals("lib") || name.equals("conf") || name.equals("webapps")));
    if (files == null) {
      return false;
    }
    // listFiles gives null for a non-directory or unreadable path. Exactly three matches are
    // needed, and entries count whether they are files or folders.
    return files.length == 3;
  }
}
