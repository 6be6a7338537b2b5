package com.selnebex.alonsodiscordchat.bungeecord;

import net.dv8tion.jda.api.entities.TextChannel;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ConnectionLogEvent implements Listener {

	private Main plugin;
	private TextChannel channel;

	/**
	 * Constructor of connection event.
	 * @param plugin instance of main (plugin).
	 * @param channel instance of channel.
	 */
	ConnectionLogEvent(Main plugin, TextChannel channel){
		this.plugin=plugin;
		this.channel=channel;
	}

	/**
	 * Triggers when a player connects (log in) to server.
	 * @param e connect event.
	 */
	@EventHandler
	public void onConnect(PostLoginEvent e) {
        // queue() sends asynchronously, so the proxy event thread never waits on Discord. A
        // missing config path sends the hint text instead.
        channel.sendMessage(plugin.fileConfiguration.getString("Connection-log.Messages.Connect", "Edit message in \"Connection-log.Messages.Connect\" (config.yml)").replace("{PLAYER}", e.getPlayer().getName())).queue();
	}

    /**
     * Triggers when a player switch server in bungee network.
     * @param e switch server event.
     */
	@EventHandler
	public void onServerSwitch(ServerConnectedEvent e) {
		// This event also fires for the first backend after login, so a join logs both the Connect
		// and the Switch message.
		channel.sendMessage(plugin.fileConfiguration.getString("Connection-log.Messages.Switch", "Edit message in path \"Connection-log.Messages.Switch\" (config.yml)").replace("{PLAYER}", e.getPlayer().getName()).replace("{SERVER}", e.getServer().getInfo().getName())).queue();
	}

    /**
     * Triggers when a player disconnects (leaves bungee).
     * @param e disconnect event.
     */
	@EventHandler
	public void onPlayerDisconnect(PlayerDisconnectEvent e) {
		channel.sendMessage(plugin.fileConfiguration.getString("Connection-log.Messages.Disconnect", "Edit message in path \"Connection-log.Messages.Disconnect\" (config.yml)").replace("{PLAYER}", e.getPlayer().getName())).queue();
	}
}
