// Stand-in for JDA 4's TextChannel: posts go to every listener of the JDA that holds the channel.
package net.dv8tion.jda.api.entities;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.requests.RestAction;

public class TextChannel {

	private final Guild guild;
	private final String name;
	private JDA jda;

	TextChannel(Guild guild, String name) {
		this.guild = guild;
		this.name = name;
	}

	void connect(JDA jda) {
		this.jda = jda;
	}

	public Guild getGuild() {
		return guild;
	}

	public String getName() {
		return name;
	}

	public RestAction<Message> sendMessage(String text) {
		return new RestAction<>(() -> post(guild.getSelfMember(), text));
	}

	/**
	 * Posts text as the given member.
	 */
	public Message post(Member author, String text) {
		Message message = new Message(this, author, text);
		jda.receive(message);
		return message;
	}
}
