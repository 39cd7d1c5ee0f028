package me.beta.opProtect;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.standin.StandInServer;

/** The stand-in server with the real plugin.yml and OpProtect, in a temporary folder: console lines in, ticks advanced. */
final class TestServer {

    final Path dataFolder;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final StandInServer server;
    private int read;

    /** Starts the server; a non-null config is written as config.yml before the plug-in is enabled. */
    TestServer(Path folder, String config) throws Exception {
        // The plug-in's data folder lies under plugins/OpProtect in the server root.
        dataFolder = folder.resolve("plugins/OpProtect");
        if (config != null) {
            Files.createDirectories(dataFolder);
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
        // All server output, including messages to players, is captured in bytes for output() to
        // slice.
        server = new StandInServer(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        server.enable();
        // Startup output is discarded so the first run() returns only what the commands printed.
        output();
    }

    /** Types the console lines and returns what the server printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            server.dispatch(line);
        }
        return output();
    }

    /**
     * Advances the server by count ticks and returns what was printed during them.
     */
    String ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return output();
    }

    Player player(String name) {
        // This relies on getOfflinePlayer returning the Player object even after the player left,
        // as the kick test needs.
        return (Player) Bukkit.getOfflinePlayer(name);
    }

    String file(String name) throws Exception {
        return Files.readString(dataFolder.resolve(name));
    }

    /** consoleauthorization, clientauthorization by Alex, link with Alex's code, confirm. */
    String unlock() {
        run("opprotect consoleauthorization", "join Alex");
        // The code is read from the player's reply; \w+ stops at the first non-word character.
        Matcher code = Pattern.compile("client code: (\\w+)").matcher(run("as Alex opprotect clientauthorization"));
        // No code means the player step was refused. Failing here avoids linking with nothing.
        if (!code.find()) {
            throw new AssertionError("no client code");
        }
        // Only the output of link and confirm is returned.
        return run("opprotect link " + code.group(1), "opprotect confirm");
    }

    private String output() {
        // The whole buffer is decoded each time, and read counts decoded chars, not bytes. An em
        // dash is three bytes but one char, so a byte count would cut the next slice short.
        String all = bytes.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }
}
