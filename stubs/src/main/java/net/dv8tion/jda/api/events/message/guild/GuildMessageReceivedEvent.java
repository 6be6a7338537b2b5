// Stand-in for JDA 4's GuildMessageReceivedEvent: a post in a guild's text channel.
package net.dv8tion.jda.api.events.message.guild;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;

public class GuildMessageReceivedEvent {

	private final Message message;

	/**
	 * Takes only the message; JDA's constructor also takes the JDA and a response number.
	 */
	public GuildMessageReceivedEvent(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

	public TextChannel getChannel() {
		return message.getChannel();
	}

	public Guild getGuild() {
		return message.getChannel().getGuild();
	}

	public User getAuthor() {
		return message.getAuthor();
	}

	public Member getMember() {
		return message.isWebhookMessage() ? null : message.getMember();
	}

	public boolean isWebhookMessage() {
		return message.isWebhookMessage();
	}
}
