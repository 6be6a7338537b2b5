// Stand-in for JDA 4's User: a Discord account; webhook authors are fake users.
package net.dv8tion.jda.api.entities;

public class User {

	private final String name;
	private final String discriminator;
	private final boolean bot;
	private final boolean fake;

	public User(String name, String discriminator, boolean bot, boolean fake) {
		this.name = name;
		this.discriminator = discriminator;
		this.bot = bot;
		this.fake = fake;
	}

	public String getName() {
		return name;
	}

	public String getDiscriminator() {
		return discriminator;
	}

	public boolean isBot() {
		return bot;
	}

	public boolean isFake() {
		return fake;
	}
}
