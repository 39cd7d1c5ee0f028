/*
 * Owns the OP and gamemode allowlist stores and answers permission checks by combining them. Each
 * reload rebuilds both stores from file names in the settings and keeps those settings, whose
 * flags control name matching and whether one list grants the other's permission. Name resolution
 * and display names check the OP list first, then the gamemode list.
 */
package me.beta.opProtect.allowlist;

import java.io.File;
import java.util.Optional;
import java.util.UUID;

import me.beta.opProtect.config.PluginSettings;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Coordinates OP and gamemode allowlists; evaluates authorization with cross-list rules.
 */
public final class AllowlistManager {

    public enum ListType {
        OP,
        GAMEMODE
    }

    private final JavaPlugin plugin;
    private AllowlistStore opStore;
    private AllowlistStore gamemodeStore;
    private PluginSettings settings;

    public AllowlistManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Both stores are replaced with new instances, so store references taken from store() before a
     * reload keep pointing at the old data.
     */
    public void reload(PluginSettings settings) {
        this.settings = settings;
        this.opStore = createStore(settings.getOpAllowlistFile(), "allowed-ops.yml");
        this.gamemodeStore = createStore(settings.getGamemodeAllowlistFile(), "allowed-gamemode.yml");
        opStore.load();
        gamemodeStore.load();
    }

    /**
     * If settings is null because no reload has run yet, this returns false. Example: a player
     * only on the gamemode list is allowed when gamemodeImpliesOp is true and refused when it is
     * false.
     */
    public boolean isOpAllowed(Player player) {
        if (player == null || settings == null) {
            return false;
        }
        if (opStore.isAllowed(player, settings.isAllowNameEntries())) {
            return true;
        }
        return settings.isGamemodeImpliesOp() && gamemodeStore.isAllowed(player, settings.isAllowNameEntries());
    }

    public boolean isGamemodeAllowed(Player player) {
        if (player == null || settings == null) {
            return false;
        }
        if (gamemodeStore.isAllowed(player, settings.isAllowNameEntries())) {
            return true;
        }
        return settings.isOpImpliesGamemode() && opStore.isAllowed(player, settings.isAllowNameEntries());
    }

    /**
     * Any value other than OP returns the gamemode store; both are null until the first reload.
     */
    public AllowlistStore store(ListType type) {
        return type == ListType.OP ? opStore : gamemodeStore;
    }

    public Optional<UUID> resolve(String input) {
        // Before any reload, with settings null, names are accepted.
        boolean allowNames = settings == null || settings.isAllowNameEntries();
        Optional<UUID> fromOp = opStore.resolve(input, allowNames);
        if (fromOp.isPresent()) {
            return fromOp;
        }
        return gamemodeStore.resolve(input, allowNames);
    }

    /**
     * Lookup order is the OP-list name, then the gamemode-list name, then fallback, then the UUID
     * text; blank names are skipped.
     */
    public String displayName(UUID uuid, String fallback) {
        String fromOp = opStore.snapshot().get(uuid);
        if (fromOp != null && !fromOp.isBlank()) {
            return fromOp;
        }
        String fromGm = gamemodeStore.snapshot().get(uuid);
        if (fromGm != null && !fromGm.isBlank()) {
            return fromGm;
        }
        return fallback != null ? fallback : uuid.toString();
    }

    private AllowlistStore createStore(String fileName, String defaultResource) {
        File file = new File(plugin.getDataFolder(), fileName);
        // The bundled default is copied only when the configured name equals the default name.
        // Otherwise a bundled resource with the configured name is copied if one exists. Example:
        // "ops.yml" with no such resource copies nothing, and load later writes an empty file.
        if (!file.exists() && plugin.getResource(defaultResource) != null && fileName.equals(defaultResource)) {
            plugin.saveResource(defaultResource, false);
        } else if (!file.exists() && plugin.getResource(fileName) != null) {
            plugin.saveResource(fileName, false);
        }
        return new AllowlistStore(plugin, file);
    }
}
