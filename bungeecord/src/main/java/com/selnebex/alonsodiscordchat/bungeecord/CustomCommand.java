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

/**
 * There is one instance per configured channel. It is both the command and the listener that keeps
 * the channel's enabled-player list current.
 */
public class CustomCommand extends Command implements Listener {

	Main plugin;
	String commandname;
	String command;
	String permission;
	/**
	 * This holds the players currently receiving this channel. Every add is guarded by a contains
	 * check, so no player appears twice. Discord posts iterate it on JDA's thread while proxy
	 * threads change it, so iterations run over a snapshot.
	 */
	List<ProxiedPlayer> enabledchat;
	boolean autoenable;
	
	/**
	 * Constructor class of command (/...).
	 * @param instance instance of main (plugin).
	 * @param commandname command name.
	 * @param command command.
	 * @param permission command permission.
	 */
	public CustomCommand(Main instance, String commandname, String command, String permission) {
		super(command);
		this.plugin = instance;
		this.enabledchat = new CopyOnWriteArrayList<ProxiedPlayer>();
		this.commandname=commandname;
		this.command=command;
		this.permission=permission;
		// This is read once at construction, so changing Auto-enable takes effect only when the
		// command is created again.
		this.autoenable=plugin.fileConfiguration.getBoolean("Channels."+this.commandname+".Auto-enable",false);
	}

	/**
	 * Execute command.
	 * @param sender command sender.
	 * @param args command arguments.
	 */
	public void execute(CommandSender sender, String[] args) {
		if(!(sender instanceof ProxiedPlayer)) {
			sender.sendMessage(ChatColor.RED+"Console cannot execute this command!");
			return;
		}
		ProxiedPlayer player = (ProxiedPlayer) sender;
		// The server lists are checked before the permission. All three rejections send the same
		// No-permission message.
		if(plugin.fileConfiguration.getBoolean("Channels."+commandname+".Disabled-servers.Enabled")) {
			if(plugin.fileConfiguration.getStringList("Channels."+commandname+".Disabled-servers.Servers").contains(player.getServer().getInfo().getName())) {
				player.sendMessage(colorize(plugin.fileConfiguration.getString("Channels."+commandname+".No-permission")));
				return;
			}
		}
		if(plugin.fileConfiguration.getBoolean("Channels."+commandname+".Enabled-servers.Enabled")) {
			if(!plugin.fileConfiguration.getStringList("Channels."+commandname+".Enabled-servers.Servers").contains(player.getServer().getInfo().getName())) {
				player.sendMessage(colorize(plugin.fileConfiguration.getString("Channels."+commandname+".No-permission")));
				return;
			}
		}
		if(!player.hasPermission(permission)) {
			player.sendMessage(colorize(plugin.fileConfiguration.getString("Channels."+commandname+".No-permission")));
			return;
		}
		// With no arguments the command toggles the channel. Otherwise the arguments are sent as a
		// message, which requires the chat to be enabled.
		if(args.length==0) {
			toggleChat(player);
		} else {
			if(!enabledchat.contains(player)) {
				player.sendMessage(colorize(plugin.fileConfiguration.getString("Channels."+commandname+".Messages.Chat-not-enabled").replace("{COMMAND}", command)));
				return;
			}
			// Arguments are rejoined with single spaces, e.g. ["hi","all"] becomes "hi all".
			String message = String.join(" ", args);
			sendMessageToGroup(player,message);
		}
	}

	/**
	 * Send message to group.
	 * @param player player that is sending message.
	 * @param message message.
	 */
	private void sendMessageToGroup(ProxiedPlayer player, String message) {
		if(!enabledchat.isEmpty()) {
			String finalmessagemm;
			// With the color permission, colorize runs after {MESSAGE} is inserted, so "&ahi"
			// shows green. Without it, the message is inserted after colorize, so "&ahi" stays
			// literal.
			if(player.hasPermission(plugin.fileConfiguration.getString("Channels."+commandname+".Color-permission"))){
				finalmessagemm=colorize(plugin.fileConfiguration.getString("Channels."+commandname+".Formats.Minecraft-minecraft").replace("{PLAYER}", player.getName()).replace("{SERVER}", player.getServer().getInfo().getName()).replace("{MESSAGE}", message));
			} else {
				finalmessagemm=colorize(plugin.fileConfiguration.getString("Channels."+commandname+".Formats.Minecraft-minecraft").replace("{PLAYER}", player.getName()).replace("{SERVER}", player.getServer().getInfo().getName())).replace("{MESSAGE}", message);
			}
			for(ProxiedPlayer onlist:enabledchat) {
				onlist.sendMessage(finalmessagemm);
			}
		}
		// The message is relayed to Discord even when no in-game player has the chat enabled. The
		// Discord text is not colorized, and a zero-width space after each '@' of the message keeps
		// it from mentioning everyone, here, roles or members.
		ChannelChatEvent channelChatEvent = plugin.CommandEventMap.get(this);
        String finalmessagemd=plugin.fileConfiguration.getString("Channels."+commandname+".Formats.Minecraft-discord").replace("{PLAYER}", player.getName()).replace("{SERVER}", player.getServer().getInfo().getName()).replace("{MESSAGE}", message.replace("@", "@\u200B"));
        channelChatEvent.channel.sendMessage(finalmessagemd).queue();
	}

