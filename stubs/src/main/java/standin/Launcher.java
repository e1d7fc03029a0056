// Stand-in server implementation (not Paper API): runs a stand-in server from a console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * {@code java -jar standin-server.jar <server folder> [extra plug-in jar or folder...]}: loads the
 * plug-ins (with the stand-in WorldGuard, PlaceholderAPI and Vault), ticks 20 times a second and
 * reads console lines: {@code stop}, {@code join <name>}, {@code quit <name>}, {@code op <name>},
 * {@code as <name> <command>}, {@code papi <name> <text>}; anything else is a console command.
 * End of input stops the server.
 */
public final class Launcher {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Launcher() {
    }

    public static void main(final String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("Usage: java -jar standin-server.jar <server folder> [extra plug-ins...]");
            System.exit(2);
        }
        logToConsole();
        final File[] extra = Arrays.stream(args).skip(1).map(File::new).toArray(File[]::new);
        final StandInServer server = StandIn.start(new File(args[0]), true, extra);
        server.setOutput((player, line) -> System.out.println("[to " + player + "] " + line));

        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                server.getLogger().warning("Console input failed: " + e);
            }
            lines.add("stop");
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.getLogger().info("Done. Type a command, or: join/quit/op <name>, as <name> <command>,"
                + " papi <name> <text>, stop");

        long next = System.nanoTime();
        while (true) {
            // One console line per tick, so a piped script sees the ticks between its lines.
            final String line = lines.poll();
            // The vanilla dedicated server instead runs every queued console line on each tick.
            if (line != null && line.trim().equals("stop")) {
                server.getLogger().info("Stopping the server");
                StandIn.stop(server);
                System.exit(0);
            }
            if (line != null) {
                try {
                    handle(server, line.trim());
                } catch (RuntimeException e) {
                    server.getLogger().log(Level.SEVERE, "Console command failed: " + line, e);
                }
            }
            server.tick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            final long wait = next - System.nanoTime();
            if (wait > 0) {
                TimeUnit.NANOSECONDS.sleep(wait);
            } else {
                next = System.nanoTime();
            }
        }
    }

    private static void handle(final StandInServer server, final String line) {
        if (line.isEmpty()) {
            return;
        }
        final String[] words = line.split(" ", 3);
        final String name = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "join" -> server.join(name);
            case "quit" -> online(server, name, server::quit);
            case "op" -> online(server, name, player -> player.setOp(true));
            case "as" -> online(server, name, player -> server.commands().dispatch(player, words.length > 2 ? words[2] : ""));
            case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(name),
                    words.length > 2 ? words[2] : ""));
            default -> server.commands().dispatch(server.console(), line);
        }
    }

    private static void online(final StandInServer server, final String name,
                               final Consumer<Player> action) {
        final Player player = server.getPlayerExact(name);
        if (player == null) {
            server.getLogger().warning("No player named " + name + " is online");
        } else {
            action.accept(player);
        }
    }

    /** The JDK log goes to standard output as "[time LEVEL]: message". */
    private static void logToConsole() {
        LogManager.getLogManager().reset();
        final Formatter format = new SimpleFormatter();
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                final StringBuilder line = new StringBuilder("[").append(LocalTime.now().format(TIME)).append(' ')
                        .append(record.getLevel()).append("]: ").append(format.formatMessage(record));
                if (record.getThrown() != null) {
                    final StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace);
                }
                System.out.println(line);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }
}
