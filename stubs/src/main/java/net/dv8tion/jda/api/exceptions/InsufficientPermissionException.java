// Stand-in for JDA 4's InsufficientPermissionException: the bot lacks a permission that a request needs.
package net.dv8tion.jda.api.exceptions;

import net.dv8tion.jda.api.Permission;

public class InsufficientPermissionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InsufficientPermissionException(Permission permission) {
		super("Cannot perform action due to a lack of Permission. Missing permission: " + permission);
	}
}
