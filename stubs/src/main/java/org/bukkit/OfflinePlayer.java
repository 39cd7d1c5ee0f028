// Stand-in for the Bukkit API, not the real server: only the members that OpProtect and the stand-in server call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
