// Stand-in server: the console command sender; not the real Paper server.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The console: has every permission, logs what it is sent and keeps it as plain text. */
public final class ConsoleSender implements CommandSender {
    private final StandInServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    ConsoleSender(final StandInServer server) {
        this.server = server;
    }

    /** Plain text of every message sent to the console so far. */
    public List<String> received() {
        return received;
    }

    @Override
    public void sendMessage(final Component message) {
        final String line = PlainTextComponentSerializer.plainText().serialize(message);
        received.add(line);
        server.getLogger().info(line);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public Component name() {
        return Component.text(getName());
    }

    @Override
    public boolean hasPermission(final String permission) {
        // Every permission is granted, even one declared with default false, which Bukkit's
        // console lacks.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(final boolean value) {
        throw new UnsupportedOperationException("The console is always op");
    }
}
