// Stand-in for JDA 4's Member: a user of a guild of the in-process Discord, with roles and permissions.
package net.dv8tion.jda.api.entities;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.Permission;

public class Member {

	private final User user;
	private final List<Role> roles;
	private final Set<Permission> permissions;
	private final boolean webhook;

	Member(User user, List<String> roleNames, Set<Permission> permissions, boolean webhook) {
		this.user = user;
		this.roles = roleNames.stream().map(Role::new).collect(Collectors.toList());
		this.permissions = permissions;
		this.webhook = webhook;
	}

	public User getUser() {
		return user;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public boolean hasPermission(Permission... asked) {
		// Only this set counts here; JDA also grants every permission to the guild owner.
		return permissions.contains(Permission.ADMINISTRATOR) || permissions.containsAll(Arrays.asList(asked));
	}

	boolean isWebhook() {
		return webhook;
	}
}
