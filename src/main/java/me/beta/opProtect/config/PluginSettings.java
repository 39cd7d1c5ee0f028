/*
 * Reads every plugin option from a Bukkit FileConfiguration once, in the constructor, and keeps
 * the results in final fields that the rest of the plugin reads through getters. Values are
 * normalized as they are read: game mode names are parsed case-insensitively, some numeric
 * settings are clamped to lower bounds, blank watch commands are dropped, and the set and list are
 * wrapped as unmodifiable views. Only message() keeps reading the configuration after
 * construction, so every other option needs a new instance to pick up a changed value.
 */
package me.beta.opProtect.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginSettings {

    private final boolean opProtectionEnabled;
    private final boolean gamemodeProtectionEnabled;
    /**
     * Never empty: it falls back to CREATIVE and SPECTATOR when the configured list yields no
     * valid mode.
     */
    private final Set<GameMode> restrictedModes;
    private final GameMode defaultMode;

    private final String opAllowlistFile;
    private final String gamemodeAllowlistFile;

    private final boolean opImpliesGamemode;
    private final boolean gamemodeImpliesOp;
    private final boolean allowNameEntries;

    private final boolean checkOnJoin;
    private final boolean checkOnGamemodeChange;
    private final boolean checkOnOpChange;
    /**
     * Zero or positive, because negative configured values become 0.
     */
    private final long intervalMs;
    /**
     * Entries are lowercase, trimmed and non-blank, so callers can compare them against a
     * lowercased, trimmed command line.
     */
    private final List<String> watchCommands;

    private final boolean logToConsole;
    private final boolean notifyStaff;
    private final boolean kickUnauthorizedOp;
    private final boolean kickUnauthorizedGamemode;

    private final String kickOpMessage;
    private final String kickGamemodeMessage;
    private final String prefix;
    /**
     * The whole configuration is kept so message() can look up keys under "messages." on demand
     * instead of copying each one here.
     */
    private final FileConfiguration messagesSource;

    private final int authCodeLength;
    private final long authSessionTimeoutSeconds;
    /**
     * Server ticks between integrity checks, never below 20.
     */
    private final long integrityCheckIntervalTicks;
    private final boolean opInterceptEnabled;
    private final int opVerifySeconds;

    public PluginSettings(JavaPlugin plugin, FileConfiguration config) {
        this.opProtectionEnabled = config.getBoolean("protection.op.enabled", true);
        this.gamemodeProtectionEnabled = config.getBoolean("protection.gamemode.enabled", true);

        // An EnumSet drops duplicates, so listing CREATIVE twice still gives one entry.
        Set<GameMode> modes = EnumSet.noneOf(GameMode.class);
        for (String raw : config.getStringList("protection.gamemode.restricted-modes")) {
            GameMode mode = parseGameMode(raw);
            if (mode != null) {
                modes.add(mode);
            } else {
                // Unknown names are logged and skipped rather than failing construction, so one
                // bad entry does not discard the valid modes.
                plugin.getLogger().warning("Unknown restricted gamemode in config: " + raw);
            }
        }
        // Also reached when every entry was invalid: ["god"] leaves the set empty, and it ends up
        // as {CREATIVE, SPECTATOR}.
        if (modes.isEmpty()) {
            modes.add(GameMode.CREATIVE);
            modes.add(GameMode.SPECTATOR);
        }
        this.restrictedModes = Collections.unmodifiableSet(modes);

        GameMode parsedDefault = parseGameMode(config.getString("protection.gamemode.default-mode", "SURVIVAL"));
        // A present but unknown name such as "hardcore" parses to null and is replaced by
        // SURVIVAL, the same as the key's default.
        this.defaultMode = parsedDefault != null ? parsedDefault : GameMode.SURVIVAL;

        this.opAllowlistFile = config.getString("allowlists.op-file", "allowed-ops.yml");
        this.gamemodeAllowlistFile = config.getString("allowlists.gamemode-file", "allowed-gamemode.yml");

        this.opImpliesGamemode = config.getBoolean("allowlists.op-implies-gamemode", false);
        this.gamemodeImpliesOp = config.getBoolean("allowlists.gamemode-implies-op", false);
        this.allowNameEntries = config.getBoolean("allowlists.allow-name-entries", true);

        this.checkOnJoin = config.getBoolean("checks.on-join", true);
        this.checkOnGamemodeChange = config.getBoolean("checks.on-gamemode-change", true);
        this.checkOnOpChange = config.getBoolean("checks.on-op-change", true);
        // Math.max turns a configured -500 into 0 and keeps 3000 unchanged.
        this.intervalMs = Math.max(0L, config.getLong("checks.interval-ms", 3000L));
        List<String> watched = new ArrayList<>();
        for (String command : config.getStringList("checks.watch-commands")) {
            if (command != null && !command.isBlank()) {
                // Lowercasing uses Locale.ROOT so the result does not depend on the server's
                // default locale; " LP " becomes "lp".
                watched.add(command.toLowerCase(Locale.ROOT).trim());
            }
        }
        this.watchCommands = Collections.unmodifiableList(watched);

        this.logToConsole = config.getBoolean("actions.log-to-console", true);
        this.notifyStaff = config.getBoolean("actions.notify-staff", true);
        this.kickUnauthorizedOp = config.getBoolean("actions.kick-unauthorized-op", false);
        this.kickUnauthorizedGamemode = config.getBoolean("actions.kick-unauthorized-gamemode", false);
        this.kickOpMessage = config.getString("actions.kick-op-message", "&cUnauthorized OP detected.");
        this.kickGamemodeMessage = config.getString("actions.kick-gamemode-message", "&cUnauthorized gamemode detected.");
        this.prefix = config.getString("messages.prefix", "&8[&cOpProtect&8] &r");

        // This is a reference to the configuration object, not a copy, so message() sees changes
        // made to that object later.
        this.messagesSource = config;

        this.authCodeLength = config.getInt("access-control.code-length", 8);
        this.authSessionTimeoutSeconds = config.getLong("access-control.session-timeout-seconds", 120L);
        // Values below 20 are raised, so 5 becomes 20.
        this.integrityCheckIntervalTicks = Math.max(20L, config.getLong("access-control.integrity-check-ticks", 40L));
        this.opInterceptEnabled = config.getBoolean("op-command.intercept", true);
        // Values of 0 or below become 1.
        this.opVerifySeconds = Math.max(1, config.getInt("op-command.verify-seconds", 5));
    }

    /**
     * Prefixes the path with "messages.", so message("no-permission", fallback) reads
     * messages.no-permission and returns fallback when that key is absent.
     */
    public String message(String path, String fallback) {
        return messagesSource.getString("messages." + path, fallback);
    }

    /**
     * Accepts names in any case with surrounding whitespace, so " creative " gives CREATIVE; null,
     * blank or unknown names give null instead of an exception.
     */
    private static GameMode parseGameMode(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // GameMode.valueOf throws IllegalArgumentException for unknown names, which is caught
            // below and turned into null.
            return GameMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public boolean isOpProtectionEnabled() {
        return opProtectionEnabled;
    }

    public boolean isGamemodeProtectionEnabled() {
        return gamemodeProtectionEnabled;
    }

    public Set<GameMode> getRestrictedModes() {
        return restrictedModes;
    }

    public GameMode getDefaultMode() {
        return defaultMode;
    }

    public String getOpAllowlistFile() {
        return opAllowlistFile;
    }

    public String getGamemodeAllowlistFile() {
        return gamemodeAllowlistFile;
    }

    public boolean isOpImpliesGamemode() {
        return opImpliesGamemode;
    }

    public boolean isGamemodeImpliesOp() {
        return gamemodeImpliesOp;
    }

    public boolean isAllowNameEntries() {
        return allowNameEntries;
    }

    public boolean isCheckOnJoin() {
        return checkOnJoin;
    }

    public boolean isCheckOnGamemodeChange() {
        return checkOnGamemodeChange;
    }

    public boolean isCheckOnOpChange() {
        return checkOnOpChange;
    }

    public long getIntervalMs() {
        return intervalMs;
    }

    public List<String> getWatchCommands() {
        return watchCommands;
    }

    public boolean isLogToConsole() {
        return logToConsole;
    }

    public boolean isNotifyStaff() {
        return notifyStaff;
    }

    public boolean isKickUnauthorizedOp() {
        return kickUnauthorizedOp;
    }

    public boolean isKickUnauthorizedGamemode() {
        return kickUnauthorizedGamemode;
    }

    public String getKickOpMessage() {
        return kickOpMessage;
    }

    public String getKickGamemodeMessage() {
        return kickGamemodeMessage;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getAuthCodeLength() {
        return authCodeLength;
    }

    public long getAuthSessionTimeoutSeconds() {
        return authSessionTimeoutSeconds;
    }

    public long getIntegrityCheckIntervalTicks() {
        return integrityCheckIntervalTicks;
    }

    public boolean isOpInterceptEnabled() {
        return opInterceptEnabled;
    }

    public int getOpVerifySeconds() {
        return opVerifySeconds;
    }
}
