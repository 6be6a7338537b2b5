// Stand-in for JDA 4's Role: a guild role, known by its name.
package net.dv8tion.jda.api.entities;

public class Role {

	private final String name;

	Role(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
