package com.jalvetro.plugin;

import com.jalvetro.plugin.util.JsonUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JalveTroPluginTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private Path world = Path.of("stubs/world.txt");
    private boolean groupSync = true;
    private String failing = "none";
    private Server server;
    @TempDir
    Path folder;

    // The API, on loopback, prints each request as "/step body".
    private String start() throws Exception {
        System.setOut(new PrintStream(console, true));
        HttpServer api = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        api.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(path.substring(path.lastIndexOf('/')) + " " + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(path.endsWith(failing) ? 500 : 200, 0);
            exchange.getResponseBody().write("{\"claimUrl\":\"http://claim\",\"expiresAt\":\"soon\"}".getBytes());
            exchange.close();
        });
        api.start();
        Files.writeString(Files.createDirectories(folder.resolve("JalveTro")).resolve("config.yml"), "api-base-url: http://localhost:"
                + api.getAddress().getPort() + "\nserver-slug: s\nsync-luckperms-groups: " + groupSync + "\nsync-interval-minutes: 9");
        console.reset();
        server = new Server(world, getClass().getClassLoader(), folder);
        return await("/install");
    }

    private String await(String text) throws InterruptedException {
        for (int wait = 0; wait < 99 && !console.toString().contains(text); wait++) {
            Thread.sleep(50);
        }
        return console.toString();
    }

    private String run(String line, String text) throws InterruptedException {
        console.reset();
        server.dispatch(line);
        return await(text);
    }

    private String sync() throws Exception {
        start();
        return run("jalvetro sync", "Sync finished");
    }

    @Test
    void enablingRegistersTheInstall() throws Exception {
        assertTrue(start().startsWith("/install {\"serverName\":\"Paper\",\"pluginVersion\":\"1.0.0\",\"minecraftVersion\":\"1.21.4\",\"instanceId\":\""));
    }

    @Test
    void syncSendsRolesThenPlayersThenTheHeartbeat() throws Exception {
        assertTrue(sync().matches("(?s)/roles .*\n/players .*\n/heartbeat \\{\"instanceId\":\".{36}\",\"onlinePlayers\":3}\n\\[console] Sync finished: Heartbeat sent.*"));
    }

    @Test
    void playersGoMostRecentlySeenFirstWithPlaytimeAndSortedGroups() throws Exception {
        assertTrue(sync().split("\n")[1].matches("(?!.*Kim)/players .*Alex.*:360,\"online\":true,\"groups\":\\[\"admin\",\"vip_plus\"].*Sam.*:59,.*Robin.*Noor.*\\[]}]}"));
    }

    @Test
    void rolesCarryTheirLabelKindColourAndWeight() throws Exception {
        assertTrue(sync().matches("(?s)/roles .*\"VIP Plus\",\"kind\":\"rank\",\"badgeColor\":\"#79F7D4\",\"featuredWeight\":35.*"
                + "donor\",\"badgeColor\":\"#FF7C70\",\"featuredWeight\":15.*\"staff\",\"badgeColor\":\"#3EC9FF\",\"featuredWeight\":75}]}\n/players.*"));
    }

    @Test
    void groupSyncOffSendsNoRolesAndNoGroups() throws Exception {
        groupSync = false;
        assertTrue(sync().matches("(?s)(?!.*admin)/players .*"));
    }

    @Test
    void playersGoInBatchesOfAtMost500() throws Exception {
        world = Files.writeString(folder.resolve("world"), "player p 1 1 0 offline\n".repeat(1201));
        assertEquals(List.of(500, 500, 201), List.of(sync().split("/players")).subList(1, 4).stream().map(batch -> batch.split("uuid").length - 1).toList());
        world = Files.writeString(folder.resolve("world"), "player Kim 0 0 0 offline");
        assertTrue(!sync().contains("/players"));
    }

    @Test
    void aFailedStepIsRecordedAndTheLaterStepsStillRun() throws Exception {
        failing = "/roles";
        assertTrue(sync().contains("/heartbeat"));
        assertTrue(run("jalvetro status", "ID").startsWith("[console] Status: Heartbeat sent\nLast error: java.io.IOException: HTTP 500 from /roles\n"));
    }

    @Test
    void claimTellsThePlayerTheClaimUrl() throws Exception {
        start();
        assertTrue(run("Alex: jalvetro claim", "[Alex]").matches("(?s)/claims \\{\"uuid\":\".{36}\",\"username\":\"Alex\",\"displayName\":\"Alex\"}\n"
                + "\\[Alex] Claim your account at http://claim \\(expires soon\\).*"));
        assertTrue(run("jalvetro claim", "[console]").startsWith("[console] Only players"));
    }

    @Test
    void statusTellsEachResultAndNeedsThePermission() throws Exception {
        sync();
        assertTrue(run("jalvetro status", "ID").matches("(?s).*: Heartbeat sent\nLast error: none\nLast register: 20.*sync: 20.*sync: 20.*beat: 20.*ID: .{36}.*"));
        assertTrue(run("Robin: jalvetro sync", "[Robin]").startsWith("[Robin] You do not have permission"));
        assertTrue(run("jalvetro what", "[console]").startsWith("[console] /jalvetro <claim|status|sync>"));
    }

    @Test
    void quoteEscapesQuotesBackslashesAndControlCharacters() {
        assertEquals("\"a\\\"b\\\\c\\u000a\"", JsonUtil.quote("a\"b\\c\n"));
    }
}
