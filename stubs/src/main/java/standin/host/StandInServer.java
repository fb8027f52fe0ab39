// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: loads a plug-in, keeps players, commands, events and the scheduler, and
 * takes player actions from tests or, through {@link #main}, from standard input.
 */
public final class StandInServer implements Server {

    private final Path root;
    private final Console console;
    private final List<LogRecord> logs = new CopyOnWriteArrayList<>();
    private final Logger log;
    private final StandInScheduler scheduler;
    private final JavaPluginLoader loader = new JavaPluginLoader(this);
    private final StandInPluginManager pluginManager;
    private final StandInWorld world;
    private final StandInConsoleSender consoleSender;
    /** By lower-cased label: name, alias, and prefix:name for each. */
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private volatile boolean running = true;

    /** @param root the server folder; plug-ins keep their data in root/plugins/NAME/ */
    public StandInServer(final Path root, final PrintStream out) {
        this.root = root;
        this.console = new Console(out);
        this.log = logger("Server");
        this.scheduler = new StandInScheduler(log);
        this.pluginManager = new StandInPluginManager(loader, scheduler, log);
        this.world = new StandInWorld("world", console);
        this.consoleSender = new StandInConsoleSender(console);
        registerServerCommands();
        Bukkit.setServer(this);
    }

    /** A logger whose records the server keeps and prints as "[name] LEVEL message". */
    private Logger logger(final String name) {
        final Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(final LogRecord record) {
                logs.add(record);
                console.log(record, formatter.formatMessage(record));
            }

            @Override
            public void flush() {
                console.flush();
            }

            @Override
            public void close() {
                flush();
            }
        });
        return logger;
    }

    // ---- Plug-ins ----

    /** Loads the plug-in jar and enables it. */
    public JavaPlugin load(final Path jar) throws IOException, ReflectiveOperationException {
        final URLClassLoader classLoader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader()) {
            // Like Paper's plug-in class loader, the jar's own resources come first.
            @Override
            public URL getResource(final String name) {
                final URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        };
        return enable(classLoader);
    }

    /** Loads the plug-in whose plugin.yml, classes and resources are on the class path (tests). */
    public JavaPlugin loadFromClasspath() throws IOException, ReflectiveOperationException {
        return enable(getClass().getClassLoader());
    }

    private JavaPlugin enable(final ClassLoader classLoader) throws IOException, ReflectiveOperationException {
        final URL yml = classLoader.getResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml");
        final PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        final File dataFolder = root.resolve("plugins").resolve(description.getName()).toFile();
        final JavaPlugin plugin = loader.loadPlugin(description, dataFolder, classLoader, logger(description.getName()));
        final String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
        description.getCommands().forEach((name, entries) -> {
            final PluginCommand command = new PluginCommand(name, plugin);
            if (entries.get("usage") != null) command.setUsage(entries.get("usage").toString());
            final Object aliases = entries.get("aliases");
            command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(aliases.toString()));
            for (String label : concat(name, command.getAliases())) {
                commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                commands.put(prefix + label.toLowerCase(Locale.ROOT), command);
            }
        });
        plugins.add(plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    private static List<String> concat(final String first, final List<String> rest) {
        final List<String> all = new ArrayList<>(List.of(first));
        all.addAll(rest);
        return all;
    }

    // ---- Players ----

    /** A player joins (UUID from the name, as offline mode gives it); fires PlayerJoinEvent. */
    public StandInPlayer join(final String name, final boolean op) {
        final StandInPlayer existing = player(name);
        if (existing != null) return existing;
        final StandInPlayer player = new StandInPlayer(this, name, op);
        synchronized (online) {
            online.put(name.toLowerCase(Locale.ROOT), player);
        }
        final PlayerJoinEvent event = callEvent(new PlayerJoinEvent(player, Component.text(name + " joined the game")));
        if (event.joinMessage() != null) console.print(Console.plain(event.joinMessage()));
        return player;
    }

    /** The online player with the name (any case), or null. */
    public StandInPlayer player(final String name) {
        synchronized (online) {
            return online.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public List<StandInPlayer> players() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    /** Fires PlayerQuitEvent, closes the player's view and takes them offline. */
    public void quit(final StandInPlayer player) {
        final PlayerQuitEvent event = callEvent(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game")));
        player.closeInventory();
        synchronized (online) {
            online.remove(player.getName().toLowerCase(Locale.ROOT));
        }
        if (event.quitMessage() != null) console.print(Console.plain(event.quitMessage()));
    }

    // ---- Player actions ----

    /** The player types a command line ("/shop mob drops"); it runs unless the preprocess event is cancelled. */
    public void command(final StandInPlayer player, final String line) {
        final PlayerCommandPreprocessEvent event = callEvent(new PlayerCommandPreprocessEvent(player, line));
        if (!event.isCancelled()) dispatch(player, event.getMessage().substring(1));
    }

    /** The console runs a command line, with or without the leading slash. */
    public void consoleCommand(final String line) {
        dispatch(consoleSender, line.startsWith("/") ? line.substring(1) : line);
    }

    private void dispatch(final CommandSender sender, final String line) {
        final String[] args = line.split(" ");
        final String label = args[0].toLowerCase(Locale.ENGLISH);
        final Command command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
            log.log(Level.SEVERE, ex.getMessage(), ex.getCause());
        }
    }

    /** Completions for a partly typed line: command labels, or the command's completions of the last argument. */
    public List<String> tabComplete(final CommandSender sender, final String line) {
        final String typed = line.startsWith("/") ? line.substring(1) : line;
        final int space = typed.indexOf(' ');
        if (space < 0) {
            return commands.keySet().stream().filter(l -> l.startsWith(typed.toLowerCase(Locale.ROOT))).map(l -> "/" + l).toList();
        }
        final String label = typed.substring(0, space).toLowerCase(Locale.ROOT);
        final Command command = commands.get(label);
        return command == null ? List.of() : command.tabComplete(sender, label, typed.substring(space + 1).split(" ", -1));
    }

    /** The player chats; unless AsyncChatEvent is cancelled, everyone gets "&lt;NAME&gt; text". */
    public void chat(final StandInPlayer player, final String text) {
        final AsyncChatEvent event = callEvent(new AsyncChatEvent(true, player, Component.text(text)));
        if (event.isCancelled()) return;
        final Component line = Component.text("<" + player.getName() + "> ").append(event.message());
        players().forEach(p -> p.sendMessage(line));
    }

    /**
     * The player clicks a raw slot of the open view (past the top's size: their own storage);
     * unless InventoryClickEvent is cancelled, the stack moves between the slot and the cursor.
     */
    public void click(final StandInPlayer player, final int rawSlot, final ClickType click) {
        final InventoryClickEvent event = callEvent(new InventoryClickEvent(player.getOpenInventory(), rawSlot, click));
        if (event.isCancelled() || event.getClickedInventory() == null) return;
        if (click.isLeftClick() || click.isRightClick()) {
            player.clickSlot(event.getClickedInventory(), event.getSlot(), click.isRightClick());
        }
    }

    /** The player types into the open anvil's field; fires PrepareAnvilEvent and shows its result in slot 2. */
    public void rename(final StandInPlayer player, final String text) {
        if (!(player.getOpenInventory() instanceof StandInAnvilView view)) {
            console.print(player.getName() + " has no anvil open");
            return;
        }
        view.setRenameText(text);
        final ItemStack first = view.getTopInventory().getFirstItem();
        ItemStack result = null;
        if (first != null && !text.isBlank()) {
            result = first.clone();
            result.editMeta(meta -> meta.displayName(Component.text(text)));
        }
        view.getTopInventory().setResult(callEvent(new PrepareAnvilEvent(view, result)).getResult());
    }

    public void close(final StandInPlayer player) {
        player.closeInventory();
    }

    /** Items gained in play (no command): into the storage, what does not fit drops. */
    public void give(final StandInPlayer player, final Material material, final int amount) {
        player.getInventory().addItem(new ItemStack(material, amount)).values()
                .forEach(s -> world.dropItemNaturally(player.getLocation(), s));
    }

    public <T extends Event> T callEvent(final T event) {
        pluginManager.callEvent(event);
        return event;
    }

    // ---- Time ----

    /** One tick: runs the sync tasks due, then prints views that changed. */
    public void tick() {
        scheduler.tick();
        console.flushViews(players());
    }

    /**
     * Ticks until no one-shot sync task waits and no async task runs (repeating tasks do not
     * count), or the timeout passes; true when that state was reached.
     */
    public boolean runUntilIdle(final long timeoutMs) {
        return await(scheduler::idle, timeoutMs);
    }

    /** Ticks at least once, then until the condition holds or the timeout passes; returns the condition. */
    public boolean await(final BooleanSupplier condition, final long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        tick();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return condition.getAsBoolean();
            tick();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
        return true;
    }

    /** Disables the plug-ins (onDisable) and stops the scheduler. */
    public void stop() {
        if (!running) return;
        running = false;
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disablePlugin(plugins.get(i));
        scheduler.shutdown();
        console.print("Server stopped");
    }

    public boolean isRunning() {
        return running;
    }

    // ---- State for tests ----

    /** Records of the plug-ins' loggers and of the server's own (failed events, tasks, commands). */
    public List<LogRecord> logs() {
        return List.copyOf(logs);
    }

    public StandInWorld world() {
        return world;
    }

    public StandInConsoleSender getConsoleSender() {
        return consoleSender;
    }

    Console console() {
        return console;
    }

    // ---- Server ----

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginCommand getPluginCommand(final String name) {
        return commands.get(name.toLowerCase(Locale.ROOT)) instanceof PluginCommand command ? command : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players();
    }

    @Override
    public Player getPlayer(final UUID id) {
        return players().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public int broadcast(final Component message) {
        final List<StandInPlayer> players = players();
        players.forEach(p -> p.sendMessage(message));
        consoleSender.sendMessage(message);
        return players.size() + 1;
    }

    @Override
    public Inventory createInventory(final InventoryHolder owner, final int size, final Component title) {
        return new StandInInventory(owner, size, title);
    }

    // ---- The server's own commands ----

    private void registerServerCommands() {
        final Command give = new Command("give") {
            @Override
            public boolean execute(final CommandSender sender, final String label, final String[] args) {
                if (!(sender instanceof StandInPlayer player)) {
                    sender.sendMessage("Only a player can receive items");
                    return false;
                }
                final Material material = args.length == 0 ? null : Material.matchMaterial(args[0]);
                if (material == null || material.isAir()) {
                    sender.sendMessage(Component.text("Unknown item: " + (args.length == 0 ? "" : args[0]), NamedTextColor.RED));
                    return false;
                }
                final int amount;
                try {
                    amount = args.length > 1 ? Integer.parseInt(args[1]) : 1;
                } catch (NumberFormatException e) {
                    sender.sendMessage(Component.text("Invalid integer: " + args[1], NamedTextColor.RED));
                    return false;
                }
                give(player, material, amount);
                sender.sendMessage("Gave " + amount + " [" + material + "] to " + player.getName());
                return true;
            }
        };
        final Command gamemode = new Command("gamemode") {
            @Override
            public boolean execute(final CommandSender sender, final String label, final String[] args) {
                if (!(sender instanceof StandInPlayer player)) {
                    sender.sendMessage("Only a player has a game mode");
                    return false;
                }
                final GameMode mode = Arrays.stream(GameMode.values())
                        .filter(m -> args.length > 0 && m.name().equalsIgnoreCase(args[0])).findFirst().orElse(null);
                if (mode == null) {
                    sender.sendMessage(Component.text("Unknown game mode: " + (args.length == 0 ? "" : args[0]), NamedTextColor.RED));
                    return false;
                }
                player.setGameMode(mode);
                if (player.getGameMode() == mode) sender.sendMessage("Set own game mode to " + mode.name().charAt(0)
                        + mode.name().substring(1).toLowerCase(Locale.ROOT) + " Mode");
                return true;
            }
        };
        for (Command command : List.of(give, gamemode)) {
            commands.put(command.getName(), command);
            commands.put("minecraft:" + command.getName(), command);
        }
    }

    // ---- Console ----

    /** Runs one console action line (see {@link Console#run}). */
    public void console(final String line) {
        console.run(this, line);
    }

    /**
     * StandInServer &lt;plugin.jar&gt; [serverDir]: loads the plug-in and runs action lines from
     * standard input on a main thread that ticks every 50 ms. Each line waits until the server is
     * idle (at most 2 s); at the end of input the server keeps running until "stop".
     */
    public static void main(final String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <plugin.jar> [serverDir]");
            System.exit(2);
        }
        final StandInServer server = new StandInServer(Path.of(args.length > 1 ? args[1] : "server"), System.out);
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException e) {
                System.err.println("Console input failed: " + e);
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.load(Path.of(args[0]));
        long lastLine = 0;
        while (server.isRunning()) {
            final long start = System.currentTimeMillis();
            if (server.scheduler.idle() || start - lastLine > 2000) {
                final String line = lines.poll();
                if (line != null) {
                    server.console(line);
                    lastLine = start;
                }
            }
            if (!server.isRunning()) break;
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
        System.exit(0);
    }
}
