/*
 * Exercises the allowlist admin commands, which work only after the unlock handshake, by checking
 * both the printed replies and the YAML files they write. It covers adding by online name or by
 * raw UUID, listing and removing, and refusals while locked or on bad arguments. It also covers a
 * reload that applies a config edited on disk, and tab completion that grows once the server is
 * unlocked.
 */
package me.beta.opProtect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin commands behind the lock: add, list, remove, reload, and tab completion. */
class AllowlistCommandTest {

    /**
     * The UUID expected for Alex; both the written allowlist entry and the list output must carry
     * it.
     */
    private static final String ALEX_UUID = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";
    /**
     * A UUID that belongs to no joined player, used for adding an entry by UUID alone.
     */
    private static final String OTHER_UUID = "11111111-2222-3333-4444-555555555555";

    @TempDir
    Path folder;

    @Test
    void addListAndRemoveWriteTheAllowlists() throws Exception {
        TestServer server = new TestServer(folder, null);
        server.unlock();
        assertTrue(server.run("opprotect add op Alex").contains("[OpProtect] Added Alex to the OP allowlist."));
        // Entries are written in block style as a uuid line followed by an indented name line.
        assertTrue(server.file("allowed-ops.yml").contains("- uuid: " + ALEX_UUID + "\n  name: Alex"));
        server.run("opprotect add gamemode " + OTHER_UUID);
        assertTrue(server.file("allowed-gamemode.yml").contains("uuid: " + OTHER_UUID));

        String list = server.run("opprotect list op");
        assertTrue(list.contains("OP allowlist (1):") && list.contains("- Alex (" + ALEX_UUID + ")"), list);
        assertTrue(server.run("opprotect remove op Alex").contains("[OpProtect] Removed Alex from the OP allowlist."));
        assertFalse(server.file("allowed-ops.yml").contains(ALEX_UUID));
    }

    @Test
    void lockedOrMalformedCommandsAreRefused() throws Exception {
        TestServer server = new TestServer(folder, null);
        // Every admin subcommand is refused before unlock, even the read-only list.
        for (String command : new String[] {"add op Alex", "remove op Alex", "list op", "reload"}) {
            assertTrue(server.run("opprotect " + command).contains("Config is locked."), command);
        }
        server.unlock();
        // A missing target, or an unknown list type such as banana, gives the usage line.
        assertTrue(server.run("opprotect add op").contains("/opprotect add <op|gamemode> <player|uuid>"));
        assertTrue(server.run("opprotect add banana Alex").contains("/opprotect add <op|gamemode> <player|uuid>"));
        server.run("opprotect add op Alex");
        assertTrue(server.run("opprotect add op Alex").contains("Alex is already on that list."));
        assertTrue(server.run("opprotect remove op Bob").contains("Bob is not on that list."));
    }

    @Test
    void withoutNameEntriesAnUnknownNameIsNotFound() throws Exception {
        // With name-only entries off, a name must belong to an online player or be a UUID; Nobody
        // never joined, while Alex is online because unlock joined him.
        TestServer server = new TestServer(folder, "allowlists:\n  allow-name-entries: false\n");
        server.unlock();
        assertTrue(server.run("opprotect add op Nobody").contains("Player not found (must be online or a valid UUID)."));
        assertTrue(server.run("opprotect add op Alex").contains("Added Alex to the OP allowlist."));
    }

    @Test
    void reloadAppliesTheEditedConfig() throws Exception {
        // With interception off, op Bob takes effect at once; the rewritten file keeps these
        // settings and adds the kick action, which only takes hold through reload.
        String config = "op-command:\n  intercept: false\nchecks:\n  interval-ms: 0\n";
        TestServer server = new TestServer(folder, config);
        server.unlock();
        server.run("join Bob", "op Bob");
        Files.writeString(server.dataFolder.resolve("config.yml"), config + "actions:\n  kick-unauthorized-op: true\n");
        assertTrue(server.run("opprotect reload").contains("[OpProtect] Configuration and allowlists reloaded."));
        // One tick after the reload Bob is kicked, and he must end up both de-opped and offline.
        assertTrue(server.ticks(1).contains("Bob was kicked: Unauthorized OP detected."));
        assertFalse(server.player("Bob").isOp() || server.player("Bob").isOnline());
    }

    @Test
    void tabCompletionOffersAdminCommandsOnlyWhileUnlocked() throws Exception {
        TestServer server = new TestServer(folder, null);
        assertEquals("[check, clientauthorization, confirm, consoleauthorization, link, lock, status]\n",
                server.run("complete opprotect "));
        // Argument completion is empty as well while locked.
        assertEquals("[]\n", server.run("complete opprotect add op "));
        server.unlock();
        assertEquals("[add, check, clientauthorization, confirm, consoleauthorization, link, list, lock, reload, remove, status]\n",
                server.run("complete opprotect "));
        server.run("opprotect add op " + OTHER_UUID, "join Bob");
        // After OTHER_UUID is added and Bob joins, the expected order is OTHER_UUID twice, then
        // the online names Alex and Bob.
        assertEquals("[" + OTHER_UUID + ", " + OTHER_UUID + ", Alex, Bob]\n", server.run("complete opprotect add op "));
        // The lowercase prefix b still matches Bob and filters out every other candidate.
        assertEquals("[Bob]\n", server.run("complete opprotect add op b"));
    }
}
