// Stand-in for Bukkit: static access to the server.
package org.bukkit;

import java.util.*;

import org.bukkit.entity.*;

public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }

    /**
     * Returns this fixed version, whereas Paper's Bukkit.getMinecraftVersion reports the running
     * server's own version.
     */
    public static String getMinecraftVersion() {
        return "1.21.4";
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server.getOfflinePlayers();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
