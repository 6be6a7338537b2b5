// Stand-in for JDA 4's ListenerAdapter: the events of the in-process Discord that the plug-in handles.
package net.dv8tion.jda.api.hooks;

import net.dv8tion.jda.api.events.message.guild.GuildMessageReceivedEvent;

public abstract class ListenerAdapter {

	public void onGuildMessageReceived(GuildMessageReceivedEvent event) {
	}
}
