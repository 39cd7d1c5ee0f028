/*
 * Keeps one allowlist file in memory as a map from UUID to player name, plus a lowercase
 * name-to-UUID index. load rebuilds both maps from the YAML "players" list, accepting rows given
 * as sections, maps or bare strings. Every add or remove rewrites the whole file from the UUID map
 * through save. load and save are synchronized, while lookups read the concurrent maps without
 * locking.
 */
package me.beta.opProtect.allowlist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * YAML-backed UUID allowlist.
 * Tracks player names and may permit name-only entries.
 */
public final class AllowlistStore {

    private final JavaPlugin plugin;
    private final File file;
    /**
     * An empty string as the value means no name is known for that UUID.
     */
    private final Map<UUID, String> entries = new ConcurrentHashMap<>();
    /**
     * Keys are lowercased with Locale.ROOT so name lookups ignore case; only non-blank names get
     * keys.
     */
    private final Map<String, UUID> nameIndex = new ConcurrentHashMap<>();

    public AllowlistStore(JavaPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    public synchronized void load() {
        // Clearing first makes rows deleted from the file disappear from memory. A missing file is
        // created empty, and a missing "players" key leaves the store empty.
        entries.clear();
        nameIndex.clear();
        if (!file.exists()) {
            save();
            return;
        }
        FileConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        List<?> rawPlayers = yaml.getList("players");
        if (rawPlayers == null) {
            return;
        }
        for (Object raw : rawPlayers) {
            // A parsed row may arrive either as a ConfigurationSection or as a plain Map, so both
            // shapes are read for uuid and name.
            if (raw instanceof ConfigurationSection section) {
                ingest(section.getString("uuid"), section.getString("name"));
            } else if (raw instanceof Map<?, ?> map) {
                Object uuid = map.get("uuid");
                Object name = map.get("name");
                ingest(uuid == null ? null : String.valueOf(uuid), name == null ? null : String.valueOf(name));
            } else if (raw instanceof String value) {
                ingestLoose(value);
            }
        }
    }

    /**
     * The whole file is rebuilt from the UUID map, and the name key is left out of a row when the
     * name is blank. An IOException is only logged, so the in-memory entries stay changed even
     * when the write fails.
     */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<UUID, String> entry : entries.entrySet()) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("uuid", entry.getKey().toString());
            if (entry.getValue() != null && !entry.getValue().isBlank()) {
                row.put("name", entry.getValue());
            }
            list.add(row);
        }
        yaml.set("players", list);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().warning("Could not create folder for " + file.getName());
            }
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save allowlist " + file.getName(), ex);
        }
    }

    public boolean contains(UUID uuid) {
        return uuid != null && entries.containsKey(uuid);
    }

    public boolean containsName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        return nameIndex.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public boolean isAllowed(Player player, boolean allowNameEntries) {
        if (player == null) {
            return false;
        }
        if (contains(player.getUniqueId())) {
            return true;
        }
        // The UUID is checked first. The case-insensitive name is consulted only when name entries
        // are allowed.
        return allowNameEntries && containsName(player.getName());
    }

    /**
     * Returns true only for a UUID that was not present. Re-adding an existing UUID updates its
     * name and saves, but returns false.
     */
    public boolean add(UUID uuid, String name) {
        if (uuid == null) {
            return false;
        }
        String previous = entries.put(uuid, sanitizeName(name));
        indexName(uuid, sanitizeName(name));
        save();
        return previous == null;
    }

    public boolean remove(UUID uuid) {
        if (uuid == null || !entries.containsKey(uuid)) {
            return false;
        }
        entries.remove(uuid);
        // Every index key that points at this UUID is dropped, whatever name it was stored under.
        nameIndex.entrySet().removeIf(e -> uuid.equals(e.getValue()));
        save();
        return true;
    }

    public boolean removeByName(String name) {
        if (name == null) {
            return false;
        }
        // A UUID stored without a name has no index key, so it can only be removed through
        // remove(UUID).
        UUID uuid = nameIndex.get(name.toLowerCase(Locale.ROOT));
        if (uuid != null) {
            return remove(uuid);
        }
        return false;
    }

    public Map<UUID, String> snapshot() {
        // Returns a copy, so later adds or removes do not show in a snapshot already taken.
        return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public int size() {
        return entries.size();
    }

    public File getFile() {
        return file;
    }

    /**
     * Resolve a command token to a UUID. Accepts UUID strings and player names.
     */
    public Optional<UUID> resolve(String input, boolean allowNameEntries) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }
        // Resolution order is UUID text, then an exact online name, then the stored name index,
        // then Bukkit's offline lookup.
        String trimmed = input.trim();
        try {
            return Optional.of(UUID.fromString(trimmed));
        } catch (IllegalArgumentException ignored) {
            // Not a UUID — treat as player name.
        }

        // An online player resolves even when name entries are disallowed, because this check
        // comes before the flag.
        Player online = Bukkit.getPlayerExact(trimmed);
        if (online != null) {
            return Optional.of(online.getUniqueId());
        }

        if (!allowNameEntries) {
            return Optional.empty();
        }

        // Example: "steve" matches an entry stored as "Steve", since the index key is lowercase.
        UUID fromIndex = nameIndex.get(trimmed.toLowerCase(Locale.ROOT));
        if (fromIndex != null) {
            return Optional.of(fromIndex);
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(trimmed);
        if (offline.hasPlayedBefore() || offline.isOnline()) {
            return Optional.of(offline.getUniqueId());
        }
        // For a name never seen on the server, the UUID from getOfflinePlayer is still returned
        // whenever it is non-null.
        if (offline.getUniqueId() != null) {
            return Optional.of(offline.getUniqueId());
        }
        return Optional.empty();
    }

    private void ingest(String uuidRaw, String name) {
        // A blank uuid skips the row silently; a malformed one is logged and skipped.
        if (uuidRaw == null || uuidRaw.isBlank()) {
            return;
        }
        try {
            UUID uuid = UUID.fromString(uuidRaw.trim());
            String clean = sanitizeName(name);
            entries.put(uuid, clean);
            indexName(uuid, clean);
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid UUID in " + file.getName() + ": " + uuidRaw);
        }
    }

    private void ingestLoose(String value) {
        String trimmed = value.trim();
        try {
            // A bare UUID string is stored with an empty name and gets no index key.
            UUID uuid = UUID.fromString(trimmed);
            entries.put(uuid, "");
            return;
        } catch (IllegalArgumentException ignored) {
            // fall through — name string
        }
        // A bare name is turned into a UUID by Bukkit's offline lookup and stored with that name,
        // then indexed.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(trimmed);
        UUID uuid = offline.getUniqueId();
        entries.put(uuid, sanitizeName(trimmed));
        indexName(uuid, sanitizeName(trimmed));
    }

    private void indexName(UUID uuid, String name) {
        // A later entry with the same lowercased name overwrites the earlier UUID in the index.
        if (name == null || name.isBlank()) {
            return;
        }
        nameIndex.put(name.toLowerCase(Locale.ROOT), uuid);
    }

    // ConcurrentHashMap rejects null values, so a missing name is stored as an empty string
    private static String sanitizeName(String name) {
        if (name == null || name.isBlank()) {
            return "";
        }
        return name.trim();
    }
}
