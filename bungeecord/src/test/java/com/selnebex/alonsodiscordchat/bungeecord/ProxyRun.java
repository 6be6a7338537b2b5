package com.selnebex.alonsodiscordchat.bungeecord;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The proxy stand-in run as stubs/start runs it, with the built plug-in, in a folder of its own made
 * from stubs/run, driven through its console.
 */
final class ProxyRun implements AutoCloseable {

	static final Path RUN = Paths.get(System.getProperty("run.folder"));
	static final Path CONFIG = Paths.get("plugins", "AlonsoDiscordChat", "config.yml");
	static final Path DISCORD = Paths.get("discord.yml");
	final Path folder;
	private final Process process;
	private final Writer console;
	private final List<String> output = new ArrayList<>();
	private int read;

	ProxyRun() throws IOException {
		this(sample(CONFIG), sample(DISCORD));
	}

	/**
	 * @param pluginConfig the plug-in's config.yml, or null for a fresh data folder.
	 * @param discord the stand-in Discord's discord.yml.
	 */
	ProxyRun(String pluginConfig, String discord) throws IOException {
		folder = folder(pluginConfig, discord);
		String classpath = RUN.resolve("../target/classes") + File.pathSeparator
				+ new String(Files.readAllBytes(RUN.resolve("../target/classpath.txt")), StandardCharsets.UTF_8).trim();
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
				"net.md_5.bungee.BungeeCord").directory(folder.toFile()).redirectErrorStream(true).start();
		console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					synchronized (output) {
						output.add(line);
						output.notifyAll();
					}
				}
			} catch (IOException e) {
				// the run has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * A new folder for the proxy stand-in, made from stubs/run, with the built plug-in in plugins/.
	 */
	static Path folder(String pluginConfig, String discord) throws IOException {
		Path folder = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "runs")), "run");
		Files.createDirectories(folder.resolve("plugins"));
		Files.copy(RUN.resolve("config.yml"), folder.resolve("config.yml"));
		Files.write(folder.resolve(DISCORD), discord.getBytes(StandardCharsets.UTF_8));
		Files.copy(Paths.get(System.getProperty("plugin.jar")), folder.resolve("plugins/AlonsoDiscordChat.jar"));
		if (pluginConfig != null) {
			Files.createDirectories(folder.resolve(CONFIG).getParent());
			Files.write(folder.resolve(CONFIG), pluginConfig.getBytes(StandardCharsets.UTF_8));
		}
		return folder;
	}

	/**
	 * A file of stubs/run, the folder that stubs/start runs in.
	 */
	static String sample(Path file) throws IOException {
		return new String(Files.readAllBytes(RUN.resolve(file)), StandardCharsets.UTF_8);
	}

	String read(Path file) throws IOException {
		return new String(Files.readAllBytes(folder.resolve(file)), StandardCharsets.UTF_8);
	}

	/**
	 * Waits for a line holding the text, and gives the output from the last one waited for up to it.
	 */
	String await(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		StringBuilder seen = new StringBuilder();
		synchronized (output) {
			while (true) {
				for (; read < output.size(); read++) {
					seen.append(output.get(read)).append('\n');
					if (output.get(read).contains(text)) {
						read++;
						return seen.toString();
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) fail("No '" + text + "' in:\n" + String.join("\n", output));
				output.wait(left);
			}
		}
	}

	/**
	 * Types a console line, and gives the output up to the line holding the text.
	 */
	String send(String line, String until) throws IOException, InterruptedException {
		console.write(line + "\n");
		console.flush();
		return await(until);
	}

	/**
	 * Types a console line, and gives all the output that it makes.
	 */
	String send(String line) throws IOException, InterruptedException {
		console.write(line + "\n");
		return send("sync", "Command not found");
	}

	@Override
	public void close() throws InterruptedException {
		try {
			console.write("end\n");
			console.flush();
		} catch (IOException e) {
			// the run has ended already
		}
		if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
	}
}
