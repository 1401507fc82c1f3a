// Stand-in for Bukkit's OfflinePlayer: a player of the world file.
package org.bukkit;

import java.util.*;

public class OfflinePlayer {
    private final String name;
    private final long firstPlayed;
    private final long lastSeen;
    private final int playTicks;
    private final List<String> groups;

    public OfflinePlayer(String[] fields) {
        name = fields[1];
        firstPlayed = Long.parseLong(fields[2]);
        lastSeen = Long.parseLong(fields[3]);
        playTicks = Integer.parseInt(fields[4]);
        groups = fields.length > 6 ? List.of(fields[6].split(",")) : List.of();
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    public String getName() {
        return name;
    }

    public long getFirstPlayed() {
        return firstPlayed;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public boolean hasPlayedBefore() {
        return firstPlayed > 0L;
    }

    public boolean isOnline() {
        return false;
    }

    public int getStatistic(Statistic statistic) {
        return playTicks;
    }

    public List<String> getGroups() {
        return groups;
    }
}
