package dev.heartbeat.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import dev.heartbeat.platform.ServerLog;

/** debug.timings: a report a minute of what each label cost in that minute. */
class TimingsLogTest extends PluginTestBase {

    /**
     * One log capture per test, closed after it so captures don't pile up.
     */
    private final ServerLog log = new ServerLog();

    @Override
    protected String config() {
        return "debug:\n  timings: true\n";
    }

    @AfterEach
    void closeLog() {
        log.close();
    }

    @Test
    void logsPerLabelFiguresEachMinute() {
        // 1200 ticks are 60 s, so two of these calls give two minute reports.
        server.tick(1200);
        server.tick(1200);
        List<String> reports = log.lines(Level.INFO, "Timings for the last 60 s (debug.timings):");
        assertEquals(2, reports.size(), reports.toString());
        for (String report : reports) {
            // The play clock runs once a second: 59 or 60 runs in each minute's report, not since start.
            assertTrue(report.matches("(?s).*\\n  play-clock +\\d+\\.\\d{4} ms/tick +peak +\\d+\\.\\d{3} ms"
                    + " \\(since start\\) +(59|60) runs\\n.*\\n  total +\\d+\\.\\d{4} ms/tick"), report);
        }
    }
}