	/**
	 * Toggle on/off this group (command).
	 * @param player player.
	 */
	private void toggleChat(ProxiedPlayer player) {
		if(enabledchat.contains(player)) {
			enabledchat.remove(player);
			player.sendMessage(colorize(plugin.fileConfiguration.getString("Channels."+commandname+".Messages.Disabled")));
		} else {
			enabledchat.add(player);
			player.sendMessage(colorize(plugin.fileConfiguration.getString("Channels."+commandname+".Messages.Enabled")));
		}
	}

	/**
	 * Triggers when player connects to a bungeecord-server.
	 * @param e server connection event.
	 */
	@EventHandler
	public void onServerConnected(ServerConnectedEvent e) {
		ProxiedPlayer player = e.getPlayer();
		// Disabled-servers takes precedence, and Enabled-servers is consulted only when
		// Disabled-servers is off. If neither is on, every server allows the chat.
		if(autoenable) {
			if(plugin.fileConfiguration.getBoolean("Channels."+commandname+".Disabled-servers.Enabled")) {
				if(plugin.fileConfiguration.getStringList("Channels."+commandname+".Disabled-servers.Servers").contains(e.getServer().getInfo().getName())) {
					enabledchat.remove(player);
				} else {
					if(!enabledchat.contains(player)) {
						if(player.hasPermission(permission)) {
							enabledchat.add(player);
						}
					}
				}
			} else {
				if(plugin.fileConfiguration.getBoolean("Channels."+commandname+".Enabled-servers.Enabled")) {
					if(!plugin.fileConfiguration.getStringList("Channels."+commandname+".Enabled-servers.Servers").contains(e.getServer().getInfo().getName())) {
						enabledchat.remove(player);
					} else {
						if(!enabledchat.contains(player)) {
							if(player.hasPermission(permission)) {
								enabledchat.add(player);
							}
						}
					}
				} else if(!enabledchat.contains(player)) {
					if(player.hasPermission(permission)) {
						enabledchat.add(player);
					}
				}
			}
		} else {
			// Without auto-enable this branch only removes players who move to a disallowed
			// server. It never adds anyone.
			if(enabledchat.isEmpty()) {return;}
			if(!enabledchat.contains(player)) {return;}
			if(plugin.fileConfiguration.getBoolean("Channels."+commandname+".Disabled-servers.Enabled")) {
				if(plugin.fileConfiguration.getStringList("Channels."+commandname+".Disabled-servers.Servers").contains(e.getServer().getInfo().getName())) {
					enabledchat.remove(player);
				}
			} else {
				if(plugin.fileConfiguration.getBoolean("Channels."+commandname+".Enabled-servers.Enabled")) {
					if(!plugin.fileConfiguration.getStringList("Channels."+commandname+".Enabled-servers.Servers").contains(e.getServer().getInfo().getName())) {
						enabledchat.remove(player);
					}
				}
			}
		}
	}

	/**
	 * Triggers when a player leaves (disconnect) the network.
	 * @param e disconnection event.
	 */
	@EventHandler
	public void onDisconnectServer(PlayerDisconnectEvent e) {
		ProxiedPlayer player = e.getPlayer();
		// Removing a player on disconnect keeps offline players out of the list. Removing one who
		// is not in it does nothing.
		enabledchat.remove(player);
	}

	/**
	 * Colorize a text depending of ChatColor function, translate color codes like '&' letter.
	 * @param text not-colored text.
	 * @return colored text.
	 */
	private String colorize(String text) {
		return ChatColor.translateAlternateColorCodes('&', text);
	}
}
