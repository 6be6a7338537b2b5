package com.selnebex.alonsodiscordchat.bungeecord;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.md_5.bungee.api.ChatColor;

public class BotMain {

	public static JDA jda;
	public static Guild guild;
	
	public static void main(String[] args) throws Exception {
	}

	/**
	 * Attempt to connect to bot.
	 */
	public void connect() {
		try {
			// awaitReady blocks until JDA has finished logging in, so the guild lookup and
			// presence update below see a ready connection.
			jda = JDABuilder.createDefault(getInstance().fileConfiguration.getString("Bot.Token")).build()
					.awaitReady();
			getInstance().guild = jda.getGuildById(getInstance().fileConfiguration.getString("Bot.Guild-ID"));
			jda.getPresence().setActivity(getActivity(
					getInstance().fileConfiguration.getString("Bot.Game", "SpigotMC.org")));
			getInstance().console.sendMessage(ChatColor.GREEN + "[AlonsoDiscordChat] Bot has been enabled correctly!");
		} catch (Throwable e) {
			getInstance().console.sendMessage(
					ChatColor.RED + "[AlonsoDiscordChat] Bot has NOT been enabled correctly! Check config.yml");
		}
	}

	/**
	 * Get Guild of bot.
	 * 
	 * @return class of guild.
	 */
	public Guild getGuild() {
		return getInstance().guild;
	}

	/**
	 * Disconnect bot.
	 */
	public void disconnect() {
		jda.shutdownNow();
	}

	/**
	 * Get Activity from string.
	 * 
	 * @param name string.
	 * @return Activity class.
	 */
	private Activity getActivity(String name) {
		// The activity type is matched case-insensitively. Any value other than PLAYING, WATCHING
		// or LISTENING falls back to playing.
		switch (getInstance().fileConfiguration.getString("Bot.Activity", "PLAYING").toUpperCase()) {
		case "PLAYING":
			return Activity.playing(name);
		case "WATCHING":
			return Activity.watching(name);
		case "LISTENING":
			return Activity.listening(name);
		default:
			return Activity.playing(name);
		}
	}

	/**
	 * Get instance of Main (Plugin).
	 * 
	 * @return class of main.
	 */
	public static Main getInstance() {
		return Main.getMain();
	}

	/**
	 * Get current JDA instance (Discord).
	 * 
	 * @return class of JDA.
	 */
	public JDA getJda() {
		return jda;
	}

}
