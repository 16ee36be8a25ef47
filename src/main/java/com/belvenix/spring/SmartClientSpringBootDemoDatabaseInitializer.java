/*
 * Loads sample schema and data into an in-memory HSQLDB at startup, but only when a global config
 * flag is on. Spring creates this configuration only if the named DataSource class is on the
 * classpath, then calls initializeDatabase after construction. That method runs the schema script
 * and then the data script through runSql. Any failure is rethrown unchecked, which stops creation
 * of this bean.
 */
package com.belvenix.spring;

import com.belvenix.base.Config;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

@Configuration
@ConditionalOnClass(name = "com.belvenix.datasource.DataSource")
public class SmartClientSpringBootDemoDatabaseInitializer {

    /**
     * Every connection opened with this URL in the same JVM reaches the same named in-memory
     * database, so rows written on one connection are seen by later ones.
     */
    private static final String JDBC_URL = "jdbc:hsqldb:mem:isomorphic;sql.syntax_mys=true";
    // MySQL syntax compatibility mode

    @PostConstruct
    public void initializeDatabase() {
        // The flag defaults to false, so the import happens only when it is explicitly enabled.
        if (!Config.getGlobal().getBoolean("spring.boot.import.demo.database", false)) {
            System.out.println("Not importing demo database!  If you want the sample data," +
                    " set 'spring.boot.import.demo.database' true in your server.properties file");
            return;
        }
        try {
            System.out.println("Importing sample data...");
            // The schema must run first so the tables exist before the data script inserts into
            // them.
            runSql("db/isomorphic-schema.sql");
            runSql("db/isomorphic-data.sql");
            System.out.println("SmartClient demo HSQLDB initialized.");
        } catch (Exception e) {
            System.err.println("SmartClient demo DB init failed: " + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs each non-empty line as a single JDBC statement.
     */
    private void runSql(String classpath) throws Exception {
        ClassPathResource res = new ClassPathResource(classpath);
        // A missing script is only logged, not treated as an error.
        if (!res.exists()) {
            System.out.println("No SQL file at: " + classpath);
            return;
        }
        String sql = res.getContentAsString(StandardCharsets.UTF_8);
        // Splitting on LF or CRLF means each line must be a whole statement; "CREATE TABLE t ("
        // and "id INT)" on two lines would run as two broken statements.
        for (String stmt : sql.split("\\r?\\n")) {
            stmt = stmt.trim();
            if (stmt.isEmpty()) continue; // skip blank lines
            // Each statement gets its own connection, and the first failure aborts the loop,
            // leaving earlier statements applied.
            try (Connection c = DriverManager.getConnection(JDBC_URL, "SA", "");
                 Statement s = c.createStatement()) {
                s.execute(stmt);
            }
        }
    }
}
