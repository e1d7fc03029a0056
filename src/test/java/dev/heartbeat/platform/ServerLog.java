package dev.heartbeat.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** What the stand-in server's logger (and so each plug-in's) logs from now on, FINE included. */
public final class ServerLog extends Handler {

    private static final Logger SERVER = Logger.getLogger("Server");

    /**
     * Records may be published from server threads while a test reads them.
     */
    private final List<LogRecord> records = new CopyOnWriteArrayList<>();

    public ServerLog() {
        // Without this, the logger's inherited level could drop FINE records before they reach
        // this handler.
        SERVER.setLevel(Level.FINE);
        SERVER.addHandler(this);
    }

    /** The messages logged at {@code level} or above that contain {@code part}. */
    public List<String> lines(Level level, String part) {
        // Filters by intValue, so asking for FINE also returns INFO, WARNING and SEVERE lines.
        return records.stream().filter(r -> r.getLevel().intValue() >= level.intValue())
                .map(LogRecord::getMessage).filter(m -> m.contains(part)).toList();
    }

    @Override
    public void publish(LogRecord record) {
        records.add(record);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        SERVER.removeHandler(this);
        // A null level makes the logger inherit its parent's level again, which undoes the
        // constructor.
        SERVER.setLevel(null);
    }
}
