// Stand-in for the Bukkit API, not the real server: only the members that OpProtect and the stand-in server call.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
