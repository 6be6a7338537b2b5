/*
 * Checks the plug-in's start and stop, each test on a proxy process of its own. It covers the
 * start messages and the bot's activity, the making and upgrading of config.yml, bad guild or
 * channel ids, bStats and the closing lines. Each await gives the output since the last wait, so
 * the first wait holds everything from the start of the run.
 */
package com.selnebex.alonsodiscordchat.bungeecord;

import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.CONFIG;
import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.DISCORD;
import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

class StartIT {

	@Test
	void startsTheBotAndTheChannelCommands() throws Exception {
		try (ProxyRun run = new ProxyRun()) {
			// Waiting for the end of enabling puts every start line into start.
			String start = run.await("Enabled plugin AlonsoDiscordChat");
			assertTrue(start.contains("[Discord] ChatBot is now watching on the network"), start);
			assertTrue(start.contains("Bot has been enabled correctly!"), start);
			assertTrue(start.contains("Running plugin AlonsoDiscordChat v1.0"), start);
			assertTrue(start.contains("Server running BungeeCord stand-in version 1.16-R0.4"), start);
			assertTrue(Files.exists(run.folder.resolve("plugins/AlonsoDiscordChat/updater.yml")));
			// The file is compared as text, so any rewrite of a complete config fails this.
			assertEquals(sample(CONFIG), run.read(CONFIG), "a complete config.yml is left as it is");
			run.send("login Alice lobby");
			assertTrue(run.send("chat Alice /staff").contains("[Alice] §aStaff chat enabled."));
		}
	}

	@Test
	void startErrorsAreReportedAndAnyActivityIsShown() throws Exception {
		// With no config, the plug-in makes its data folder and writes the default from
		// src/main/resources, with which the bot doesn't start.
		try (ProxyRun run = new ProxyRun(null, sample(DISCORD))) {
			run.await("Creating datafolder!");
			run.await("Bot has NOT been enabled correctly! Check config.yml");
			// Typing end stops the proxy, and nothing printed up to the closing line may hold an
			// exception.
			assertFalse(run.send("end", "Thanks for using my plugin!").contains("Exception"));
			assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), "UTF-8"), run.read(CONFIG));
		}
		// Guild 999 is unknown; the lower-case "listening" still picks the listening activity,
		// shown as "listening to".
		try (ProxyRun run = new ProxyRun(sample(CONFIG).replace("100000000000000001", "999").replace("WATCHING", "listening"), sample(DISCORD))) {
			run.await("[Discord] ChatBot is now listening to on the network");
			run.await("Guild with ID '999' doesn't exist. Please edit the config.yml!");
		}
		// Only Staff, whose channel id is now unknown, is skipped, and Global still works; the
		// unknown type DANCING gives "playing".
		try (ProxyRun run = new ProxyRun(sample(CONFIG).replace("200000000000000001", "999").replace("WATCHING", "DANCING"), sample(DISCORD))) {
			run.await("[Discord] ChatBot is now playing on the network");
			run.await("Channel with ID '999' doesn't exist. Skipping 'Staff' with command 'staff'");
			run.send("login Alice lobby");
			assertTrue(run.send("chat Alice /global").contains("[Alice] §aGlobal chat enabled."));
		}
	}

	@Test
	void olderConfigGetsTheNewKeysAndKeepsItsValues() throws Exception {
		// Cuts the sample before Connection-log and drops Bot.Prefix and each "Auto-enable: false"
		// line, since replace takes every match. It then adds a Static-commands section holding
		// only a name.
		String older = sample(CONFIG).substring(0, sample(CONFIG).indexOf("Connection-log:")).replace("  Prefix: '!'\n", "")
				.replace("    Auto-enable: false\n", "") + "Static-commands:\n  Online-players:\n    Name: 'online'\n";
		try (ProxyRun run = new ProxyRun(older, sample(DISCORD))) {
			run.await("Enabled plugin AlonsoDiscordChat");
			// The start has to add each missing key with its default while keeping the values
			// already set, such as the token and the name online.
			Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(run.read(CONFIG));
			assertEquals("stand-in-bot-token", config.getString("Bot.Token"));
			assertEquals("!", config.getString("Bot.Prefix"));
			assertEquals("online", config.getString("Static-commands.Online-players.Name"));
			assertEquals(Arrays.asList("Administrator Role"), config.getStringList("Static-commands.Online-players.Required-roles"));
			assertEquals("_No players_", config.getString("Static-commands.Online-players.No-players"));
			assertEquals("77777777777777777", config.getString("Connection-log.Options.Discord-channel-id"));
			assertFalse(config.getBoolean("Connection-log.Options.Enabled", true));
			assertFalse(config.getBoolean("Channels.Staff.Auto-enable", true));
			assertFalse(config.getBoolean("Channels.Global.Auto-enable", true));
			// The kept name works as the command with the "!" prefix that was added.
			assertTrue(run.send("discord 200000000000000001 Owner !online").contains("There are currently 0 in the server."));
		}
	}

	@Test
	void metricsAreStartedForThePlugin() throws Exception {
		try (ProxyRun run = new ProxyRun()) {
			run.await("Enabled plugin AlonsoDiscordChat");
			// bStats writes its own config, holding a serverUuid, once metrics start.
			assertTrue(run.read(Paths.get("plugins/bStats/config.yml")).contains("serverUuid"));
		}
	}

	@Test
	void disablingPrintsTheClosingLines() throws Exception {
		try (ProxyRun run = new ProxyRun()) {
			run.await("Enabled plugin AlonsoDiscordChat");
			// end shuts the proxy down, and the disable message comes before the closing line that
			// is waited for.
			String end = run.send("end", "Thanks for using my plugin!");
			assertTrue(end.contains("§c[AlonsoDiscordChat] Plugin has been disabled :("), end);
		}
	}
}
