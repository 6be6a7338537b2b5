/*
 * Relays messages posted in one Discord text channel to the Minecraft players who have switched on
 * the matching channel command. Each instance is paired with a CustomCommand through Main's
 * EventCommandMap, and that command's enabledchat list names the recipients.
 */
package com.selnebex.alonsodiscordchat.bungeecord;

import net.dv8tion.jda.core.entities.Member;
import net.dv8tion.jda.core.entities.TextChannel;
import net.dv8tion.jda.core.events.message.guild.GuildMessageReceivedEvent;
import net.dv8tion.jda.core.hooks.ListenerAdapter;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ChannelChatEvent extends ListenerAdapter{

	TextChannel channel;
	String commandname;
	
	public ChannelChatEvent(TextChannel channel, String commandname) {
		this.channel=channel;
		this.commandname=commandname;
	}
	
	@Override
	public void onGuildMessageReceived(GuildMessageReceivedEvent e) {
        if (e.getChannel() != channel)
            return;
        // Bot messages are dropped so the copies CustomCommand posts through the bot are not
        // echoed back into Minecraft.
        if (e.getAuthor().isFake() || e.getAuthor().isBot() || e.isWebhookMessage()) {
            return;
        }
        sendMessageToServer(e.getMember(),e.getMessage().getContentDisplay());
    }
	
	public void sendMessageToServer(Member member, String message) {
		CustomCommand customCommand = BotMain.getIntance().EventCommandMap.get(this);
    	if(customCommand.enabledchat.isEmpty()) {
    		return;
    	}
		// Colour codes are translated after the text is inserted, so '&' codes typed on Discord
		// also become colours; {MEMBER} becomes the name and discriminator, such as "Steve#0001".
		String finalstring = colorize(BotMain.getIntance().FileConfiguration.getString("Channels."+commandname+".Formats.Discord-minecraft").replace("{MEMBER}", member.getUser().getName()+"#"+member.getUser().getDiscriminator()).replace("{MESSAGE}", message));
		for(ProxiedPlayer onlist : customCommand.enabledchat) {
			onlist.sendMessage(finalstring);
		}
	}
	
	private String colorize(String replace) {
		return ChatColor.translateAlternateColorCodes('&', replace);
	}
}
