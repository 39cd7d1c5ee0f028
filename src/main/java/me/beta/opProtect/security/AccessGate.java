/*
 * Locks protected configuration behind a handshake between the console and an in-game player. The
 * console starts a session and receives a console code, a player then requests a client code, the
 * console types that client code back with link, and a final console confirm sets the unlocked
 * flag and discards the session. The unlocked flag and the single pending session live in atomic
 * holders. Each step checks the phase left by the previous step and the inactivity timeout, and
 * lock or forceLock clear both the flag and the session.
 */
package me.beta.opProtect.security;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AccessGate {

    /**
     * Phases follow handshake order; IDLE means there is no session, and UNLOCKED is reported
     * whenever the unlocked flag is set, whatever the session holds.
     */
    public enum Phase {
        IDLE,
        CONSOLE_STARTED,
        CLIENT_READY,
        LINKED,
        UNLOCKED
    }

    private static final char[] CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

    private final JavaPlugin plugin;
    private final SecureRandom random = new SecureRandom();
    private final AtomicBoolean unlocked = new AtomicBoolean(false);
    /**
     * Holds at most one pending handshake; a new console authorization replaces it.
     */
    private final AtomicReference<Session> session = new AtomicReference<>();

    /**
     * These defaults apply until configure is called.
     */
    private int codeLength = 8;
    private long sessionTimeoutMs = 120_000L;

    public AccessGate(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void configure(int codeLength, long sessionTimeoutSeconds) {
        // Clamps the code length to 6..16, so 4 becomes 6 and 20 becomes 16; the timeout is at
        // least 30 seconds, so 10 becomes 30000 ms.
        this.codeLength = Math.max(6, Math.min(16, codeLength));
        this.sessionTimeoutMs = Math.max(30L, sessionTimeoutSeconds) * 1000L;
    }

    public boolean isUnlocked() {
        return unlocked.get();
    }

    public boolean isLocked() {
        return !unlocked.get();
    }

    public Phase phase() {
        // An expired session is cleared first, so its stale phase is never reported.
        purgeIfExpired();
        if (unlocked.get()) {
            return Phase.UNLOCKED;
        }
        Session current = session.get();
        return current == null ? Phase.IDLE : current.phase;
    }

    public boolean requireUnlocked(CommandSender sender, String lockedMessage) {
        if (isUnlocked()) {
            return true;
        }
        sender.sendMessage(lockedMessage);
        return false;
    }

    public Result startConsoleAuthorization(CommandSender sender) {
        if (!(sender instanceof ConsoleCommandSender)) {
            return Result.fail("console-only");
        }
        if (isUnlocked()) {
            return Result.fail("already-unlocked");
        }
        // Any earlier session is replaced, so later steps no longer accept its codes.
        String consoleCode = generateCode();
        Session created = new Session(consoleCode);
        session.set(created);
        plugin.getLogger().warning("========================================");
        plugin.getLogger().warning(" OpProtect console authorization started");
        plugin.getLogger().warning(" Console code: " + consoleCode);
        plugin.getLogger().warning(" Next: /opprotect clientauthorization (in-game)");
        plugin.getLogger().warning("========================================");
        return Result.ok(consoleCode, null, null);
    }

    public Result startClientAuthorization(Player player) {
        purgeIfExpired();
        if (isUnlocked()) {
            return Result.fail("already-unlocked");
        }
        Session current = session.get();
        // CLIENT_READY is accepted as well, so a second request, even from another player,
        // replaces the client code and identity stored in the session.
        if (current == null || (current.phase != Phase.CONSOLE_STARTED && current.phase != Phase.CLIENT_READY)) {
            return Result.fail("need-console-first");
        }
        // This re-checks the session just read, in case it expired after the purge above.
        if (isExpired(current)) {
            session.set(null);
            return Result.fail("expired");
        }
        String clientCode = generateCode();
        current.clientCode = clientCode;
        current.clientUuid = player.getUniqueId();
        current.clientName = player.getName();
        current.phase = Phase.CLIENT_READY;
        // Each successful step resets the inactivity clock, so the timeout limits the gap between
        // steps, not the whole handshake: with 120 s, a link 110 s after this step still succeeds.
        current.touch();
        plugin.getLogger().warning("Client authorization from " + player.getName() + " — waiting for: /opprotect link " + clientCode);
        return Result.ok(current.consoleCode, clientCode, player.getName());
    }

    public Result link(CommandSender sender, String clientCodeInput) {
        if (!(sender instanceof ConsoleCommandSender)) {
            return Result.fail("console-only");
        }
        purgeIfExpired();
        if (isUnlocked()) {
            return Result.fail("already-unlocked");
        }
        Session current = session.get();
        if (current == null || current.phase != Phase.CLIENT_READY) {
            return Result.fail("need-client-first");
        }
        if (isExpired(current)) {
            session.set(null);
            return Result.fail("expired");
        }
        // The input is trimmed and uppercased, so " ab12cd34 " matches AB12CD34; a wrong code
        // leaves the session and its phase unchanged for another attempt.
        if (clientCodeInput == null || !constantTimeEquals(current.clientCode, clientCodeInput.trim().toUpperCase(Locale.ROOT))) {
            return Result.fail("bad-code");
        }
        current.phase = Phase.LINKED;
        current.touch();
        plugin.getLogger().warning("Linked with " + current.clientName + ". Run /opprotect confirm to unlock.");
        return Result.ok(current.consoleCode, current.clientCode, current.clientName);
    }

    public Result confirm(CommandSender sender) {
        if (!(sender instanceof ConsoleCommandSender)) {
            return Result.fail("console-only");
        }
        purgeIfExpired();
        Session current = session.get();
        if (current == null || current.phase != Phase.LINKED) {
            return Result.fail("need-link-first");
        }
        if (isExpired(current)) {
            session.set(null);
            return Result.fail("expired");
        }
        unlocked.set(true);
        // The session is cleared after unlocking, so a repeated confirm fails with
        // need-link-first.
        session.set(null);
        plugin.getLogger().warning("OpProtect config access UNLOCKED. Use /opprotect lock when finished.");
        return Result.ok(null, null, current.clientName);
    }

    public Result lock(CommandSender sender) {
        boolean fromConsole = sender instanceof ConsoleCommandSender;
        // Players need opprotect.admin; other non-console senders, such as command blocks, get
        // console-only.
        boolean fromAdminPlayer = sender instanceof Player && sender.hasPermission("opprotect.admin");
        if (!fromConsole && !fromAdminPlayer) {
            return Result.fail(sender instanceof Player ? "no-permission" : "console-only");
        }
        // A player cannot lock an already locked gate. The console can, and that still clears any
        // pending session below before reporting already-locked.
        if (!fromConsole && isLocked()) {
            return Result.fail("already-locked");
        }
        // getAndSet reads and clears the flag in one atomic step, so only one of two concurrent
        // lock calls reports success.
        boolean wasUnlocked = unlocked.getAndSet(false);
        session.set(null);
        if (!wasUnlocked) {
            return Result.fail("already-locked");
        }
        plugin.getLogger().warning("OpProtect config access LOCKED.");
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("opprotect.notify"))
                .forEach(p -> p.sendMessage("§8[§cOpProtect§8] §cConfig access has been locked."));
        return Result.ok(null, null, null);
    }

    /**
     * Clears the flag and the session without checking the sender, logging or notifying anyone.
     */
    public void forceLock() {
        unlocked.set(false);
        session.set(null);
    }

    private void purgeIfExpired() {
        Session current = session.get();
        if (current != null && isExpired(current)) {
            // compareAndSet clears only the session that was checked, so a session started
            // meanwhile by another call is kept.
            session.compareAndSet(current, null);
            plugin.getLogger().warning("OpProtect authorization session expired.");
        }
    }

    private boolean isExpired(Session current) {
        // The comparison is strictly greater, so a session exactly sessionTimeoutMs old is still
        // valid.
        return System.currentTimeMillis() - current.lastActivityMs > sessionTimeoutMs;
    }

    private String generateCode() {
        char[] chars = new char[codeLength];
        for (int i = 0; i < codeLength; i++) {
            chars[i] = CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)];
        }
        return new String(chars);
    }

    /**
     * Both sides are uppercased and a length mismatch returns at once. Equal-length strings are
     * compared at every position by OR-ing the XOR of each character pair, so the loop does not
     * stop at the first difference.
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String left = a.toUpperCase(Locale.ROOT);
        String right = b.toUpperCase(Locale.ROOT);
        if (left.length() != right.length()) {
            return false;
        }
        int result = 0;
        for (int i = 0; i < left.length(); i++) {
            result |= left.charAt(i) ^ right.charAt(i);
        }
        return result == 0;
    }

    /**
     * The outcome of a gate operation: on success only the codes and name relevant to that step
     * are set, and on failure only errorKey is set, with a short key such as "bad-code".
     */
    public static final class Result {
        private final boolean success;
        private final String errorKey;
        private final String consoleCode;
        private final String clientCode;
        private final String playerName;

        private Result(boolean success, String errorKey, String consoleCode, String clientCode, String playerName) {
            this.success = success;
            this.errorKey = errorKey;
            this.consoleCode = consoleCode;
            this.clientCode = clientCode;
            this.playerName = playerName;
        }

        public static Result ok(String consoleCode, String clientCode, String playerName) {
            return new Result(true, null, consoleCode, clientCode, playerName);
        }

        public static Result fail(String errorKey) {
            return new Result(false, errorKey, null, null, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public String errorKey() {
            return errorKey;
        }

        public String consoleCode() {
            return consoleCode;
        }

        public String clientCode() {
            return clientCode;
        }

        public String playerName() {
            return playerName;
        }
    }

    private static final class Session {
        private final String consoleCode;
        private Phase phase = Phase.CONSOLE_STARTED;
        private String clientCode;
        private UUID clientUuid;
        private String clientName;
        /**
         * Starts at creation time and moves forward through touch() after each successful step.
         */
        private long lastActivityMs = System.currentTimeMillis();

        private Session(String consoleCode) {
            this.consoleCode = consoleCode;
        }

        private void touch() {
            lastActivityMs = System.currentTimeMillis();
        }
    }
}
