// Stand-in for the Bukkit API, not the real server: only the members that OpProtect and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerGameModeChangeEvent {

    private final Player player;

    public PlayerGameModeChangeEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
