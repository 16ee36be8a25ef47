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
import org.springframework.util.StreamUtils;

/**
 * Loads demo tables into an in-memory HSQLDB only when the SmartClient DataSource class is on the
 * classpath.
 */
@Configuration
@ConditionalOnClass(name = "com.belvenix.datasource.DataSource") // only runs if DataSource exists
public class SmartClientSpringBootDemoDatabaseInitializer {

    /**
     * The mem: database lives only as long as the JVM, so the import repeats on every start;
     * sql.syntax_mys enables MySQL-compatible syntax.
     */
    private static final String JDBC_URL = "jdbc:hsqldb:mem:isomorphic;sql.syntax_mys=true";

    @PostConstruct
    public void initializeDatabase() {
        Config config = Config.getGlobal();
        // The import is opt-in; an absent property counts as false.
        if (!config.getBoolean("spring.boot.import.demo.database", false)) {
            System.out.println("Not importing demo database!  If you want the sample data, set 'spring.boot.import.demo.database' true in your server.properties file");
            return;
        }
        try {
            System.out.println("Importing sample data...");
            runSql("db/isomorphic-schema.sql");
            runSql("db/isomorphic-data.sql");
            System.out.println("SmartClient demo HSQLDB initialized.");
        } catch (Exception e) {
            System.err.println("SmartClient demo DB init failed: " + e);
            // Rethrowing from a PostConstruct method makes bean creation fail.
            throw new RuntimeException(e);
        }
    }

    private void runSql(String classpath) throws Exception {
        org.springframework.core.io.ClassPathResource res = new org.springframework.core.io.ClassPathResource(classpath);
        // A missing script is skipped, not an error, so schema and data files are each optional.
        if (!res.exists()) {
            System.out.println("No SQL file at: " + classpath);
            return;
        }

        String sql = StreamUtils.copyToString(res.getInputStream(), StandardCharsets.UTF_8);
        // Each non-blank line is run as one whole statement, so a statement must not span lines or
        // share a line with another.
        for (String stmt : sql.split("\\r?\\n")) {
            if (stmt == null) continue;
            stmt = stmt.trim();
            if (stmt.length() == 0) continue;
            Connection conn = null;
            Statement s = null;
            try {
                // new connection per statement
                conn = DriverManager.getConnection(JDBC_URL, "SA", "");
                s = conn.createStatement();
                // Any failing line throws and stops the rest of this file and the data script.
                s.execute(stmt);
            } finally {
                try {
                    if (s != null) s.close();
                } catch (Exception ignored) {
                }
                try {
                    if (conn != null) conn.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
