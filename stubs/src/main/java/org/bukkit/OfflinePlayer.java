// Stand-in for Bukkit's OfflinePlayer: a player of the world file.
package org.bukkit;

import java.util.*;

public class OfflinePlayer {
    protected final String[] fields;
    private final UUID uniqueId;

    public OfflinePlayer(String[] fields) {
        this.fields = fields;
        uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + fields[1]).getBytes());
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return fields[1];
    }

    public long getFirstPlayed() {
        return Long.parseLong(fields[2]);
    }

    public long getLastSeen() {
        return Long.parseLong(fields[3]);
    }

    public boolean hasPlayedBefore() {
        return getFirstPlayed() > 0;
    }

    public boolean isOnline() {
        return !fields[5].equals("offline");
    }

    /**
     * Ignores which statistic is asked for and returns the fifth field, unlike Bukkit, which gives
     * each statistic its own value.
     */
    public int getStatistic(Statistic statistic) {
        return Integer.parseInt(fields[4]);
    }
}
