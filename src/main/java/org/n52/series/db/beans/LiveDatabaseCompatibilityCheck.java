/*
 * Runs as a command-line check in a fixed order: load connection settings, find the annotated
 * entity classes on the classpath, build a Hibernate registry and session factory in validate
 * mode, then query each concrete entity. Loading settings happens before scanning, so a missing
 * properties file fails before any class loading or connection. If the session factory cannot be
 * built, the run prints the error and stops. The smoke test is skipped, but the registry is still
 * destroyed. Only the first query per entity decides whether that entity counts as failed; the
 * count and last-rows steps report their own errors inline.
 */
package org.n52.series.db.beans;

import jakarta.persistence.Entity;
import jakarta.persistence.metamodel.EntityType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;

/**
 * Boots a standalone Hibernate {@link org.hibernate.SessionFactory} against a live database, <em>validates</em> the
 * mapped {@link Entity @Entity} classes against the actual schema and then runs a read smoke test for every concrete
 * entity.
 *
 * <p>The connection settings are read from {@code db.properties}, or from the file given by
 * {@code -Ddb.properties=<path>}.
 */
public final class LiveDatabaseCompatibilityCheck {

    private static final String ENTITY_PACKAGE = "org.n52.series.db.beans";

    private LiveDatabaseCompatibilityCheck() {
    }

    public static void main(final String[] args) throws IOException, ClassNotFoundException, URISyntaxException {
        final Properties db = loadDbProperties();
        List<Class<?>> entityClasses = findEntityClasses(ENTITY_PACKAGE);
        // Classpath enumeration order is not fixed, so sorting by fully qualified name keeps both
        // the registration order and the printed report the same from run to run.
        entityClasses.sort(Comparator.comparing(Class::getName));
        System.out.println("Discovered " + entityClasses.size() + " @Entity classes under " + ENTITY_PACKAGE);

        // Each require call throws IllegalStateException for a missing or blank key before any
        // connection is attempted. With hbm2ddl set to validate, Hibernate only compares the
        // mappings with the schema and does not create or alter tables.
        final StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
                .applySetting("jakarta.persistence.jdbc.url", require(db, "db.url"))
                .applySetting("jakarta.persistence.jdbc.user", require(db, "db.user"))
                .applySetting("jakarta.persistence.jdbc.password", require(db, "db.password"))
                .applySetting("hibernate.default_schema", "sta_bsh")
                .applySetting("hibernate.hbm2ddl.auto", "validate")
                .build();

        try {
            final MetadataSources sources = new MetadataSources(registry);
            entityClasses.forEach(sources::addAnnotatedClass);

            System.out.println();
            System.out.println("--- Schema validation (hibernate.hbm2ddl.auto=validate) ---");
            final SessionFactory sessionFactory;
            try {
                // Schema validation happens inside buildSessionFactory, so a mismatch surfaces
                // here as a RuntimeException. The return still passes through the outer finally,
                // so the registry is released.
                sessionFactory = sources.buildMetadata().buildSessionFactory();
                System.out.println("OK - mapped entities match the live schema.");
            } catch (RuntimeException e) {
                System.out.println("FAILED - schema mismatch:");
                e.printStackTrace(System.out);
                return;
            }

            try {
                runReadSmokeTest(sessionFactory, entityClasses);
            } finally {
                // The inner finally closes the factory before the outer finally destroys the
                // registry it was built from.
                sessionFactory.close();
            }
        } finally {
            StandardServiceRegistryBuilder.destroy(registry);
        }
    }

    private static void runReadSmokeTest(final SessionFactory sessionFactory, List<Class<?>> entityClasses) {
        System.out.println();
        System.out.println("--- Read smoke test (SELECT ... LIMIT 1, count, last 5 rows per concrete entity) ---");

        final List<String> failures = new ArrayList<>();
        try (Session session = sessionFactory.openSession()) {
            for (Class<?> entityClass : entityClasses) {
                // Abstract entities were still registered for mapping and validation, but only
                // concrete classes are queried directly.
                if (Modifier.isAbstract(entityClass.getModifiers())) {
                    continue;
                }
                // The metamodel name is what HQL expects. It can differ from the simple class name
                // when @Entity sets an explicit name.
                final EntityType<?> entityType = sessionFactory.getMetamodel().entity(entityClass);
                final String entityName = entityType.getName();
                try {
                    // Fetching at most one row is enough to exercise the column mappings. On
                    // failure, the entity is recorded and its count and last-rows steps are
                    // skipped.
                    session.createQuery("from " + entityName, entityClass).setMaxResults(1).getResultList();
                    System.out.println("OK      " + entityClass.getSimpleName());
                } catch (RuntimeException e) {
                    System.out.println("FAILED  " + entityClass.getSimpleName() + " - " + e.getMessage());
                    failures.add(entityClass.getSimpleName());
                    continue;
                }
                // Both helpers catch their own exceptions, so an error in them never adds the
                // entity to failures.
                printCount(session, entityName);
                printLastRows(session, entityType, entityName, entityClass);
            }
        }

        System.out.println();
        if (failures.isEmpty()) {
            System.out.println("All entities queried successfully.");
        } else {
            // The list prints through List.toString; two failures print as "2 entit(y/ies) failed:
            // [A, B]".
            System.out.println(failures.size() + " entit(y/ies) failed: " + failures);
        }
    }

