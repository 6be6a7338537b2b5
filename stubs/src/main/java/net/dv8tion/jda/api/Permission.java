// Stand-in for JDA 4's Permission: the permissions that the plug-in checks.
package net.dv8tion.jda.api;

public enum Permission {
	ADMINISTRATOR, MESSAGE_MANAGE
}
