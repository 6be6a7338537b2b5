/*
 * Connects the Discord bot through JDA with the token, guild ID and activity read from Main's
 * shared configuration, and keeps the client in a static field that Main uses to add listeners and
 * to shut it down. connect must run after Main has loaded its config, because every setting is
 * read through getIntance().
 */
package com.selnebex.alonsodiscordchat.bungeecord;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.core.AccountType;
import net.dv8tion.jda.core.JDA;
import net.dv8tion.jda.core.JDABuilder;
import net.dv8tion.jda.core.entities.Game;
import net.dv8tion.jda.core.entities.Guild;
import net.md_5.bungee.api.ChatColor;

public class BotMain {
	public static JDA jda;
	public static Guild guild;
    
	public static void main(String[] args) throws Exception {

    }
    
    public void connect() {
		try {
			// buildBlocking waits until the client is ready; on a login failure jda stays null,
			// which Main checks before going on.
			jda = new JDABuilder(AccountType.BOT).setToken(getIntance().FileConfiguration.getString("Bot.Token")).buildBlocking();
			getIntance().guild = jda.getGuildById(getIntance().FileConfiguration.getString("Bot.Guild-ID"));
			jda.getPresence().setGame(getGame(getIntance().FileConfiguration.getString("Bot.Game","SpigotMC.org")));
			getIntance().console.sendMessage(ChatColor.GREEN+"[AlonsoDiscordChat] Bot has been enabled correctly!");
		} catch (LoginException | InterruptedException e) {
			getIntance().console.sendMessage(ChatColor.RED+"[AlonsoDiscordChat] Bot has NOT been enabled correctly! Check config.yml");
		}
    }
    
    public Guild getGuild() {
    	return getIntance().guild;
    }
    
    public void disconnect() {
    	jda.shutdownNow();
    }
    
    @SuppressWarnings("deprecation")
	private Game getGame(String name) {
    	// Bot.Activity is matched case-insensitively and defaults to PLAYING; for example
    	// "watching" becomes WATCHING and Game.watching(name), while any unknown value falls back
    	// to playing.
    	switch (getIntance().FileConfiguration.getString("Bot.Activity","PLAYING").toUpperCase()) {
    	case "PLAYING":
    		return Game.playing(name);
    	case "WATCHING":
    		return Game.watching(name);
    	case "LISTENING":
    		return Game.listening(name);
    	default:
    		return Game.playing(name);
    	}
    }
    
    public static Main getIntance() {
    	return Main.getMain();
    }

	public JDA getJda() {
		return jda;
	}
}
