// Stand-in for JDA 4's Guild: a guild of the in-process Discord, with its text channels and members.
package net.dv8tion.jda.api.entities;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.md_5.bungee.config.Configuration;

public class Guild {

	private final String name;
	private final Map<String, TextChannel> channels = new LinkedHashMap<>();
	private final Map<String, Member> members = new LinkedHashMap<>();
	private final Member self;

	public Guild(String id, Configuration guild, User bot, Set<Permission> botPermissions) {
		this.name = guild.getString("name", id);
		Configuration channelSection = guild.getSection("channels");
		for (String channelId : channelSection.getKeys()) {
			channels.put(channelId, new TextChannel(this, channelSection.getString(channelId)));
		}
		Configuration memberSection = guild.getSection("members");
		for (String memberName : memberSection.getKeys()) {
			Configuration member = memberSection.getSection(memberName);
			boolean webhook = member.getBoolean("webhook");
			User user = new User(memberName, member.getString("discriminator", "0000"), member.getBoolean("bot"), webhook);
			Set<Permission> permissions = EnumSet.noneOf(Permission.class);
			if (member.getBoolean("administrator")) permissions.add(Permission.ADMINISTRATOR);
			members.put(memberName, new Member(user, member.getStringList("roles"), permissions, webhook));
		}
		self = new Member(bot, Collections.emptyList(), botPermissions, false);
	}

	public void connect(JDA jda) {
		channels.values().forEach(channel -> channel.connect(jda));
	}

	public String getName() {
		return name;
	}

	public TextChannel getTextChannelById(String channelId) {
		return channels.get(channelId);
	}

	/**
	 * Looks a member up by name, unlike JDA, whose getMember takes a User; an unknown name gives
	 * null.
	 */
	public Member getMember(String memberName) {
		return members.get(memberName);
	}

	public Member getSelfMember() {
		return self;
	}
}
