/*
 * Plug-in entry point that connects the proxy side to the Discord bot. onEnable runs in a fixed
 * order: it stores the static instance that BotMain reaches through getMain, loads config.yml,
 * connects the bot, then builds one CustomCommand and one ChannelChatEvent for each configured
 * channel and links them both ways through CommandEventMap and EventCommandMap. It then schedules
 * a daily update check against the SpigotMC API and prints a banner. If the config fails to load
 * or the bot fails to connect, onEnable ends early, leaving the maps null and no commands
 * registered.
 */
package com.selnebex.alonsodiscordchat.bungeecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.dv8tion.jda.core.entities.Guild;
import net.dv8tion.jda.core.entities.TextChannel;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
	private static Main plugin;
	private File configfile;
	/**
	 * Loaded by reloadConfiguration; it stays null if the first load fails, which stops onEnable.
	 */
	public Configuration FileConfiguration;
	public String resourceID;
	CommandSender console;
	BotMain botmain;
	/**
	 * Mirror maps filled together in loadCommands, so that a command can find its Discord channel
	 * and a Discord listener can find its recipients.
	 */
	Map<CustomCommand,ChannelChatEvent> CommandEventMap;
	Map<ChannelChatEvent,CustomCommand> EventCommandMap;
	/**
	 * Set by BotMain.connect from the Bot.Guild-ID setting.
	 */
	Guild guild;
	
	@Override
    public void onEnable() {
		// Must be set before botmain.connect runs, since BotMain reaches the configuration through
		// getMain.
		plugin=this;
		console = getProxy().getConsole();
		resourceID = "61259";
		
		//Config File
		setupConfigFiles();
		if (FileConfiguration == null) return;
		
		//JDA Bot
		botmain = new BotMain();
		botmain.connect();
		// Without a connected bot nothing below can work, so the plug-in stops here.
		if (botmain.getJda() == null) return;
		
		//Configure bot
		CommandEventMap = new HashMap<CustomCommand,ChannelChatEvent>();
		EventCommandMap = new HashMap<ChannelChatEvent,CustomCommand>();
		loadCommands();
		
		//Periodic Tasks
		startUpdate();
		
		//Startup banner
		sendText();
		
		//Stats
		new BungeeMetrics(this);
    }
	
	public static Main getMain() {
		return plugin;
	}
	
	public void loadCommands() {
		// The guild is looked up inside the loop. A missing guild returns at once and skips every
		// channel, while a missing text channel skips only that entry.
		for(String commandname : FileConfiguration.getSection("Channels").getKeys()) {
			String guildid = FileConfiguration.getString("Bot.Guild-ID");
			Guild guild = botmain.getJda().getGuildById(guildid);
			String channelid = FileConfiguration.getString("Channels." + commandname+".Discord-channel-id");
			String command = FileConfiguration.getString("Channels." + commandname+".Command");
			if (guild == null) {
				console.sendMessage(ChatColor.LIGHT_PURPLE+"[AlonsoDiscordChat] Guild with ID '" + guildid +"' doesn't exist. Please edit the config.yml!");
				return;
			}
			TextChannel channel = guild.getTextChannelById(channelid);
			if (channel == null) {
				console.sendMessage(ChatColor.LIGHT_PURPLE+"[AlonsoDiscordChat] Channel with ID '" + channelid +"' doesn't exist. Skipping '" + commandname + "' with command '" + command +"'");
				continue;
			}
			CustomCommand customCommand = new CustomCommand(plugin,commandname,command);
			ChannelChatEvent channelChatEvent = new ChannelChatEvent(channel,commandname);
			// Registering the command as a listener as well lets its server-change and disconnect
			// handlers prune enabledchat.
			getProxy().getPluginManager().registerCommand(this, customCommand);
			getProxy().getPluginManager().registerListener(this, customCommand);
			botmain.getJda().addEventListener(new Object[] { channelChatEvent });
			CommandEventMap.put(customCommand, channelChatEvent);
			EventCommandMap.put(channelChatEvent, customCommand);
		}
	}
	
	private void sendText() {
		console.sendMessage(ChatColor.LIGHT_PURPLE + "    _   _                  ___  _                   _  ___ _         _   ");
		console.sendMessage(ChatColor.LIGHT_PURPLE + "   /_\\ | |___ _ _  ___ ___|   \\(_)___ __ ___ _ _ __| |/ __| |_  __ _| |_ ");
		console.sendMessage(ChatColor.LIGHT_PURPLE + "  / _ \\| / _ \\ ' \\(_-</ _ \\ |) | (_-</ _/ _ \\ '_/ _` | (__| ' \\/ _` |  _|");
		console.sendMessage(ChatColor.LIGHT_PURPLE + " /_/ \\_\\_\\___/_||_/__/\\___/___/|_/__/\\__\\___/_| \\__,_|\\___|_||_\\__,_|\\__|");
		console.sendMessage("");
		console.sendMessage(ChatColor.LIGHT_PURPLE + "     Running plugin " + getDescription().getName() + " v" + getDescription().getVersion());
		console.sendMessage(ChatColor.LIGHT_PURPLE + "     Server running " + getProxy().getName() + " version " + getProxy().getVersion());
		console.sendMessage(ChatColor.LIGHT_PURPLE + "     (Implementing API version " + getProxy().getVersion() + ")");
	}
	
	private void startUpdate() {
		// The first check runs one minute after enabling, then every 1440 minutes, that is, once a
		// day.
		getProxy().getScheduler().schedule(this, this::checkUpdate,1,1440,TimeUnit.MINUTES);
	}
	
	public void checkUpdate() {
		if(resourceID.isEmpty()) {
			return;
		}
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource=" + resourceID).openConnection();
			// The same 1250 ms limit applies to connecting and to reading, so a slow response
			// quickly ends in the catch block.
			int timeout = 1250;
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			String localPluginVersion = getDescription().getVersion();
			String spigotPluginVersion;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				spigotPluginVersion = reader.readLine();
			}
			console.sendMessage(ChatColor.LIGHT_PURPLE + "[AlonsoDiscordChat] " + ChatColor.WHITE + "Checking for updates...");
			// The first response line must equal the description's version exactly, and any
			// difference, older or newer, is reported as a new version. An empty response gives a
			// null line and ends in the failure message.
			if (!(spigotPluginVersion.equals(localPluginVersion))) {
				console.sendMessage(ChatColor.LIGHT_PURPLE + "[AlonsoDiscordChat] " + ChatColor.GREEN + "New version available: " + spigotPluginVersion);
				console.sendMessage(ChatColor.LIGHT_PURPLE + "[AlonsoDiscordChat] " + ChatColor.GREEN + "Please download the latest version to get support!");
				console.sendMessage(ChatColor.LIGHT_PURPLE + "[AlonsoDiscordChat] " + ChatColor.LIGHT_PURPLE + "Download: https://www.spigotmc.org/resources/" + resourceID + "/");
			} else {
				console.sendMessage(ChatColor.LIGHT_PURPLE + "[AlonsoDiscordChat] " + ChatColor.YELLOW + "Plugin up-to-date! You have the latest version!");
			}
			connection.disconnect();
		} catch (Exception e) {
			console.sendMessage(ChatColor.LIGHT_PURPLE + "[AlonsoDiscordChat] " + ChatColor.RED + "Failed to check for an update on SpigotMC.org!");
			e.printStackTrace();
		}
	}
	
	@Override
    public void onDisable() {
    	console.sendMessage(ChatColor.LIGHT_PURPLE+"[AlonsoDiscordChat] Plugin disabled.");
    	// Guarded because onEnable may have stopped before the bot was created or connected.
    	if (botmain != null && botmain.getJda() != null) botmain.disconnect();
    }
	
	private void setupConfigFiles() {
        // With "/" this is the data folder itself, and mkdir creates only that last directory
        // level.
        File folder = new File(getDataFolder(), "/");
        if (!(folder.exists())) {
        	boolean created = folder.mkdir();
        	if(created) {
        		console.sendMessage(ChatColor.LIGHT_PURPLE+"[AlonsoDiscordChat] Creating datafolder!");
        	}
        }
        this.configfile = new File(getDataFolder(), "config.yml");
        if (!(this.configfile.exists())) {
            try {
            	// The bundled default is copied only when no config.yml exists, so a user's edits
            	// are never overwritten.
            	try (InputStream in = getResourceAsStream("config.yml")) {
                    Files.copy(in, this.configfile.toPath());
                    console.sendMessage(ChatColor.LIGHT_PURPLE+"[AlonsoDiscordChat] Generating config.yml");
                }
            } catch (IOException e) {
            	console.sendMessage(ChatColor.LIGHT_PURPLE+"[AlonsoDiscordChat] Error generating config.yml");
            }
        }
        reloadConfiguration();
    }
    
    public void reloadConfiguration() {
    	try {
            // On failure the previous FileConfiguration is kept.
            this.FileConfiguration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.configfile);
        } catch (IOException e) {
            console.sendMessage(ChatColor.LIGHT_PURPLE+"[AlonsoDiscordChat] Error loading config.yml");
        }
    }
    
    private void saveConfiguration() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.FileConfiguration, this.configfile);
        } catch (IOException e) {
            console.sendMessage(ChatColor.LIGHT_PURPLE+"[AlonsoDiscordChat] Error saving config.yml");
        }
    }
}
