package com.jalvetro.plugin.util;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static String quote(String value) {
        StringBuilder builder = new StringBuilder("\"");
        // A null value throws NullPointerException here; callers must pass non-null strings.
        for (char character : value.toCharArray()) {
            // Characters from 0x20 up, including non-ASCII, are copied unchanged, and the UTF-16
            // surrogate pairs stay adjacent.
            builder.append(character == '"' || character == '\\' ? "\\" + character
                    : character < 0x20 ? String.format("\\u%04x", (int) character) : String.valueOf(character));
        }
        return builder.append('"').toString();
    }
}
