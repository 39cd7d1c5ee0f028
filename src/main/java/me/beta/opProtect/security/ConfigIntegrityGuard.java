/*
 * Keeps in-memory copies of protected files from the plugin data folder. While the access gate is
 * locked, a repeating scheduler task rewrites any file whose contents no longer match its copy.
 * snapshotAll has to run before a check has anything to compare, and refreshAfterTrustedWrite
 * retakes the copies while the gate is unlocked so that accepted edits become the new baseline.
 * The snapshot map is shared between these calls and the timer task.
 */
package me.beta.opProtect.security;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import me.beta.opProtect.config.PluginSettings;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Snapshots protected config files and restores them if they are edited on disk while locked.
 */
public final class ConfigIntegrityGuard {

    private final JavaPlugin plugin;
    private final AccessGate accessGate;
    /**
     * Keys are paths relative to the data folder; insertion order keeps the describeProtectedFiles
     * output stable.
     */
    private final Map<String, byte[]> snapshots = new LinkedHashMap<>();
    private BukkitTask task;

    public ConfigIntegrityGuard(JavaPlugin plugin, AccessGate accessGate) {
        this.plugin = plugin;
        this.accessGate = accessGate;
    }

    public void start(long intervalTicks) {
        // Any running timer is cancelled first, so calling start twice leaves one task; intervals
        // below 20 ticks become 20, used as both the first delay and the period.
        stop();
        long ticks = Math.max(20L, intervalTicks);
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, ticks, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void snapshotAll(PluginSettings settings) {
        snapshots.clear();
        snapshotFile("config.yml");
        if (settings != null) {
            snapshotFile(settings.getOpAllowlistFile());
            snapshotFile(settings.getGamemodeAllowlistFile());
        } else {
            // Without settings, the default allowlist file names are guarded.
            snapshotFile("allowed-ops.yml");
            snapshotFile("allowed-gamemode.yml");
        }
    }

    /**
     * Captures fresh snapshots after trusted edits; does nothing while locked.
     */
    public void refreshAfterTrustedWrite(PluginSettings settings) {
        if (accessGate.isLocked()) {
            return;
        }
        snapshotAll(settings);
    }

    private void tick() {
        // No checks run while the gate is unlocked, so edits made then are not reverted.
        if (accessGate.isUnlocked()) {
            return;
        }
        try {
            // The loop works on a copy, so a snapshotAll call during it cannot disturb the
            // iteration.
            for (Map.Entry<String, byte[]> entry : Map.copyOf(snapshots).entrySet()) {
                restoreIfTampered(entry.getKey(), entry.getValue());
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Config integrity check failed", ex);
        }
    }

    private void snapshotFile(String relativeName) {
        Path path = plugin.getDataFolder().toPath().resolve(relativeName);
        try {
            // Files missing at snapshot time are not recorded, so they are not guarded later.
            if (!Files.exists(path)) {
                return;
            }
            snapshots.put(relativeName, Files.readAllBytes(path));
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not snapshot " + relativeName, ex);
        }
    }

    private void restoreIfTampered(String relativeName, byte[] expected) {
        Path path = plugin.getDataFolder().toPath().resolve(relativeName);
        try {
            // A deleted file counts as empty content, so it differs from a non-empty snapshot and
            // is written back; createDirectories recreates the folder if that was removed too.
            byte[] current = Files.exists(path) ? Files.readAllBytes(path) : new byte[0];
            if (MessageDigest.isEqual(sha256(current), sha256(expected))) {
                return;
            }
            Files.createDirectories(path.getParent());
            Files.write(path, expected);
            plugin.getLogger().severe("Blocked unauthorized edit to " + relativeName + " while config is locked (file restored). "
                    + "Hash was " + HexFormat.of().formatHex(sha256(current)));
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to restore protected file " + relativeName, ex);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable the raw bytes are returned, so the check compares file
            // contents directly.
            return data;
        }
    }

    /**
     * Joins the guarded names with ", ", as in "config.yml, allowed-ops.yml", and returns an empty
     * string before any snapshot.
     */
    public String describeProtectedFiles() {
        StringBuilder sb = new StringBuilder();
        for (String name : snapshots.keySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name);
        }
        return sb.toString();
    }
}
