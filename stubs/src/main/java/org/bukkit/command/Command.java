// Stand-in for Bukkit's Command, handed to the plugin's onCommand.
package org.bukkit.command;

public class Command {
}
