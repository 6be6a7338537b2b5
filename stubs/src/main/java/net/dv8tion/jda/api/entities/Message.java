// Stand-in for JDA 4's Message: a post in a text channel; deleting another's post needs MESSAGE_MANAGE.
package net.dv8tion.jda.api.entities;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.exceptions.InsufficientPermissionException;
import net.dv8tion.jda.api.requests.RestAction;

public class Message {

	public static final int MAX_CONTENT_LENGTH = 2000;

	private final TextChannel channel;
	private final Member author;
	private final String content;

	Message(TextChannel channel, Member author, String content) {
		this.channel = channel;
		this.author = author;
		this.content = content;
	}

	public TextChannel getChannel() {
		return channel;
	}

	public Member getMember() {
		return author;
	}

	public User getAuthor() {
		return author.getUser();
	}

	public boolean isWebhookMessage() {
		return author.isWebhook();
	}

	public String getContentRaw() {
		return content;
	}

	public String getContentDisplay() {
		// Raw text here; JDA resolves mentions to names.
		return content;
	}

	public RestAction<Void> delete() {
		return new RestAction<>(() -> {
			// Checked even for own posts; JDA requires it only for others'.
			if (!channel.getGuild().getSelfMember().hasPermission(Permission.MESSAGE_MANAGE)) {
				throw new InsufficientPermissionException(Permission.MESSAGE_MANAGE);
			}
			System.out.println("[#" + channel.getName() + "] deleted: " + content);
			return null;
		});
	}
}
