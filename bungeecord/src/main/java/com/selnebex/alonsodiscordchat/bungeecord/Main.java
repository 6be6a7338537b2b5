/*
 * Starts the proxy plug-in: it prepares config.yml, connects a Discord bot and, only if the bot
 * connected, links each configured channel section to a proxy command and a Discord listener. It
 * also adds an optional connection-log listener, a static online-players command and a daily
 * update check. The static plugin field is set first, so code that calls getMain during startup
 * already sees this instance. Configuration setup runs before the bot is created, and the command
 * maps are created only once a bot connection exists. onDisable disconnects the bot only when one
 * was connected.
 */
package com.selnebex.alonsodiscordchat.bungeecord;

import com.selnebex.alonsodiscordchat.bungeecord.events.ReceivedMessageEvent;
import com.selnebex.alonsodiscordchat.bungeecord.interfaces.AlonsoDiscordChatCommand;
import com.selnebex.alonsodiscordchat.bungeecord.staticcommands.OnlineCommand;
import com.selnebex.alonsodiscordchat.bungeecord.utils.LocalUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.TextChannel;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {

	/**
	 * Set at the very start of onEnable; getMain returns null before the plug-in is enabled.
	 */
	private static Main plugin;
	public static final boolean DEBUG = false;
	/**
	 * PREFIX carries '&' colour codes for the logging helpers, while PREFIXC is plain text placed
	 * after a ChatColor in console messages.
	 */
	public static final String PREFIX = "&9[AlonsoDiscordChat] &7";
	public static final String PREFIXC = "[AlonsoDiscordChat] ";
	private File configfile;
	/**
	 * Replaced as a whole by each reloadConfiguration; if a load fails it keeps its earlier value,
	 * which is null on the first load.
	 */
	public Configuration fileConfiguration;
	public String resourceID;
	CommandSender console;
	public BotMain botmain;
	/**
	 * These two maps mirror each other, so a command can find its Discord listener and a listener
	 * its command; only loadCommands fills them.
	 */
	Map<CustomCommand, ChannelChatEvent> CommandEventMap;
	Map<ChannelChatEvent, CustomCommand> EventCommandMap;
	@SuppressWarnings("unused")
	ConnectionLogEvent connectionLogEvent;
	@SuppressWarnings("unused")
	public ReceivedMessageEvent receivedMessageEvent;
	public HashMap<String,AlonsoDiscordChatCommand> staticCommands;
	/**
	 * Counts completed update checks, starting at 1; it decides when the "up-to-date" notice is
	 * shown.
	 */
	int updatetimes = 1;
	Guild guild;
	/**
	 * Set by addNewConfiguration whenever a missing key is filled, so config.yml is written back
	 * only if this startup added something.
	 */
	boolean changesmade;
	public String prefix;
	
	@Override
	public void onEnable() {
		plugin = this;
		changesmade = false;
		console = getProxy().getConsole();
		// Used to build the update URL; checkUpdate does nothing when it is empty.
		resourceID = "61259";
		setupConfigFiles();
		botmain = new BotMain();
		botmain.connect();
		// Without a connected bot nothing below can work, so the plug-in stops here.
		if (botmain.getJda() == null) return;
		// The maps are created only after the bot check, so they stay null when the connection
		// fails.
		CommandEventMap = new HashMap<CustomCommand, ChannelChatEvent>();
		EventCommandMap = new HashMap<ChannelChatEvent, CustomCommand>();
		staticCommands = new HashMap<String,AlonsoDiscordChatCommand>();
		loadConnectionLog();
		loadCommands();
		loadStaticCommands();
		startUpdate();
		sendText();
		prefix = getFileConfiguration().getString("Bot.Prefix", "!");
		new BungeeMetrics(this);
		receivedMessageEvent = new ReceivedMessageEvent(this);
	}
	
	private void loadStaticCommands() {
		// The command name is lowercased before it becomes a key, e.g. a configured "Playing" is
		// stored as "playing".
		staticCommands.put(getFileConfiguration().getString("Static-commands.Online-players.Name", "playing").toLowerCase(), 
				new OnlineCommand(this, getFileConfiguration().getStringList("Static-commands.Online-players.Required-roles")));
	}

	private void loadConnectionLog() {
		// A missing Enabled key counts as false, so the connection log is off by default.
		if (fileConfiguration.getBoolean("Connection-log.Options.Enabled", false)) {
			// This lookup searches every channel the bot can see, unlike loadCommands, which
			// searches only the guild set in Bot.Guild-ID.
			TextChannel channel = botmain.getJda().getTextChannelById(fileConfiguration.getString("Connection-log.Options.Discord-channel-id"));
			if (channel!=null) {
				connectionLogEvent = new ConnectionLogEvent(this, channel);
				getProxy().getPluginManager().registerListener(this, connectionLogEvent);
			} else {
				LocalUtils.loge("Channel for connection logs doesn't exists! Feature disabled!");
			}
		}
	}

	public static Main getMain() {
		return plugin;
	}
	
	public void loadCommands() {		
		// Each key under Channels is one section that yields one proxy command and one Discord
		// channel listener.
		for (String commandName:fileConfiguration.getSection("Channels").getKeys()) {
			LocalUtils.logdebug(String.format("Loading %s section!", commandName));
			String guildid = fileConfiguration.getString("Bot.Guild-ID");
			LocalUtils.logdebug(String.format("Guild ID is '%s'", guildid));
			Guild guild = botmain.getJda().getGuildById(guildid);
			// An unknown guild stops the whole loop, not just this section; sections registered
			// before it stay registered.
			if (guild==null) {
				console.sendMessage(ChatColor.LIGHT_PURPLE+PREFIXC+"Guild with ID '"+guildid+"' doesn't exist. Please edit the config.yml!");
				return;
			}
			String channelid = fileConfiguration.getString("Channels."+commandName+".Discord-channel-id");
			LocalUtils.logdebug(String.format("Channel ID is '%s'", channelid));
			TextChannel channel = guild.getTextChannelById(channelid);
			String command = fileConfiguration.getString("Channels."+commandName+".Command");
			// An unknown channel skips only this section, and the loop goes on with the next one.
			if (channel==null) {
				console.sendMessage(ChatColor.LIGHT_PURPLE+PREFIXC+"Channel with ID '"+channelid+"' doesn't exist. Skipping '"+commandName+"' with command '"+command+"'");
				continue;
			}
			// With no Permission key the node is built from the command, e.g. Command "staff"
			// gives "alonsodiscordchat.staff".
			String permission = fileConfiguration.getString("Channels."+commandName+".Permission","alonsodiscordchat."+command);
			CustomCommand customCommand = new CustomCommand(plugin,commandName,command,permission);
			ChannelChatEvent channelChatEvent = new ChannelChatEvent(channel,commandName);
			// The same CustomCommand object is registered both as a proxy command and as a proxy
			// event listener, and the JDA listener is what receives Discord messages for this
			// channel.
			getProxy().getPluginManager().registerCommand(this, customCommand);
			getProxy().getPluginManager().registerListener(this, customCommand);
			botmain.getJda().addEventListener(channelChatEvent);
			CommandEventMap.put(customCommand, channelChatEvent);
			EventCommandMap.put(channelChatEvent, customCommand);
		}
	}

	private void sendText() {
		console.sendMessage(ChatColor.LIGHT_PURPLE+"    _   _                  ___  _                   _  ___ _         _   ");
		console.sendMessage(ChatColor.LIGHT_PURPLE+"   /_\\ | |___ _ _  ___ ___|   \\(_)___ __ ___ _ _ __| |/ __| |_  __ _| |_ ");
		console.sendMessage(ChatColor.LIGHT_PURPLE+"  / _ \\| / _ \\ ' \\(_-</ _ \\ |) | (_-</ _/ _ \\ '_/ _` | (__| ' \\/ _` |  _|");
		console.sendMessage(ChatColor.LIGHT_PURPLE+" /_/ \\_\\_\\___/_||_/__/\\___/___/|_/__/\\__\\___/_| \\__,_|\\___|_||_\\__,_|\\__|");
		console.sendMessage("");
		console.sendMessage(ChatColor.LIGHT_PURPLE+"     Running plugin "+getDescription().getName()+" v"+getDescription().getVersion());
		console.sendMessage(ChatColor.LIGHT_PURPLE+"     Server running "+getProxy().getName()+" version "+getProxy().getVersion());
		console.sendMessage(ChatColor.LIGHT_PURPLE+"     (Implementing API version "+getProxy().getVersion()+")");
	}

	private void startUpdate() {
		// The first check runs one minute after enabling, then every 1440 minutes, i.e. once a
		// day.
		getProxy().getScheduler().schedule(this, this::checkUpdate, 1l, 1440l, TimeUnit.MINUTES);
	}
	
	public void checkUpdate() {
		// The same 1250 ms limit applies to connecting and to reading.
		int timeout = 1250;
        if (resourceID.isEmpty()) return;
        // The HTTP request runs on an asynchronous scheduler task, so a slow reply does not block
        // the proxy.
        getProxy().getScheduler().runAsync(this, () -> {
        	try {
        		HttpsURLConnection con = (HttpsURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource=" + resourceID).openConnection();
        		con.setConnectTimeout(timeout);
        		con.setReadTimeout(timeout);
        		String localPluginVersion = getDescription().getVersion();
        		String spigotPluginVersion;
        		try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
        			// Only the first line of the reply is read and taken as the published version.
        			spigotPluginVersion = reader.readLine();
        		}
        		// Any difference from the local version string counts as a new version, because
        		// this is a plain string comparison with no ordering.
        		if (!spigotPluginVersion.equals(localPluginVersion)) {
        			LocalUtils.logp(ChatColor.WHITE + "Checking for updates...");
        			LocalUtils.logp(ChatColor.GREEN+"New version available: "+spigotPluginVersion);
        			LocalUtils.logp(ChatColor.GREEN+"Please download the latest version to get support!");
        			LocalUtils.logp(ChatColor.AQUA+"Download: https://www.spigotmc.org/resources/" + resourceID + "/");
        		} else if ((updatetimes%3)==0){
        			LocalUtils.logp(ChatColor.WHITE + "Checking for updates...");
        			LocalUtils.logp(ChatColor.YELLOW+"Plugin up-to-date! You have the latest version!");
        		}
        		con.disconnect();
        		updatetimes++;
        	}catch(Exception exception) {
        		LocalUtils.loge("Failed to check for an update on SpigotMC.org: "+exception.getMessage());
        	}
        });
    }
	
	@Override
	public void onDisable() {
		LocalUtils.log("&c[AlonsoDiscordChat] Plugin has been disabled :(");
		LocalUtils.log("&c[AlonsoDiscordChat] Thanks for using my plugin!");		
		// Both tests are needed because onEnable can return before the bot has a JDA instance.
		if (botmain != null && botmain.getJda() != null) botmain.disconnect();
	}
	
	private void setupConfigFiles() {
		//Create datafolder
		File folder = new File(getDataFolder(), "/");
		if (!folder.exists()) {
			boolean created = folder.mkdir();
			if (created)LocalUtils.logp("Creating datafolder!");
		}
		
		//Generate config.yml
		configfile = new File(getDataFolder(), "config.yml");
		// An existing config.yml is never overwritten; only a missing one is copied from the
		// bundled default.
		if (!configfile.exists()) {
			try (InputStream in = getResourceAsStream("config.yml")) {
				Files.copy(in, configfile.toPath());
				LocalUtils.logp("Generating config.yml");
			} catch (IOException e) {
				LocalUtils.loge("Error generating config.yml");
			}
		}
		
		//Generate updater.yml
		File updater = new File(getDataFolder(), "updater.yml");
		if (!updater.exists()) {
			try (InputStream in = getResourceAsStream("updater.yml")) {
				Files.copy(in, updater.toPath());
				LocalUtils.logp("Generating updater.yml");
			} catch (IOException e) {
				LocalUtils.loge("Error generating updater.yml");
			}
		}
		// Stays null if updater.yml cannot be read, which switches the automatic config update
		// off.
		Configuration updaterconfig = null;
		try {
			updaterconfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(updater);
		} catch (IOException e) {
			LocalUtils.loge("Error loading updater.yml");
		}
		// config.yml is loaded whether or not updater.yml loaded.
		reloadConfiguration();
		
		// If updater.yml or config.yml failed to load, the config is left as it is.
		if (updaterconfig!=null && fileConfiguration!=null && updaterconfig.getBoolean("Autoupdate.Configuration")) {
			addNewChanges();
		}
	}
	
	/**
	 * Each key is added only when it is absent, so values the user already set are kept; the file
	 * is written and read back only if at least one key was added.
	 */
	private void addNewChanges() {
		//Add new connection log config
		addNewConfiguration("Connection-log.Options.Enabled", false);
		addNewConfiguration("Connection-log.Options.Discord-channel-id", "77777777777777777");
		addNewConfiguration("Connection-log.Messages.Connect", "**{PLAYER}** has connected to the network!");
		addNewConfiguration("Connection-log.Messages.Switch", "**{PLAYER}** has switch server to **{SERVER}**!");
		addNewConfiguration("Connection-log.Messages.Disconnect", "**{PLAYER}** has disconnected from the network!");
		
		//Add new static commands
		addNewConfiguration("Bot.Prefix", "!");
		addNewConfiguration("Static-commands.Online-players.Name", "playing");
		addNewConfiguration("Static-commands.Online-players.Required-roles", Arrays.asList("Administrator Role"));
		addNewConfiguration("Static-commands.Online-players.Message", "There are currently {PLAYERS} in the server.");
		addNewConfiguration("Static-commands.Online-players.No-players", "_No players_");
		addNewConfiguration("Static-commands.Online-players.Format", "**[**{SERVER}**]:** {PLAYERS}.");
		
		//Add new auto-enable commands
		addAutoEnableConfiguration();
		
		if (changesmade) {
			saveConfiguration();
			reloadConfiguration();
		}
	}
	
	private void addAutoEnableConfiguration() {
		// Every existing channel section gets Auto-enable false if it lacks that key.
		for (String section:fileConfiguration.getSection("Channels").getKeys()) {
			addNewConfiguration("Channels."+section+".Auto-enable", false);
		}
	}
	
	private void addNewConfiguration(String path,Object value) {
		// The contains check means a value that is present is never replaced, even if it differs
		// from the default.
		if (!fileConfiguration.contains(path)) {
			fileConfiguration.set(path, value);
			changesmade = true;
		}
	}
	
	/**
	 * Public and called after saving, so the in-memory config always reflects what is on disk
	 * after addNewChanges.
	 */
	public void reloadConfiguration() {
		try {
			fileConfiguration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configfile);
		} catch (IOException e) {
			LocalUtils.logp("Error loading config.yml");
		}
	}
	
	private void saveConfiguration() {
		try {
			// Writes the whole in-memory configuration to config.yml; a failure is only logged and
			// the memory copy stays as it is.
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(fileConfiguration, configfile);
		} catch (IOException e) {
			LocalUtils.loge("Error saving config.yml");
		}
	}
	
	public Configuration getFileConfiguration() {
		return fileConfiguration;
	}
	
}
