/*
 * Runs the app over a writable webroot copy holding p.parquet and checks three things: the JSON
 * the DataSourceLoader serves for a derived schema, the SQL DataSource XML and data file a
 * ParquetDataSource exports, and the errors for a bad dataURL scheme or a blank webRoot. The
 * static setup runs at class load, before Spring builds the context, so the properties and the
 * Parquet file are in place when the app starts.
 */
package com.belvenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.ParquetDataSource;
import com.belvenix.spring.Application;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.FileReader;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** A ParquetDataSource's derived schema, and its export as an SQL DataSource. */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ParquetSchemaTest extends WebTest {

    /**
     * This is initialized before the static block below, which uses it; copyWebRoot also points
     * the webRoot system property at the copy.
     */
    private static final File webRoot = copyWebRoot("parquet-schema-webroot");

    static {
        // Sets two data source directories under the webroot; exportsAnSQLDataSource expects the
        // created data file to land under the second one.
        System.setProperty("project.datasources", "$webRoot/shared/ds,$webRoot/examples/shared/ds");
        try {
            ParquetFiles.write(new File(webRoot, "data/p.parquet"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void derivesFieldsForUndeclaredColumns() throws Exception {
        String js = get("/isomorphic/DataSourceLoader?dataSource=derived");
        assertTrue(js.contains("{\"ID\":\"derived\",\"autoDeriveSchema\":true,"), js);
        // The declared price keeps its title Cost and type text and comes first. The other columns
        // follow in file order, with titles built from their names: hello_world becomes Hello
        // World, and "sold at" becomes Sold at.
        assertTrue(js.contains("\"fields\":[{\"name\":\"price\",\"title\":\"Cost\",\"type\":\"text\"},"
                + "{\"name\":\"qty\",\"title\":\"Qty\",\"type\":\"integer\"},"
                + "{\"name\":\"name\",\"title\":\"Name\",\"type\":\"text\"},"
                + "{\"name\":\"active\",\"title\":\"Active\",\"type\":\"boolean\"},"
                + "{\"name\":\"hello_world\",\"title\":\"Hello World\",\"type\":\"integer\"},"
                + "{\"name\":\"sold at\",\"title\":\"Sold at\",\"type\":\"datetime\"}]});"), js);
    }

    @Test
    void exportsAnSQLDataSource() throws Exception {
        ParquetDataSource parquet = (ParquetDataSource) DataSourceManager.getDataSource("p");
        String xml = parquet.getSQLDSXML();
        assertTrue(xml.startsWith("<DataSource\n    ID=\"p\"\n    serverType=\"sql\"\n    tableName=\"p\"\n>"), xml);
        // The hidden sequence pk is expected right before the first column, qty.
        assertTrue(xml.contains("<field name=\"pk\" type=\"sequence\" hidden=\"true\" primaryKey=\"true\" />\n"
                + "        <field name=\"qty\" type=\"integer\" title=\"Qty\" />"), xml);
        assertTrue(xml.contains("<field name=\"price\" type=\"float\" title=\"Price\" />"), xml);
        // A column name that is no XML name gets a field name that is one, for the data file's elements.
        assertTrue(xml.contains("<field name=\"sold_at\" type=\"datetime\" title=\"Sold at\" />"), xml);

        ParquetDataSource.CreateSQLDSResult result = parquet.createSQLDS();
        assertEquals(5, result.getRowsWritten());
        // The data file goes to the test_data folder of the second project.datasources directory,
        // and a new data source named pDS is registered as an SQLDataSource.
        assertEquals(new File(webRoot, "examples/shared/ds/test_data/p.data.xml").getAbsolutePath(), result.getDataXmlPath());
        DataSource created = DataSourceManager.getDataSource("pDS");
        assertTrue(created instanceof SQLDataSource);
        assertEquals("p.data.xml", created.getProperty("testFileName"));
        List<Map> records = (List<Map>) XML.toDSRecords(new FileReader(result.getDataXmlPath()), null);
        Map first = records.get(0);
        // sold_at is removed and checked as an instant, so the remaining map holds only the five
        // other values, all read back as strings.
        assertEquals(Instant.parse("2024-12-13T01:02:03Z"), Timestamp.valueOf((String) first.remove("sold_at")).toInstant());
        assertEquals(Map.of("qty", "5", "price", "9.5", "name", "apple", "active", "true", "hello_world", "5000"), first);
        assertEquals(5, records.size());
    }

    @Test
    void failsOnAnUnsupportedSchemeOrWithoutWebRoot() throws Exception {
        ParquetDataSource ftp = (ParquetDataSource) DataSourceManager.getDataSource("ftp");
        Exception unsupported = assertThrows(Exception.class, ftp::getSQLDSXML);
        assertTrue(unsupported.getMessage().startsWith("Unsupported dataURL scheme 'ftp'"), unsupported.getMessage());

        ParquetDataSource parquet = (ParquetDataSource) DataSourceManager.getDataSource("p");
        // A blank webRoot must make the export fail; the finally block restores the copy's path
        // for the other tests in this JVM.
        System.setProperty("webRoot", "");
        try {
            Exception noRoot = assertThrows(Exception.class, parquet::getSQLDSXML);
            assertTrue(noRoot.getMessage().startsWith("Config webRoot is not set"), noRoot.getMessage());
        } finally {
            System.setProperty("webRoot", webRoot.getPath());
        }
    }
}