    private static void printCount(final Session session, final String entityName) {
        try {
            // An HQL count(*) yields a Long, so a Long result type is requested.
            final Long count = session
                    .createQuery("select count(*) from " + entityName, Long.class)
                    .getSingleResult();
            System.out.println("        total count: " + count);
        } catch (RuntimeException e) {
            System.out.println("        count FAILED - " + e.getMessage());
        }
    }

    private static void printLastRows(final Session session,
                                      final EntityType<?> entityType,
                                      final String entityName,
                                      final Class<?> entityClass) {
        // Only a single id attribute gives a sortable property. For a composite id this is null,
        // and the query falls back to an unordered select, so the five rows are in whatever order
        // the database returns.
        final String idProperty = entityType.hasSingleIdAttribute()
                ? entityType.getId(entityType.getIdType().getJavaType()).getName()
                : null;
        final String hql = idProperty != null
                ? "from " + entityName + " order by " + idProperty + " desc"
                : "from " + entityName;
        try {
            final List<?> rows = session.createQuery(hql, entityClass).setMaxResults(5).getResultList();
            System.out.println("        last " + rows.size() + " row(s):");
            for (Object row : rows) {
                // Each row is printed through the entity's own toString.
                System.out.println("          " + row);
            }
        } catch (RuntimeException e) {
            System.out.println("        last rows FAILED - " + e.getMessage());
        }
    }

    private static Properties loadDbProperties() throws IOException {
        // The system property overrides the default. The default "db.properties" resolves against
        // the working directory.
        final String path = System.getProperty("db.properties", "db.properties");
        final File file = new File(path);
        if (!file.isFile()) {
            throw new IllegalStateException("No db properties file found at '" + file.getAbsolutePath()
                    + "'. Pass -Ddb.properties=<path> or create db.properties (see db.properties.sample)"
                    + " with db.url, db.user, db.password.");
        }
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private static String require(final Properties properties, final String key) {
        final String value = properties.getProperty(key);
        // A value of only whitespace is treated the same as an absent key.
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Missing required property '" + key + "' in db properties file.");
        }
        return value;
    }

    /**
     * Scans every classpath root (directory or jar) matching {@code basePackage} (and all sub-packages) for compiled
     * classes annotated with {@link Entity @Entity}. Candidates are loaded with {@code initialize=false}, so no static
     * initializers run during scanning.
     */
    private static List<Class<?>> findEntityClasses(final String basePackage)
            throws IOException, ClassNotFoundException, URISyntaxException {
        final List<Class<?>> result = new ArrayList<>();
        // For example, "org.n52.series.db.beans" becomes "org/n52/series/db/beans", the form that
        // getResources and jar entry names use.
        final String path = basePackage.replace('.', '/');
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The package can exist in several roots, such as a classes directory and a jar. Each root
        // is scanned and its matches are appended to the same list.
        final Enumeration<URL> roots = classLoader.getResources(path);
        while (roots.hasMoreElements()) {
            final URL root = roots.nextElement();
            final URLConnection connection = root.openConnection();
            if (connection instanceof JarURLConnection jarConnection) {
                // The jar branch filters entries by path prefix instead of walking directories,
                // because a jar's entries form one flat list.
                scanJar(jarConnection.getJarFile(), path, result);
            } else {
                // The URI form decodes escapes such as "%20" that the URL's file part keeps.
                scanDirectory(new File(root.toURI()), basePackage, result);
            }
        }
        return result;
    }

    private static void scanDirectory(final File directory, final String packageName, final List<Class<?>> result)
            throws ClassNotFoundException {
        final File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and that root
        // is then skipped.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                // Recursion appends each directory name, so beans/sub/Foo.class becomes package
                // "org.n52.series.db.beans.sub".
                scanDirectory(file, packageName + "." + file.getName(), result);
            } else if (file.getName().endsWith(".class")) {
                // "Foo.class" becomes "Foo". A nested class file "Outer$Inner.class" yields the
                // binary name "pkg.Outer$Inner", which Class.forName accepts.
                final String simpleName = file.getName().substring(0, file.getName().length() - ".class".length());
                addIfEntity(packageName + "." + simpleName, result);
            }
        }
    }

    private static void scanJar(final JarFile jarFile, final String path, final List<Class<?>> result)
            throws ClassNotFoundException {
        final Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            final JarEntry entry = entries.nextElement();
            final String name = entry.getName();
            if (name.startsWith(path) && name.endsWith(".class")) {
                // For example, "org/n52/series/db/beans/Foo.class" becomes
                // "org.n52.series.db.beans.Foo".
                final String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                addIfEntity(className, result);
            }
        }
    }

    private static void addIfEntity(final String className, final List<Class<?>> result)
            throws ClassNotFoundException {
        // Passing false for initialize loads the class without running static initializers. A
        // ClassNotFoundException propagates up to main and ends the run.
        final Class<?> clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
        // Jakarta's @Entity is not @Inherited, so this matches only classes that declare the
        // annotation themselves.
        if (clazz.isAnnotationPresent(Entity.class)) {
            result.add(clazz);
        }
    }
}
