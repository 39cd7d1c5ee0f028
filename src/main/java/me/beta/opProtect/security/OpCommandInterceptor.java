/*
 * Turns a typed /op command into a delayed, checked OP grant. tryIntercept parses the line with
 * parseOp and checks that the sender may op. It then resolves the online target and refuses a
 * second request for a target already pending; otherwise startVerification schedules a repeating
 * one-second task. That task re-checks the allowlist on each run and cancels if the target leaves.
 * After verifySeconds it grants OP only if every check passed, then passes the player to
 * ProtectionService.enforceOp. The pending set is written both by the command path and by the
 * scheduled task.
 */
package me.beta.opProtect.security;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.beta.opProtect.allowlist.AllowlistManager;
import me.beta.opProtect.config.PluginSettings;
import me.beta.opProtect.util.Messages;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Intercepts {@code /op [player]} and verifies the target against the
 * OP allowlist for a configurable number of seconds before granting OP.
 */
public final class OpCommandInterceptor {

    private final JavaPlugin plugin;
    private final AllowlistManager allowlists;
    private final ProtectionService protection;
    /**
     * UUIDs of targets with a running verification; added before the timer starts and removed when
     * the run finishes or the target disconnects, which is what rejects duplicate requests.
     */
    private final Set<UUID> pendingTargets = ConcurrentHashMap.newKeySet();

    private volatile boolean enabled = true;
    private volatile int verifySeconds = 5;

    public OpCommandInterceptor(JavaPlugin plugin, AllowlistManager allowlists,
            ProtectionService protection) {
        this.plugin = plugin;
        this.allowlists = allowlists;
        this.protection = protection;
    }

