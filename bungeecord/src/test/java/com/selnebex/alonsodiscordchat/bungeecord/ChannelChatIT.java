/*
 * Checks the channel chats end to end, each test on a proxy process of its own driven through
 * ProxyRun. Console lines such as "login", "connect", "logout" and "chat <player> <command>" act
 * for players, and "discord <channel id> <member> <text>" posts into Discord. Each send gives what
 * its line printed: a line starting "[Name]" is what that player got, and "[#channel]" is the
 * bot's post to Discord.
 */
package com.selnebex.alonsodiscordchat.bungeecord;

import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.CONFIG;
import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.DISCORD;
import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.sample;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChannelChatIT {

	/**
	 * Prefix of a console line that posts into the channel paired with the staff chat; a member
	 * name and text follow.
	 */
	private static final String STAFF = "discord 200000000000000001 ";
	/**
	 * The plug-in gives this same refusal for a disabled server, a server off the enabled list and
	 * a missing permission, so each assertion names its case.
	 */
	private static final String NO_PERMISSION = "§cYou don't have permission to use this chat.";

	/**
	 * The sample config with the staff chat's Auto-enable set, and the server lists that aren't null on.
	 */
	private static ProxyRun run(boolean autoEnable, String disabledServers, String enabledServers) throws Exception {
		// Only the text before "  Global:", the Staff section, is edited, so Global's own
		// Auto-enable and server lists stay as they are; the edited part is then put back into the
		// whole sample.
		String staff = sample(CONFIG).substring(0, sample(CONFIG).indexOf("  Global:"));
		String changed = staff.replace("Auto-enable: false", "Auto-enable: " + autoEnable);
		// The search text must match the sample's lines and indents exactly, or replace leaves the
		// config unchanged; lists come in YAML flow form such as "[survival]".
		if (disabledServers != null) changed = changed.replace("Disabled-servers:\n      Enabled: false\n      Servers: []",
				"Disabled-servers:\n      Enabled: true\n      Servers: " + disabledServers);
		if (enabledServers != null) changed = changed.replace("Enabled-servers:\n      Enabled: false\n      Servers: []",
				"Enabled-servers:\n      Enabled: true\n      Servers: " + enabledServers);
		return new ProxyRun(sample(CONFIG).replace(staff, changed), sample(DISCORD));
	}

	@Test
	void theCommandAloneTogglesThePlayersChat() throws Exception {
		// /staff with no text only switches the player's chat on or off, and the console is
		// refused.
		try (ProxyRun run = new ProxyRun()) {
			run.send("login Alice lobby");
			assertTrue(run.send("chat Alice /staff").contains("[Alice] §aStaff chat enabled."));
			assertTrue(run.send("chat Alice /staff").contains("[Alice] §cStaff chat disabled."));
			assertTrue(run.send("staff").contains("§cConsole cannot execute this command!"));
		}
	}

	@Test
	void serverListsAndPermissionRefuseTheChat() throws Exception {
		// survival is on both lists and is still refused, creative is refused for being off the
		// enabled list, and lobby passes; Carl lacks the permission.
		try (ProxyRun run = run(false, "[survival]", "[lobby, survival]")) {
			run.send("login Alice survival");
			assertTrue(run.send("chat Alice /staff").contains("[Alice] " + NO_PERMISSION), "disabled server");
			run.send("connect Alice creative");
			assertTrue(run.send("chat Alice /staff").contains("[Alice] " + NO_PERMISSION), "server not enabled");
			run.send("connect Alice lobby");
			assertTrue(run.send("chat Alice /staff").contains("[Alice] §aStaff chat enabled."));
			run.send("login Carl lobby");
			assertTrue(run.send("chat Carl /staff").contains("[Carl] " + NO_PERMISSION), "no permission");
		}
	}

	@Test
	void aMessageReachesThePlayersWithTheChatOnAndDiscord() throws Exception {
		try (ProxyRun run = new ProxyRun()) {
			run.send("login Alice lobby");
			run.send("login Bob survival");
			run.send("login Carl lobby");
			assertTrue(run.send("chat Bob /staff early").contains("[Bob] §cEnable the chat first with /staff."));
			run.send("chat Alice /staff");
			run.send("chat Bob /staff");
			// Alice's &a becomes §a in game but reaches Discord as typed; the server shown is the
			// sender's.
			String sent = run.send("chat Alice /staff hi &aall");
			assertTrue(sent.contains("[Alice] §9[Staff] §7[lobby] §bAlice§7: §fhi §aall"), sent);
			assertTrue(sent.contains("[Bob] §9[Staff] §7[lobby] §bAlice§7: §fhi §aall"), sent);
			assertTrue(sent.contains("[#staff] ChatBot: **[lobby] Alice:** hi &aall"), sent);
			// Carl, whose chat is off, gets nothing, and the bot's own #staff post is not relayed
			// back into the game.
			assertFalse(sent.contains("[Carl]") || sent.contains("[Discord #staff]"), sent);
			assertTrue(run.send("chat Bob /staff no &acolour").contains("[Alice] §9[Staff] §7[survival] §bBob§7: §fno &acolour"));
			// A zero-width space after each @ keeps the post from pinging everyone or a role.
			assertTrue(run.send("chat Bob /staff @everyone <@&300>").contains("[#staff] ChatBot: **[survival] Bob:** @\u200Beveryone <@\u200B&300>\n"));
		}
	}

	@Test
	void discordPostsOfMembersInThePairedChannelReachThePlayers() throws Exception {
		try (ProxyRun run = new ProxyRun()) {
			run.send("login Alice lobby");
			run.send("login Bob lobby");
			run.send("chat Alice /staff");
			// Only players with the chat on get a Discord post, shown with name and discriminator
			// and &e turned into §e.
			String relayed = run.send(STAFF + "Dave hello &ethere");
			assertTrue(relayed.contains("[Alice] §9[Discord #staff] §bDave#1234§7: §fhello §ethere"), relayed);
			assertFalse(relayed.contains("[Bob]"), relayed);
			// Posts by OtherBot and Hook must not reach the game.
			assertFalse(run.send(STAFF + "OtherBot beep").contains("[Alice]"));
			assertFalse(run.send(STAFF + "Hook spam").contains("[Alice]"));
			assertFalse(run.send("discord 200000000000000002 Dave elsewhere").contains("[Alice]"));
		}
	}

	@Test
	void twoSectionsAreTwoChatsWithTheirOwnChannels() throws Exception {
		try (ProxyRun run = new ProxyRun()) {
			run.send("login Alice lobby");
			run.send("login Bob lobby");
			run.send("chat Alice /global");
			run.send("chat Bob /staff");
			String sent = run.send("chat Alice /global hi");
			assertTrue(sent.contains("[Alice] §2[Global] §bAlice§7: §fhi") && sent.contains("[#general] ChatBot: **Alice:** hi"), sent);
			assertFalse(sent.contains("[Bob]") || sent.contains("[#staff]"), sent);
			assertTrue(run.send(STAFF + "Dave yo").contains("[Bob] §9[Discord #staff]"));
		}
	}

	@Test
	void playersAreDroppedOnForbiddenServersAndLogoutAndAutoEnabled() throws Exception {
		// With Auto-enable on, players who have the permission start with the chat on; moving to a
		// disabled server or logging out takes them off it.
		try (ProxyRun run = run(true, "[survival]", null)) {
			run.send("login Alice lobby");
			run.send("login Bob lobby");
			run.send("login Carl lobby");
			String post = run.send(STAFF + "Dave one");
			assertTrue(post.contains("[Alice]") && post.contains("[Bob]"), "auto-enabled: " + post);
			assertFalse(post.contains("[Carl]"), "no permission: " + post);
			run.send("connect Alice survival");
			run.send("logout Bob");
			String after = run.send(STAFF + "Dave two");
			assertFalse(after.contains("[Alice]") || after.contains("[Bob]"), after);
		}
		// Moving to a server that is off the enabled list also drops a player who turned the chat
		// on.
		try (ProxyRun run = run(false, null, "[lobby]")) {
			run.send("login Alice lobby");
			run.send("chat Alice /staff");
			run.send("connect Alice creative");
			assertFalse(run.send(STAFF + "Dave three").contains("[Alice]"));
		}
		try (ProxyRun run = run(true, null, null)) {
			run.send("login Alice lobby");
			assertTrue(run.send(STAFF + "Dave four").contains("[Alice]"), "auto-enabled with no server list");
		}
	}
}
