package com.selnebex.alonsodiscordchat.bungeecord.interfaces;

import com.selnebex.alonsodiscordchat.bungeecord.Main;

import net.dv8tion.jda.api.events.message.guild.GuildMessageReceivedEvent;
import net.md_5.bungee.api.ProxyServer;

/**
 * Discord command interface
 */
public interface AlonsoDiscordChatCommand {
	/**
	 * args holds the words after the command name and is an empty array, not null, when there are
	 * none.
	 */
	void runCommand(GuildMessageReceivedEvent event, Main main, String[] args, ProxyServer proxyServer);
}
