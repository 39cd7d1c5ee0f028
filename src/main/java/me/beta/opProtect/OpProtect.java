/*
 * Runs the plugin's lifecycle and holds the settings-loading sequence that feeds every protection
 * component. On enable it writes any missing config and allowlist files, puts the access gate in
 * its locked state, builds the components, loads settings, then registers the event listener and
 * the /opprotect command. Later reloads repeat the same settings sequence, but only while the gate
 * is unlocked. The lock, unlock and allowlist-change callbacks keep the integrity guard's baseline
 * in step with writes the plugin makes itself.
 */
package me.beta.opProtect;

import java.io.File;

import me.beta.opProtect.allowlist.AllowlistManager;
import me.beta.opProtect.command.OpProtectCommand;
import me.beta.opProtect.config.PluginSettings;
import me.beta.opProtect.listener.ProtectionListener;
import me.beta.opProtect.security.AccessGate;
import me.beta.opProtect.security.ConfigIntegrityGuard;
import me.beta.opProtect.security.OpCommandInterceptor;
import me.beta.opProtect.security.ProtectionScanner;
import me.beta.opProtect.security.ProtectionService;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class OpProtect extends JavaPlugin {

    private AllowlistManager allowlistManager;
    private ProtectionService protectionService;
    private ProtectionScanner protectionScanner;
    private AccessGate accessGate;
    private ConfigIntegrityGuard integrityGuard;
    private OpCommandInterceptor opInterceptor;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveDefaultAllowlists();

        this.accessGate = new AccessGate(this);
        // The gate is locked before any other component exists, so everything built below starts
        // out locked whatever the previous run left behind.
        accessGate.forceLock();

        this.allowlistManager = new AllowlistManager(this);
        this.protectionService = new ProtectionService(this, allowlistManager);
        this.protectionScanner = new ProtectionScanner(this, protectionService);
        this.integrityGuard = new ConfigIntegrityGuard(this, accessGate);
        // Construction order follows the dependencies: the service needs the allowlist manager,
        // the scanner needs the service, and the interceptor needs both.
        this.opInterceptor = new OpCommandInterceptor(this, allowlistManager, protectionService);

        // Passing true skips the trusted-write refresh, because snapshotAll inside the reload has
        // just taken the first baseline.
        reloadPluginInternal(true);

        getServer().getPluginManager().registerEvents(new ProtectionListener(this, protectionService, opInterceptor), this);

        OpProtectCommand command = new OpProtectCommand(this, allowlistManager, protectionService, accessGate);
        PluginCommand pluginCommand = getCommand("opprotect");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        } else {
            // Without the command entry the plugin still enables, with protection active but no
            // /opprotect executor.
            getLogger().severe("Command 'opprotect' missing from plugin.yml");
        }

        getLogger().info("OpProtect enabled — config LOCKED until console↔client authorization.");
    }

    @Override
    public void onDisable() {
        // These fields stay null if onEnable stopped before building them, so each one is checked
        // before it is shut down.
        if (protectionScanner != null) {
            protectionScanner.stop();
        }
        if (integrityGuard != null) {
            integrityGuard.stop();
        }
        if (accessGate != null) {
            accessGate.forceLock();
        }
        getLogger().info("OpProtect disabled.");
    }

    public void reloadPlugin() {
        // Callers must be ready for an IllegalStateException whenever the gate is locked.
        if (accessGate.isLocked()) {
            throw new IllegalStateException("Config is locked");
        }
        reloadPluginInternal(false);
    }

    /**
     * The order matters: the gate and interceptor get their limits first, and the allowlists
     * reload before the service takes the settings. The guard snapshots files before its timer
     * starts, and enforceAll runs last, once every component has the new settings.
     */
    private void reloadPluginInternal(boolean bootstrap) {
        reloadConfig();
        PluginSettings settings = new PluginSettings(this, getConfig());

        accessGate.configure(settings.getAuthCodeLength(), settings.getAuthSessionTimeoutSeconds());
        opInterceptor.configure(settings.isOpInterceptEnabled(), settings.getOpVerifySeconds());

        allowlistManager.reload(settings);
        protectionService.applySettings(settings);
        protectionScanner.restart(settings);
        integrityGuard.snapshotAll(settings);
        integrityGuard.start(settings.getIntegrityCheckIntervalTicks());

        // A non-bootstrap reload only happens through reloadPlugin, which has already checked that
        // the gate is unlocked, so this refresh runs with the gate open.
        if (!bootstrap) {
            integrityGuard.refreshAfterTrustedWrite(settings);
        }
        protectionService.enforceAll();

        getLogger().info("Loaded OP allowlist (" + allowlistManager.store(AllowlistManager.ListType.OP).size()
                + ") and gamemode allowlist (" + allowlistManager.store(AllowlistManager.ListType.GAMEMODE).size()
                + "). Access=" + (accessGate.isUnlocked() ? "UNLOCKED" : "LOCKED"));
    }

    public void onConfigUnlocked() {
        // If settings() returns null, no refresh happens and only the log line runs.
        PluginSettings settings = protectionService.settings();
        if (settings != null) {
            integrityGuard.refreshAfterTrustedWrite(settings);
        }
        getLogger().info("Config unlocked — file edits and /opprotect mutations are allowed.");
    }

    public void onConfigLocked() {
        PluginSettings settings = protectionService.settings();
        if (settings != null) {
            // Both lists are written to disk before snapshotAll, so the locked baseline matches
            // exactly what was just saved.
            allowlistManager.store(AllowlistManager.ListType.OP).save();
            allowlistManager.store(AllowlistManager.ListType.GAMEMODE).save();
            integrityGuard.snapshotAll(settings);
        }
        getLogger().info("Config locked — protecting: " + integrityGuard.describeProtectedFiles());
    }

    public void onAllowlistMutated() {
        PluginSettings settings = protectionService.settings();
        // While locked, a mutation leaves the guard's snapshot untouched; it is refreshed only
        // when the gate is open.
        if (settings != null && accessGate.isUnlocked()) {
            integrityGuard.refreshAfterTrustedWrite(settings);
        }
    }

    public AccessGate getAccessGate() {
        return accessGate;
    }

    /**
     * Each file is checked first and saveResource is called with replace set to false, so existing
     * edits are never overwritten.
     */
    private void saveDefaultAllowlists() {
        if (!new File(getDataFolder(), "allowed-ops.yml").exists()) {
            saveResource("allowed-ops.yml", false);
        }
        if (!new File(getDataFolder(), "allowed-gamemode.yml").exists()) {
            saveResource("allowed-gamemode.yml", false);
        }
    }
}
