// Stand-in for Paper's server: loads the plugin, holds the world file's players and groups, runs the console.
package org.bukkit;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import net.luckperms.api.*;

import org.bukkit.command.*;
import org.bukkit.configuration.file.*;
import org.bukkit.entity.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.bukkit.scheduler.*;

import standin.*;

public class Server {
    public final Properties description = new Properties();
    public final FileConfiguration config = new FileConfiguration();
    private final List<OfflinePlayer> players = new ArrayList<>();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;

    public Server(Path world) throws IOException {
        Map<String, String> displayNames = new HashMap<>();
        for (String line : Files.readAllLines(world)) {
            String[] fields = line.split(" ", line.startsWith("group ") ? 3 : 0);
            if (fields[0].equals("group")) {
                displayNames.put(fields[1], fields.length > 2 ? fields[2] : null);
            } else if (fields[0].equals("player")) {
                players.add(fields[5].equals("offline") ? new OfflinePlayer(fields) : new Player(fields));
            }
        }
        servicesManager.register(LuckPerms.class, LuckPermsStandIn.create(displayNames));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of(args[1]));
        server.enable(new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, Server.class.getClassLoader()), Path.of("plugins"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.equals("stop"); line = console.readLine()) {
            try {
                server.dispatch(line);
            } catch (RuntimeException exception) {
                System.out.println(exception);
            }
        }
        server.plugin.onDisable();
    }

    public void enable(ClassLoader loader, Path pluginsFolder) throws Exception {
        description.load(loader.getResourceAsStream("plugin.yml"));
        Path configFile = pluginsFolder.resolve(description.getProperty("name")).resolve("config.yml");
        if (Files.notExists(configFile)) {
            Files.createDirectories(configFile.getParent());
            Files.copy(loader.getResourceAsStream("config.yml"), configFile);
        }
        config.load(Files.newBufferedReader(configFile));
        plugin = (JavaPlugin) loader.loadClass(description.getProperty("main")).getConstructor().newInstance();
        plugin.onEnable();
    }

    public void dispatch(String line) {
        String[] parts = line.split(": ", 2);
        CommandSender sender = parts.length < 2 ? () -> "console"
                : getOnlinePlayers().stream().filter(player -> player.getName().equals(parts[0])).findFirst().orElseThrow();
        String[] words = parts[parts.length - 1].split(" ");
        if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(description.getProperty("usage").replace("<command>", words[0]));
        }
    }

    public String getName() {
        return "Paper";
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return players.toArray(new OfflinePlayer[0]);
    }

    public List<Player> getOnlinePlayers() {
        return players.stream().filter(OfflinePlayer::isOnline).map(Player.class::cast).toList();
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
