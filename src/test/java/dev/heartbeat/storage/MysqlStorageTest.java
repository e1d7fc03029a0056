/*
 * Runs the plugin against the database server named by HEARTBEAT_MYSQL_URL, given as
 * host:port/database. Before each plugin start, config() drops every heartbeat_ table and returns
 * the mysql section built from that address. When the variable is unset, config() returns an empty
 * string and the claim test is skipped by assumeTrue. That test claims a relic, reads the newest
 * audit row straight from the database, restarts the plugin and checks that the claim was loaded
 * back. The other test points the plugin at a closed port and checks that it disables itself.
 */
package dev.heartbeat.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import dev.heartbeat.platform.ServerLog;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import standin.entity.StandInPlayer;

/** protection.database: mysql against the MariaDB .ci/run starts (HEARTBEAT_MYSQL_URL=host:port/database). */
class MysqlStorageTest extends PluginTestBase {

    /**
     * Null when the variable is unset; every use below checks for that first or runs after the
     * claim test's assumeTrue.
     */
    private static final String URL = System.getenv("HEARTBEAT_MYSQL_URL");

    /**
     * Captures server log lines for the warning check and is closed after each test.
     */
    private final ServerLog log = new ServerLog();

    @AfterEach
    void closeLog() {
        log.close();
    }

    @Override
    protected String config() {
        // With no database address the plugin gets no extra settings; the unreachable test writes
        // its own config file instead.
        if (URL == null) {
            return "";
        }
        // A fresh database each run, so the plug-in has the tables to create.
        try (Connection c = connect(); Statement st = c.createStatement()) {
            for (String table : tables(c)) {
                st.executeUpdate("DROP TABLE " + table);
            }
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
        // For "db:3306/hb" the host is "db", the port 3306 and the database "hb"; a URL without
        // '/' or ':' makes this throw.
        String[] hostPort = URL.substring(0, URL.indexOf('/')).split(":");
        return mysql(hostPort[0], Integer.parseInt(hostPort[1]), URL.substring(URL.indexOf('/') + 1));
    }

    @Test
    void claimIsKeptInMysqlAcrossARestart() throws SQLException {
        assumeTrue(URL != null, "HEARTBEAT_MYSQL_URL is unset");
        try (Connection c = connect()) {
            // Counts the heartbeat_ tables the plugin created on start; the previous run's tables
            // were all dropped in config().
            assertEquals(6, tables(c).size(), tables(c).toString());
        }
        console("hb spawn bloodstone 5 64 5");
        Item item = (Item) server.getWorld("world").getEntities().stream()
                .filter(Item.class::isInstance).findFirst().orElseThrow();
        StandInPlayer finder = server.join("Finder");
        // Firing the pickup event directly is what makes Finder claim the relic.
        fire(new EntityPickupItemEvent(finder, item, 0));
        // Ordered by id descending, the first row is the newest audit entry.
        try (Connection c = connect(); PreparedStatement st = c.prepareStatement("SELECT action, subject_name"
                + " FROM heartbeat_audit WHERE relic_id = ? ORDER BY id DESC")) {
            st.setString(1, "bloodstone");
            ResultSet rows = st.executeQuery();
            rows.next();
            assertEquals("CLAIM Finder", rows.getString(1) + " " + rows.getString(2));
        }

        // After the restart the record can only come from the database, so BORNE and Finder as
        // holder prove the claim was kept.
        restart();
        RelicRecord record = plugin.relics().record("bloodstone");
        assertEquals(RelicState.BORNE, record.state());
        assertEquals(finder.getUniqueId(), record.holder());
        assertEquals(AuditAction.CLAIM, audit("bloodstone").get(0));
    }

    @Test
    void unreachableDatabaseDisablesThePlugin() throws IOException {
        int closed;
        // Port 0 asks for any free port; once the socket closes, nothing listens there and a
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Replaces the whole config, turning metrics and the update checker off and pointing mysql
        // at the closed port.
        Files.writeString(root.resolve("plugins/Heartbeat/config.yml"),
                "metrics: false\nupdate-checker:\n  enabled: false\n" + mysql("127.0.0.1", closed, "heartbeat"));
        restart();

        assertFalse(plugin.isEnabled());
        // Exactly one WARNING line is expected.
        assertEquals(List.of("[Heartbeat] Couldn't open the mysql database. Heartbeat is disabling itself"
                + " to keep relics safe. Check protection.* in config.yml."), log.lines(Level.WARNING, ""));
        // No HeartbeatApi provider is registered while the plugin is disabled.
        assertEquals(null, server.getServicesManager().load(dev.heartbeat.api.HeartbeatApi.class));
    }

    /**
     * Builds the protection section as YAML; the text block strips leading spaces up to its
     * closing delimiter, so the keys start at column 0.
     */
    private static String mysql(String host, int port, String database) {
        return """
                protection:
                  database: mysql
                  mysql:
                    host: %s
                    port: %d
                    database: %s
                    username: heartbeat
                    password: heartbeat
                """.formatted(host, port, database);
    }

    /**
     * Uses the same account that mysql() writes into the config.
     */
    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + URL, "heartbeat", "heartbeat");
    }

    /**
     * Lists table names in the connection's catalog that match heartbeat_%; in that pattern _
     * matches any single character and % any tail.
     */
    private static List<String> tables(Connection c) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rows = c.getMetaData().getTables(c.getCatalog(), null, "heartbeat_%", new String[] {"TABLE"})) {
            while (rows.next()) {
                tables.add(rows.getString("TABLE_NAME"));
            }
        }
        return tables;
    }
}
