/*
 * Reads the plugin's four settings from config.yml by key into an immutable record. Missing keys
 * take FileConfiguration's defaults: null for strings, false for the flag and 0 for the interval.
 */
package com.jalvetro.plugin.config;

import org.bukkit.configuration.file.FileConfiguration;

public record PluginConfig(String apiBaseUrl, String serverSlug, boolean syncLuckPermsGroups, long syncIntervalMinutes) {
    public PluginConfig(FileConfiguration config) {
        this(config.getString("api-base-url"), config.getString("server-slug"),
                config.getBoolean("sync-luckperms-groups"), config.getLong("sync-interval-minutes"));
    }
}
