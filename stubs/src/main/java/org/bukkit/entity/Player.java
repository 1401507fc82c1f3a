// Stand-in for Bukkit's Player: an online player; an op may do anything.
package org.bukkit.entity;

import net.kyori.adventure.text.*;

import org.bukkit.*;
import org.bukkit.command.*;

public class Player extends OfflinePlayer implements CommandSender {
    public Player(String[] fields) {
        super(fields);
    }

    public Component displayName() {
        return Component.text(getName());
    }

    @Override
    public boolean hasPermission(String name) {
        return fields[5].equals("op");
    }
}
