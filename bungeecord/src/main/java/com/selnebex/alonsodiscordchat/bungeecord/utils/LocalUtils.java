package com.selnebex.alonsodiscordchat.bungeecord.utils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;

/**
 * Console logging and colour helpers that use '&' colour codes.
 */
public class LocalUtils {
	public static final String PREFIX = "&9[AlonsoDiscordChat] &7";
	/**
	 * This prefix has no colour codes, so it can sit inside text that is already coloured, such as
	 * after "&c".
	 */
	public static final String PREFIXC = "[AlonsoDiscordChat] ";
	public static final String first = "&b";
	public static final String second = "&9";
	
	/**
	 * Color a string
	 * @param string string data
	 * @return colored string
	 */
	public static String colorize(@Nullable String string) {
		// A null input returns null.
		return string == null ? null : ChatColor.translateAlternateColorCodes('&', string);
	}
	
	/**
	 * Color a list
	 * @param stringList string list data
	 * @return new colored list
	 */
	public static @Nonnull List<String> colorize(List<String> stringList) {
		// This returns a new list, and null elements stay null.
		return stringList.stream().map(LocalUtils::colorize).collect(Collectors.toList());
	}

	/**
	 * Color strings and return list
	 * @param strings String... data
	 * @return colored list of strings
	 */
	public static @Nonnull List<String> colorize(String... strings) {
		return Stream.of(strings).map(LocalUtils::colorize).collect(Collectors.toList());
	}
	
	/**
	 * Log a message
	 * @param string string message
	 */
	public static void log(String string) {
		BungeeCord.getInstance().getConsole().sendMessage(colorize(string));
	}
	
	/**
	 * Log a prefixed message
	 * @param string string message
	 */
	public static void logp(String string) {
		// PREFIX is added before colourising so its own &9 and &7 codes get translated.
		BungeeCord.getInstance().getConsole().sendMessage(colorize(PREFIX + string));
	}
	
	/**
	 * Log an error message
	 * @param string string message
	 */
	public static void loge(String string) {
		BungeeCord.getInstance().getConsole().sendMessage(colorize("&c[AlonsoDiscordChat] " + string));
	}
	
	/**
	 * Log a color and console message
	 * @param string string message
	 */
	public static void logc(String string) {
		BungeeCord.getInstance().getConsole().sendMessage(colorize(string));
	}

	/**
	 * Debug logging; currently does nothing
	 * @param string string to send
	 */
	public static void logdebug(String string) {
	}
}
