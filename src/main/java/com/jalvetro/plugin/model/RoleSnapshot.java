/*
 * Immutable description of one permission group: name, display label, kind, badge colour and
 * weight. toJson writes it as a flat JSON object with quoted strings and a bare integer weight.
 */
package com.jalvetro.plugin.model;

import com.jalvetro.plugin.util.JsonUtil;

public record RoleSnapshot(String group, String label, String kind, String badgeColor, int featuredWeight) {
    public String toJson() {
        return "{"
                + "\"group\":" + JsonUtil.quote(group) + ","
                + "\"label\":" + JsonUtil.quote(label) + ","
                + "\"kind\":" + JsonUtil.quote(kind) + ","
                + "\"badgeColor\":" + JsonUtil.quote(badgeColor) + ","
                + "\"featuredWeight\":" + featuredWeight
                + "}";
    }
}
