// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The text screen of the stand-in: reads console action lines and prints what players would see,
 * their messages, the views they open (again whenever the top inventory changes) and the server
 * log.
 */
final class Console {

    private record Shown(InventoryView view, String text) {
    }

    private final PrintStream out;
    private final Map<StandInPlayer, Shown> shown = new ConcurrentHashMap<>();

    Console(final PrintStream out) {
        this.out = out;
    }

    static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** MATERIAL xAMOUNT "name" lore: a | b {pdc key=value}, each part only where present. */
    static String describe(final ItemStack item) {
        final StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        final ItemMeta meta = item.getItemMeta();
        if (meta == null) return sb.toString();
        if (meta.displayName() != null) sb.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta.lore() != null) {
            sb.append(" lore: ").append(meta.lore().stream().map(Console::plain).collect(Collectors.joining(" | ")));
        }
        if (!((StandInPersistentDataContainer) meta.getPersistentDataContainer()).isEmpty()) {
            sb.append(" {pdc ").append(meta.getPersistentDataContainer()).append('}');
        }
        return sb.toString();
    }

    void print(final String line) {
        out.println(line);
    }

    void flush() {
        out.flush();
    }

    void log(final LogRecord record, final String text) {
        out.println("[" + record.getLoggerName() + "] " + record.getLevel() + " " + text);
        if (record.getThrown() != null) record.getThrown().printStackTrace(out);
    }

    /** Prints the slots of an inventory that hold something other than a blank-named filler. */
    private static String slots(final Inventory inventory) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inventory.getSize(); i++) {
            final ItemStack item = inventory.getItem(i);
            if (item == null || isFiller(item)) continue;
            sb.append("\n  ").append(i).append(": ").append(describe(item));
        }
        return sb.toString();
    }

    private static boolean isFiller(final ItemStack item) {
        final ItemMeta meta = item.getItemMeta();
        return meta != null && meta.displayName() != null && plain(meta.displayName()).isBlank();
    }

    void printInventory(final StandInPlayer player) {
        final ItemStack cursor = player.getItemOnCursor();
        print("[" + player.getName() + "] inventory:" + slots(player.getInventory())
                + (cursor.getType().isAir() ? "" : "\n  cursor: " + describe(cursor)));
    }

    /** Prints each open view that is new or whose top inventory changed since it was printed. */
    void flushViews(final List<StandInPlayer> players) {
        shown.keySet().retainAll(players);
        for (StandInPlayer player : players) {
            final InventoryView view = player.getOpenInventory();
            final Shown last = shown.get(player);
            if (view.getTopInventory() == player.getInventory()) {
                if (last != null) print("[" + player.getName() + "] closed " + plain(last.view.title()));
                shown.remove(player);
                continue;
            }
            final String text = "[" + player.getName() + "] view: " + plain(view.title()) + slots(view.getTopInventory());
            if (last == null || last.view != view || !last.text.equals(text)) {
                print(text);
                shown.put(player, new Shown(view, text));
            }
        }
    }

    /** The open view is printed again at the next flush. */
    void resend(final StandInPlayer player) {
        shown.computeIfPresent(player, (p, s) -> new Shown(s.view, ""));
    }

    /**
     * Runs one action line: join NAME [op], NAME /command args, NAME say TEXT, NAME click SLOT
     * [left|right|middle], NAME rename TEXT, NAME close, NAME give MATERIAL [AMOUNT], NAME inv,
     * NAME quit, /command (as the console), stop.
     */
    void run(final StandInServer server, final String input) {
        final String line = input.trim();
        if (line.isEmpty()) return;
        if (line.equals("stop")) {
            server.stop();
            return;
        }
        if (line.startsWith("/")) {
            server.consoleCommand(line.substring(1));
            return;
        }
        final String[] words = line.split("\\s+");
        if (words[0].equals("join") && words.length >= 2) {
            server.join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            return;
        }
        final StandInPlayer player = server.player(words[0]);
        if (player == null) {
            print("No player " + words[0] + " online (join NAME [op] first)");
            return;
        }
        final String rest = line.substring(words[0].length()).trim();
        final String text = words.length > 1 ? rest.substring(words[1].length()).trim() : "";
        final String action = words.length > 1 ? words[1] : "";
        try {
            if (rest.startsWith("/")) server.command(player, rest);
            else if (action.equals("say")) server.chat(player, text);
            else if (action.equals("click") && words.length >= 3) {
                server.click(player, Integer.parseInt(words[2]), words.length > 3 ? clickType(words[3]) : ClickType.LEFT);
            } else if (action.equals("rename")) server.rename(player, text);
            else if (action.equals("close")) server.close(player);
            else if (action.equals("give") && words.length >= 3) {
                final Material material = Material.matchMaterial(words[2]);
                if (material == null) print("Unknown material " + words[2]);
                else server.give(player, material, words.length > 3 ? Integer.parseInt(words[3]) : 1);
            } else if (action.equals("inv")) printInventory(player);
            else if (action.equals("quit")) server.quit(player);
            else print("Unknown action: " + line + " (try: /command, say, click, rename, close, give, inv, quit)");
        } catch (IllegalArgumentException e) {
            print("Bad action " + line + ": " + e.getMessage());
        }
        flushViews(server.players());
    }

    private static ClickType clickType(final String word) {
        return switch (word.toLowerCase()) {
            case "right" -> ClickType.RIGHT;
            case "middle" -> ClickType.MIDDLE;
            case "left" -> ClickType.LEFT;
            default -> throw new IllegalArgumentException("Unknown click " + word + " (left, right or middle)");
        };
    }
}
