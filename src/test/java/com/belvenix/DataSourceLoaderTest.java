/*
 * Integration tests for the DataSourceLoader servlet, run against a full Spring Boot server on a
 * random port through WebTest's HTTP helpers. Each request names DataSources or types in the
 * dataSource parameter and gets JavaScript back. The tests check content, order, options, gzip and
 * the handling of names that fail.
 */
package com.belvenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.spring.Application;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DataSourceLoaderTest extends WebTest {

    private static final String LOADER = "/isomorphic/DataSourceLoader?dataSource=";
    /**
     * Opening text of the guard stub, expected exactly once and at the very start of each answer.
     */
    private static final String STUB = "if (window.isc == undefined";

    @Test
    void writesDataSourcesAndTypesAsJavaScript() throws Exception {
        String js = get(LOADER + "a,b");
        assertTrue(js.startsWith(STUB));
        // Two DataSources still share one stub.
        assertEquals(js.indexOf(STUB), js.lastIndexOf(STUB));
        int a = js.indexOf("isc.DataSource.create({\"ID\":\"a\"");
        // DataSources are written in request order, so a comes before b.
        assertTrue(a > 0 && js.indexOf("isc.DataSource.create({\"ID\":\"b\"") > a, js);
        assertTrue(js.contains("{\"name\":\"zip\",\"type\":\"zip\"}"), js);
        assertTrue(js.contains("{\"name\":\"id\",\"primaryKey\":true,"), js);
        // DeclarativeSecurity: the request has no "admin" role.
        assertTrue(js.contains("\"viewRequiresRole\":\"admin\",\"canView\":false"), js);

        // loadParents pulls in b although only a is named.
        assertTrue(get(LOADER + "a&loadParents=true").contains("isc.DataSource.create({\"ID\":\"b\""));
        // A type name yields an isc.SimpleType definition, and $systemSchema yields built-in
        // DataSources such as isc_userSkin.
        assertTrue(get(LOADER + "zip").contains("isc.SimpleType.create({\"inheritsFrom\":\"text\",\"name\":\"zip\""));
        assertTrue(get(LOADER + "$systemSchema").contains("isc.DataSource.create({\"ID\":\"isc_userSkin\""));
        // mockMode=true is written as the last property of the definition.
        assertTrue(get(LOADER + "b&mockMode=true").contains(",\"mockMode\":true});"));

        // With Accept-Encoding gzip the body comes back compressed and must inflate to the same
        // JavaScript.
        HttpResponse<byte[]> zipped = send(request(LOADER + "b").header("Accept-Encoding", "gzip"));
        assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(null));
        String unzipped = new String(new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes());
        assertTrue(unzipped.contains("isc.DataSource.create({\"ID\":\"b\""));
    }

    @Test
    void failsOrSkipsWhatCannotBeWritten() throws Exception {
        HttpResponse<byte[]> missing = send(request(LOADER + "nosuch"));
        // By default one unknown DataSource fails the whole response with 500.
        assertEquals(500, missing.statusCode());
        assertTrue(new String(missing.body()).contains("DataSource 'nosuch' failed to load"));

        // With fastFail=false the DataSources that load are written, and the names that failed are
        // appended as a JSON array at the very end.
        String partial = get(LOADER + "a,nosuch&fastFail=false");
        assertTrue(partial.contains("\"ID\":\"a\"") && partial.endsWith(";[\"nosuch\"]"), partial);

        // The definition of secret is left out entirely.
        assertFalse(get(LOADER + "secret").contains("secret"));
        // An unparseable locale does not stop b from loading.
        assertTrue(get(LOADER + "b&locale=not-a-locale!").contains("\"ID\":\"b\""));
    }
}
