/*
 * Answers a Discord command with a per-server list of players on the proxy. It first checks the
 * caller is an administrator or holds a listed role, then deletes the invoking message. It fills
 * config templates with player counts and names and packs the lines into chunks that fit one
 * Discord message. Each chunk is then sent in order.
 */
package com.selnebex.alonsodiscordchat.bungeecord.staticcommands;

import com.selnebex.alonsodiscordchat.bungeecord.Main;
import com.selnebex.alonsodiscordchat.bungeecord.interfaces.AlonsoDiscordChatCommand;
import com.selnebex.alonsodiscordchat.bungeecord.utils.LocalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.events.message.guild.GuildMessageReceivedEvent;
import net.dv8tion.jda.api.exceptions.InsufficientPermissionException;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;

/**
 * !Online Discord Command
 */
public class OnlineCommand implements AlonsoDiscordChatCommand {
	// Main class instance
	private Main main;
	/**
	 * Role names, not IDs, matched exactly against the member's role names.
	 */
	private List<String> requiredRoles;
	
	public OnlineCommand(Main main, List<String> requiredRoles) {
		this.main = main;
		this.requiredRoles = requiredRoles;
	}
	
	@Override
	public void runCommand(GuildMessageReceivedEvent messageReceivedEvent, Main main, String[] args, ProxyServer proxyServer) {
		// Administrators skip the role check. Anyone else without a listed role gets no reply at
		// all.
		if(!messageReceivedEvent.getMember().hasPermission(Permission.ADMINISTRATOR)) {
			if(messageReceivedEvent.getMember().getRoles().stream()
					.noneMatch(role -> requiredRoles.contains(role.getName()))) {
				return;
			}
		}
		
		// try to delete the message for cleaning-up :)
		try {
			// complete() blocks until deletion finishes. A missing permission is only logged, and
			// the listing is still sent.
			messageReceivedEvent.getMessage().delete().complete();
		}catch (InsufficientPermissionException e) {
			LocalUtils.logp(String.format("&c%s[ERROR] The bot doesn't have permissions to delete other messages.", LocalUtils.PREFIXC));
		}
		
		final String noPlayers = main.getFileConfiguration().getString("Static-commands.Online-players.No-players");
		final String formatMessage = main.getFileConfiguration().getString("Static-commands.Online-players.Format");
		// Here {PLAYERS} is the proxy-wide count, while in the Format template it becomes the
		// comma-joined names.
		final String firstMessage = main.getFileConfiguration().getString("Static-commands.Online-players.Message").replace("{PLAYERS}", String.valueOf(proxyServer.getPlayers().size()));
		
		StringBuilder stringToAdd = new StringBuilder(firstMessage);
		
		// Create datas
		List<String> playersList = new ArrayList<>();
		// A 1-based counter of servers processed, used to spot the last entry.
		int time = 1;
		for(Map.Entry<String, ServerInfo> entry : proxyServer.getServers().entrySet()) {
			ServerInfo serverInfo = entry.getValue();
			String messageToAdd = formatMessage
					.replace("{SERVER}", serverInfo.getName())
					.replace("{AMOUNT}", String.valueOf(serverInfo.getPlayers().size()))
					.replace("{PLAYERS}", serverInfo.getPlayers().size() == 0 ? noPlayers :
							serverInfo.getPlayers().stream()
							.map(CommandSender::getName)
							.collect(Collectors.joining(", ")));
			if((stringToAdd.length() + messageToAdd.length() + 2) > Message.MAX_CONTENT_LENGTH) {
				// too long
				playersList.add(stringToAdd.toString());
				stringToAdd = new StringBuilder(messageToAdd);
			}else {
				stringToAdd.append("\n").append(messageToAdd);
			}
			
			// The final chunk is flushed only here. With no servers the loop never runs and
			// nothing is sent, not even the header.
			if(time >= proxyServer.getServers().size()) {
				// end
				playersList.add(stringToAdd.toString());
			}
			time++;
		}

		// Send all messages
		for(String messageToSend : playersList) {
			try {
				// Blocking sends keep the chunks in order.
				messageReceivedEvent.getChannel().sendMessage(messageToSend).complete();
			}catch (InsufficientPermissionException e) {
				LocalUtils.logp(String.format("&c%s[ERROR] The bot doesn't have permissions to delete other messages.", LocalUtils.PREFIXC));
			}catch (Exception e) {
				// Other failures are logged, and the remaining chunks are still tried.
				LocalUtils.loge(String.format("[!playing] Error: %s", e.getMessage()));
			}
		}
	}
}
