// Stand-in for Bukkit's scheduler: a thread pool, a tick being 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.*;

import org.bukkit.plugin.*;

public class BukkitScheduler {
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        pool.execute(task);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        pool.scheduleAtFixedRate(task, delay * 50L, period * 50L, TimeUnit.MILLISECONDS);
    }

    public void cancelTasks(Plugin plugin) {
        // Shuts down the whole pool whatever plugin is given; Bukkit cancels only the named
        // plugin's tasks.
        pool.shutdown();
    }
}
