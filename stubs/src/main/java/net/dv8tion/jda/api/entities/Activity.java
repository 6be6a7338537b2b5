// Stand-in for JDA 4's Activity: what the bot shows that it is doing.
package net.dv8tion.jda.api.entities;

public class Activity {

	private final String type;
	private final String name;

	private Activity(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public static Activity playing(String name) {
		return new Activity("playing", name);
	}

	public static Activity watching(String name) {
		return new Activity("watching", name);
	}

	public static Activity listening(String name) {
		return new Activity("listening to", name);
	}

	@Override
	public String toString() {
		return type + " " + name;
	}
}
