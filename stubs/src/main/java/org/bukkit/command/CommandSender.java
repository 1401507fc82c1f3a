// Stand-in for Bukkit's CommandSender: messages are printed; the console may do all.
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
