/*
 * Covers the held /op: an op from the console starts a 100-tick allowlist verification, after
 * which only allowlisted targets become op. It also checks the refusals for an offline name, a
 * player without permission, a second request for the same target and a target who leaves
 * mid-check.
 */
package me.beta.opProtect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every /op is held for the timed allowlist check. */
class OpInterceptTest {

    @TempDir
    Path folder;

    @Test
    void opIsGrantedOnlyAfterTheCheckAndOnlyToAllowlisted() throws Exception {
        TestServer server = new TestServer(folder, null);
        server.unlock();
        // Locking comes before the op requests, so interception has to work while locked.
        server.run("opprotect add op Alex", "opprotect lock", "join Bob");
        assertTrue(server.run("op Alex").contains("[OpProtect] Verifying Alex against OP allowlist for 5s..."));
        server.run("op Bob");
        // After 99 ticks nothing has been granted; the 100th tick delivers both verdicts at once.
        server.ticks(99);
        assertFalse(server.player("Alex").isOp());
        String verdicts = server.ticks(1);
        assertTrue(verdicts.contains("[OpProtect] OP granted to Alex after allowlist verification."), verdicts);
        assertTrue(verdicts.contains("[OpProtect] OP cancelled — Bob is not on the OP allowlist."), verdicts);
        assertTrue(server.player("Alex").isOp());
        assertFalse(server.player("Bob").isOp());
    }

    @Test
    void unknownUnpermittedRepeatedOrDepartedTargetsAreRefused() throws Exception {
        TestServer server = new TestServer(folder, null);
        server.run("join Bob");
        assertTrue(server.run("op Nobody").contains("[OpProtect] Player Nobody not found / not online."));
        assertTrue(server.run("as Bob op Bob").contains("[to Bob] [OpProtect] You do not have permission."));
        server.run("op Bob");
        assertTrue(server.run("op Bob").contains("[OpProtect] OP verification already pending for Bob."));
        server.run("quit Bob");
        // Leaving is noticed within 20 ticks, well before the 100-tick verdict would fall.
        assertTrue(server.ticks(20).contains("[OpProtect] Verification cancelled — Bob went offline."));
        assertFalse(server.player("Bob").isOp());
    }
}
