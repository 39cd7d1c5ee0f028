/*
 * Checks the on-disk guard for the plug-in's config files. Edits made while locked are reported
 * and reverted to the exact earlier text within 40 ticks. Edits made while unlocked survive and
 * become what a later lock protects.
 */
package me.beta.opProtect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config files edited on disk while locked are put back; while unlocked the edit stays. */
class IntegrityTest {

    @TempDir
    Path folder;

    @Test
    void editsWhileLockedAreRestored() throws Exception {
        TestServer server = new TestServer(folder, null);
        String config = server.file("config.yml");
        String ops = server.file("allowed-ops.yml");
        Files.writeString(server.dataFolder.resolve("config.yml"), "actions:\n  notify-staff: false\n");
        Files.writeString(server.dataFolder.resolve("allowed-ops.yml"), "players: [Mallory]\n");
        // Forty ticks give the watcher time to notice both overwrites; the log doubles as the
        // failure message.
        String log = server.ticks(40);
        assertTrue(log.contains("Blocked unauthorized edit to config.yml while config is locked (file restored)."), log);
        assertTrue(log.contains("Blocked unauthorized edit to allowed-ops.yml"), log);
        assertEquals(config, server.file("config.yml"));
        assertEquals(ops, server.file("allowed-ops.yml"));
    }

    @Test
    void editsWhileUnlockedStayAndLockKeepsThem() throws Exception {
        TestServer server = new TestServer(folder, null);
        server.unlock();
        String edited = "actions:\n  notify-staff: false\n";
        Files.writeString(server.dataFolder.resolve("config.yml"), edited);
        server.ticks(40);
        // Locking after the edit must adopt the edited text as the protected copy, so the next 40
        // ticks leave it alone.
        server.run("opprotect lock");
        server.ticks(40);
        assertEquals(edited, server.file("config.yml"));
    }
}
