package com.jalvetro.plugin;

import com.jalvetro.plugin.util.JsonUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JalveTroPluginTest {
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private Path world = Path.of("stubs/world.txt");
    private boolean groupSync = true;
    private String failing = "none";
    private Server server;
    @TempDir
    Path folder;

    /** Enables the plugin on the stand-in server, its API on loopback; returns the install request. */
    private String start() throws Exception {
        HttpServer api = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        api.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path.substring(path.lastIndexOf('/')) + " " + new String(exchange.getRequestBody().readAllBytes()));
            byte[] answer = "{\"claimUrl\":\"http://claim\",\"expiresAt\":\"soon\"}".getBytes();
            exchange.sendResponseHeaders(path.endsWith(failing) ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        api.start();
        Files.writeString(Files.createDirectories(folder.resolve("JalveTro")).resolve("config.yml"), "api-base-url: http://localhost:"
                + api.getAddress().getPort() + "\nserver-slug: s\nsync-luckperms-groups: " + groupSync + "\nsync-interval-minutes: 5");
        System.setOut(new PrintStream(console, true));
        server = new Server(world);
        server.enable(getClass().getClassLoader(), folder);
        return requests.poll(5, TimeUnit.SECONDS);
    }

    private String run(String line) throws InterruptedException {
        console.reset();
        server.dispatch(line);
        for (int wait = 0; wait < 100 && !console.toString().endsWith("\n"); wait++) {
            Thread.sleep(50);
        }
        return console.toString();
    }

    /** Runs "jalvetro sync" and returns the requests it sent, as "/step body". */
    private List<String> sync() throws Exception {
        start();
        assertTrue(run("jalvetro sync").startsWith("[console] Sync finished: Heartbeat "));
        List<String> sent = new ArrayList<>();
        requests.drainTo(sent);
        return sent;
    }

    @Test
    void enablingRegistersTheInstall() throws Exception {
        assertTrue(start().matches("/install \\{\"serverName\":\"Paper\",\"pluginVersion\":\"1.0.0\",\"minecraftVersion\":\"1.21.4\",\"instanceId\":\".{36}\"}"));
    }

    @Test
    void syncSendsRolesThenPlayersThenTheHeartbeat() throws Exception {
        List<String> sent = sync();
        assertEquals(List.of("/roles", "/players", "/heartbeat"), sent.stream().map(request -> request.split(" ")[0]).toList());
        assertTrue(sent.get(2).endsWith(",\"onlinePlayers\":3}"));
    }

    @Test
    void playersGoMostRecentlySeenFirstWithPlaytimeAndSortedGroups() throws Exception {
        String players = sync().get(1);
        assertTrue(players.matches(".*Alex.*:360,\"online\":true,\"groups\":\\[\"admin\",\"vip_plus\"].*Sam.*:59,.*Robin.*Noor.*\\[]}]}"));
        assertTrue(!players.contains("Kim"));
    }

    @Test
    void rolesCarryTheirLabelKindColourAndWeight() throws Exception {
        String roles = sync().get(0);
        assertTrue(roles.contains("\"VIP Plus\",\"kind\":\"rank\",\"badgeColor\":\"#79F7D4\",\"featuredWeight\":35"));
        assertTrue(roles.contains("\"staff\",\"badgeColor\":\"#3EC9FF\",\"featuredWeight\":75"));
        assertTrue(roles.contains("\"donor\",\"badgeColor\":\"#FF7C70\",\"featuredWeight\":15"));
    }

    @Test
    void groupSyncOffSendsNoRolesAndNoGroups() throws Exception {
        groupSync = false;
        String players = sync().get(0);
        assertTrue(players.startsWith("/players") && !players.contains("admin"));
    }

    @Test
    void playersGoInBatchesOfAtMost500() throws Exception {
        world = Files.writeString(folder.resolve("world"), "player p 1 1 0 offline\n".repeat(1201));
        assertEquals(List.of(500, 500, 201), sync().subList(1, 4).stream().map(request -> request.split("uuid").length - 1).toList());
        world = Files.writeString(folder.resolve("world"), "player Kim 0 0 0 offline");
        assertEquals(2, sync().size());
    }

    @Test
    void aFailedStepIsRecordedAndTheLaterStepsStillRun() throws Exception {
        failing = "/roles";
        assertEquals(3, sync().size());
        assertTrue(run("jalvetro status").startsWith("[console] Status: Heartbeat sent\nLast error: HTTP 500 from /roles\n"));
    }

    @Test
    void claimTellsThePlayerTheClaimUrl() throws Exception {
        start();
        assertEquals("[Alex] Claim your account at http://claim (expires soon)\n", run("Alex: jalvetro claim"));
        assertTrue(requests.poll().matches("/claims \\{\"uuid\":\".{36}\",\"username\":\"Alex\",\"displayName\":\"Alex\"}"));
        assertTrue(run("jalvetro claim").startsWith("[console] Only players"));
    }

    @Test
    void statusTellsEachResultAndNeedsThePermission() throws Exception {
        sync();
        assertTrue(run("jalvetro status").matches("(?s).*: Heartbeat sent\nLast error: none\nLast register: 20.*sync: 20.*sync: 20.*heartbeat: 20.*ID: .{36}\n"));
        assertTrue(run("Robin: jalvetro sync").startsWith("[Robin] You do not have permission"));
        assertEquals("[console] /jalvetro <claim|status|sync>\n", run("jalvetro what"));
    }

    @Test
    void quoteEscapesQuotesBackslashesAndControlCharacters() {
        assertEquals("\"a\\\"b\\\\c\\u000a\"", JsonUtil.quote("a\"b\\c\n"));
    }
}
