/*
 * Handles Discord guild messages for the proxy plugin and hands prefixed ones to the matching
 * static command. It drops webhook, authorless and guildless messages, removes main.prefix and
 * splits the rest on whitespace. The first word, lowercased, is the lookup key, and the remaining
 * words become args.
 */
package com.selnebex.alonsodiscordchat.bungeecord.events;

import com.selnebex.alonsodiscordchat.bungeecord.Main;

import java.util.Arrays;

import net.dv8tion.jda.api.events.message.guild.GuildMessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

/**
 * Discord Message Received Event
 */
public class ReceivedMessageEvent extends ListenerAdapter {
	// Main class instance
	private Main main;
	
	/**
	 * Registers itself with the bot's JDA in the constructor, so building an instance is what
	 * activates it.
	 */
	public ReceivedMessageEvent(Main main) {
		this.main = main;
		// Initialize the listener
		main.botmain.getJda().addEventListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onGuildMessageReceived(GuildMessageReceivedEvent event) {
		if(event.isWebhookMessage() || event.getAuthor() == null || event.getGuild() == null) return;
		// This is static command events
		
		String messageContent = event.getMessage().getContentRaw();
		if(messageContent.isEmpty() || !messageContent.startsWith(main.prefix)) return;
		
		// With prefix "!", "!Online  lobby" yields ["Online", "lobby"] and key "online". "!
		// online" yields ["", "online"], and the empty key fails the lookup.
		String[] args = messageContent.substring(main.prefix.length()).split("\\s+");
		if(args.length >= 1) {
			String command = args[0].toLowerCase();
			if (main.staticCommands.containsKey(command)) {
				// Passes an empty array rather than null, as the command interface requires.
				if (args.length == 1) {
					main.staticCommands.get(command).runCommand(event,main, new String[0], main.getProxy());
				} else {
					main.staticCommands.get(command).runCommand(event,main, Arrays.copyOfRange(args, 1, args.length), main.getProxy());
				}
			}
		}
	}
}
