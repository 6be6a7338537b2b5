package com.selnebex.alonsodiscordchat.bungeecord;

import org.bstats.bungeecord.Metrics;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Starts bStats metrics for the plug-in.
 */
public class BungeeMetrics {

	/**
	 * The plug-in's id on bStats.
	 */
	public static final int SERVICE_ID = 5406;

	public BungeeMetrics(Plugin plugin) {
		new Metrics(plugin, SERVICE_ID);
	}
}
