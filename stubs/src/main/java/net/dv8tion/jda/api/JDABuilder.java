// Stand-in for JDA 4's JDABuilder: logs in to the in-process Discord described by discord.yml
// (or the file named by the system property discord.file).
package net.dv8tion.jda.api;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.User;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class JDABuilder {

	private final String token;

	private JDABuilder(String token) {
		this.token = token;
	}

	public static JDABuilder createDefault(String token) {
		return new JDABuilder(token);
	}

	public JDA build() throws LoginException {
		Configuration discord;
		try {
			discord = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(new File(System.getProperty("discord.file", "discord.yml")));
		} catch (IOException e) {
			throw new LoginException("Discord can't be reached: " + e.getMessage());
		}
		if (token == null || !token.equals(discord.getString("bot.token"))) {
			throw new LoginException("The provided token is invalid!");
		}
		User self = new User(discord.getString("bot.name"), discord.getString("bot.discriminator", "0000"), true, false);
		Set<Permission> botPermissions = EnumSet.noneOf(Permission.class);
		for (String name : discord.getStringList("bot.permissions")) botPermissions.add(Permission.valueOf(name));
		Map<String, Guild> guilds = new LinkedHashMap<>();
		Configuration guildSections = discord.getSection("guilds");
		for (String id : guildSections.getKeys()) {
			guilds.put(id, new Guild(id, guildSections.getSection(id), self, botPermissions));
		}
		// The JDA is complete at once, with guilds and channels set, unlike JDA, whose build
		// returns before its guild cache is loaded and needs awaitReady.
		return new JDA(self, guilds);
	}
}
