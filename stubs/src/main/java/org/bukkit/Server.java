// Stand-in for Paper's server and LuckPerms: loads the plugin and world file, runs the console.
package org.bukkit;

import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;

import net.luckperms.api.*;
import net.luckperms.api.model.group.*;
import net.luckperms.api.model.user.*;

import org.bukkit.command.*;
import org.bukkit.configuration.file.*;
import org.bukkit.entity.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.bukkit.scheduler.*;

import static java.util.concurrent.CompletableFuture.completedFuture;

public class Server {
    public final Properties description = new Properties();
    public final FileConfiguration config = new FileConfiguration();
    private final List<OfflinePlayer> players = new ArrayList<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;

    public Server(Path world, ClassLoader loader, Path pluginsFolder) throws Exception {
        for (String line : Files.readAllLines(world)) {
            String[] fields = line.split(" ", line.startsWith("group ") ? 3 : 0);
            if (fields[0].equals("group")) {
                // Every Group method except getName answers with the rest of the line after the
                // name. A LuckPerms Group instead gives each method its own value, such as the
                // name, display name or weight.
                groups.put(fields[1], proxy(Group.class, (method, args) -> method.equals("getName") ? fields[1] : fields[fields.length - 1]));
            } else if (fields[0].equals("player")) {
                players.add(fields[5].equals("offline") ? new OfflinePlayer(fields) : new Player(fields));
            }
        }
        servicesManager.register(LuckPerms.class, luckPerms());
        Bukkit.server = this;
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

    public static void main(String[] args) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, Server.class.getClassLoader());
        Server server = new Server(Path.of(args[1]), loader, Path.of("plugins"));
        Scanner console = new Scanner(System.in);
        for (String line; console.hasNextLine() && !(line = console.nextLine()).equals("stop"); ) {
            server.dispatch(line);
        }
        server.plugin.onDisable();
    }

    public void dispatch(String line) {
        String[] parts = line.split(": ", 2);
        CommandSender sender = parts.length < 2 ? () -> "console"
                : getOnlinePlayers().stream().filter(player -> player.getName().equals(parts[0])).findFirst().orElseThrow();
        String[] words = parts[parts.length - 1].split(" ");
        // Every line reaches the one loaded plugin whatever its first word, unlike Bukkit, which
        // routes a command to the plugin registered under that name.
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

    // The LuckPerms stand-in: its served API, answered from the world file's groups and players.
    private LuckPerms luckPerms() {
        GroupManager groupManager = proxy(GroupManager.class, (method, args) -> new LinkedHashSet<>(groups.values()));
        // getQueryOptions gives null here, and every other User method returns the player's listed
        // groups. In LuckPerms, each method returns its own kind of result, and query options are
        // never null.
        UserManager userManager = proxy(UserManager.class, (method, args) -> completedFuture(proxy(User.class,
                (userMethod, options) -> userMethod.equals("getQueryOptions") ? null : players.stream()
                        .filter(player -> player.getUniqueId().equals(args[0]) && player.fields.length > 6)
                        .flatMap(player -> Arrays.stream(player.fields[6].split(","))).map(groups::get).toList())));
        return proxy(LuckPerms.class, (method, args) -> method.equals("getGroupManager") ? groupManager : userManager);
    }

    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> switch (method.getName()) {
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            default -> answer.apply(method.getName(), args);
        }));
    }
}
