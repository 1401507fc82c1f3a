/*
 * Runs the plugin's lifecycle and its one command. On enable it builds the settings, the HTTP
 * client and a PlayerSyncService that shares both, registers the install in an async task and
 * starts an async timer that calls syncEverything; on disable it cancels this plugin's scheduled
 * tasks. The command takes claim, status or sync as its only argument. Claim and sync call the web
 * API, so they run in async tasks; status answers at once from the results the service last
 * recorded. Commands rely on onEnable having set syncService first.
 */
package com.jalvetro.plugin;

import com.jalvetro.plugin.config.PluginConfig;
import com.jalvetro.plugin.http.JalveTroHttpClient;
import com.jalvetro.plugin.model.ClaimResponse;
import com.jalvetro.plugin.service.PlayerSyncService;

import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class JalveTroPlugin extends JavaPlugin {
    private PlayerSyncService syncService;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so the getConfig call below finds
        // every default key on a fresh install.
        saveDefaultConfig();
        PluginConfig config = new PluginConfig(getConfig());
        syncService = new PlayerSyncService(this, new JalveTroHttpClient(config), config);
        // The install registration is not awaited: enabling goes on at once, and its outcome shows
        // up only through the service's status fields.
        runAsync(syncService::registerInstall);
        // Converts minutes to server ticks at 20 per second: 9 minutes gives 9 * 60 * 20 = 10800
        // ticks. The same value is both the delay and the period, so the first timed sync waits
        // one full interval after enabling.
        long intervalTicks = config.syncIntervalMinutes() * 60L * 20L;
        getServer().getScheduler().runTaskTimerAsynchronously(this, syncService::syncEverything, intervalTicks, intervalTicks);
    }

    @Override
    public void onDisable() {
        // Stops the repeating sync timer and any pending async tasks this plugin queued.
        getServer().getScheduler().cancelTasks(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a lone argument counts. No arguments, or more than one, give an empty action that
        // falls through to return false.
        String action = args.length == 1 ? args[0] : "";
        if (action.equals("claim")) {
            if (sender instanceof Player player) {
                // The claim makes a blocking HTTP call, so it runs off the server thread, and the
                // player's reply is sent from that worker thread.
                runAsync(() -> claim(player));
            } else {
                sender.sendMessage("Only players can claim an account.");
            }
            return true;
        }
        if (!action.equals("status") && !action.equals("sync")) {
            // Returning false makes the server show the command's usage text from plugin.yml for
            // an unknown action.
            return false;
        }
        // Only status and sync are checked for this permission; claim returned above without any
        // check.
        if (!sender.hasPermission("jalvetro.admin")) {
            sender.sendMessage("You do not have permission to do that.");
        } else if (action.equals("sync")) {
            runAsync(() -> {
                syncService.syncEverything();
                // The status is read after syncEverything returns, so the message reflects the run
                // this command started.
                sender.sendMessage("Sync finished: " + syncService.getLastStatus());
            });
        } else {
            // Fields the service has not set yet are null and print as "none" or "never", so
            // status works even before the first sync.
            sender.sendMessage("Status: " + syncService.getLastStatus()
                    + "\nLast error: " + Objects.toString(syncService.getLastErrorSummary(), "none")
                    + "\nLast register: " + Objects.toString(syncService.getLastSuccessfulRegister(), "never")
                    + "\nLast player sync: " + Objects.toString(syncService.getLastSuccessfulPlayerSync(), "never")
                    + "\nLast role sync: " + Objects.toString(syncService.getLastSuccessfulRoleSync(), "never")
                    + "\nLast heartbeat: " + Objects.toString(syncService.getLastSuccessfulHeartbeat(), "never")
                    + "\nInstance ID: " + syncService.getInstanceId());
        }
        return true;
    }

    private void claim(Player player) {
        try {
            ClaimResponse claim = syncService.createClaim(player);
            player.sendMessage("Claim your account at " + claim.claimUrl() + " (expires " + claim.expiresAt() + ")");
        } catch (Exception exception) {
            // Any failure is reported to the player as the exception's toString. This includes the
            // IOException that the HTTP client throws for a non-2xx reply.
            player.sendMessage("Claim failed: " + exception);
        }
    }

    private void runAsync(Runnable task) {
        // Every network-bound path goes through here so that no HTTP call blocks the main server
        // thread.
        getServer().getScheduler().runTaskAsynchronously(this, task);
    }
}
