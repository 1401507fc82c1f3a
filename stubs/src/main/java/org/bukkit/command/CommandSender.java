// Stand-in for Bukkit's CommandSender: what is sent to it is printed; the console has every permission.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    default void sendMessage(String message) {
        System.out.println("[" + getName() + "] " + message);
    }

    default boolean hasPermission(String name) {
        return true;
    }
}
