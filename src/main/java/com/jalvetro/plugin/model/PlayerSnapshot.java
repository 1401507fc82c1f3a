/*
 * Immutable record of one player's identity, first and last seen times, playtime, online flag and
 * group names. toJson turns it into one flat JSON object by string concatenation, with the group
 * names as a JSON array.
 */
package com.jalvetro.plugin.model;

import com.jalvetro.plugin.util.JsonUtil;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

public record PlayerSnapshot(
        String uuid,
        String username,
        Instant firstSeenAt,
        Instant lastSeenAt,
        long playtimeMinutes,
        boolean online,
        List<String> groups
) {
    public String toJson() {
        String groupsJson = groups.stream().map(JsonUtil::quote).collect(Collectors.joining(","));
        // Strings and Instant text go through JsonUtil.quote, and Instant.toString gives ISO-8601
        // text; numbers and the boolean are written bare. A null groups list or a null Instant
        // throws NullPointerException here.
        return "{"
                + "\"uuid\":" + JsonUtil.quote(uuid) + ","
                + "\"username\":" + JsonUtil.quote(username) + ","
                + "\"firstSeenAt\":" + JsonUtil.quote(firstSeenAt.toString()) + ","
                + "\"lastSeenAt\":" + JsonUtil.quote(lastSeenAt.toString()) + ","
                + "\"playtimeMinutes\":" + playtimeMinutes + ","
                + "\"online\":" + online + ","
                + "\"groups\":[" + groupsJson + "]"
                + "}";
    }
}
