/*
 * Listens to Bukkit events and passes player and console activity to the protection service and
 * the op command interceptor. At LOWEST priority, op commands are offered to the interceptor and
 * cancelled when it claims them. At MONITOR priority, other commands are inspected and, when they
 * match the watch list or look like deop or gamemode commands, they trigger repeated enforcement
 * passes over all players. Join and gamemode-change checks are deferred through the scheduler, and
 * every handler that reads settings returns early when the service has none.
 */
package me.beta.opProtect.listener;

import java.util.Locale;

import me.beta.opProtect.config.PluginSettings;
import me.beta.opProtect.security.OpCommandInterceptor;
import me.beta.opProtect.security.ProtectionService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectionListener implements Listener {

    private final JavaPlugin plugin;
    private final ProtectionService protection;
    private final OpCommandInterceptor opInterceptor;

    public ProtectionListener(JavaPlugin plugin, ProtectionService protection, OpCommandInterceptor opInterceptor) {
        this.plugin = plugin;
        this.protection = protection;
        this.opInterceptor = opInterceptor;
    }

    /**
     * runTask defers enforcement to a later tick, after the join event and all its handlers have
     * finished.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        PluginSettings settings = protection.settings();
        if (settings == null || !settings.isCheckOnJoin()) {
            return;
        }
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTask(plugin, () -> protection.enforce(player));
    }

    /**
     * During this event the player still has the old mode, so enforcement deferred to a later tick
     * sees the new one.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        PluginSettings settings = protection.settings();
        if (settings == null || !settings.isCheckOnGamemodeChange()) {
            return;
        }
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTask(plugin, () -> protection.enforceGamemode(player));
    }

    /**
     * LOWEST runs before the other priorities, and ignoreCancelled false lets an op command reach
     * the interceptor even when an earlier listener cancelled it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onPlayerOpCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        if (message == null) {
            return;
        }
        if (opInterceptor.tryIntercept(event.getPlayer(), message)) {
            // When tryIntercept returns true the event is cancelled, so the server does not
            // execute the command itself.
            event.setCancelled(true);
        }
    }

    /**
     * Does the same as the player handler, for commands from the console and other non-player
     * senders.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onServerOpCommand(ServerCommandEvent event) {
        String command = event.getCommand();
        if (command == null) {
            return;
        }
        if (opInterceptor.tryIntercept(event.getSender(), command)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommandWatch(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) {
            return;
        }
        PluginSettings settings = protection.settings();
        if (settings == null) {
            return;
        }
        String message = event.getMessage();
        if (message == null || message.length() < 2) {
            return;
        }
        // Player messages begin with the slash, which is dropped here, so "/deop Steve" becomes
        // "deop Steve"; the length check above guarantees at least one character remains.
        String body = message.substring(1);
        // Commands that parseOp recognizes belong to the LOWEST-priority interceptor handler and
        // start no enforcement pass here.
        if (OpCommandInterceptor.parseOp(body) != null) {
            return;
        }
        if (!isWatched(body, settings) && !looksLikePrivilegeCommand(body)) {
            return;
        }
        scheduleSweep(settings);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommandWatch(ServerCommandEvent event) {
        if (event.isCancelled()) {
            return;
        }
        PluginSettings settings = protection.settings();
        if (settings == null) {
            return;
        }
        String command = event.getCommand();
        if (command == null) {
            return;
        }
        // Console commands have no leading slash, so the whole string is checked.
        if (OpCommandInterceptor.parseOp(command) != null) {
            return;
        }
        if (!isWatched(command, settings) && !looksLikePrivilegeCommand(command)) {
            return;
        }
        scheduleSweep(settings);
    }

    /**
     * Runs enforceAll on the next tick and again 2 ticks later, plus a third pass 20 ticks later
     * when op-change checks are enabled, so state that changes after the first pass is still
     * checked.
     */
    private void scheduleSweep(PluginSettings settings) {
        Bukkit.getScheduler().runTask(plugin, protection::enforceAll);
        Bukkit.getScheduler().runTaskLater(plugin, protection::enforceAll, 2L);
        if (settings.isCheckOnOpChange()) {
            Bukkit.getScheduler().runTaskLater(plugin, protection::enforceAll, 20L);
        }
    }

    /**
     * Matches a whole command name, or that name followed by a space: the entry "lp" matches "LP
     * user x" and "lp" but not "lpx".
     */
    private static boolean isWatched(String commandLine, PluginSettings settings) {
        String lower = commandLine.toLowerCase(Locale.ROOT).trim();
        for (String prefix : settings.getWatchCommands()) {
            if (lower.equals(prefix) || lower.startsWith(prefix + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Heuristic match for deop and gamemode commands, checked in addition to the watch list.
     */
    private static boolean looksLikePrivilegeCommand(String commandLine) {
        // The ":deop " and ":deop" tests catch namespaced forms such as "minecraft:deop Steve".
        String lower = commandLine.toLowerCase(Locale.ROOT).trim();
        return lower.startsWith("deop ")
                || lower.equals("deop")
                || lower.contains(":deop ")
                || lower.endsWith(":deop")
                || lower.startsWith("gamemode ")
                || lower.startsWith("gm ")
                || lower.contains(":gamemode ");
    }
}
