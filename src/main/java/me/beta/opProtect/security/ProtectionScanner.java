/*
 * Schedules ProtectionService.enforceAll as a repeating main-thread task; restart starts or
 * reschedules it from settings, and stop cancels it.
 */
package me.beta.opProtect.security;

import me.beta.opProtect.config.PluginSettings;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Repeating scan for OP / gamemode protection. */
public final class ProtectionScanner {

    private final JavaPlugin plugin;
    private final ProtectionService protection;
    private BukkitTask task;

    public ProtectionScanner(JavaPlugin plugin, ProtectionService protection) {
        this.plugin = plugin;
        this.protection = protection;
    }

    public void restart(PluginSettings settings) {
        // Cancels the old timer first so reloads never stack two; a non-positive interval then
        // leaves scanning off.
        stop();
        long intervalMs = settings.getIntervalMs();
        if (intervalMs <= 0) {
            return;
        }
        // Uses 50 ms per tick, so 1000 ms gives 20 ticks; anything under 50 ms rounds up to 1.
        long ticks = Math.max(1L, intervalMs / 50L);
        task = Bukkit.getScheduler().runTaskTimer(plugin, protection::enforceAll, ticks, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
