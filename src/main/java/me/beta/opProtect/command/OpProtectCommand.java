/*
 * Routes each /opprotect subcommand to a handler and supplies tab completions, reading the current
 * PluginSettings once per command and passing that snapshot to the handler. The unlock and lock
 * steps go to AccessGate, and a successful confirm or lock is reported back to the plugin. Reload,
 * list, add and remove first check the sender's permission, then require AccessGate to be
 * unlocked. Check needs only the permission and runs ProtectionService enforcement. Add and remove
 * change an AllowlistStore and then notify the plugin, and a successful remove also runs
 * enforcement straight away. Tab completion offers the admin subcommands and their arguments only
 * while access is unlocked.
 */
package me.beta.opProtect.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import me.beta.opProtect.OpProtect;
import me.beta.opProtect.allowlist.AllowlistManager;
import me.beta.opProtect.allowlist.AllowlistStore;
import me.beta.opProtect.config.PluginSettings;
import me.beta.opProtect.security.AccessGate;
import me.beta.opProtect.security.ProtectionService;
import me.beta.opProtect.util.Messages;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * Handles {@code /opprotect}. Reload, list, add and remove require config access unlocked via {@link AccessGate}.
 */
public final class OpProtectCommand implements CommandExecutor, TabCompleter {

    /**
     * Receives the lifecycle callbacks (unlock, lock, allowlist change, reload) and provides the
     * logger used when a reload fails.
     */
    private final OpProtect plugin;
    private final AllowlistManager allowlists;
    /**
     * Supplies the live PluginSettings and the enforcement run used by check and after a removal.
     */
    private final ProtectionService protection;
    /**
     * Holds the unlock state that gates both command execution and tab completion.
     */
    private final AccessGate accessGate;