    public void configure(boolean enabled, int verifySeconds) {
        this.enabled = enabled;
        // Clamped to at least one second, so configure(true, 0) or a negative value still gives a
        // 20-tick run.
        this.verifySeconds = Math.max(1, verifySeconds);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return true when the command was consumed (do not execute OP).
     */
    public boolean tryIntercept(CommandSender sender, String commandLine) {
        // Returning false lets the command run normally; only parsed /op lines are handled here.
        if (!enabled || commandLine == null) {
            return false;
        }
        ParsedOp parsed = parseOp(commandLine);
        if (parsed == null) {
            return false;
        }

        PluginSettings settings = protection.settings();
        // Falls back to a built-in prefix when no settings have been applied; each message below
        // uses the same null fallback.
        String prefix = settings != null ? settings.getPrefix() : "&8[&cOpProtect&8] &r";

        // Every path from here returns true, so an /op from a sender without rights is consumed
        // rather than executed.
        if (!canOp(sender)) {
            Messages.send(sender, prefix, settings != null
                    ? settings.message("no-permission", "&cYou do not have permission.")
                    : "&cYou do not have permission.");
            return true;
        }

        Player target = resolveTarget(sender, parsed.targetName());
        if (target == null) {
            Messages.send(sender, prefix, settings != null
                    ? settings.message("op-target-not-found", "&cPlayer &f%player% &cnot found / not online.")
                    : "&cPlayer not found.", Map.of("player", parsed.targetName() == null ? "?" : parsed.targetName()));
            return true;
        }

        if (pendingTargets.contains(target.getUniqueId())) {
            Messages.send(sender, prefix, settings != null
                    ? settings.message("op-already-pending", "&eOP verification already pending for &f%player%&e.")
                    : "&eOP verification already pending.", Map.of("player", target.getName()));
            return true;
        }

        startVerification(sender, target, settings, prefix);
        return true;
    }

    private void startVerification(CommandSender sender, Player target, PluginSettings settings, String prefix) {
        pendingTargets.add(target.getUniqueId());
        // Snapshot so a later configure call cannot change a run already in progress; for example
        // 5 seconds gives totalTicks = 100.
        int seconds = verifySeconds;
        long periodTicks = 20L;
        int totalTicks = seconds * 20;

        Messages.send(sender, prefix, settings != null
                ? settings.message("op-verify-start", "&eVerifying &f%player% &eagainst OP allowlist for &f%seconds%s&e...")
                : "&eVerifying allowlist...", Map.of("player", target.getName(), "seconds", String.valueOf(seconds)));
        // Reference comparison skips the second message when players target themselves.
        if (sender != target) {
            Messages.send(target, prefix, settings != null
                    ? settings.message("op-verify-target", "&eYour OP request is being verified (&f%seconds%s&e)...")
                    : "&eOP verification in progress...", Map.of("seconds", String.valueOf(seconds)));
        }

        // Single-element arrays let the lambda update state, since captured locals must be
        // effectively final; holder lets the task cancel itself.
        int[] elapsed = {0};
        // Checked once before the first run; any failed check later latches this to false for the
        // rest of the run.
        boolean[] stillAllowed = {isOnOpAllowlist(target)};
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The timer fires every 20 ticks, so with 5 seconds elapsed goes 20, 40, 60, 80, 100
            // and the decision is made on the fifth run.
            elapsed[0] += periodTicks;
            // A departed target clears its pending entry so a new /op can start later.
            if (!target.isOnline()) {
                pendingTargets.remove(target.getUniqueId());
                Messages.send(sender, prefix, settings != null
                        ? settings.message("op-verify-offline", "&cVerification cancelled — &f%player% &cwent offline.")
                        : "&cTarget went offline.", Map.of("player", target.getName()));
                holder[0].cancel();
                return;
            }
            if (!isOnOpAllowlist(target)) {
                stillAllowed[0] = false;
            }
            // Allowlist checks keep running on each run, but the grant or denial waits until the
            // full time has passed.
            if (elapsed[0] < totalTicks) {
                return;
            }
            holder[0].cancel();
            pendingTargets.remove(target.getUniqueId());

            // Requires both the latched result and a final check, so a player removed and re-added
            // during the window is still denied.
            if (stillAllowed[0] && isOnOpAllowlist(target)) {
                target.setOp(true);
                Messages.send(sender, prefix, settings != null
                        ? settings.message("op-verify-granted", "&aOP granted to &f%player% &aafter allowlist verification.")
                        : "&aOP granted.", Map.of("player", target.getName()));
                if (sender != target) {
                    Messages.send(target, prefix, settings != null
                            ? settings.message("op-verify-granted-target", "&aYou are now OP (allowlist verified).")
                            : "&aYou are now OP.");
                }
                plugin.getLogger().info("Granted OP to " + target.getName() + " after "
                        + seconds + "s allowlist verification.");
                // Sends the fresh grant through the same OP check ProtectionService applies
                // elsewhere.
                protection.enforceOp(target);
            } else {
                Messages.send(sender, prefix, settings != null
                        ? settings.message("op-verify-denied", "&cOP cancelled — &f%player% &cis not on the OP allowlist.")
                        : "&cOP cancelled — not allowlisted.", Map.of("player", target.getName()));
                if (sender != target) {
                    Messages.send(target, prefix, settings != null
                            ? settings.message("op-verify-denied-target", "&cYour OP request was denied (not allowlisted).")
                            : "&cOP request denied.");
                }
                plugin.getLogger().warning("Blocked /op for " + target.getName()
                        + " — failed " + seconds + "s allowlist verification.");
            }
        }, periodTicks, periodTicks);
    }

    private boolean isOnOpAllowlist(Player player) {
        return allowlists.isOpAllowed(player);
    }

    /**
     * Console is always allowed; a player needs OP or either the vanilla or Bukkit op permission.
     */
    private static boolean canOp(CommandSender sender) {
        if (sender instanceof ConsoleCommandSender) {
            return true;
        }
        return sender.isOp() || sender.hasPermission("minecraft.command.op")
                || sender.hasPermission("bukkit.command.op");
    }

    /**
     * Tries the exact online name first, then the text as a UUID; text that is neither gives null.
     * With no name, the sender is the target only if it is a player, so a bare /op from console is
     * reported as not found.
     */
    private static Player resolveTarget(CommandSender sender, String targetName) {
        if (targetName != null && !targetName.isBlank()) {
            Player exact = Bukkit.getPlayerExact(targetName);
            if (exact != null) {
                return exact;
            }
            try {
                UUID uuid = UUID.fromString(targetName);
                return Bukkit.getPlayer(uuid);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return sender instanceof Player player ? player : null;
    }

    /**
     * Expects a non-null line. Strips one leading slash and accepts a label whose part after the
     * last colon is "op", so "/minecraft:op Steve" yields target "Steve" and "/op" yields a null
     * target; anything starting with "deop" or containing ":deop" returns null.
     */
    public static ParsedOp parseOp(String commandLine) {
        String raw = commandLine.trim();
        if (raw.startsWith("/")) {
            raw = raw.substring(1);
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        if (lower.startsWith("deop") || lower.contains(":deop")) {
            return null;
        }
        String[] parts = raw.split("\\s+");
        if (parts.length == 0) {
            return null;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        int colon = label.lastIndexOf(':');
        String base = colon >= 0 ? label.substring(colon + 1) : label;
        if (!base.equals("op")) {
            return null;
        }
        // Arguments after the target are ignored.
        String target = parts.length >= 2 ? parts[1] : null;
        return new ParsedOp(target);
    }

    public record ParsedOp(String targetName) {
    }
}
