/*
 * Sends the plugin's data to the web API as JSON POST requests under a single per-server base URL.
 * Each public method builds its body by string concatenation, quoting strings through
 * JsonUtil.quote and splicing in each snapshot's toJson output, then hands the body to post. Post
 * sends synchronously and throws IOException for any status outside 200 to 299. Only createClaim
 * reads the reply, parsing it with Gson into ClaimResponse. Every call blocks its thread until the
 * reply arrives, which is why the plugin makes them from async tasks.
 */
package com.jalvetro.plugin.http;

import com.google.gson.Gson;
import com.jalvetro.plugin.config.PluginConfig;
import com.jalvetro.plugin.model.ClaimResponse;
import com.jalvetro.plugin.model.PlayerSnapshot;
import com.jalvetro.plugin.model.RoleSnapshot;
import com.jalvetro.plugin.util.JsonUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

public class JalveTroHttpClient {
    /**
     * One client is built per instance and reused for every request.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    private final String serverUrl;

    public JalveTroHttpClient(PluginConfig config) {
        this.serverUrl = config.apiBaseUrl() + "/api/servers/" + config.serverSlug();
    }

    public void registerInstall(String serverName, String pluginVersion, String minecraftVersion, String instanceId) throws IOException, InterruptedException {
        // Every string value passes through JsonUtil.quote, so quotes, backslashes and control
        // characters in server or version names cannot break the JSON. The reply body is ignored.
        post("/install", "{\"serverName\":" + JsonUtil.quote(serverName)
                + ",\"pluginVersion\":" + JsonUtil.quote(pluginVersion)
                + ",\"minecraftVersion\":" + JsonUtil.quote(minecraftVersion)
                + ",\"instanceId\":" + JsonUtil.quote(instanceId) + "}");
    }

    public ClaimResponse createClaim(String uuid, String username, String displayName) throws IOException, InterruptedException {
        String answer = post("/claims", "{\"uuid\":" + JsonUtil.quote(uuid)
                + ",\"username\":" + JsonUtil.quote(username)
                + ",\"displayName\":" + JsonUtil.quote(displayName) + "}");
        // Gson matches the reply's JSON fields by name onto ClaimResponse. An empty body yields
        // null rather than an exception.
        return new Gson().fromJson(answer, ClaimResponse.class);
    }

    public void syncPlayers(List<PlayerSnapshot> players) throws IOException, InterruptedException {
        // Each snapshot renders its own JSON object and they are comma-joined into the array. An
        // empty list still sends {"players":[]}.
        post("/players", "{\"players\":[" + players.stream().map(PlayerSnapshot::toJson).collect(Collectors.joining(",")) + "]}");
    }

    public void syncRoles(List<RoleSnapshot> roles) throws IOException, InterruptedException {
        post("/roles", "{\"roles\":[" + roles.stream().map(RoleSnapshot::toJson).collect(Collectors.joining(",")) + "]}");
    }

    public void heartbeat(String instanceId, int onlinePlayers) throws IOException, InterruptedException {
        // The count goes in as a bare JSON number, not a quoted string.
        post("/heartbeat", "{\"instanceId\":" + JsonUtil.quote(instanceId) + ",\"onlinePlayers\":" + onlinePlayers + "}");
    }

    private String post(String path, String json) throws IOException, InterruptedException {
        // URI.create throws an unchecked IllegalArgumentException if the configured base URL is
        // malformed. send blocks until the whole body has been read as a string.
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(serverUrl + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build(), HttpResponse.BodyHandlers.ofString());
        // Integer division buckets the status code: 204 / 100 = 2 passes, while 302 / 100 = 3 and
        // 500 / 100 = 5 throw. Redirects are not followed by a default HttpClient, so a 3xx reply
        // always fails.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " from " + path);
        }
        // Returns the body even when it is empty; only createClaim makes use of it.
        return response.body();
    }
}