    public OpProtectCommand(
            OpProtect plugin,
            AllowlistManager allowlists,
            ProtectionService protection,
            AccessGate accessGate
    ) {
        this.plugin = plugin;
        this.allowlists = allowlists;
        this.protection = protection;
        this.accessGate = accessGate;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        PluginSettings settings = protection.settings();
        // With no settings there are no configured messages to use, so the not-ready text is
        // hardcoded.
        if (settings == null) {
            sender.sendMessage("OpProtect is not ready.");
            // Returning true stops Bukkit from also printing the usage line from the plugin
            // descriptor; every path in this method returns true.
            return true;
        }

        if (args.length == 0) {
            Messages.send(sender, settings.getPrefix(), settings.message("usage", "/opprotect <...>"));
            return true;
        }

        // Lowercasing with Locale.ROOT makes the aliases match under any server default locale, so
        // "RELOAD" still becomes "reload" on a Turkish-locale JVM.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "consoleauthorization", "consoleauth", "cauth" -> handleConsoleAuth(sender, settings);
            case "clientauthorization", "clientauth", "auth" -> handleClientAuth(sender, settings);
            case "link" -> handleLink(sender, settings, args);
            case "confirm" -> handleConfirm(sender, settings);
            case "lock" -> handleLock(sender, settings);
            case "status" -> handleStatus(sender, settings);

            case "reload" -> handleReload(sender, settings);
            case "check" -> handleCheck(sender, settings);
            case "list" -> handleList(sender, settings, args);
            case "add" -> handleAdd(sender, settings, args);
            case "remove", "rm", "del" -> handleRemove(sender, settings, args);

            default -> Messages.send(sender, settings.getPrefix(), settings.message("usage", "/opprotect <...>"));
        }
        return true;
    }

    // ------------------------------------------------------------------
    // Unlock flow: consoleauthorization -> clientauthorization -> link -> confirm
    // ------------------------------------------------------------------

    private void handleConsoleAuth(CommandSender sender, PluginSettings settings) {
        // On success the result carries the console code that is shown to the sender; on failure
        // only its error key is used.
        AccessGate.Result result = accessGate.startConsoleAuthorization(sender);
        if (!result.isSuccess()) {
            sendAuthError(sender, settings, result.errorKey());
            return;
        }
        Messages.send(sender, settings.getPrefix(),
                settings.message("auth-console-started",
                        "&aConsole authorization started. Code: &f%code%&a."),
                Map.of("code", result.consoleCode())
        );
    }

    private void handleClientAuth(CommandSender sender, PluginSettings settings) {
        // The client step needs a Player, so a console sender gets a fixed hint that is not
        // configurable.
        if (!(sender instanceof Player player)) {
            Messages.send(sender, settings.getPrefix(),
                    "&cRun /opprotect clientauthorization in-game as a player.");
            return;
        }
        AccessGate.Result result = accessGate.startClientAuthorization(player);
        if (!result.isSuccess()) {
            sendAuthError(sender, settings, result.errorKey());
            return;
        }
        // The player name is included beside the code so a configured message can use it, even
        // though the default text only uses the code.
        Messages.send(sender, settings.getPrefix(),
                settings.message("auth-client-code",
                        "&aYour client code: &f%code%&a. Put it in console: &f/opprotect link %code%"),
                Map.of("code", result.clientCode(), "player", player.getName())
        );
    }

    private void handleLink(CommandSender sender, PluginSettings settings, String[] args) {
        if (args.length < 2) {
            Messages.send(sender, settings.getPrefix(), "&cUsage: /opprotect link <client-code>");
            return;
        }
        // Only args[1] is passed as the client code; any further arguments are ignored.
        AccessGate.Result result = accessGate.link(sender, args[1]);
        if (!result.isSuccess()) {
            sendAuthError(sender, settings, result.errorKey());
            return;
        }
        // Map.of throws on null values, so a missing player name is replaced by "?".
        Messages.send(sender, settings.getPrefix(),
                settings.message("auth-linked", "&aLinked with &f%player%&a. Run &f/opprotect confirm&a."),
                Map.of("player", result.playerName() == null ? "?" : result.playerName())
        );
    }

    private void handleConfirm(CommandSender sender, PluginSettings settings) {
        AccessGate.Result result = accessGate.confirm(sender);
        if (!result.isSuccess()) {
            sendAuthError(sender, settings, result.errorKey());
            return;
        }
        // The plugin callback runs only after AccessGate accepts the confirm, and before the
        // success message is sent.
        plugin.onConfigUnlocked();
        Messages.send(sender, settings.getPrefix(),
                settings.message("auth-confirmed", "&aConfig access UNLOCKED."));
    }

    private void handleLock(CommandSender sender, PluginSettings settings) {
        AccessGate.Result result = accessGate.lock(sender);
        if (!result.isSuccess()) {
            sendAuthError(sender, settings, result.errorKey());
            return;
        }
        // The plugin callback runs only after AccessGate accepts the lock.
        plugin.onConfigLocked();
        Messages.send(sender, settings.getPrefix(),
                settings.message("auth-locked", "&aConfig access LOCKED."));
    }

    private void handleStatus(CommandSender sender, PluginSettings settings) {
        if (accessGate.isUnlocked()) {
            Messages.send(sender, settings.getPrefix(),
                    settings.message("status-unlocked", "&aStatus: &fUNLOCKED"));
        } else {
            Messages.send(sender, settings.getPrefix(),
                    settings.message("status-locked", "&cStatus: &fLOCKED"));
            // The phase name is shown only while locked, so the sender can see how far the unlock
            // flow has got.
            Messages.send(sender, settings.getPrefix(),
                    "&7Phase: &f" + accessGate.phase().name());
        }
    }

    private void sendAuthError(CommandSender sender, PluginSettings settings, String key) {
        // A switch on a null String throws, so a null key is mapped to "" and reaches the default
        // branch, which then prints "Authorization failed (null).". Any unknown key is echoed in
        // the same way.
        String msg = switch (key == null ? "" : key) {
            case "console-only" -> settings.message("console-only",
                    "&cThis step must be run from the server console.");
            case "already-unlocked" -> settings.message("auth-already-unlocked", "&eConfig is already unlocked.");
            case "already-locked" -> settings.message("auth-already-locked", "&eConfig is already locked.");
            case "need-console-first" -> settings.message("auth-need-console-first", "&cStart with consoleauthorization first.");
            case "need-client-first" -> settings.message("auth-need-client-first", "&cRun clientauthorization first.");
            case "need-link-first" -> settings.message("auth-need-link-first", "&cLink the client code first.");
            case "expired" -> settings.message("auth-expired", "&cAuthorization session expired.");
            case "bad-code" -> settings.message("auth-bad-code", "&cInvalid client code.");
            // This reuses the same configurable "no-permission" key that the admin handlers use.
            case "no-permission" -> settings.message("no-permission", "&cYou do not have permission.");
            default -> "&cAuthorization failed (" + key + ").";
        };
        Messages.send(sender, settings.getPrefix(), msg);
    }

    // ------------------------------------------------------------------
    // Admin commands (reload / list / add / remove need unlocked config access)
    // ------------------------------------------------------------------

    private boolean requireConfigAccess(CommandSender sender, PluginSettings settings) {
        // Callers return as soon as this gives false, and the locked message has already been sent
        // by then.
        if (accessGate.isUnlocked()) {
            return true;
        }
        Messages.send(sender, settings.getPrefix(),
                settings.message("config-locked",
                        "&cConfig is locked. Unlock via consoleauthorization → clientauthorization → link → confirm."));
        return false;
    }

    private void handleReload(CommandSender sender, PluginSettings settings) {
        // Any one of the two permissions, or being the console, is enough. The console passes even
        // if it lacks both permissions.
        if (!sender.hasPermission("opprotect.reload") && !sender.hasPermission("opprotect.admin")
                && !(sender instanceof ConsoleCommandSender)) {
            Messages.send(sender, settings.getPrefix(), settings.message("no-permission", "&cYou do not have permission."));
            return;
        }
        // The permission is checked first, so a sender without permission gets no-permission
        // rather than the locked message.
        if (!requireConfigAccess(sender, settings)) {
            return;
        }
        try {
            plugin.reloadPlugin();
            // Settings are read again after the reload, so the success message uses the reloaded
            // prefix and text. The failure path still uses the snapshot taken before the reload.
            Messages.send(sender, protection.settings().getPrefix(),
                    protection.settings().message("reload-success", "&aConfiguration and allowlists reloaded."));
        } catch (Exception ex) {
            // Only the exception message is logged, not the stack trace.
            plugin.getLogger().severe("Reload failed: " + ex.getMessage());
            Messages.send(sender, settings.getPrefix(),
                    settings.message("reload-failed", "&cReload failed. Check the console."));
        }
    }

    private void handleCheck(CommandSender sender, PluginSettings settings) {
        if (!sender.hasPermission("opprotect.admin") && !(sender instanceof ConsoleCommandSender)) {
            Messages.send(sender, settings.getPrefix(), settings.message("no-permission", "&cYou do not have permission."));
            return;
        }
        // Check is not gated by the unlock state. enforceAll returns how many actions it took, and
        // only zero gives the clean message.
        int actions = protection.enforceAll();
        if (actions == 0) {
            Messages.send(sender, settings.getPrefix(),
                    settings.message("check-clean", "&aNo unauthorized OP / gamemode online."));
        } else {
            Messages.send(sender, settings.getPrefix(),
                    settings.message("check-found", "&eEnforcement run finished. See console for details."));
        }
    }

    private void handleList(CommandSender sender, PluginSettings settings, String[] args) {
        if (!sender.hasPermission("opprotect.admin") && !(sender instanceof ConsoleCommandSender)) {
            Messages.send(sender, settings.getPrefix(), settings.message("no-permission", "&cYou do not have permission."));
            return;
        }
        if (!requireConfigAccess(sender, settings)) {
            return;
        }
        // A missing type and an unknown type both lead to the same usage message.
        if (args.length < 2) {
            Messages.send(sender, settings.getPrefix(), settings.message("usage", "/opprotect list <op|gamemode>"));
            return;
        }
        AllowlistManager.ListType type = parseType(args[1]);
        if (type == null) {
            Messages.send(sender, settings.getPrefix(), settings.message("usage", "/opprotect list <op|gamemode>"));
            return;
        }
        AllowlistStore store = allowlists.store(type);
        // The header key and its fallback both follow the list type, and the count comes from
        // store.size().
        String headerKey = type == AllowlistManager.ListType.OP ? "list-header-op" : "list-header-gamemode";
        String headerFallback = type == AllowlistManager.ListType.OP
                ? "&6OP allowlist &7(%count%):"
                : "&6Gamemode allowlist &7(%count%):";
        Messages.send(sender, settings.getPrefix(),
                settings.message(headerKey, headerFallback),
                Map.of("count", String.valueOf(store.size())));

        // Entries are listed from a snapshot, which is checked for emptiness after the header has
        // already been sent.
        Map<UUID, String> snapshot = store.snapshot();
        if (snapshot.isEmpty()) {
            Messages.send(sender, settings.getPrefix(), settings.message("list-empty", "&7(empty)"));
            return;
        }
        for (Map.Entry<UUID, String> entry : snapshot.entrySet()) {
            String name = entry.getValue();
            // A null or blank stored name falls back first to the server's offline name, then to
            // the UUID string. For example, an unknown player with a blank entry is printed with
            // its UUID in both places.
            if (name == null || name.isBlank()) {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(entry.getKey());
                name = offline.getName() != null ? offline.getName() : entry.getKey().toString();
            }
            Messages.send(sender, settings.getPrefix(),
                    settings.message("list-entry", "&7- &f%player% &8(%uuid%)"),
                    Map.of("player", name, "uuid", entry.getKey().toString()));
        }
    }

    private void handleAdd(CommandSender sender, PluginSettings settings, String[] args) {
        if (!sender.hasPermission("opprotect.admin") && !(sender instanceof ConsoleCommandSender)) {
            Messages.send(sender, settings.getPrefix(), settings.message("no-permission", "&cYou do not have permission."));
            return;
        }
        if (!requireConfigAccess(sender, settings)) {
            return;
        }
        if (args.length < 3) {
            Messages.send(sender, settings.getPrefix(),
                    settings.message("usage", "/opprotect add <op|gamemode> <player|uuid>"));
            return;
        }
        AllowlistManager.ListType type = parseType(args[1]);
        if (type == null) {
            Messages.send(sender, settings.getPrefix(),
                    settings.message("usage", "/opprotect add <op|gamemode> <player|uuid>"));
            return;
        }
        // An empty result means args[2] could not be mapped to a UUID, so nothing is added.
        Optional<UUID> uuidOpt = allowlists.resolve(args[2]);
        if (uuidOpt.isEmpty()) {
            Messages.send(sender, settings.getPrefix(),
                    settings.message("player-not-found",
                            "&cPlayer not found (must be online or a valid UUID)."));
            return;
        }
        UUID uuid = uuidOpt.get();
        // The name shown and stored comes from resolveName, so an online player's current name
        // wins over whatever was typed.
        String name = resolveName(uuid, args[2]);

        AllowlistStore store = allowlists.store(type);
        // add returns false when the UUID is already on the list.
        boolean added = store.add(uuid, name);

        // The plugin is notified before the added flag is checked, so this call also runs when the
        // entry was a duplicate.
        plugin.onAllowlistMutated();

        String key = type == AllowlistManager.ListType.OP ? "added-op" : "added-gamemode";
        String fallback = type == AllowlistManager.ListType.OP
                ? "&aAdded &f%player% &ato the OP allowlist."
                : "&aAdded &f%player% &ato the gamemode allowlist.";
        if (!added) {
            // For a duplicate, the already-listed message is sent in place of the type-specific
            // added message.
            Messages.send(sender, settings.getPrefix(),
                    settings.message("already-listed", "&e%player% &eis already on that list."),
                    Map.of("player", name));
            return;
        }
        // The UUID is passed alongside the name so a configured added message can show it.
        Messages.send(sender, settings.getPrefix(),
                settings.message(key, fallback),
                Map.of("player", name, "uuid", uuid.toString()));
    }

    private void handleRemove(CommandSender sender, PluginSettings settings, String[] args) {
        if (!sender.hasPermission("opprotect.admin") && !(sender instanceof ConsoleCommandSender)) {
            Messages.send(sender, settings.getPrefix(), settings.message("no-permission", "&cYou do not have permission."));
            return;
        }
        if (!requireConfigAccess(sender, settings)) {
            return;
        }
        if (args.length < 3) {
            Messages.send(sender, settings.getPrefix(),
                    settings.message("usage", "/opprotect remove <op|gamemode> <player|uuid>"));
            return;
        }
        AllowlistManager.ListType type = parseType(args[1]);
        if (type == null) {
            Messages.send(sender, settings.getPrefix(),
                    settings.message("usage", "/opprotect remove <op|gamemode> <player|uuid>"));
            return;
        }
        // The store is looked up whatever the resolve result was, because removal can go by UUID
        // or by name.
        Optional<UUID> uuidOpt = allowlists.resolve(args[2]);
        AllowlistStore store = allowlists.store(type);

        boolean removed = false;
        // The name starts as the raw argument and is replaced only when a UUID was resolved.
        String name = args[2];
        if (uuidOpt.isPresent()) {
            UUID uuid = uuidOpt.get();
            name = resolveName(uuid, args[2]);
            removed = store.remove(uuid);
        } else {
            // When no UUID could be resolved, the raw argument is tried as a stored name.
            removed = store.removeByName(args[2]);
        }

        // When nothing was removed, neither the plugin notification nor enforcement runs.
        if (!removed) {
            Messages.send(sender, settings.getPrefix(),
                    settings.message("not-listed", "&e%player% &eis not on that list."),
                    Map.of("player", name));
            return;
        }

        plugin.onAllowlistMutated();

        String key = type == AllowlistManager.ListType.OP ? "removed-op" : "removed-gamemode";
        String fallback = type == AllowlistManager.ListType.OP
                ? "&aRemoved &f%player% &afrom the OP allowlist."
                : "&aRemoved &f%player% &afrom the gamemode allowlist.";
        Messages.send(sender, settings.getPrefix(),
                settings.message(key, fallback),
                Map.of("player", name));

        // Enforcement runs straight away so the smaller list applies to online players at once;
        // the action count is not used here.
        protection.enforceAll();
    }

    /**
     * Maps the type aliases without regard to case, for example "OPS" to OP and "creative" to
     * GAMEMODE. Null or any other text gives null, which callers turn into a usage message.
     */
    private static AllowlistManager.ListType parseType(String raw) {
        if (raw == null) {
            return null;
        }
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "op", "ops", "operator" -> AllowlistManager.ListType.OP;
            case "gm", "gamemode", "game-mode", "creative" -> AllowlistManager.ListType.GAMEMODE;
            default -> null;
        };
    }

    /**
     * Looks the name up in order: an online player, the server's cached offline name, then the
     * allowlist's display name with the typed argument as its fallback.
     */
    private String resolveName(UUID uuid, String fallback) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        if (offline.getName() != null) {
            return offline.getName();
        }
        return allowlists.displayName(uuid, fallback);
    }

    // ------------------------------------------------------------------
    // Tab completion
    // ------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: the unlock-flow and read-only subcommands are always offered. The admin
        // subcommands are added only while unlocked and only for an admin or the console, and
        // their aliases are never suggested.
        if (args.length == 1) {
            List<String> base = new ArrayList<>(Arrays.asList(
                    "status", "check",
                    "consoleauthorization", "clientauthorization", "link", "confirm", "lock"
            ));
            if (accessGate.isUnlocked() && (sender.hasPermission("opprotect.admin") || sender instanceof ConsoleCommandSender)) {
                base.addAll(Arrays.asList("reload", "list", "add", "remove"));
            }
            return filter(args[0], base);
        }
        // A client code is never completed, and this case is handled before the unlock check.
        if (args.length == 2 && args[0].equalsIgnoreCase("link")) {
            return Collections.emptyList();
        }
        // While locked, nothing beyond the first argument is completed.
        if (!accessGate.isUnlocked()) {
            return Collections.emptyList();
        }
        // Only the two canonical type names are offered here, although parseType accepts more
        // aliases.
        if (args.length == 2 && List.of("list", "add", "remove", "rm", "del")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            return filter(args[1], Arrays.asList("op", "gamemode"));
        }
        if (args.length == 3 && List.of("add", "remove", "rm", "del")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            // Third argument: online player names, plus each stored name and UUID string from the
            // chosen list. A player who is online and also listed can appear twice.
            List<String> names = Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .collect(Collectors.toCollection(ArrayList::new));
            // If the type argument is not recognised, only the online names are offered.
            AllowlistManager.ListType type = parseType(args[1]);
            if (type != null) {
                for (Map.Entry<UUID, String> entry : allowlists.store(type).snapshot().entrySet()) {
                    if (entry.getValue() != null) {
                        names.add(entry.getValue());
                    }
                    names.add(entry.getKey().toString());
                }
            }
            return filter(args[2], names);
        }
        return Collections.emptyList();
    }

    /**
     * Keeps the options that start with the token, ignoring case, and sorts them. For example, "c"
     * against the first-argument list gives check, clientauthorization, confirm,
     * consoleauthorization.
     */
    private static List<String> filter(String token, List<String> options) {
        List<String> result = new ArrayList<>();
        StringUtil.copyPartialMatches(token, options, result);
        Collections.sort(result);
        return result;
    }
}
