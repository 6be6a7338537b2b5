package com.selnebex.alonsodiscordchat.bungeecord;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.events.message.guild.GuildMessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ChannelChatEvent extends ListenerAdapter {
	
	TextChannel channel;
	String commandname;

    /**
     * Constructor class of event.
     * @param channel text channel.
     * @param commandname group chat name.
     */
	public ChannelChatEvent(TextChannel channel, String commandname) {
		this.channel = channel;
		this.commandname = commandname;
	}

    /**
     * Get chat content of text channel.
     * @param e Event of message received.
     */
	public void onGuildMessageReceived(GuildMessageReceivedEvent e) {
		// This compares references, not IDs, so only events whose channel object is the one passed
		// to the constructor get through.
		if(e.getChannel()!=channel) {
			return;
		}
		// Bot, fake-user and webhook messages are skipped. This keeps the bot's own relayed
		// Minecraft messages from being echoed back into the game.
		if(!e.getAuthor().isFake() && !e.getAuthor().isBot() && !e.isWebhookMessage()) {
			sendMessageToServer(e.getMember(),e.getChannel(),e.getMessage().getContentDisplay());
		}
	}

    /**
     * Send message to players from this group (commandname).
     * @param member author of message.
     * @param channel discord channel.
     * @param message message.
     */
	public void sendMessageToServer(Member member, TextChannel channel, String message) {
		// The lookup uses this listener instance as the key, so EventCommandMap must map this
		// exact object to its command.
		CustomCommand customCommand = BotMain.getInstance().EventCommandMap.get(this);
		if(customCommand.enabledchat.isEmpty()) {return;}
		// The message is inserted before colorize runs, so '&' codes typed in Discord are turned
		// into colors in game. The member is shown as name#discriminator.
		String finalstring = colorize(BotMain.getInstance().fileConfiguration.getString("Channels."+commandname+".Formats.Discord-minecraft").replace("{MEMBER}", member.getUser().getName()+"#"+member.getUser().getDiscriminator()).replace("{CHANNEL}", channel.getName()).replace("{MESSAGE}", message));
		for(ProxiedPlayer onlist:customCommand.enabledchat) {
			onlist.sendMessage(finalstring);
		}
	}

    /**
     * Colorize a text depending of ChatColor function, translate color codes like '&' letter.
     * @param text not-colored text.
     * @return colored text.
     */
	private String colorize(String text) {
		return ChatColor.translateAlternateColorCodes('&', text);
	}
}
