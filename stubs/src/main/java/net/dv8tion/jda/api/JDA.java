// Stand-in for JDA 4's JDA: a bot logged in to the small in-process Discord read from discord.yml.
package net.dv8tion.jda.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.guild.GuildMessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.managers.Presence;

public class JDA {

	private static final List<JDA> LOGGED_IN = new CopyOnWriteArrayList<>();
	private final User self;
	private final Map<String, Guild> guilds;
	private final Presence presence;
	private final List<Object> listeners = new CopyOnWriteArrayList<>();

	JDA(User self, Map<String, Guild> guilds) {
		this.self = self;
		this.guilds = guilds;
		this.presence = new Presence(self);
		guilds.values().forEach(guild -> guild.connect(this));
		LOGGED_IN.add(this);
	}

	/**
	 * Posts text into a channel as the named member of its guild, as a Discord user would.
	 */
	public static void post(String memberName, String channelId, String text) {
		for (JDA jda : LOGGED_IN) {
			TextChannel channel = jda.getTextChannelById(channelId);
			if (channel == null) continue;
			Member member = channel.getGuild().getMember(memberName);
			if (member == null) {
				System.out.println("No member " + memberName + " in " + channel.getGuild().getName());
			} else {
				channel.post(member, text);
			}
			return;
		}
		System.out.println("No channel with id " + channelId);
	}

	public JDA awaitReady() throws InterruptedException {
		return this;
	}

	public Guild getGuildById(String id) {
		return guilds.get(id);
	}

	public TextChannel getTextChannelById(String id) {
		for (Guild guild : guilds.values()) {
			TextChannel channel = guild.getTextChannelById(id);
			if (channel != null) return channel;
		}
		return null;
	}

	public void addEventListener(Object... added) {
		for (Object listener : added) listeners.add(listener);
	}

	/**
	 * Shows a post and hands it to every listener, as Discord does with the bot's own posts too.
	 */
	public void receive(Message message) {
		System.out.println("[#" + message.getChannel().getName() + "] " + message.getAuthor().getName() + ": "
				+ message.getContentRaw());
		GuildMessageReceivedEvent event = new GuildMessageReceivedEvent(message);
		for (Object listener : listeners) {
			if (listener instanceof ListenerAdapter) ((ListenerAdapter) listener).onGuildMessageReceived(event);
		}
	}

	public Presence getPresence() {
		return presence;
	}

	public void shutdownNow() {
		LOGGED_IN.remove(this);
		listeners.clear();
		System.out.println("[Discord] " + self.getName() + " has logged out");
	}
}
