// Stand-in for Bukkit's Statistic: the one the plugin reads.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE
}
