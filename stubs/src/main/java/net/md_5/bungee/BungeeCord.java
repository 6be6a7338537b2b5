/*
 * Stand-in for the BungeeCord proxy, of which only the API is served. It reads config.yml in its
 * folder in BungeeCord's form (servers, groups, permissions), loads the plug-ins in plugins/ through
 * the API's own PluginManager, and lets a console drive players, servers and the stand-in Discord.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.JDA;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeCord extends ProxyServer {

	private final File folder;
	private final Configuration config;
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	private final Map<String, ProxiedPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<ProxiedPlayer, ServerInfo> locations = Collections.synchronizedMap(new LinkedHashMap<>());
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
	private final TaskScheduler scheduler = standIn(TaskScheduler.class, "Scheduler", this::schedule);
	private final ProxyConfig proxyConfig = standIn(ProxyConfig.class, "ProxyConfig", (self, method, args) -> {
		// Every boolean setting reads false here and any other setting throws, where BungeeCord
		// reads them from config.yml.
		if (method.getReturnType() == boolean.class) return false;
		throw new UnsupportedOperationException(method.getName());
	});
	private final CommandSender console = standIn(CommandSender.class, "CONSOLE", (self, method, args) -> {
		if (method.getName().equals("sendMessage") && args[0] instanceof String) {
			System.out.println(args[0]);
			return null;
		}
		if (method.getName().equals("hasPermission")) return true;
		// Component messages throw here, unlike BungeeCord's console, which prints them.
		throw new UnsupportedOperationException(method.getName());
	});
	private final PluginManager pluginManager;

	private BungeeCord(File folder) throws IOException {
		this.folder = folder;
		this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, "config.yml"));
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				System.out.println("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record));
				if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		for (String name : config.getSection("servers").getKeys()) {
			servers.put(name, standIn(ServerInfo.class, name, (self, method, args) -> {
				// Only the player list is served; address, MOTD and the other server details
				// throw.
				if (!method.getName().equals("getPlayers")) throw new UnsupportedOperationException(method.getName());
				synchronized (locations) {
					return locations.entrySet().stream().filter(entry -> entry.getValue() == self)
							.map(Map.Entry::getKey).collect(Collectors.toList());
				}
			}));
		}
		pluginManager = new PluginManager(this);
	}

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	/**
	 * Starts the proxy in the given folder: reads its config.yml and loads the plug-ins in plugins/.
	 */
	public static BungeeCord start(File folder) throws IOException {
		BungeeCord proxy = new BungeeCord(folder);
		ProxyServer.setInstance(proxy);
		proxy.getPluginsFolder().mkdirs();
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		return proxy;
	}

	public static void main(String[] args) throws IOException {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		BungeeCord proxy = start(new File("."));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("end")) {
			try {
				proxy.run(line.trim());
			} catch (RuntimeException e) {
				System.out.println("Can't run '" + line + "': " + e);
			}
		}
		proxy.stop();
	}

	/**
	 * Runs one console line: player and Discord actions, or else a console command.
	 */
	public void run(String line) {
		String[] words = line.split(" ", 3);
		switch (words[0]) {
		case "login":
			ProxiedPlayer player = player(words[1]);
			players.put(words[1], player);
			// Only PostLoginEvent fires here; BungeeCord fires PreLoginEvent and LoginEvent before
			// it and ServerConnectEvent before the first connect.
			pluginManager.callEvent(new PostLoginEvent(player));
			connect(player, words[2]);
			break;
		case "connect":
			connect(online(words[1]), words[2]);
			break;
		case "logout":
			ProxiedPlayer leaving = online(words[1]);
			players.remove(words[1]);
			pluginManager.callEvent(new PlayerDisconnectEvent(leaving));
			locations.remove(leaving);
			break;
		case "chat":
			if (!words[2].startsWith("/") || !pluginManager.dispatchCommand(online(words[1]), words[2].substring(1))) {
				System.out.println("<" + words[1] + "> " + words[2]);
			}
			break;
		case "discord":
			String[] post = words[2].split(" ", 2);
			JDA.post(post[0], words[1], post[1]);
			break;
		default:
			if (!line.isEmpty() && !pluginManager.dispatchCommand(console, line)) System.out.println("Command not found");
		}
	}

	/**
	 * Moves a player to a server: ServerConnectedEvent is fired before the player's server changes.
	 */
	private void connect(ProxiedPlayer player, String serverName) {
		ServerInfo target = servers.get(serverName);
		if (target == null) throw new IllegalArgumentException("there is no server " + serverName);
		pluginManager.callEvent(new ServerConnectedEvent(player, connection(target)));
		// No ServerSwitchEvent follows, unlike BungeeCord, which fires it once the player has
		// moved.
		locations.put(player, target);
	}

	/**
	 * A player's connection to a server.
	 */
	private static Server connection(ServerInfo server) {
		return standIn(Server.class, server.getName(), (self, method, args) -> {
			if (method.getName().equals("getInfo")) return server;
			throw new UnsupportedOperationException(method.getName());
		});
	}

	private ProxiedPlayer online(String name) {
		ProxiedPlayer player = players.get(name);
		if (player == null) throw new IllegalArgumentException(name + " isn't logged in");
		return player;
	}

	private ProxiedPlayer player(String name) {
		return standIn(ProxiedPlayer.class, name, (self, method, args) -> {
			switch (method.getName()) {
			case "sendMessage":
				// Component messages fall through and throw, unlike BungeeCord, which shows them
				// to the player.
				if (!(args[0] instanceof String)) break;
				System.out.println("[" + name + "] " + args[0]);
				return null;
			case "hasPermission":
				return groups(name).stream().anyMatch(group -> config.getStringList("permissions." + group).contains(args[0]));
			case "getGroups":
				return groups(name);
			case "getServer":
				ServerInfo at = locations.get(self);
				return at == null ? null : connection(at);
			default:
			}
			throw new UnsupportedOperationException(method.getName());
		});
	}

	private Collection<String> groups(String player) {
		List<String> groups = new ArrayList<>(config.getStringList("groups." + player));
		groups.add("default");
		return groups;
	}

	private Object schedule(Object self, Method method, Object[] args) {
		Runnable task = (Runnable) args[1];
		if (method.getName().equals("runAsync")) {
			executor.execute(task);
		} else if (method.getName().equals("schedule") && args.length == 4) {
			executor.schedule(task, (long) args[2], (TimeUnit) args[3]);
		} else if (method.getName().equals("schedule")) {
			executor.scheduleAtFixedRate(task, (long) args[2], (long) args[3], (TimeUnit) args[4]);
		} else {
			throw new UnsupportedOperationException(method.getName());
		}
		// Returns null instead of a ScheduledTask, so tasks can't be cancelled, and the plug-in
		// argument is ignored.
		return null;
	}

	/**
	 * An object of an API interface that answers through the handler; equality is identity.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T standIn(Class<T> type, String name, InvocationHandler handler) {
		return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(self, method, args) -> {
					switch (method.getName()) {
					case "equals":
						return self == args[0];
					case "hashCode":
						return System.identityHashCode(self);
					case "toString":
					case "getName":
						return name;
					default:
						return handler.invoke(self, method, args);
					}
				});
	}

	@Override
	public String getName() {
		return "BungeeCord stand-in";
	}

	@Override
	public String getVersion() {
		return "1.16-R0.4";
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Gives the key back unformatted; BungeeCord looks it up in its messages and formats the
		// arguments in.
		return name;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		synchronized (players) {
			return new ArrayList<>(players.values());
		}
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		// Lookup by UUID is not supported here.
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		return servers;
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		return servers.get(name);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Disables the plug-ins and ends the stand-in.
	 */
	@Override
	public void stop() {
		for (Plugin plugin : pluginManager.getPlugins()) {
			try {
				plugin.onDisable();
			} catch (Throwable t) {
				logger.log(java.util.logging.Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
			}
		}
		// Exits straight after onDisable, without disconnecting players or cancelling scheduled
		// tasks as BungeeCord does.
		System.exit(0);
	}

	@Override
	public void stop(String reason) {
		// The reason is dropped; BungeeCord sends it to players as they are disconnected.
		stop();
	}

	@Override
	public void registerChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getChannels() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getGameVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getProtocolVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return new File(folder, "plugins");
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public int getOnlineCount() {
		return players.size();
	}

	@Override
	public void broadcast(String message) {
		// Throws here; BungeeCord sends the message to every player and the console.
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty; BungeeCord lists those disabled in config.yml.
		return Collections.emptyList();
	}

	@Override
	public ProxyConfig getConfig() {
		return proxyConfig;
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Title createTitle() {
		throw new UnsupportedOperationException();
	}
}
