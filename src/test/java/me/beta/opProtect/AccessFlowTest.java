/*
 * Drives the two-sided unlock handshake and the lock command by typing console lines into a fresh
 * server and reading back its replies. Unlocking takes four steps in order: consoleauthorization
 * at the console, clientauthorization from a joined player, link with the code that player was
 * shown, then confirm.
 */
package me.beta.opProtect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Unlock (console and player together) and lock. */
class AccessFlowTest {

    /**
     * JUnit gives each test its own empty folder, so every server starts locked with the default
     * config.
     */
    @TempDir
    Path folder;

    @Test
    void consoleAndPlayerTogetherUnlock() throws Exception {
        TestServer server = new TestServer(folder, null);
        String unlock = server.unlock();
        // unlock returns only what link and confirm printed, so both replies must be in this
        // string, which also serves as the failure message.
        assertTrue(unlock.contains("[OpProtect] Linked with Alex. Run /opprotect confirm."), unlock);
        assertTrue(unlock.contains("[OpProtect] Config access UNLOCKED."), unlock);
        assertTrue(server.run("opprotect status").contains("Status: UNLOCKED"));
    }

    @Test
    void stepsOutOfOrderOrFromTheWrongSideAreRefused() throws Exception {
        TestServer server = new TestServer(folder, null);
        server.run("join Alex");
        // The client step is refused while no console step has been started.
        assertTrue(server.run("as Alex opprotect clientauthorization").contains("[to Alex] [OpProtect] Start with consoleauthorization first."));
        assertTrue(server.run("as Alex opprotect consoleauthorization").contains("[to Alex] [OpProtect] This step must be run from the server console."));
        server.run("opprotect consoleauthorization", "as Alex opprotect clientauthorization");
        assertTrue(server.run("opprotect confirm").contains("[OpProtect] Link the client code first."));
        assertTrue(server.run("opprotect link WRONGCODE").contains("[OpProtect] Invalid client code."));
        // A player running link gets the console-only reply rather than the invalid-code one, so
        // the sender check comes before the code check.
        assertTrue(server.run("as Alex opprotect link WRONGCODE").contains("[to Alex] [OpProtect] This step must be run from the server console."));
        assertTrue(server.run("opprotect status").contains("Status: LOCKED"));
    }

    @Test
    void consoleOrAdminPlayerLocks() throws Exception {
        TestServer server = new TestServer(folder, null);
        server.unlock();
        String lock = server.run("opprotect lock");
        assertTrue(lock.contains("Config locked — protecting: config.yml, allowed-ops.yml, allowed-gamemode.yml"), lock);
        assertTrue(lock.contains("[OpProtect] Config access LOCKED."), lock);
        assertTrue(server.run("opprotect lock").contains("[OpProtect] Config is already locked."));

        server.unlock();
        assertTrue(server.run("as Alex opprotect lock").contains("[to Alex] [OpProtect] You do not have permission."));
        server.run("opprotect add op Alex", "op Alex");
        // Alex's /op is held for the 100-tick verification before he counts as an op who may lock.
        server.ticks(100);
        assertTrue(server.run("as Alex opprotect lock").contains("[to Alex] [OpProtect] Config access LOCKED."));
        assertTrue(server.run("opprotect status").contains("Status: LOCKED"));
    }
}
