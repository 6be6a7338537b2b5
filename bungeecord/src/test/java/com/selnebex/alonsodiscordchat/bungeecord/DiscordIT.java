/*
 * Checks the bot's Discord side on separate proxy processes: the !playing command and who may use
 * it, the deletion of the command's post, the splitting of long answers and the connection log.
 * "discord <channel id> <member> <text>" posts as a member, and "[#channel] ChatBot:" lines are
 * the bot's posts.
 */
package com.selnebex.alonsodiscordchat.bungeecord;

import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.CONFIG;
import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.DISCORD;
import static com.selnebex.alonsodiscordchat.bungeecord.ProxyRun.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DiscordIT {

	private static final String STAFF = "discord 200000000000000001 ";
	/**
	 * The answer for Alice and Bob on lobby and Carl on survival: a count line, then one line per
	 * server, with the No-players text for an empty server.
	 */
	private static final String LIST = "[#staff] ChatBot: There are currently 3 in the server.\n"
			+ "**[**lobby**]:** Alice, Bob.\n**[**survival**]:** Carl.\n**[**creative**]:** _No players_.";

	@Test
	void playingListsThePlayersPerServerForRoleHoldersAndAdministrators() throws Exception {
		try (ProxyRun run = new ProxyRun()) {
			run.send("login Alice lobby");
			run.send("login Bob lobby");
			run.send("login Carl survival");
			String answer = run.send(STAFF + "Dave !playing");
			// The command's post is deleted before the list is posted.
			assertTrue(answer.contains("[#staff] deleted: !playing\n" + LIST), answer);
			// Case and any words after the command make no difference.
			answer = run.send(STAFF + "Owner !PLAYING with words");
			assertTrue(answer.contains("[#staff] deleted: !PLAYING with words\n" + LIST), answer);
			// Erin's post stays and gets no answer.
			answer = run.send(STAFF + "Erin !playing");
			assertFalse(answer.contains("deleted") || answer.contains("There are currently"), answer);
			assertFalse(run.send(STAFF + "Dave ?playing").contains("There are currently"));
		}
	}

	@Test
	void withoutTheRightToDeleteTheErrorIsLoggedAndTheListStillPosted() throws Exception {
		// With MESSAGE_MANAGE removed from the bot's permissions, the deletion fails.
		try (ProxyRun run = new ProxyRun(sample(CONFIG), sample(DISCORD).replace("  - MESSAGE_MANAGE\n", ""))) {
			String answer = run.send(STAFF + "Dave !playing");
			assertTrue(answer.contains("[AlonsoDiscordChat] [ERROR] The bot doesn't have permissions to delete other messages."), answer);
			assertTrue(answer.contains("[#staff] ChatBot: There are currently 0 in the server."), answer);
		}
	}

	@Test
	void longListsArePostedInPartsOfAtMost2000Characters() throws Exception {
		// Each server line becomes its name, a space and 1200 x's, so two of them don't fit in one
		// post: the count line and lobby make the first post, and survival and creative one each.
		// split also gives an empty string before the first post, hence 4.
		char[] padding = new char[1200];
		Arrays.fill(padding, 'x');
		String format = "Format: '**[**{SERVER}**]:** {PLAYERS}.'";
		try (ProxyRun run = new ProxyRun(sample(CONFIG).replace(format, "Format: '{SERVER} " + new String(padding) + "'"), sample(DISCORD))) {
			String answer = run.send(STAFF + "Dave !playing");
			String[] posts = answer.split("\\[#staff\\] ChatBot: ");
			assertEquals(4, posts.length, answer);
			assertTrue(posts[1].startsWith("There are currently 0 in the server.\nlobby xxx"), posts[1]);
			assertTrue(posts[2].startsWith("survival xxx") && posts[3].startsWith("creative xxx"), answer);
		}
	}

	@Test
	void theConnectionLogPostsLoginsSwitchesAndLogouts() throws Exception {
		try (ProxyRun run = new ProxyRun()) {
			// A login posts the connection and then the switch to the first server, in that order.
			String login = run.send("login Alice lobby");
			assertTrue(login.contains("[#connection-log] ChatBot: **Alice** has connected to the network!\n"
					+ "[#connection-log] ChatBot: **Alice** has switch server to **lobby**!"), login);
			assertTrue(run.send("connect Alice survival").contains("[#connection-log] ChatBot: **Alice** has switch server to **survival**!"));
			assertTrue(run.send("logout Alice").contains("[#connection-log] ChatBot: **Alice** has disconnected from the network!"));
		}
		// With the connection log's channel id made unknown, the log turns off at start.
		try (ProxyRun run = new ProxyRun(sample(CONFIG).replace("200000000000000003", "999"), sample(DISCORD))) {
			run.await("Channel for connection logs doesn't exists! Feature disabled!");
			assertFalse(run.send("login Alice lobby").contains("[#connection-log]"));
		}
	}
}
