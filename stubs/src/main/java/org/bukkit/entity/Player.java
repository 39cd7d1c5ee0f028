// Stand-in for the Bukkit API, not the real server: only the members that OpProtect and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

    GameMode getGameMode();

    /** Fires a PlayerGameModeChangeEvent, then changes the mode. */
    void setGameMode(GameMode mode);

    void setOp(boolean value);

    /** Takes the player offline with the given reason. */
    void kickPlayer(String reason);
}
