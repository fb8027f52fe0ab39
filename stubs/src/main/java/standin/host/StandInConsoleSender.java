// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

/** The console as a command sender; what it is told is printed as "[console] text". */
public final class StandInConsoleSender implements ConsoleCommandSender {

    private final Console console;
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    StandInConsoleSender(final Console console) {
        this.console = console;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(final Component message) {
        messages.add(message);
        console.print("[console] " + Console.plain(message));
    }

    @Override
    public void sendMessage(final String message) {
        sendMessage(Component.text(message));
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(final boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }

    public List<String> plainMessages() {
        return messages.stream().map(Console::plain).toList();
    }
}
