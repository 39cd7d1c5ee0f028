/*
 * Tests the enforcement that strips OP and restricted game modes from players who are on neither
 * allowlist. Most tests turn /op interception off so that op is granted at once, then show which
 * trigger takes it away: the check command, a join, a watched command or deop, the periodic scan,
 * or a game-mode change. The last test shows the two implies options letting each list stand in
 * for the other.
 */
package me.beta.opProtect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OP and game-mode enforcement: the check command, join, the periodic scan, watched commands, game-mode changes. */
class ProtectionTest {

    /** With /op interception off, the server's own op command gives OP at once, as a plug-in or a console mistake would. */
    private static final String DIRECT_OP = "op-command:\n  intercept: false\n";

    @TempDir
    Path folder;

    @Test
    void checkDeopsUnauthorizedOpsAndNotifiesStaff() throws Exception {
        TestServer server = new TestServer(folder, DIRECT_OP + "checks:\n  interval-ms: 0\n");
        server.unlock();
        server.run("opprotect add op Alex", "op Alex", "join Bob", "op Bob");
        String check = server.run("opprotect check");
        assertTrue(check.contains("[OpProtect] Enforcement run finished."), check);
        // Alex is an online op, so he receives the staff notice about Bob.
        assertTrue(check.contains("[to Alex] [OpProtect] Removed unauthorized OP from Bob."), check);
        assertFalse(server.player("Bob").isOp());
        assertTrue(server.player("Alex").isOp());
        // A second run finds nothing left to remove.
        assertTrue(server.run("opprotect check").contains("[OpProtect] No unauthorized OP / gamemode online."));
    }

    @Test
    void unauthorizedOpIsRemovedOnJoinByTheScanAndAfterWatchedCommands() throws Exception {
        // lp is listed as a watched command, while the scan keeps its default interval.
        TestServer server = new TestServer(folder, DIRECT_OP + "checks:\n  watch-commands: [lp]\n");
        // Bob rejoins as an op, and the join check removes it on the next tick.
        server.run("join Bob", "op Bob", "quit Bob", "join Bob");
        server.ticks(1);
        assertFalse(server.player("Bob").isOp(), "on join");

        server.run("op Bob");
        server.ticks(1);
        // One tick without any trigger leaves the op in place.
        assertTrue(server.player("Bob").isOp());
        server.run("lp user Bob");
        server.ticks(1);
        assertFalse(server.player("Bob").isOp(), "after a watched command");

        // A deop line counts as a trigger even when its target is unknown.
        server.run("op Bob", "deop Nobody");
        server.ticks(1);
        assertFalse(server.player("Bob").isOp(), "after a deop command");

        // After twenty idle ticks, a fresh op with no trigger can only be removed by the periodic
        // scan within the next 60 ticks.
        server.ticks(20);
        server.run("op Bob");
        assertTrue(server.ticks(60).contains("Removed unauthorized OP from Bob"));
        assertFalse(server.player("Bob").isOp(), "by the scan");
    }

    @Test
    void restrictedGameModeIsResetUnlessAllowlisted() throws Exception {
        TestServer server = new TestServer(folder, null);
        server.unlock();
        server.run("opprotect add gamemode Alex", "join Bob", "gamemode creative Alex", "gamemode creative Bob");
        assertTrue(server.ticks(1).contains("Set Bob from CREATIVE to SURVIVAL (not allowlisted)"));
        assertEquals(GameMode.SURVIVAL, server.player("Bob").getGameMode());
        assertEquals(GameMode.CREATIVE, server.player("Alex").getGameMode());
        // Adventure is not a restricted mode, so Bob keeps it.
        server.run("gamemode adventure Bob");
        server.ticks(1);
        assertEquals(GameMode.ADVENTURE, server.player("Bob").getGameMode());
    }

    @Test
    void oneListCountsForTheOtherWhenConfigured() throws Exception {
        // With both implies options on, Alex's op entry covers creative mode, and Bob's gamemode
        // entry lets him keep OP through a check.
        TestServer server = new TestServer(folder, DIRECT_OP
                + "allowlists:\n  op-implies-gamemode: true\n  gamemode-implies-op: true\n");
        server.unlock();
        server.run("join Bob", "opprotect add op Alex", "opprotect add gamemode Bob",
                "gamemode creative Alex", "op Bob", "opprotect check");
        server.ticks(1);
        assertEquals(GameMode.CREATIVE, server.player("Alex").getGameMode());
        assertTrue(server.player("Bob").isOp());
    }
}
