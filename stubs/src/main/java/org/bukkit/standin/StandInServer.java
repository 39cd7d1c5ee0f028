// Stand-in for a Minecraft server running the Bukkit API, not the real server: it loads the plug-in
// from its plugin.yml, ticks the scheduler 20 times a second, fires the plug-in's events and takes
// console lines from standard input. Only what OpProtect calls, and the console controls the README names.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new Console();
    /** Every player that joined during this run, by lower-case name; they keep op and game mode across quit and join. */
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private JavaPlugin plugin;
    private String pluginName;
    private boolean running;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Runs the server in the folder named by the first argument until {@code stop} or the end of standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ex) {
                System.out.println("[SEVERE] Console closed: " + ex.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.enable();
        while (server.running) {
            long nextTick = System.currentTimeMillis() + 50L;
            try {
                for (String line = lines.poll(); line != null && server.running; line = lines.poll()) {
                    server.dispatch(line);
                }
                if (server.running) {
                    server.tick();
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace(System.out);
            }
            Thread.sleep(Math.max(0L, nextTick - System.currentTimeMillis()));
        }
    }

    /** Reads plugin.yml from the classpath, creates the main class and calls onEnable. */
    @SuppressWarnings("unchecked")
    public void enable() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        pluginName = String.valueOf(description.get("name"));
        Map<String, Object> declaredCommands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        // Only each command's own label is registered here; Bukkit also registers the aliases from
        // plugin.yml and refuses the command to a sender lacking its declared permission.
        declaredCommands.keySet().forEach(label -> commands.put(label.toLowerCase(Locale.ROOT), new PluginCommand()));
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, spec) -> permissionDefaults.put(node, String.valueOf(spec.getOrDefault("default", "op")).toLowerCase(Locale.ROOT)));

        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.initialize(this, new File(folder, "plugins/" + pluginName), createLogger(), commands);
        running = true;
        plugin.onEnable();
    }

    public void disable() {
        running = false;
        plugin.onDisable();
    }

    public void tick() {
        scheduler.tick();
    }

    /** Handles one console line: a stand-in control or a console command. */
    public void dispatch(String line) {
        String text = line.stripLeading();
        String[] words = text.split(" +", 3);
        String control = words[0].toLowerCase(Locale.ROOT);
        if (control.equals("stop")) {
            disable();
        } else if (control.equals("players")) {
            getOnlinePlayers().forEach(player ->
                    out.println(player.getName() + ": op " + (player.isOp() ? "yes" : "no") + ", " + player.getGameMode()));
        } else if (control.equals("complete")) {
            complete(console, text.substring(words[0].length()));
        } else if (control.equals("join") && words.length > 1) {
            join(words[1]);
        } else if (control.equals("quit") && words.length > 1) {
            quit(words[1]);
        } else if (control.equals("as") && words.length > 2) {
            playerCommand(words[1], words[2]);
        } else if (!text.isBlank()) {
            ServerCommandEvent event = new ServerCommandEvent(console, text.strip());
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                perform(console, event.getCommand());
            }
        }
    }

    private void join(String name) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                key -> new StandInPlayer(name, offlineUuid(name)));
        if (player.online) {
            return;
        }
        player.online = true;
        out.println(player.name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        player.playedBefore = true;
    }

    private void quit(String name) {
        StandInPlayer player = online(name);
        if (player != null) {
            // Leaving fires no quit event in this stub, whereas Bukkit calls PlayerQuitEvent.
            player.online = false;
            out.println(player.name + " left the game");
        }
    }

    private void playerCommand(String name, String commandLine) {
        StandInPlayer player = online(name);
        if (player == null) {
            return;
        }
        if (commandLine.startsWith("complete ")) {
            complete(player, commandLine.substring("complete ".length()));
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + commandLine.strip());
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            perform(player, event.getMessage().substring(1));
        }
    }

    /** Runs the plug-in's command under its plugin.yml label, or one of the server's own op, deop and gamemode. */
    private void perform(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            // The executor's return value is ignored here; Bukkit sends the command's usage text
            // when it returns false.
            command.getExecutor().onCommand(sender, command, label, args);
            return;
        }
        if (!List.of("op", "deop", "gamemode").contains(label)) {
            sender.sendMessage("Unknown command");
            return;
        }
        if (!sender.isOp()) {
            sender.sendMessage("You do not have permission to use this command.");
            return;
        }
        Player target = args.length == 0 ? null : getPlayerExact(args[args.length - 1]);
        if (target == null) {
            sender.sendMessage("No player was found");
        } else if (label.equals("gamemode")) {
            // Both a mode and a name are required here, while the vanilla command lets a player
            // leave out the target to change their own mode.
            GameMode mode = Arrays.stream(GameMode.values())
                    .filter(candidate -> args.length == 2 && candidate.name().equalsIgnoreCase(args[0]))
                    .findFirst().orElse(null);
            if (mode == null) {
                sender.sendMessage("Usage: gamemode <survival|creative|adventure|spectator> <name>");
                return;
            }
            target.setGameMode(mode);
            sender.sendMessage("Set " + target.getName() + "'s game mode to " + mode);
        } else {
            target.setOp(label.equals("op"));
            sender.sendMessage("Made " + target.getName() + (label.equals("op") ? " a server operator" : " no longer a server operator"));
        }
    }

    /** Prints what the command's TabCompleter returns; a trailing space starts an empty last argument. */
    private void complete(CommandSender sender, String partial) {
        String[] words = partial.stripLeading().split(" +", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // A command without a TabCompleter gives an empty list here; Bukkit falls back to an
        // executor that is also a TabCompleter, then to online player names.
        List<String> options = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        out.println(options);
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.online) {
            out.println(name + " is not online");
            return null;
        }
        return player;
    }

    private Logger createLogger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + pluginName + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String stripColor(String text) {
        return text.replaceAll("(?i)\u00A7[0-9a-fk-orx]", "");
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new StandInPlayer(name, offlineUuid(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.uuid.equals(uuid)).findFirst()
                .orElseGet(() -> new StandInPlayer(null, uuid));
    }

    /** The console has every permission; its messages print without colour codes. */
    private final class Console implements ConsoleCommandSender {

        @Override
        public void sendMessage(String message) {
            out.println(stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }

    /** A player has a permission as its plugin.yml default says; one that no plugin.yml declares only while op. */
    private final class StandInPlayer implements Player {

        private final String name;
        private final UUID uuid;
        private boolean online;
        private boolean playedBefore;
        private boolean op;
        private GameMode gameMode = GameMode.SURVIVAL;

        private StandInPlayer(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean hasPlayedBefore() {
            return playedBefore;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public void setOp(boolean value) {
            // Op lives only in memory for this run; a Bukkit server also writes it to its ops file
            // so it survives a restart.
            op = value;
        }

        @Override
        public GameMode getGameMode() {
            return gameMode;
        }

        @Override
        public void setGameMode(GameMode mode) {
            // The event fires before the change and cannot stop it in this stub; on Bukkit the
            // event is cancellable, and a cancelled one leaves the mode unchanged.
            pluginManager.callEvent(new PlayerGameModeChangeEvent(this));
            gameMode = mode;
        }

        @Override
        public boolean hasPermission(String permission) {
            String byDefault = permissionDefaults.getOrDefault(permission, "op");
            // Only the spellings true, op and not op count here, and child permissions are not
            // granted; Bukkit also accepts aliases such as notop and !op and grants children
            // declared under a parent.
            return byDefault.equals("true") || (byDefault.equals("op") && op) || (byDefault.equals("not op") && !op);
        }

        @Override
        public void sendMessage(String message) {
            out.println("[to " + name + "] " + stripColor(message));
        }

        @Override
        public void kickPlayer(String reason) {
            // No kick or quit event fires here; Bukkit fires PlayerKickEvent, which can cancel the
            // kick.
            online = false;
            out.println(name + " was kicked: " + stripColor(reason));
        }
    }
}
