/*
 * Runs one configured chat channel on the proxy side: a player runs the command with no arguments
 * to join or leave the channel, or with text to post to it. Members are kept in enabledchat, and a
 * post goes to every member and, through the paired ChannelChatEvent found in Main's
 * CommandEventMap, to the Discord channel. The event handlers drop members who move to a server
 * that the channel's server lists exclude, or who disconnect. Settings are read under
 * Channels.<commandname> on each use, so a reloaded config takes effect without registering the
 * command again.
 */
package com.selnebex.alonsodiscordchat.bungeecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;

import net.md_5.bungee.event.EventHandler;

public class CustomCommand extends Command implements Listener {
	
	Main plugin;
	/**
	 * commandname is the key under Channels in the config; command is the text players type, used
	 * as the registered command name and in the {COMMAND} placeholder.
	 */
	String commandname;
	String command;
	/**
	 * toggleChat only adds absent players, so a player appears at most once. Discord posts iterate
	 * it on JDA's thread while proxy threads change it, so iterations run over a snapshot.
	 */
	List<ProxiedPlayer> enabledchat;

	public CustomCommand(Main instance, String commandname, String command) {
		super(command);
		this.plugin=instance;
		this.enabledchat=new CopyOnWriteArrayList<ProxiedPlayer>();
		this.commandname=commandname;
		this.command=command;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if(!(sender instanceof ProxiedPlayer)) {
			sender.sendMessage(ChatColor.RED + "Console cannot execute this command!");
			return;
		}
		ProxiedPlayer player = (ProxiedPlayer) sender;
		// The checks run in order: the blocked-server list, then the allowed-server list, then the
		// permission. A failure at any of them sends the same No-permission message.
		if(plugin.FileConfiguration.getBoolean("Channels."+commandname+".Disabled-servers.Enabled") && plugin.FileConfiguration.getStringList("Channels."+commandname+".Disabled-servers.Servers").contains(player.getServer().getInfo().getName())) {
			player.sendMessage(colorize(plugin.FileConfiguration.getString("Channels."+commandname+".No-permission")));
			return;
		}
		if(plugin.FileConfiguration.getBoolean("Channels."+commandname+".Enabled-servers.Enabled") && !plugin.FileConfiguration.getStringList("Channels."+commandname+".Enabled-servers.Servers").contains(player.getServer().getInfo().getName())) {
			player.sendMessage(colorize(plugin.FileConfiguration.getString("Channels."+commandname+".No-permission")));
			return;
		}
		if(!player.hasPermission(plugin.FileConfiguration.getString("Channels."+commandname+".Permission"))) {
			player.sendMessage(colorize(plugin.FileConfiguration.getString("Channels."+commandname+".No-permission")));
			return;
		} 
		if(args.length==0) {
			toggleChat(player);
		} else {
			// Only members may post, so a post also reaches its sender as one of the members.
			if(!(enabledchat.contains(player))) {
				player.sendMessage(colorize(plugin.FileConfiguration.getString("Channels."+commandname+".Messages.Chat-not-enabled").replace("{COMMAND}",command)));
				return;
			}
			String message = String.join(" ", args);
			sendMessageToGroup(player,message);
		}
	}

	private void sendMessageToGroup(ProxiedPlayer player,String message) {
		if(!enabledchat.isEmpty()) {
			String finalmessagemm;
			if(player.hasPermission(plugin.FileConfiguration.getString("Channels."+commandname+".Color-permission"))) {
				finalmessagemm = colorize(plugin.FileConfiguration.getString("Channels."+commandname+".Formats.Minecraft-minecraft").replace("{PLAYER}",player.getName()).replace("{MESSAGE}",message));
			} else {
				// Without the colour permission, codes are translated before the message is
				// inserted, so a player's typed "&cHi" stays literal while the format's own codes
				// still apply.
				finalmessagemm = colorize(plugin.FileConfiguration.getString("Channels."+commandname+".Formats.Minecraft-minecraft").replace("{PLAYER}",player.getName())).replace("{MESSAGE}",message);
			}
			for(ProxiedPlayer onlist : enabledchat) {
				onlist.sendMessage(finalmessagemm);
			}
		}
		// The Discord copy is sent without colorizing, and queue() sends it asynchronously. A
		// zero-width space after each '@' of the message keeps it from mentioning anyone.
		ChannelChatEvent channelChatEvent = plugin.CommandEventMap.get(this);
		String finalmessagemd = plugin.FileConfiguration.getString("Channels."+commandname+".Formats.Minecraft-discord").replace("{PLAYER}",player.getName()).replace("{MESSAGE}",message.replace("@", "@\u200B"));
		channelChatEvent.channel.sendMessage(finalmessagemd).queue();
	}
	
	private void toggleChat(ProxiedPlayer player) {
		if(enabledchat.contains(player)) {
			enabledchat.remove(player);
			player.sendMessage(colorize(plugin.FileConfiguration.getString("Channels."+commandname+".Messages.Disabled")));
		} else {
			enabledchat.add(player);
			player.sendMessage(colorize(plugin.FileConfiguration.getString("Channels."+commandname+".Messages.Enabled")));
		}
	}
	
	@EventHandler
	public void onChangeServer(ServerConnectedEvent e) {
		ProxiedPlayer player = e.getPlayer();
		// Players who are not members need nothing removed. A removal here is silent, with no
		// Disabled message, and the player must run the command again to rejoin.
		if(enabledchat.isEmpty() || !(enabledchat.contains(player))) {
			return;
		}
		// The player's current server is not updated yet; check the server being joined
		String servername = e.getServer().getInfo().getName();
		if(plugin.FileConfiguration.getBoolean("Channels."+commandname+".Disabled-servers.Enabled") && plugin.FileConfiguration.getStringList("Channels."+commandname+".Disabled-servers.Servers").contains(servername)) {
			enabledchat.remove(player);
		} else if(plugin.FileConfiguration.getBoolean("Channels."+commandname+".Enabled-servers.Enabled") && !plugin.FileConfiguration.getStringList("Channels."+commandname+".Enabled-servers.Servers").contains(servername)) {
			enabledchat.remove(player);
		}
	}
	
	@EventHandler
	public void onDisconnectServer(PlayerDisconnectEvent e) {
		ProxiedPlayer player = e.getPlayer();
		// Removing an absent player does nothing, so this runs on every disconnect without
		// checking membership.
		enabledchat.remove(player);
	}
	
	private String colorize(String string) {
		return ChatColor.translateAlternateColorCodes('&', string);
	}

}
