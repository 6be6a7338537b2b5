// Stand-in for JDA 4's Presence: setting the bot's activity prints it.
package net.dv8tion.jda.api.managers;

import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.User;

public class Presence {

	private final User self;

	public Presence(User self) {
		this.self = self;
	}

	public void setActivity(Activity activity) {
		System.out.println("[Discord] " + self.getName() + " is now " + activity);
	}
}
