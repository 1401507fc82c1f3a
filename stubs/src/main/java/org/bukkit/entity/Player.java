// Stand-in for Bukkit's Player: an online player of the world file; an op may do anything.
package org.bukkit.entity;

import net.kyori.adventure.text.*;

import org.bukkit.*;
import org.bukkit.command.*;

public class Player extends OfflinePlayer implements CommandSender {
    private final boolean op;

    public Player(String[] fields) {
        super(fields);
        op = fields[5].equals("op");
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    public Component displayName() {
        return Component.text(getName());
    }

    @Override
    public boolean hasPermission(String name) {
        return op;
    }
}
