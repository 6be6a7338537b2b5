/*
 * Runs the proxy inside the test's JVM: start makes a run folder through ProxyRun, sends HTTPS
 * through a local port where a thread answers update checks, captures System.out in OUTPUT and
 * starts the proxy. The tests share proxy, plugin and OUTPUT, and reset OUTPUT before each
 * capture. They reach the plug-in by reflection, as its class is loaded by the proxy from the jar
 * in plugins/. By name order, the relay test runs first, while the bot is logged in, and the
 * update test runs after publicCalls has logged it out.
 */
package com.selnebex.alonsodiscordchat.bungeecord;

import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.CONFIG;
import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.DISCORD;
import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.dv8tion.jda.api.JDA;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import stub.spigotmc.UpdateServer;

/**
 * The proxy stand-in run in the test's own JVM, so that the plug-in's public calls and its update
 * check can be made directly, the check answered by the SpigotMC stand-in as stubs/start sets it up,
 * and a player can leave while a Discord post is being relayed. The tests run in name order, as the
 * public calls end by logging the bot out.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class InProcessIT {

	/**
	 * Stays open across the tests; its text is read back as UTF-8.
	 */
	private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
	private static BungeeCord proxy;
	private static Plugin plugin;
	private static Path folder;

	@BeforeAll
	static void start() throws Exception {
		folder = ProxyRun.folder(sample(CONFIG), sample(DISCORD));
		int port;
		// Port 0 lets the system pick a free port, which is closed again so the update server can
		// bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// These are set before the proxy starts, so the plug-in's HTTPS request reaches the local
		// server and that server's certificate is trusted.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(port));
		System.setProperty("javax.net.ssl.trustStore", folder.resolve("keystore.p12").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// JDABuilder.build reads this file in place of discord.yml in the working directory.
		System.setProperty("discord.file", folder.resolve(DISCORD).toString());
		// Set before the start, so the proxy's start output is captured too.
		System.setOut(new PrintStream(OUTPUT, true, "UTF-8"));
		proxy = BungeeCord.start(folder.toFile());
		plugin = proxy.getPluginManager().getPlugin("AlonsoDiscordChat");
		// Resource 61259 is answered with the plug-in's own version and resource 1 with 9.9; the
		// tests expect resource 2 to fail.
		Thread server = new Thread(new UpdateServer(String.valueOf(port), folder.resolve("keystore.p12").toString(),
				"61259=" + plugin.getDescription().getVersion(), "1=9.9"));
		// A daemon thread, so it doesn't keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
	}

	/**
	 * Runs the plug-in's update check for the resource, and gives what it printed; an empty resource is
	 * given a second to print anything.
	 */
	private static String checkUpdate(String resource) throws Exception {
		// resourceID is public, but updatetimes is private and needs setAccessible; the loop waits
		// for updatetimes to change.
		plugin.getClass().getField("resourceID").set(plugin, resource);
		Field checks = plugin.getClass().getDeclaredField("updatetimes");
		checks.setAccessible(true);
		int before = checks.getInt(plugin);
		// Reset before the call, so the result holds only this check's output.
		OUTPUT.reset();
		plugin.getClass().getMethod("checkUpdate").invoke(plugin);
		// Polls every 50 ms for up to 15 s, or 1 s for an empty resource, which should print
		// nothing; a complete "Failed" line also ends the wait, as the count needn't change then.
		for (int wait = 0; wait < (resource.isEmpty() ? 20 : 300) && checks.getInt(plugin) == before; wait++) {
			String output = OUTPUT.toString("UTF-8");
			if (output.contains("Failed") && output.endsWith("\n")) break;
			Thread.sleep(50);
		}
		return OUTPUT.toString("UTF-8");
	}

	@Test
	void updateCheckTellsOfANewVersionAndOfTheLatestOnTheThirdCheck() throws Exception {
		// The first two checks of the latest version print nothing; only the third prints the
		// up-to-date line.
		assertEquals("", checkUpdate("61259"));
		assertEquals("", checkUpdate("61259"));
		assertTrue(checkUpdate("61259").contains("§9[AlonsoDiscordChat] §7§ePlugin up-to-date! You have the latest version!"));
		String newer = checkUpdate("1");
		assertTrue(newer.contains("§aNew version available: 9.9\n") && newer.contains("§aPlease download the latest version to get support!\n")
				&& newer.contains("§bDownload: https://www.spigotmc.org/resources/1/"), newer);
		String failed = checkUpdate("2");
		assertTrue(failed.startsWith("§c[AlonsoDiscordChat] Failed to check for an update on SpigotMC.org: "), failed);
		// After a failed check, the next check of the latest version prints no up-to-date line.
		assertFalse(checkUpdate("61259").contains("up-to-date"), "a failed check isn't counted");
		assertEquals("", checkUpdate(""));
	}

	@Test
	void aPlayerLeavingWhileADiscordPostIsRelayedCutsOffNoOther() throws Exception {
		proxy.run("login Alice lobby");
		proxy.run("login Bob lobby");
		proxy.run("chat Alice /staff");
		proxy.run("chat Bob /staff");
		OUTPUT.reset();
		PrintStream output = System.out;
		// This stream logs Alice out the moment her relayed line is printed, in the middle of the
		// relay, and Bob must still get the post; the old stream is put back afterwards.
		System.setOut(new PrintStream(OUTPUT, true, "UTF-8") {
			@Override
			public void println(String line) {
				super.println(line);
				if (line.startsWith("[Alice] ")) proxy.run("logout Alice");
			}
		});
		JDA.post("Dave", "200000000000000001", "hi");
		System.setOut(output);
		assertTrue(OUTPUT.toString("UTF-8").contains("[Bob] §9[Discord #staff] §bDave#1234§7: §fhi"), OUTPUT.toString("UTF-8"));
	}

	@Test
	void publicCallsThatOtherPluginsUse() throws Exception {
		Class<?> main = plugin.getClass();
		// getMain is static, hence the null receiver.
		assertSame(plugin, main.getMethod("getMain").invoke(null));
		Object bot = main.getField("botmain").get(plugin);
		JDA jda = (JDA) bot.getClass().getMethod("getJda").invoke(bot);
		assertSame(jda.getGuildById("100000000000000001"), bot.getClass().getMethod("getGuild").invoke(bot));

		// Adds a Helpers chat right after "Channels:". reloadConfiguration has to run before
		// loadCommands, so the new section is there to register.
		Files.write(folder.resolve(CONFIG), sample(CONFIG).replace("Channels:\n",
				"Channels:\n  Helpers:\n    Command: 'helpers'\n    Discord-channel-id: '200000000000000002'\n").getBytes(StandardCharsets.UTF_8));
		main.getMethod("reloadConfiguration").invoke(plugin);
		Configuration config = (Configuration) main.getMethod("getFileConfiguration").invoke(plugin);
		assertEquals("helpers", config.getString("Channels.Helpers.Command"));
		main.getMethod("loadCommands").invoke(plugin);
		assertTrue(proxy.getPluginManager().isExecutableCommand("helpers", proxy.getConsole()));

		// The plug-in's own class loader holds its classes.
		Class<?> utils = main.getClassLoader().loadClass("com.selnebex.alonsodiscordchat.bungeecord.utils.LocalUtils");
		assertEquals("§ahi", utils.getMethod("colorize", String.class).invoke(null, "&ahi"));
		OUTPUT.reset();
		utils.getMethod("logp", String.class).invoke(null, "&ahi");
		assertEquals("§9[AlonsoDiscordChat] §7§ahi\n", OUTPUT.toString("UTF-8"));

		// Logs the bot out for the rest of this JVM's run.
		bot.getClass().getMethod("disconnect").invoke(bot);
		assertTrue(OUTPUT.toString("UTF-8").contains("[Discord] ChatBot has logged out"));
	}
}
