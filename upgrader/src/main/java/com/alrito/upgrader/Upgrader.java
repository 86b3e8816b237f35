/*
 * Upgrades a Tomcat installation in place, or hands off to a POS upgrader or a print server,
 * depending on the upgrader-type system property or the text of the class path. For a Tomcat
 * upgrade, the Tomcat folder is resolved once and cached, System.out may be redirected to a file
 * in that folder, and the process may relaunch itself elevated. The upgrade then checks the
 * customer setting and the licence, and patches the database URL in conf/context.xml for old
 * drivers. It fetches extras and a release, online or from local paths the user is prompted for.
 * It then stops the Tomcat services, backs up and replaces the wars, restarts and polls the
 * services, and may fetch a POS zip. The handle-extras-only system property ends the run right
 * after the extras step.
 */
package com.alrito.upgrader;

import com.alrito.pos.upgrader.POSUpgrader;
import com.alrito.printserve.upgrader.PrintServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Upgrader {
	/**
	 * Log file created inside the Tomcat folder when output goes to a file; a run that reaches the
	 * end of upgrade deletes it, so it stays behind only when the run stops earlier.
	 */
	public static final String UPGRADER_OUTPUT_FILE_NAME = "upgrader-output.txt";
	/**
	 * The first argument, when non-empty, names the Tomcat folder; upgrade overwrites this array
	 * with its own argument before resolving the folder.
	 */
	private String[] args;
	/**
	 * Cached by getTomcatFolder on first use; every path in the upgrade is built from it, so it
	 * must be resolved before any file work.
	 */
	private String tomcatFolder;
	/**
	 * Null until isOutputToFile first runs, so the property read and the write test happen only
	 * once per instance.
	 */
	private Boolean outputToFile;
	/**
	 * Stream to the output file that replaces System.out; closed at the end of upgrade.
	 */
	private PrintStream out;
	/**
	 * The original System.out, restored by upgrade before out is closed; null when no redirect
	 * happened.
	 */
	private PrintStream oldOut;

	public Upgrader(String[] args) {
		this.args = args;
	}

	/**
	 * Separate entry point that starts the print server directly, skipping the type detection in
	 * Upgrader.main.
	 */
	public static class printingServerMain {
		public static void main(String[] args) throws IOException, InterruptedException {
			PrintServer.start(args);
		}
	}

	public static void main(String[] args) throws Exception {
		// Order matters: with no upgrader-type property and a class path containing both pos and
		// print, the POS upgrader runs because it is tested first.
		if (isPOSUpgrader()) {
			POSUpgrader.upgrade(args);
		} else if (isPrintServer()) {
			PrintServer.start(args);
		} else {
			try {
				Upgrader upgrader = new Upgrader(args);
				// This call resolves the Tomcat folder, prompting if needed, so the elevated
				// script below receives a concrete folder.
				upgrader.overrideSystemOutIfNeeded();
				// When elevation is needed this never returns: it starts an elevated copy and
				// exits this process.
				runAsAdminIfNeeded(upgrader.getTomcatFolder());
				upgrader.upgrade(args);
			} catch (Throwable e) {
				e.printStackTrace();
				StringWriter out = new StringWriter();
				e.printStackTrace(new PrintWriter(out));
				UIUtils.prompt("Exception happended:" + out.toString());
			}
		}

	}

	/**
	 * When not admin, or there is no console, starts this jar elevated on the folder and exits.
	 */
	public static void runAsAdminIfNeeded(String tomcatFolder) throws IOException, InterruptedException {
		if (UIUtils.isAdmin() && !UIUtils.isJavaw()) {
			return;
		}
		// The script goes to the working directory first; when that is not writable it falls back
		// to the user's home directory.
		Path elevatedRunner = Paths.get(UpgraderConstants.ELEVATED_RUNNER_FILE_NAME);
		if (!FileUtils.testWrite(elevatedRunner)) {
			elevatedRunner = new File(new File(System.getProperty("user.home")), UpgraderConstants.ELEVATED_RUNNER_FILE_NAME).toPath();
		}
		// The script carries the current folder, class path, Tomcat folder and outputtofile value,
		// so the elevated run repeats this run's setup.
		Files.write(elevatedRunner, createElevatedRunnerScript(tomcatFolder));
		if (Platform.isWindows()) {
			// Started through cmd start so the script runs in its own window, with the Tomcat
			// folder as the working directory.
			ProcessesUtil.runProcessToConsole(new File(tomcatFolder), "cmd", "/c", "start", "cscript",
					elevatedRunner.toFile().getAbsolutePath());
		} else {
			UIUtils.msg("Admin not handled in linux systems");
		}
		// Every path past the early return exits here, including non-Windows systems where nothing
		// was launched.
		System.exit(0);
	}

	/**
	 * Tomcat's Windows service wrapper lies in bin as ServiceName.exe, beside its monitor
	 * ServiceNamew.exe. Null when there is none.
	 */
	public static String calcTomcatServiceNameFromPath(String tomcatPath) {
		// Accepts a name ending in w.exe only when the matching .exe also exists, e.g.
		// Tomcat9w.exe plus Tomcat9.exe gives Tomcat9; a lone w.exe is ignored.
		File[] monitors = new File(tomcatPath, "bin").listFiles((dir, name) -> name.endsWith("w.exe")
				&& new File(dir, name.substring(0, name.length() - "w.exe".length()) + ".exe").exists());
		// listFiles returns null when bin is missing or unreadable.
		if (monitors == null || monitors.length == 0) {
			return null;
		}
		// With several matches the first in listing order wins, and File.listFiles guarantees no
		// order.
		return monitors[0].getName().substring(0, monitors[0].getName().length() - "w.exe".length());
	}

	public static File calcTomcatExeFile(String tomcatPath) {
		return new File(new File(tomcatPath, "bin"), calcTomcatServiceNameFromPath(tomcatPath) + ".exe");
	}

	/**
	 * The extras-only pass (the jdbc/nama context fix and the extras zip) on that folder.
	 */
	public static void migrateExtrasAndContextForTomcat10(String tomcatFolder) throws Exception {
		// upgrade reads this property to stop once the extras are handled, skipping the licence
		// check, the release download and the service restarts.
		System.setProperty("handle-extras-only", "true");
		try {
			// The folder is given to both the constructor and upgrade, since upgrade replaces args
			// before resolving the folder.
			new Upgrader(new String[] { tomcatFolder }).upgrade(new String[] { tomcatFolder });
		} finally {
			// Cleared in finally so a later full upgrade in the same JVM is not cut short.
			System.clearProperty("handle-extras-only");
		}
	}

	private void overrideSystemOutIfNeeded() throws FileNotFoundException {
		// Building this path also resolves and caches the Tomcat folder, even when no redirect
		// follows.
		Path upgraderOutput = calcUpgraderOutputFile().toPath();
		// Without the redirect, out and oldOut stay null and the cleanup at the end of upgrade
		// skips them.
		if (isOutputToFile()) {
			oldOut = System.out;
			out = new PrintStream(new FileOutputStream(upgraderOutput.toFile()));
			System.setOut(out);
		}
	}

	private boolean isOutputToFile() {
		if (outputToFile != null) {
			return outputToFile;
		}
		// Both the outputtofile property and a write test on the output file must pass; the result
		// is cached, so later changes to the property are not seen.
		return outputToFile = "true".equalsIgnoreCase(System.getProperty("outputtofile"))
				&& FileUtils.testWrite(calcUpgraderOutputFile().toPath());
	}

	private File calcUpgraderOutputFile() {
		return new File(new File(getTomcatFolder()), UPGRADER_OUTPUT_FILE_NAME);
	}

	private static List<String> createElevatedRunnerScript(String tomcatFolder) {
		// MessageFormat fills slots 0 to 3 with the current folder, the class path, the Tomcat
		// folder and the outputtofile value; an unset property is formatted as the text null.
		String s = MessageFormat.format(UpgraderConstants.ELEVATED_RUNNER_SCRIPT, escapePath(fetchCurrentDir()),
				escapePath(fetchJarPath()), escapePath(tomcatFolder), System.getProperty("outputtofile"));
		// One list element becomes one line when Files.write writes the script.
		return Arrays.asList(s);
	}

	private void checkIfCustomerNameIsDefined(String tomcatFolder) throws IOException {
		String customer = getCustomerName(tomcatFolder);
		// A missing or empty customer key stops the process with status 1 after the user
		// acknowledges the prompt.
		if (customer == null || customer.isEmpty()) {
			UIUtils.prompt("Please define customer name in nama.properties (customer=xyz)");
			System.exit(1);
		}
	}

	private static String getCustomerName(String tomcatFolder) throws IOException {
		Properties namaProperties = loadNamaPropertiesFromTomcat(tomcatFolder);

		// Null when the file has no customer key.
		return namaProperties.getProperty("customer");
	}

	private static String getSubRelease(String tomcatFolder) throws IOException {
		Properties namaProperties = loadNamaPropertiesFromTomcat(tomcatFolder);
		// Defaults to empty, meaning no sub-release path; the value gui3, in any case, is also
		// mapped to empty, so it uses the main release paths.
		String subRelease = namaProperties.getProperty("sub-release", "");
		if (subRelease.equalsIgnoreCase("gui3")) {
			return "";
		}
		return subRelease;
	}

	private static boolean shouldUseAlritoNotCRM(String tomcatFolder) throws IOException {
		Properties namaProperties = loadNamaPropertiesFromTomcat(tomcatFolder);
		if (namaProperties == null)
			return false;
		// Only the value true, in any case, enables the switch; any other value, or none, gives
		// false.
		return "true".equalsIgnoreCase(namaProperties.getProperty("use-alrito-for-nlm"));
	}

	private static String getSubserver(String tomcatFolder) throws IOException {
		Properties namaProperties = loadNamaPropertiesFromTomcat(tomcatFolder);

		// Null when absent; the licence request then asks the user for a sub server.
		return namaProperties.getProperty("subserver");
	}

	private static Properties loadNamaPropertiesFromTomcat(String tomcatFolder) throws IOException {
		Properties namaProperties = new Properties();
		// A missing properties file throws FileNotFoundException, and the customer check at the
		// start of upgrade hits this before any other step.
		FileInputStream propertiesStream = new FileInputStream(new File(new File(tomcatFolder), "lib/nama.properties"));
		namaProperties.load(propertiesStream);
		propertiesStream.close();
		return namaProperties;
	}

	private static String escapePath(String s) {
		if (s == null) {
			return "";
		}
		// Backslashes are doubled and forward slashes become two backslashes, e.g. C:/tomcat and
		// C:\tomcat both become C:\\tomcat in the generated script.
		return s.replace("\\", "\\\\").replace("/", "\\\\");
	}

	private static String fetchJarPath() {
		// The whole JVM class path is taken as the jar path, which names the running jar only when
		// the class path is that single jar.
		String classPath = java.lang.management.ManagementFactory.getRuntimeMXBean().getClassPath();
		return new File(classPath).getAbsolutePath();
	}

	private static String fetchCurrentDir() {
		// The working folder made absolute, keeping the trailing dot segment.
		return new File(".").getAbsolutePath();
	}

	public void upgrade(String[] args) throws Exception {
		// Storing the argument first lets getTomcatFolder use it when nothing is cached yet; a
		// folder cached earlier still wins.
		this.args = args;
		getTomcatFolder(); // make sure is set
		// Runs first, so a missing customer setting exits before any download or service change.
		checkIfCustomerNameIsDefined(tomcatFolder);
		if (shouldUseAlritoNotCRM(tomcatFolder)) {
			// Sets a JVM-wide system property that stays set for the rest of the run.
			System.setProperty("use-alrito-com-not-crm", "true");
		}
		// Resolved before any service is touched: either the configured tomcatservice or every
		// service whose name contains tomcat.
		List<String> tomcatServiceNames = getTomcatServiceNames(tomcatFolder);
		// Offline mode replaces both the extras and the release downloads with copies of files the
		// user names at a prompt.
		boolean offline = isOffline();
		// Holds the downloaded archives and the unpacked release; deleted after the services
		// restart.
		Path releaseFolder = Files.createTempDirectory("namarelease");

		// lets get the extras that need to be copied

		Path extrasFile = null;

		// Console progress by default; file output switches to the file-aware handler and HTML
		// mode, and the licence check reads that mode to refuse interactive prompts.
		ProgressHandler progressHandler = new ConsoleProgressHandler(true);

		if (isOutputToFile()) {
			progressHandler = new FileConsoleProgressHandler(false);
			UIUtils.activateHTMLMode();
		}

		boolean handleExtrasOnly = "true".equalsIgnoreCase(System.getProperty("handle-extras-only"));

		// let's download it after making sure we have a licence
		if (!handleExtrasOnly) {
			// The extras-only pass skips the licence check.
			checkForLicenceAndRequestNewIfNeeded(tomcatFolder);
		}
		TomcatLibraries libraries = new TomcatLibraries();
		libraries.initTomcatLibraries(tomcatFolder);
		// For drivers older than 11.2, the jdbc/nama Resource url is rewritten, e.g. a url ending
		// in databaseName=db becomes databaseName=db;encrypt=true;trustServerCertificate=true;
		if (libraries.tomcatOldestVersionOf("mssql-jdbc").isBefore("11.2")) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Secure processing is turned on and external entities are turned off before the
				// file is parsed.
				dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				File file = new File(new File(tomcatFolder), "conf/context.xml");
				Document doc = db.parse(file);
				doc.getDocumentElement().normalize();
				NodeList resources = doc.getElementsByTagName("Resource");
				for (int i = 0; i < resources.getLength(); i++) {
					Node item = resources.item(i);

					// Matches on the name attribute, and changes the url attribute in place in the
					// DOM.
					if ("jdbc/nama".equals(item.getAttributes().getNamedItem("name").getNodeValue())) {
						Node url = item.getAttributes().getNamedItem("url");
						String value = url.getNodeValue();
						// The semicolon goes on first so the appended keys stay separate, and so a
						// setting already at the very end, such as encrypt=true, matches the
						// case-insensitive checks below.
						if (!value.trim().endsWith(";")) {
							value = value + ";";
						}
						if (!value.toLowerCase().contains("encrypt=true;")) {
							value = value + "encrypt=true;";
						}
						if (!value.toLowerCase().contains("trustservercertificate=true;")) {
							value = value + "trustServerCertificate=true;";
						}
						url.setNodeValue(value);
					}
				}

				// write the content into xml file
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				// A default transformer writes the whole document back over the same context.xml.
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(file);
				transformer.transform(source, result);
			} catch (Exception e) {
				// Any parse or write failure aborts the whole upgrade as a RuntimeException.
				throw new RuntimeException(e);
			}
		}
		String subRelease = getSubRelease(tomcatFolder);
		// A sub-release x inserts /sub-releases/x after the host in the download paths; empty
		// leaves the base path.
		String subReleasePath = (subRelease.isEmpty() ? "" : "/sub-releases/" + subRelease);

		// Extras are fetched only when some library is below its minimum version; otherwise
		// extrasFile stays null and handleExtrasFile does nothing.
		if (checkIfOldFilesExist(libraries)) {
			UIUtils.msg("Found Old Dependency Version, downloading new version");
			extrasFile = Files.createTempFile(releaseFolder, "nama", "extras");
			if (offline) {
				// The file the user names is copied over the empty temp file, replacing it.
				Files.copy(new File(UIUtils.prompt("Please Specify Extras file path")).toPath(), extrasFile,
						StandardCopyOption.REPLACE_EXISTING);
			} else {
				FileDownloader.downloadLarge("https://alrito.com" + subReleasePath + "/bin/extras/extras.zip", progressHandler,
						extrasFile.toFile());
			}

		}

		// The extras-only pass returns here, before the release download, the service stop and the
		// final cleanup.
		if (handleExtrasOnly) {
			handleExtrasFile(extrasFile);
			System.out.println("Exiting because handle-extras-only was specified");
			return;
		}
		Path releaseFile = Files.createTempFile(releaseFolder, "nama", "release");
		if (offline) {
			Files.copy(new File(UIUtils.prompt("Please Specify Release file path")).toPath(), releaseFile,
					StandardCopyOption.REPLACE_EXISTING);
		} else {
			// The release is requested from the licence server with this server's token and the
			// sub-release name.
			FileDownloader.downloadLarge(
					UpgLcMngr.fetchNlmServer() + "/nlm/download.php?rel=current&st=" + getServerToken()
							+ "&subr=" + subRelease,
					progressHandler, releaseFile.toFile());
		}

		boolean hasPOS = false;
		// The POS check is skipped offline, so offline runs never fetch a POS package.
		if (!offline) {
			try (Scanner s = new Scanner(new URL("https://alrito.com/nlm/cmods?haspos="
					+ URLEncoder.encode(getCustomerName(tomcatFolder), StandardCharsets.UTF_8)).openStream(), "UTF-8").useDelimiter("\\A")) {
				if (s.hasNext()) {
					hasPOS = "true".equals(s.next().trim());
				}
			}
		}

		// A file of 1048576 bytes or less is taken as a text error reply rather than a zip; its
		// lines are shown and the process exits with status 1 before any service is stopped.
		if (releaseFile.toFile().length() <= 1024 * 1024) {
			// error file is not valid zip
			UIUtils.msg("");
			UIUtils.msg("Could not download release for customer " + getCustomerName(tomcatFolder));
			Files.readAllLines(releaseFile).forEach(UIUtils::msg);
			if (!isOutputToFile()) {
				UIUtils.msg("Press enter key to exit");
				// Waits for a key press only when output is not going to a file.
				System.in.read();
			}
			System.exit(1);
		}

		// unzip the file into a temp folder
		FileUtils.unZipIt(releaseFile.toFile(), releaseFolder.toFile());
		// stop the server
		for (String tomcat : tomcatServiceNames) {
			// Every service is stopped and then awaited as a group, so no war is replaced while
			// Tomcat still holds it.
			ProcessesUtil.stopService(tomcat);
		}

		ProcessesUtil.waitTillTomcatIsStopped(tomcatServiceNames);
		// copy extras

		handleExtrasFile(extrasFile);

		File tomcatERPWarFile = new File(new File(getTomcatFolder()), "webapps/erp.war");
		File posZipFile = new File(new File(getTomcatFolder()), "webapps/ROOT/pos.zip");
		File tomcatBasicServicesWarFile = new File(new File(getTomcatFolder()), "webapps/basic-services.war");

		File oldReleasesFolder = new File(getTomcatFolder(), "Old-Releases");
		// Each run gets its own backup folder named by a millisecond timestamp, so repeated
		// upgrades keep earlier backups.
		File oldReleaseFolder = new File(oldReleasesFolder, "Old-Release-" + new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()));

		try {
			// Backs up only when both wars exist, with pos.zip optional; a failed backup is
			// reported and the upgrade carries on.
			if (tomcatBasicServicesWarFile.exists() && tomcatERPWarFile.exists()) {
				UIUtils.msg("Copying old release to the folder " + oldReleaseFolder.getAbsolutePath());
				oldReleaseFolder.mkdirs();
				FileUtils.copy(tomcatBasicServicesWarFile.toPath(), new File(oldReleaseFolder, tomcatBasicServicesWarFile.getName()).toPath());
				FileUtils.copy(tomcatERPWarFile.toPath(), new File(oldReleaseFolder, tomcatERPWarFile.getName()).toPath());
				if (posZipFile.exists()) {
					FileUtils.copy(posZipFile.toPath(), new File(oldReleaseFolder, posZipFile.getName()).toPath());
				}
			}
		} catch (Exception e) {
			UIUtils.msg("Could not copy old release to the folder " + oldReleaseFolder.getAbsolutePath());
			UIUtils.error(e);
		}

		// apply the jar commands listed in the bat files
		runExtractors(new File(releaseFolder.toFile(), "wars"), "extractAll.bat", "extras.bat");

		// copy the war files
		FileUtils.copy(new File(releaseFolder.toFile(), "wars/erp.war").toPath(), tomcatERPWarFile.toPath());
		FileUtils.copy(new File(releaseFolder.toFile(), "wars/basic-services.war").toPath(), tomcatBasicServicesWarFile.toPath());

		// The unpacked folders of both apps are removed so they cannot keep files from the old
		// release.
		FileUtils.deleteDir(new File(new File(getTomcatFolder()), "webapps/erp"));
		FileUtils.deleteDir(new File(new File(getTomcatFolder()), "webapps/basic-services"));

		// The erp5 folder and war are removed whether or not they exist, and the result of delete
		// is ignored.
		FileUtils.deleteDir(new File(new File(getTomcatFolder()), "webapps/erp5"));
		new File(new File(getTomcatFolder()), "webapps/erp5.war").delete();

		// start the server
		for (String tomcat : tomcatServiceNames) {
			// Restarts only the same service list that was stopped.
			ProcessesUtil.startService(tomcat);
		}
		// cleanup the extracted files

		FileUtils.deleteDir(releaseFolder.toFile());
		if (extrasFile != null) {
			extrasFile.toFile().delete();
		}

		FileUtils.deleteDir(new File(new File(getTomcatFolder()), "temp"), true);
		// Each pass restarts any service that is not running; the loop ends on a pass that finds
		// all of them running, or after 30 failing passes with a message.
		int startTrials = 0;
		while (makeSureTomcatIsRunningBeforeExit(tomcatServiceNames)) {
			if (++startTrials == 30) {
				UIUtils.msg("Tomcat could not be started, please start it manually");
				break;
			}
		}

		if (hasPOS) {
			File posFile = new File(new File(getTomcatFolder()), "webapps/ROOT/pos.zip");

			String latestVersion;
			try (Scanner s = new Scanner(
					new URL(UpgLcMngr.fetchNlmServer() + "/nlm/download.php?releasename=get&subr=" + subRelease).openStream(),
					"UTF-8").useDelimiter("\\A")) {
				// The whole response is taken as the version text and used directly in the zip
				// name, e.g. version V gives posV.zip.
				latestVersion = s.next();
			}

			// Downloaded after Tomcat is back up, overwriting webapps/ROOT/pos.zip.
			FileDownloader.downloadLarge("https://alrito.com" + subReleasePath + "/bin/pos/pos" + latestVersion + ".zip", progressHandler, posFile);
		}
		// System.out is restored before the file stream is closed, so later prints do not go to a
		// closed stream.
		if (oldOut != null) {
			System.setOut(oldOut);
		}
		if (out != null) {
			out.close();
		}
		calcUpgraderOutputFile().delete();
	}

	/**
	 * A null file means no extras were needed, and nothing happens.
	 */
	private void handleExtrasFile(Path extrasFile) throws IOException {
		if (extrasFile != null) {
			FileUtils.unZipIt(extrasFile.toFile(), tomcatFolder, "extras/tomcat-server/", "extras/dev-deps", "extras/tomcat-server/conf");

			// Built only after unzipping, so it sees the jars just copied in; Tomcat jars are then
			// compared with those in the zip to delete outdated versions, and every sqljdbc
			// version is removed.
			TomcatLibraries libraries = new TomcatLibraries();
			libraries.initTomcatLibraries(tomcatFolder);
			libraries.initZipFileLibraries(extrasFile.toFile().getAbsolutePath());
			libraries.deleteOldTomcatLibraries();
			libraries.deleteAllVersionsOfTomcatLibraryIfFound("sqljdbc");
		}
	}

	private String getServerToken() {
		// A new manager is built on each call, reading the licence state from the Tomcat folder.
		return new UpgLcMngr(tomcatFolder).getServerToken();
	}

	/**
	 * Returns normally only when the licence is valid or a key was installed; every other branch
	 * ends the process.
	 */
	private void checkForLicenceAndRequestNewIfNeeded(String tomcatFolder) throws IOException, InterruptedException {
		UpgLcMngr manager = new UpgLcMngr(tomcatFolder);
		if (manager.invalid()) {
			if (manager.noLicence()) {
				// File-output runs run in HTML mode and cannot prompt, so a missing licence ends
				// them with status 1.
				if (UIUtils.isHtmlMode()) {
					UIUtils.msg("There is no licence defined for this server, please upgrade using the upgrader jar manually");
					System.exit(1);
				} else {
					String subServer = getSubserver(getTomcatFolder());
					String customerName = getCustomerName(getTomcatFolder());
					String key = UIUtils.prompt(
							"There is no licence defined, if you have a key please type it here, otherwise press enter and the system will try to request a licence automatically");
					// A typed key is installed only when checkKey answers valid, in any case; any
					// other answer is shown and the process exits with -1.
					if (CryptoUtils.isNotEmptyOrNull(key)) {
						String validationResult = UpgLcMngr.checkKey(key);
						if ("valid".equalsIgnoreCase(validationResult)) {
							UpgLcMngr.installKey(tomcatFolder, key);
							return;
						} else {
							UIUtils.prompt("Key invalid - Reason: " + validationResult);
							System.exit(-1);
						}
					} else {
						UIUtils.msg("The system will try to request a licence for the customer " + getCustomerName(tomcatFolder));
						String customerSubServers = UpgLcMngr.fetchSubServers(customerName);
						// A sub server is asked for only when none is configured and the customer
						// has a comma-separated list; e.g. with list a,b the answer a is accepted
						// and c is rejected.
						if (CryptoUtils.isEmptyOrNull(subServer) && CryptoUtils.isNotEmptyOrNull(customerSubServers)) {
							List<String> subServers = Arrays.asList(customerSubServers.split(","));
							int count = 0;
							do {
								count++;
								subServer = UIUtils.prompt(
										"Type the sub server id, it has to be one of the following: " + customerSubServers);
								if (CryptoUtils.isEmptyOrNull(subServer)) {
									UIUtils.msg("You must specify a subserver");
								} else if (!subServers.contains(subServer.trim())) {
									UIUtils.msg("The sub server " + subServer + " is not a valid sub server for the customer " + customerName);
									subServer = "";
								}
							} while (CryptoUtils.isEmptyOrNull(subServer.trim()) && count < 3);
							if (CryptoUtils.isEmptyOrNull(subServer)) {
								UIUtils.msg("The system requested that you provide a valid sub server for THREE times and you are ignoring that request, please contact technical support");
								System.exit(-1);
							}
						}
						String keyId = UpgLcMngr.requestKey(customerName, subServer, "upgrader");
						// A reply containing a space is treated as an error message, not a key id.
						if (keyId.contains(" ")) {
							UIUtils.prompt("Could not request a key, reason: " + keyId);
							System.exit(-1);
						} else {
							int trials = 1;
							do {
								StringBuilder dots = new StringBuilder();
								// trials % 10 cycles the dots from 1 up to 9 and back to 0, and \r
								// rewrites the same console line.
								for (int i = 0; i < trials % 10; i++) {
									dots.append(".");
								}
								UIUtils.msg("\rWaiting for the key request to be approved" + dots);
								// Polls every 5 seconds, with no upper limit, until a non-empty
								// reply arrives.
								Thread.sleep(5000);
								key = UpgLcMngr.tryFetchKey(keyId);
								trials++;
							} while (CryptoUtils.isEmptyOrNull(key));
							UIUtils.msg("");
							// As with the key id, a space marks an error reason instead of a key.
							if (key.contains(" ")) {
								UIUtils.prompt("Could not obtain key, reason: " + key);
								System.exit(-1);
							} else {
								UpgLcMngr.installKey(tomcatFolder, key);
							}
						}
					}
				}
			} else {
				// A licence that exists but is invalid ends the run with status 1.
				UIUtils.prompt("Invalid Licence - Can not Upgrade - Reason: " + manager.invalidReason());
				System.exit(1);
			}
		}
	}

	/**
	 * Returns true when at least one service was found stopped and a start was tried; the caller
	 * keeps calling until this returns false.
	 */
	private boolean makeSureTomcatIsRunningBeforeExit(List<String> tomcatServiceNames) throws IOException, InterruptedException {
		boolean anyNotRunning = false;

		for (String tomcat : tomcatServiceNames) {
			UIUtils.msg("Ensuring that service " + tomcat + " is running");
			ProcessesUtil.ServiceStatus serviceStatus = ProcessesUtil.getServiceStatus(tomcat);
			if (serviceStatus != ProcessesUtil.ServiceStatus.RUNNING) {
				UIUtils.msg("The service " + tomcat + " is not running, trying to start it again");
				anyNotRunning = true;
				// Pauses 2 seconds before each restart attempt.
				Thread.sleep(2000);
				ProcessesUtil.startService(tomcat);
			} else {
				UIUtils.msg("Service " + tomcat + " is running, nothing to do");
			}
		}
		return anyNotRunning;
	}

	/**
	 * Returns on the first outdated library, so the sqljdbc 4.0 removal at the end runs only when
	 * all four earlier checks pass; e.g. an old jasperreports returns true before poi is checked.
	 */
	private boolean checkIfOldFilesExist(TomcatLibraries libraries) {
		if (libraries.tomcatOldestVersionOf("jasperreports").isBefore("6.16.0")) {
			UIUtils.msg("jasperreports is old");
			return true;
		}
		if (libraries.tomcatOldestVersionOf("poi").isBefore("4.0.1")) {
			UIUtils.msg("poi is old");
			return true;
		}
		if (libraries.tomcatOldestVersionOf("batik-bridge").isBefore("1.11")) {
			UIUtils.msg("batik-bridge is old");
			return true;
		}
		if (libraries.tomcatOldestVersionOf("mssql-jdbc").isBefore("11.2")) {
			UIUtils.msg("mssql-jdbc is old");
			return true;
		}
		// Only version 4.0 is removed here; handleExtrasFile removes every sqljdbc version when
		// extras are applied.
		if (libraries.tomcatOldestVersionOf("sqljdbc").isSameAs("4.0")) {
			UIUtils.msg("sql-jdbc version 4.0 exists, deleting it");
			libraries.deleteAllVersionsOfTomcatLibraryIfFound("sqljdbc");
		}

		return false;
	}

	/**
	 * Instead of running the batch files, collects each line of the form jar -uf war files into a
	 * map from war to files, then adds all of a war's files in one call; a missing batch file is
	 * reported and skipped.
	 */
	private void runExtractors(File warsFolder, String... batFiles) throws IOException {
		Map<String, List<String>> fileNewEntries = new HashMap<>();
		for (String batFile : batFiles) {
			File file = new File(warsFolder, batFile);
			if (!file.exists()) {
				UIUtils.msg("Could not find file " + file.getAbsoluteFile());
				continue;
			}
			List<String> lines = Files.readAllLines(file.toPath());
			for (String line : lines) {
				if (line == null || line.trim().isEmpty()) {
					continue;
				}
				if (line.startsWith("jar -uf ")) {
					line = line.substring("jar -uf ".length());
					// Splits on single spaces; the pieces left empty by repeated spaces are
					// dropped, and one leading and one trailing double quote are stripped from
					// each piece.
					List<String> parts = new ArrayList<>(Arrays.asList(line.split(" ")));
					// Walks backward so remove(i) does not shift the indices still to be visited.
					for (int i = parts.size() - 1; i >= 0; i--) {
						String part = parts.get(i);
						if (part == null || part.trim().isEmpty()) {
							parts.remove(i);
						} else {
							part = part.trim();
							if (part.startsWith("\"")) {
								part = part.substring(1);
								parts.set(i, part);
							}
							if (part.endsWith("\"")) {
								part = part.substring(0, part.length() - 1);
								parts.set(i, part);
							}
						}
					}
					// The first remaining piece is the war, e.g. jar -uf erp.war a b maps erp.war
					// to a and b.
					String warFileToAddTo = parts.remove(0);
					// Entries for the same war from both batch files are merged under one key.
					fileNewEntries.computeIfAbsent(warFileToAddTo, k -> new ArrayList<>()).addAll(parts);
				}
			}
		}
		for (Map.Entry<String, List<String>> entry : fileNewEntries.entrySet()) {
			// Duplicates are dropped through a HashSet, which also discards the original order.
			entry.setValue(new ArrayList<>(new HashSet<>(entry.getValue())));
			// Entry names are resolved against the wars folder, the same folder passed as the
			// second argument below.
			File[] newEntries = entry.getValue().stream().map(s -> new File(warsFolder, s)).toArray(File[]::new);
			ProcessesUtil.addFilesToZipFile(new File(warsFolder, entry.getKey()), warsFolder, newEntries);
		}
	}

	public static boolean isPOSUpgrader() {
		// An explicit upgrader-type wins; without one, any class path containing pos, in any case,
		// selects this mode.
		if ("pos".equals(System.getProperty("upgrader-type"))) {
			return true;
		}
		if ("nama".equals(System.getProperty("upgrader-type"))) {
			return false;
		}
		if ("printing-server".equals(System.getProperty("upgrader-type"))) {
			return false;
		}
		String classPath = java.lang.management.ManagementFactory.getRuntimeMXBean().getClassPath();
		return classPath.toLowerCase().contains("pos");
	}

	public static boolean isPrintServer() {
		// An explicit upgrader-type wins; without one, any class path containing print, in any
		// case, selects this mode.
		if ("printing-server".equals(System.getProperty("upgrader-type"))) {
			return true;
		}
		if ("pos".equals(System.getProperty("upgrader-type"))) {
			return false;
		}
		if ("nama".equals(System.getProperty("upgrader-type"))) {
			return false;
		}
		String classPath = java.lang.management.ManagementFactory.getRuntimeMXBean().getClassPath();
		return classPath.toLowerCase().contains("print");
	}

	private boolean isOffline() {
		String classPath = java.lang.management.ManagementFactory.getRuntimeMXBean().getClassPath();
		// offline is tested before online, so a class path containing both forces offline; with
		// neither, reachability decides.
		if (classPath.toLowerCase().contains("offline")) {
			return true;
		}
		if (classPath.toLowerCase().contains("online")) {
			return false;
		}
		return !isAlritoReachable();
	}

	private boolean isAlritoReachable() {

		try {
			InetAddress address = InetAddress.getByName("alrito.com");
			// A failed lookup or no answer within 5 seconds counts as unreachable.
			if (address.isReachable(5000)) {
				return true;
			} else {
				System.err.println("alrito.com not reachable, you will have to provide locally downloaded files");
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private List<String> getTomcatServiceNames(String tomcatFolder) throws IOException, InterruptedException {
		Properties namaProperties = loadNamaPropertiesFromTomcat(tomcatFolder);
		String definedTomcat = namaProperties.getProperty("tomcatservice");
		// A configured tomcatservice gives a single name; otherwise every installed service whose
		// name contains tomcat is used, possibly none, and then no service is stopped or started.
		if (definedTomcat == null || definedTomcat.isEmpty()) {
			return getAvailableTomcatServices();
		}
		return Arrays.asList(definedTomcat);
	}

	public static List<String> getAvailableTomcatServices() throws IOException, InterruptedException {
		// Lists all services in any state and keeps names after SERVICE_NAME: that contain tomcat,
		// in any case.
		List<String> lines = ProcessesUtil.runProcessAndGetOutput("sc", "queryex", "type=", "service", "state=", "all");
		List<String> services = new ArrayList<>();
		for (String line : lines) {
			if (line.startsWith("SERVICE_NAME: ")) {
				String substring = line.substring("SERVICE_NAME: ".length());
				if (substring.toLowerCase().contains("tomcat")) {
					services.add(substring);
				}
			}
		}
		return services;
	}

	/**
	 * Order: cached value, non-empty first argument, the current folder when conf, lib and webapps
	 * all exist there, then a prompt; a non-null result is cached, so later calls do not ask
	 * again.
	 */
	private String getTomcatFolder() {
		if (this.tomcatFolder != null) {
			return tomcatFolder;
		}
		if (args.length > 0) {
			if (args[0] != null && !args[0].isEmpty()) {
				tomcatFolder = args[0];
			}
		}
		if (tomcatFolder == null) {
			if (new File("./conf").exists() && new File("./lib").exists() && new File("./webapps").exists()) {
				// auto-set the folder to be the current folder
				tomcatFolder = new File(new File("./webapps").getParent()).getAbsolutePath();
			}
		}
		if (tomcatFolder == null) {
			tomcatFolder = UIUtils.prompt("Please specify tomcat folder:");
		}
		return tomcatFolder;
	}
}
