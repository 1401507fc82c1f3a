// Stand-in for Bukkit's JavaPlugin: all it gives comes from the stand-in server, which saves the default config.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.*;

import java.util.logging.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
    public Server getServer() {
        return Bukkit.getServer();
    }

    public PluginMeta getPluginMeta() {
        return () -> getServer().description.getProperty("version");
    }

    public Logger getLogger() {
        return Logger.getLogger(getServer().description.getProperty("name"));
    }

    /**
     * Empty here; Bukkit copies the bundled config.yml into the data folder if missing.
     */
    public void saveDefaultConfig() {
    }

    public FileConfiguration getConfig() {
        return getServer().config;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
