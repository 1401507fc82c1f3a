// Stand-in for Bukkit's FileConfiguration: flat "key: value" lines.
package org.bukkit.configuration.file;

import java.util.*;

public class FileConfiguration extends Properties {
    public String getString(String path) {
        return getProperty(path);
    }

    public boolean getBoolean(String path) {
        return Boolean.parseBoolean(getProperty(path));
    }

    /**
     * A missing key throws NumberFormatException here, whereas Bukkit's getLong returns 0.
     */
    public long getLong(String path) {
        return Long.parseLong(getProperty(path));
    }
}
