package com.alrito.upgrader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of this build in a new JVM, as a user starts it: the code calls System.exit.
 * The JVM resolves only localhost, so nothing leaves this machine and every run is offline, and
 * it keeps its system preferences in a folder of the test, where writing them counts as admin.
 */
public class ChildJvm {

	public record Result(int exitCode, String output) {
	}

	public static Result run(Path workingDir, String input, Map<String, String> env, List<String> options,
			String mainClass, String... args) throws IOException, InterruptedException {
		Path hosts = workingDir.resolveSibling("hosts");
		Files.writeString(hosts, "127.0.0.1 localhost\n");
		List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dupgrader-type=nama", "-Djdk.net.hosts.file=" + hosts,
				"-Djava.util.prefs.systemRoot=" + Files.createDirectories(workingDir.resolveSibling("prefs"))));
		command.addAll(options);
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir.toFile()).redirectErrorStream(true);
		builder.environment().putAll(env);
		Process process = builder.start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(2, TimeUnit.MINUTES));
		return new Result(process.exitValue(), output);
	}

	public static Result run(Path workingDir, String input, String mainClass, String... args)
			throws IOException, InterruptedException {
		return run(workingDir, input, Map.of(), List.of(), mainClass, args);
	}

	/**
	 * A Tomcat folder with lib, conf and webapps, and these lines in lib/nama.properties.
	 */
	public static Path tomcat(Path folder, String... properties) throws IOException {
		for (String sub : new String[] { "lib", "conf", "webapps" }) {
			Files.createDirectories(folder.resolve(sub));
		}
		Files.write(folder.resolve("lib/nama.properties"), Arrays.asList(properties));
		return folder;
	}
}
