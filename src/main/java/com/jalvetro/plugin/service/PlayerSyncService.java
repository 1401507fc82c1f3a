/*
 * Pushes this server's state to a remote service through JalveTroHttpClient: install registration,
 * player claims, role sync from LuckPerms groups, batched player sync and heartbeats.
 * syncEverything runs roles, then players, then the heartbeat. Each of those steps catches its own
 * IOException and InterruptedException, so one failure does not stop the next. Every step
 * overwrites the shared volatile lastStatus. A success stamps that step's own timestamp, while
 * recordFailure sets lastErrorSummary. Player snapshots read Bukkit offline-player data and, when
 * enabled, each player's inherited LuckPerms groups, loaded one user at a time with a blocking
 * wait.
 */
package com.jalvetro.plugin.service;

import com.jalvetro.plugin.JalveTroPlugin;
import com.jalvetro.plugin.config.PluginConfig;
import com.jalvetro.plugin.http.JalveTroHttpClient;
import com.jalvetro.plugin.model.ClaimResponse;
import com.jalvetro.plugin.model.PlayerSnapshot;
import com.jalvetro.plugin.model.RoleSnapshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class PlayerSyncService {
    /**
     * Maximum number of snapshots per syncPlayers request; 1,203 players go out as batches of 500,
     * 500 and 203.
     */
    static final int PLAYER_SYNC_BATCH_SIZE = 500;
    private final JalveTroPlugin plugin;
    private final JalveTroHttpClient httpClient;
    private final PluginConfig config;
    private final Logger logger;
    private final String instanceId;
    private final LuckPerms luckPerms;
    /**
     * Holds only the latest step's outcome, success or failure, because every operation overwrites
     * it; it starts as Idle.
     */
    private volatile String lastStatus = "Idle";
    /**
     * Holds the most recent failure, with its message; later successes do not clear it.
     */
    private volatile String lastErrorSummary;
    /**
     * Each timestamp is set only after its matching call returns without exception, and stays null
     * until then.
     */
    private volatile Instant lastSuccessfulRegister;
    private volatile Instant lastSuccessfulPlayerSync;
    private volatile Instant lastSuccessfulRoleSync;
    private volatile Instant lastSuccessfulHeartbeat;

    public PlayerSyncService(JalveTroPlugin plugin, JalveTroHttpClient httpClient, PluginConfig config) {
        this.plugin = plugin;
        this.httpClient = httpClient;
        this.config = config;
        this.logger = plugin.getLogger();
        // Name-based UUID built from the slug and server name, so the same pair gives the same id
        // across restarts; changing either gives a new id.
        this.instanceId = UUID.nameUUIDFromBytes((config.serverSlug() + "|" + Bukkit.getServer().getName()).getBytes(StandardCharsets.UTF_8)).toString();
        // Looked up once; null when no LuckPerms service is registered at construction, and then
        // role and group sync are skipped for this instance's lifetime.
        this.luckPerms = loadLuckPerms();
    }

    public void registerInstall() {
        try {
            // Sends server name, plugin version, Minecraft version and instance id; the timestamp
            // and status below change only if this call returns normally.
            httpClient.registerInstall(
                    Bukkit.getServer().getName(),
                    plugin.getPluginMeta().getVersion(),
                    Bukkit.getMinecraftVersion(),
                    instanceId);
            lastSuccessfulRegister = Instant.now();
            lastStatus = "Install registered successfully";
        } catch (IOException | InterruptedException exception) {
            recordFailure("Install registration failed", exception);
        }
    }

    /**
     * Unlike the other operations, failures propagate to the caller and lastErrorSummary is
     * untouched. The display name is flattened to plain text.
     */
    public ClaimResponse createClaim(Player player) throws IOException, InterruptedException {
        ClaimResponse response = httpClient.createClaim(player.getUniqueId().toString(), player.getName(), PlainTextComponentSerializer.plainText().serialize(player.displayName()));
        lastStatus = "Claim generated for " + player.getName();
        return response;
    }

    /**
     * The heartbeat runs last, so its success replaces a role or player failure in lastStatus,
     * though lastErrorSummary still holds that failure.
     */
    public void syncEverything() {
        syncRoles();
        syncPlayers();
        sendHeartbeat();
    }

    public void syncPlayers() {
        // All snapshots, including every blocking group lookup, are built before the first request
        // is sent.
        List<PlayerSnapshot> snapshots = buildPlayerSnapshots();
        List<List<PlayerSnapshot>> batches = partitionForSync(snapshots, PLAYER_SYNC_BATCH_SIZE);

        // A failing batch stops the loop; batches sent before it stay sent, and
        // lastSuccessfulPlayerSync keeps its old value.
        try {
            for (List<PlayerSnapshot> batch : batches) {
                httpClient.syncPlayers(batch);
            }
            // With no known players there are no batches, so nothing is sent, yet the sync is
            // still stamped as successful.
            lastSuccessfulPlayerSync = Instant.now();
            lastStatus = "Player sync completed (" + snapshots.size() + " players in " + batches.size() + " batches)";
        } catch (IOException | InterruptedException exception) {
            recordFailure("Player sync failed", exception);
        }
    }

    public void syncRoles() {
        // A skip is not a failure: no timestamp or error is recorded.
        if (!config.syncLuckPermsGroups() || luckPerms == null) {
            lastStatus = "Role sync skipped";
            return;
        }

        try {
            List<RoleSnapshot> roles = buildRoleSnapshots();
            httpClient.syncRoles(roles);
            lastSuccessfulRoleSync = Instant.now();
            lastStatus = "Role sync completed (" + roles.size() + " roles)";
        } catch (IOException | InterruptedException exception) {
            recordFailure("Role sync failed", exception);
        }
    }

    public void sendHeartbeat() {
        try {
            // Sends only the instance id and the current online-player count.
            httpClient.heartbeat(instanceId, Bukkit.getOnlinePlayers().size());
            lastSuccessfulHeartbeat = Instant.now();
            lastStatus = "Heartbeat sent";
        } catch (IOException | InterruptedException exception) {
            recordFailure("Heartbeat failed", exception);
        }
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public String getLastErrorSummary() {
        return lastErrorSummary;
    }

    public Instant getLastSuccessfulRegister() {
        return lastSuccessfulRegister;
    }

    public Instant getLastSuccessfulPlayerSync() {
        return lastSuccessfulPlayerSync;
    }

    public Instant getLastSuccessfulRoleSync() {
        return lastSuccessfulRoleSync;
    }

    public Instant getLastSuccessfulHeartbeat() {
        return lastSuccessfulHeartbeat;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Each slice is copied into its own ArrayList rather than kept as a subList view. batchSize
     * must be positive, or the index never advances. With 7 items and size 3, the slices are
     * [0,3), [3,6) and [6,7).
     */
    static <T> List<List<T>> partitionForSync(List<T> items, int batchSize) {
        if (items.isEmpty()) {
            return List.of();
        }

        List<List<T>> batches = new ArrayList<>();
        for (int index = 0; index < items.size(); index += batchSize) {
            int endIndex = Math.min(items.size(), index + batchSize);
            batches.add(new ArrayList<>(items.subList(index, endIndex)));
        }
        return batches;
    }

    static long getPlaytimeMinutes(OfflinePlayer offlinePlayer) {
        // PLAY_ONE_MINUTE is read as ticks. At 20 ticks per second, 72,000 ticks give 72000 / 20 /
        // 60 = 60 minutes, and integer division drops any partial minute.
        return offlinePlayer.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20L / 60L;
    }

    private List<PlayerSnapshot> buildPlayerSnapshots() {
        List<OfflinePlayer> knownPlayers = new ArrayList<>(List.of(Bukkit.getOfflinePlayers()));
        // Most recently seen players come first, so they land in the earliest batches.
        knownPlayers.sort(Comparator.comparingLong(OfflinePlayer::getLastSeen).reversed());

        List<PlayerSnapshot> snapshots = new ArrayList<>();
        for (OfflinePlayer offlinePlayer : knownPlayers) {
            // Drops profiles that have never joined and are not online now.
            if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
                continue;
            }

            // A non-positive timestamp is treated as unknown and replaced with the current time,
            // so the Instant is never the epoch.
            long firstSeenMillis = offlinePlayer.getFirstPlayed() > 0L ? offlinePlayer.getFirstPlayed() : System.currentTimeMillis();
            long lastSeenMillis = offlinePlayer.getLastSeen() > 0L ? offlinePlayer.getLastSeen() : System.currentTimeMillis();
            long playtimeMinutes = getPlaytimeMinutes(offlinePlayer);

            // A null name becomes Unknown. resolveGroups blocks once per player, so build time
            // grows with the player count.
            snapshots.add(new PlayerSnapshot(
                    offlinePlayer.getUniqueId().toString(),
                    offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown",
                    Instant.ofEpochMilli(firstSeenMillis),
                    Instant.ofEpochMilli(lastSeenMillis),
                    playtimeMinutes,
                    offlinePlayer.isOnline(),
                    resolveGroups(offlinePlayer.getUniqueId())));
        }
        return snapshots;
    }

    private List<RoleSnapshot> buildRoleSnapshots() {
        List<RoleSnapshot> roles = new ArrayList<>();
        // Only groups currently loaded in LuckPerms are sent.
        for (Group group : luckPerms.getGroupManager().getLoadedGroups()) {
            String name = group.getName();
            String label = group.getFriendlyName() != null ? group.getFriendlyName() : toLabel(name);
            // Case-sensitive substring checks: a name containing staff or mod is staff (for
            // example moderator), else one containing donor is donor, else rank. Staff wins when
            // both match.
            String kind = name.contains("staff") || name.contains("mod") ? "staff" : name.contains("donor") ? "donor" : "rank";
            String color = kind.equals("staff") ? "#3EC9FF" : kind.equals("donor") ? "#FF7C70" : "#79F7D4";
            // Colour and weight follow the kind: staff 75, rank 35, donor 15.
            int weight = kind.equals("staff") ? 75 : kind.equals("donor") ? 15 : 35;
            roles.add(new RoleSnapshot(name, label, kind, color, weight));
        }
        return roles;
    }

    private List<String> resolveGroups(UUID uuid) {
        // Returns an empty list rather than null, so PlayerSnapshot.toJson writes an empty groups
        // array.
        if (!config.syncLuckPermsGroups() || luckPerms == null) {
            return List.of();
        }

        try {
            // loadUser returns a future; get() blocks this thread until LuckPerms has loaded the
            // user.
            User user = luckPerms.getUserManager().loadUser(uuid).get();
            // Inherited groups include those gained through parent groups; sorting by name keeps
            // the order stable between syncs.
            return user.getInheritedGroups(user.getQueryOptions()).stream()
                    .map(Group::getName)
                    .sorted()
                    .toList();
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for later code, and the player is sent with no groups.
            Thread.currentThread().interrupt();
            return List.of();
        } catch (ExecutionException exception) {
            logger.warning("Unable to resolve LuckPerms groups: " + exception.getMessage());
            return List.of();
        }
    }

    private LuckPerms loadLuckPerms() {
        RegisteredServiceProvider<LuckPerms> provider = plugin.getServer().getServicesManager().getRegistration(LuckPerms.class);
        return provider != null ? provider.getProvider() : null;
    }

    private String toLabel(String groupName) {
        // Splits on underscore or hyphen and capitalises each piece, so vip_plus-gold becomes Vip
        // Plus Gold. Every segment needs at least one character for charAt(0), so a name must not
        // start with a separator or repeat one.
        String[] segments = groupName.split("[_-]");
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(segment.charAt(0))).append(segment.substring(1));
        }
        return builder.toString();
    }

    private void recordFailure(String status, Exception exception) {
        // Only an interruption needs its flag restored; an IOException is just recorded.
        if (exception instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        lastStatus = status;
        // toString gives the exception class and message, and this value stays until the next
        // failure.
        lastErrorSummary = exception.toString();
        logger.warning(status + ": " + exception);
    }
}
