/*
 * Chooses the JDBC back end from settings: MySQL when the database setting is "mysql" in any case,
 * otherwise SQLite. Both paths return an unopened SqlRelicStorage, so the caller must still call
 * open().
 */
package dev.heartbeat.storage;

import dev.heartbeat.config.Settings;

import java.io.File;
import java.util.Properties;

/** Builds the {@link RelicStorage} the config asks for. */
public final class StorageFactory {

    private StorageFactory() {}

    public static RelicStorage create(Settings settings, File dataFolder) {
        // Any other value, including null, falls through to SQLite.
        if ("mysql".equalsIgnoreCase(settings.database())) {
            Settings.Mysql mysql = settings.mysql();
            Properties props = new Properties();
            // Bound how long a hung MySQL host can block a caller.
            props.setProperty("connectTimeout", "5000");
            props.setProperty("socketTimeout", "10000");
            // Configured properties go in after the timeout defaults so they can override them,
            // while user and password are set last so they always win.
            props.putAll(mysql.properties());
            props.setProperty("user", mysql.username());
            props.setProperty("password", mysql.password());
            String url = "jdbc:mysql://" + mysql.host() + ":" + mysql.port() + "/" + mysql.database();
            return new SqlRelicStorage(SqlRelicStorage.Dialect.MYSQL, url, props);
        }
        File file = new File(dataFolder, settings.sqliteFile());
        return sqlite(file);
    }

    public static RelicStorage sqlite(File file) {
        // The absolute form keeps the parent non-null for a bare file name, and the parent folders
        // are created so the driver can create the database file.
        file.getAbsoluteFile().getParentFile().mkdirs();
        return new SqlRelicStorage(
                SqlRelicStorage.Dialect.SQLITE,
                "jdbc:sqlite:" + file.getAbsolutePath(),
                new Properties());
    }
}
