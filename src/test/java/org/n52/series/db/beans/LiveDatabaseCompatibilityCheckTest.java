/*
 * Drives LiveDatabaseCompatibilityCheck.main against a live PostgreSQL and asserts on the report
 * it prints. Before each test a schema is rebuilt with seven feature rows and an empty relation
 * table. Each run writes a properties file, points the db.properties system property at it, and
 * captures System.out. Both globals are restored after main returns. The tests change the
 * database, system properties, standard output and the context class loader, all of which are
 * shared across tests.
 */
package org.n52.series.db.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the check as a user does, against the PostgreSQL that .ci/run starts, with the entities
 * beside this test as the ones to check.
 */
class LiveDatabaseCompatibilityCheckTest {

    // The role and database that .ci/run creates.
    private static final String URL = "jdbc:postgresql://localhost:5432/sta";
    private static final String USER = "sta";
    private static final String PASSWORD = "sta";

    /**
     * A fresh directory per test holds the properties file and the extra classpath roots.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void createSchema() throws SQLException {
        // Dropping with CASCADE first rebuilds the schema from scratch, undoing any revoke or drop
        // a previous test made. FeatureEntity rows live in the root's table, and the dtype column
        // tells the subclass apart.
        execute("DROP SCHEMA IF EXISTS sta_bsh CASCADE",
                "CREATE SCHEMA sta_bsh",
                "CREATE TABLE sta_bsh.AbstractFeatureEntity (id bigint PRIMARY KEY, dtype varchar(31) NOT NULL)",
                "CREATE TABLE sta_bsh.FeatureRelationEntity (parentId bigint, childId bigint,"
                        + " PRIMARY KEY (parentId, childId))");
        // The query generates ids 1 to 7, all tagged FeatureEntity, so every row reads back as
        // that concrete class.
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO sta_bsh.AbstractFeatureEntity SELECT g, ? FROM generate_series(1, 7) g")) {
            insert.setString(1, "FeatureEntity");
            insert.executeUpdate();
        }
    }

    @Test
    void checksEveryEntityAgainstTheLiveSchema() throws Exception {
        final String out = run(PASSWORD);

        // Three classes are found: the abstract root, FeatureEntity, and FeatureRelationEntity
        // from the sub-package.
        assertTrue(out.startsWith("Discovered 3 @Entity classes under org.n52.series.db.beans\n"), out);
        assertTrue(out.contains("OK - mapped entities match the live schema.\n"), out);
        // Seven rows exist and only the last five are listed, newest id first. Each line comes
        // from toString as "feature " + id, giving 7 down to 3.
        assertTrue(out.contains("OK      FeatureEntity\n        total count: 7\n        last 5 row(s):\n"
                + "          feature 7\n          feature 6\n          feature 5\n          feature 4\n"
                + "          feature 3\n"), out);
        // The composite id has no single attribute to order by.
        assertTrue(out.contains("OK      FeatureRelationEntity\n        total count: 0\n        last 0 row(s):\n"), out);
        // The abstract root is discovered but neither checked nor named in the report.
        assertFalse(out.contains("AbstractFeatureEntity"), out);
        assertTrue(out.endsWith("\nAll entities queried successfully.\n"), out);
    }

    @Test
    void scansJarsAndDirectoriesOnTheClasspath() throws Exception {
        // The jar holds one more copy of the sub-package entity, with the package's directory entry
        // that the class loader needs to list the jar as a root. A classes directory whose path
        // has a space, which its URL escapes, holds another.
        final Path jar = dir.resolve("entities.jar");
        // This is the resource path of the compiled sub-package test entity, reused as the path
        // inside both new roots.
        final String entity = "org/n52/series/db/beans/relation/FeatureRelationEntity.class";
        final Path classes = dir.resolve("entity classes");
        Files.createDirectories(classes.resolve(entity).getParent());
        // The bytes are copied from this test's own classpath, so both extra roots hold an
        // identical class.
        try (InputStream in = getClass().getResourceAsStream("/" + entity)) {
            Files.copy(in, classes.resolve(entity));
        }
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("org/n52/series/db/beans/"));
            out.putNextEntry(new JarEntry(entity));
            Files.copy(classes.resolve(entity), out);
        }
        final Thread thread = Thread.currentThread();
        final ClassLoader loader = thread.getContextClassLoader();
        // The original loader stays the parent, so the existing three entities are still found.
        // Each of the two new roots adds one more, giving 3 + 2 = 5.
        try (URLClassLoader withRoots = new URLClassLoader(new URL[] {jar.toUri().toURL(), classes.toUri().toURL()},
                loader)) {
            thread.setContextClassLoader(withRoots);
            final String out = run(PASSWORD);
            assertTrue(out.startsWith("Discovered 5 @Entity classes under org.n52.series.db.beans\n"), out);
        } finally {
            // Restoring the loader in finally keeps later tests from seeing the extra roots, even
            // when an assertion fails.
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    void reportsEveryBrokenSchemaOrEntity() throws Exception {
        // Only the table's privileges change, so validation still passes and the query fails.
        execute("REVOKE SELECT ON sta_bsh.AbstractFeatureEntity FROM CURRENT_USER");
        // Validation passes and the read fails. The failure is expected on the entity's own line,
        // not as a failed count, and the totals name only FeatureEntity.
        String out = run(PASSWORD);
        assertTrue(out.contains("OK - mapped entities match the live schema.\n"), out);
        assertTrue(out.contains("FAILED  FeatureEntity - "), out);
        assertFalse(out.contains("count FAILED"), out);
        assertTrue(out.contains("OK      FeatureRelationEntity\n"), out);
        assertTrue(out.endsWith("\n1 entit(y/ies) failed: [FeatureEntity]\n"), out);

        // A missing table makes schema validation fail. The read smoke test is then not reached at
        // all.
        execute("DROP TABLE sta_bsh.FeatureRelationEntity");
        out = run(PASSWORD);
        assertTrue(out.contains("FAILED - schema mismatch:\n"), out);
        assertFalse(out.contains("Read smoke test"), out);
    }

    @Test
    void rejectsMissingOrIncompleteProperties() {
        final Path absent = dir.resolve("absent.properties");
        // A missing file is rejected, and the message points the user to the sample file.
        final IllegalStateException noFile = assertThrows(IllegalStateException.class, () -> run(absent));
        assertTrue(noFile.getMessage().contains("db.properties.sample"), noFile.getMessage());

        // A password of a single space counts as missing.
        final IllegalStateException blank = assertThrows(IllegalStateException.class, () -> run(" "));
        assertEquals("Missing required property 'db.password' in db properties file.", blank.getMessage());
    }

    private String run(final String password) throws Exception {
        // The same file is overwritten on each call, so only the latest password is read.
        final Path file = dir.resolve("db.properties");
        Files.writeString(file, "db.url=" + URL + "\ndb.user=" + USER + "\ndb.password=" + password + "\n");
        return run(file);
    }

    /** Runs the program's main with {@code -Ddb.properties=<file>} and returns what it printed. */
    private static String run(final Path file) throws Exception {
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main finds the file only through this system property.
        System.setProperty("db.properties", file.toString());
        // Autoflush makes sure everything printed reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            LiveDatabaseCompatibilityCheck.main(new String[0]);
        } finally {
            // These run even if main throws, so a failure cannot leave output captured or the
            // property set.
            System.setOut(stdout);
            System.clearProperty("db.properties");
        }
        return out.toString();
    }

    private static void execute(final String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
             Statement statement = connection.createStatement()) {
            // The statements run in the given order on one connection, so a later one can rely on
            // an earlier one.
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }
}
