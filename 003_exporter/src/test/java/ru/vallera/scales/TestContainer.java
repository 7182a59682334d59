/*
 * Starts one embedded EJB container per JVM on first use. Before that it copies the project's conf
 * tree into target/test-conf, appends scales properties that switch the timers off and narrow the
 * markdown PLU range, and recreates the public schema of the test database. get is the single
 * entry point, and bean and clean go through it. sql and rows open their own JDBC connection on
 * each call and never start the container. A shutdown hook closes the container.
 */
package ru.vallera.scales;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.NamingException;

/**
 * One container for the whole test run, on an empty schema of the database scales_test, with the
 * project's conf/ copied to target/test-conf and the timers switched off there (tests call what the
 * timers call).
 */
public final class TestContainer {

    /**
     * The container's data source and the direct SQL use the same database, so rows written by
     * tests are the rows the beans read.
     */
    public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/scales_test";
    public static final Path CONF = Paths.get("target", "test-conf").toAbsolutePath();
    public static final Path SCALES_CONF = CONF.resolve("modules/scales");

    /**
     * Null until the first successful get; the synchronized get keeps it to one instance.
     */
    private static EJBContainer container;

    private TestContainer() {
    }

    public static synchronized EJBContainer get() {
        if (container == null) {
            try {
                // Conf and schema are prepared before the container is created, so it starts on
                // the copied config and an empty schema; if preparation fails, container stays
                // null and the next get tries again.
                prepareConf();
                prepareDatabase();
            } catch (IOException | SQLException e) {
                throw new IllegalStateException(e);
            }
            // Points the server config directory at the copy, so beans read test-conf and not the
            // project's conf.
            System.setProperty("jboss.server.config.dir", CONF.toString());
            Properties p = new Properties();
            p.put("scalesDS", "new://Resource?type=DataSource");
            p.put("scalesDS.JdbcDriver", "org.postgresql.Driver");
            p.put("scalesDS.JdbcUrl", DB_URL);
            p.put("scalesDS.UserName", "postgres");
            p.put("tomee.jpa.cdi", "false");
            // Only classpath entries whose paths match this pattern are deployed.
            p.put("openejb.deployments.classpath.include", ".*(stubs|vallera|exporter).*");
            container = EJBContainer.createEJBContainer(p);
            // Closed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(container::close));
        }
        return container;
    }

    /**
     * @param name module/bean, such as "vallera/SET/ScalesManager/Tech"
     */
    @SuppressWarnings("unchecked")
    public static <T> T bean(String name) {
        try {
            // Looks up java:global plus module/bean; on failure the first slash becomes
            // -1.0-SNAPSHOT/, so vallera/SET/ScalesManager/Tech becomes
            // vallera-1.0-SNAPSHOT/SET/ScalesManager/Tech.
            return (T) get().getContext().lookup("java:global/" + name);
        } catch (NamingException e) {
            try {
                // the module jar taken from the local repository, when 003 is built alone
                return (T) get().getContext().lookup("java:global/" + name.replaceFirst("/", "-1.0-SNAPSHOT/"));
            } catch (NamingException again) {
                // Reports the first lookup's exception, not the second.
                throw new IllegalStateException(e);
            }
        }
    }

    private static void prepareConf() throws IOException {
        // Relative to the working directory, so conf is looked for next to the module directory.
        Path source = Paths.get("..", "conf");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields each directory before its contents, so target directories exist
            // before their files are copied; the root itself maps to CONF.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = CONF.resolve(source.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    // Existing copies are overwritten, so each run starts from the current conf.
                    Files.copy(f, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Appended to the copied scales.properties, which must already exist; the leading empty
        // string puts a newline first so the first key does not join the file's last line. The
        // range 60000–60001 is the one SmallBeansTest fills.
        Files.write(SCALES_CONF.resolve("scales.properties"), String.join("\n", "",
                "goods.sending.interval.duration=0",
                "goods.checking.forscales.long.interval.duration=36000000",
                "links.maker.newscales.interval=",
                "changed.scalestemplate.handler.interval=0",
                "links.cleaner.interval=",
                "goods.clearing.interval.duration=",
                "links.maker.markdown.plu.number.range.min=60000",
                "links.maker.markdown.plu.number.range.max=60001", "").getBytes(), StandardOpenOption.APPEND);
    }

    private static void prepareDatabase() throws SQLException {
        // Connects to the postgres database because scales_test may not exist yet, and creates
        // scales_test only when pg_database has no row with that name.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT 1 FROM pg_database WHERE datname = 'scales_test'");
            if (!rs.next()) {
                s.execute("CREATE DATABASE scales_test");
            }
        }
        // Drops everything in public, so each run starts on an empty schema whatever an earlier
        // run left.
        sql("DROP SCHEMA public CASCADE");
        sql("CREATE SCHEMA public");
    }

    /**
     * Starts the container if needed and empties every table.
     */
    public static void clean() {
        get();
        // Builds a comma-separated list of every public table so one TRUNCATE empties them all;
        // CASCADE also empties tables that refer to them.
        StringBuilder tables = new StringBuilder();
        for (Object[] row : rows("SELECT tablename FROM pg_tables WHERE schemaname = 'public'")) {
            tables.append(tables.length() == 0 ? "" : ", ").append(row[0]);
        }
        sql("TRUNCATE " + tables + " CASCADE");
    }

    /**
     * Runs a statement with its parameters; returns the first column of the first row of a
     * query, or the update count.
     */
    public static Object sql(String sql, Object... params) {
        // Null when a query returns no rows.
        List<Object[]> rows = rows(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public static List<Object[]> rows(String sql, Object... params) {
        // A new connection for each call, in JDBC's default autocommit mode, so each statement
        // commits on its own.
        try (Connection c = DriverManager.getConnection(DB_URL, "postgres", "");
             PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Parameters are bound by position, the first param to placeholder 1.
                s.setObject(i + 1, params[i]);
            }
            List<Object[]> result = new ArrayList<>();
            // execute returns true when the first result is a result set, as for SELECT or INSERT
            // ... RETURNING; otherwise the update count is wrapped as a one-column row, so sql
            // returns it.
            if (s.execute()) {
                ResultSet rs = s.getResultSet();
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    result.add(row);
                }
            } else {
                result.add(new Object[] {s.getUpdateCount()});
            }
            return result;
        } catch (SQLException e) {
            // The SQL text is the message, so a failing statement shows which one it was.
            throw new IllegalStateException(sql, e);
        }
    }

    /**
     * Resolves under the copied modules/scales, where a test can write extra config such as an
     * error file.
     */
    public static File confFile(String name) {
        return SCALES_CONF.resolve(name).toFile();
    }
}
