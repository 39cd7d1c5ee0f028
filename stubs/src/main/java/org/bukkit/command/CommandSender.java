// Stand-in for the Bukkit API, not the real server: only the members that OpProtect and the stand-in server call.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isOp();
}
