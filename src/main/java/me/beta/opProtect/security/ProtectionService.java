/*
 * Takes OP or a restricted gamemode away from online players who are not on the matching
 * allowlist. It uses settings supplied through applySettings, and nothing is enforced while they
 * are null. enforceAll walks every online player through enforce, which skips bypass holders and
 * runs whichever checks are switched on. Each check returns 1 when it acted, so callers can count
 * actions. Each action alerts staff and logs to console as configured, and may schedule a kick as
 * a separate task.
 */
package me.beta.opProtect.security;

import java.util.Map;

import me.beta.opProtect.allowlist.AllowlistManager;
import me.beta.opProtect.config.PluginSettings;
import me.beta.opProtect.util.Messages;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Enforces OP and gamemode allowlists. */
public final class ProtectionService {

    private final JavaPlugin plugin;
    private final AllowlistManager allowlists;

    /**
     * volatile so settings applied from another thread are seen by the next pass; null disables
     * all enforcement.
     */
    private volatile PluginSettings settings;

    public ProtectionService(JavaPlugin plugin, AllowlistManager allowlists) {
        this.plugin = plugin;
        this.allowlists = allowlists;
    }

    public void applySettings(PluginSettings settings) {
        this.settings = settings;
    }

    public PluginSettings settings() {
        return settings;
    }

    /** @return number of actions taken this pass. */
    public int enforceAll() {
        int actions = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            actions += enforce(player);
        }
        return actions;
    }

    public int enforce(Player player) {
        if (player == null || !player.isOnline() || settings == null) {
            return 0;
        }
        // Bypass is checked only here; enforceOp and enforceGamemode called directly do not check
        // it.
        if (player.hasPermission("opprotect.bypass")) {
            return 0;
        }
        int actions = 0;
        if (settings.isOpProtectionEnabled()) {
            actions += enforceOp(player);
        }
        if (settings.isGamemodeProtectionEnabled()) {
            actions += enforceGamemode(player);
        }
        return actions;
    }

    /** @return 1 if OP was removed. */
    public int enforceOp(Player player) {
        // Re-checks its own switch because it is public and called directly, not only through
        // enforce.
        if (settings == null || !settings.isOpProtectionEnabled()) {
            return 0;
        }
        if (!player.isOp()) {
            return 0;
        }
        if (allowlists.isOpAllowed(player)) {
            return 0;
        }

        player.setOp(false);
        alertOp(player);
        if (settings.isKickUnauthorizedOp()) {
            // The kick runs in a later scheduled task and re-checks isOnline, since the player may
            // have left by then.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    player.kickPlayer(Messages.color(settings.getKickOpMessage()));
                }
            });
        }
        return 1;
    }

    /** @return 1 if gamemode was changed. */
    public int enforceGamemode(Player player) {
        if (settings == null || !settings.isGamemodeProtectionEnabled()) {
            return 0;
        }
        GameMode current = player.getGameMode();
        // Only modes listed as restricted are acted on; with restricted modes {CREATIVE}, a
        // SURVIVAL player is left alone.
        if (!settings.getRestrictedModes().contains(current)) {
            return 0;
        }
        if (allowlists.isGamemodeAllowed(player)) {
            return 0;
        }

        GameMode target = settings.getDefaultMode();
        // If the default mode is itself restricted and the player is already in it, nothing is
        // changed, alerted or counted.
        if (current == target) {
            return 0;
        }

        player.setGameMode(target);
        alertGamemode(player, current, target);
        if (settings.isKickUnauthorizedGamemode()) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    player.kickPlayer(Messages.color(settings.getKickGamemodeMessage()));
                }
            });
        }
        return 1;
    }

    private void alertOp(Player player) {
        String message = settings.message("enforced-op",
                "&cRemoved unauthorized OP from &f%player%&c.");
        Map<String, String> placeholders = Map.of(
                "player", player.getName(),
                "uuid", player.getUniqueId().toString(),
                "action", "deop",
                "mode", "OP");
        broadcast(message, placeholders);
        log("Removed unauthorized OP from " + player.getName() + " (" + player.getUniqueId() + ")");
    }

    private void alertGamemode(Player player, GameMode from, GameMode to) {
        String message = settings.message("enforced-gamemode",
                "&cSet &f%player% &cfrom &f%mode% &cto &f%action%&c (not allowlisted).");
        // The old mode goes in "mode" and the new mode in "action", matching the placeholders in
        // the default message.
        Map<String, String> placeholders = Map.of(
                "player", player.getName(),
                "uuid", player.getUniqueId().toString(),
                "mode", from.name(),
                "action", to.name());
        broadcast(message, placeholders);
        log("Set " + player.getName() + " from " + from + " to " + to + " (not allowlisted)");
    }

    private void broadcast(String rawMessage, Map<String, String> placeholders) {
        // With staff notification off, no chat alert is sent, while console logging is decided
        // separately in log.
        if (!settings.isNotifyStaff()) {
            return;
        }
        String rendered = Messages.apply(rawMessage, placeholders);
        String full = Messages.color(settings.getPrefix()) + rendered;
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // Only online players holding opprotect.notify receive the alert.
            if (staff.hasPermission("opprotect.notify")) {
                staff.sendMessage(full);
            }
        }
    }

    private void log(String line) {
        if (settings.isLogToConsole()) {
            plugin.getLogger().warning(line);
        }
    }
}
