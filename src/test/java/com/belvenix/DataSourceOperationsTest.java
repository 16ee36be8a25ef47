/*
 * Drives fetch operations over HTTP against a DataSource named p, whose five rows are written in
 * the static initialiser before any test runs. Requests go through WebTest's queue helper for
 * IDACall, or as a plain GET and a JSON POST for RESTHandler. Each response map is checked for
 * status, row counts, paging bounds and the values of one column.
 */
package com.belvenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.js.JSTranslater;
import com.belvenix.spring.Application;

import java.io.File;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** IDACall and RESTHandler, on a ParquetDataSource over a file that the test writes. */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DataSourceOperationsTest extends WebTest {

    static {
        // Runs once at class loading; any failure to write the file aborts the class instead of
        // letting tests run on missing data.
        try {
            ParquetFiles.write(new File(copyWebRoot("operations-webroot"), "data/p.parquet"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends one fetch on p and returns its only response. The members in operation are appended
     * after operationType, so operation must start with a comma or be empty.
     */
    private Map fetch(String operation) throws Exception {
        return queue("{\"dataSource\":\"p\",\"operationType\":\"fetch\"" + operation + "}").get(0);
    }

    /**
     * Collects one field from every row of the data list, in row order; a row without that field
     * adds null.
     */
    private static List<Object> column(Map response, String field) {
        List<Object> values = new ArrayList<>();
        for (Object row : (List) response.get("data")) values.add(((Map) row).get(field));
        return values;
    }

    @Test
    void idaCallAnswersEachOperationOfAQueue() throws Exception {
        // A queue that holds a failing operation still gets one response per operation.
        List<Map> responses = queue("{\"dataSource\":\"p\",\"operationType\":\"fetch\"}",
                "{\"dataSource\":\"nosuch\",\"operationType\":\"fetch\"}");
        assertEquals(2, responses.size());
        assertEquals(0, responses.get(0).get("status"));
        // The fetch on p succeeds with all 5 rows, in the order they were written.
        assertEquals(5, responses.get(0).get("totalRows"));
        assertEquals(List.of("apple", "banana", "cherry", "apricot", "blueberry"), column(responses.get(0), "name"));
        // Timestamps come back as ISO-8601 UTC strings.
        assertEquals("2024-12-13T01:02:03Z", column(responses.get(0), "sold at").get(0));
        // The unknown DataSource gets status -1, and its name appears in the data.
        assertEquals(-1, responses.get(1).get("status"));
        assertTrue(String.valueOf(responses.get(1).get("data")).contains("nosuch"));

        // A bare request with no transaction is rejected with 400.
        assertEquals(400, send(request("/isomorphic/IDACall")).statusCode());
    }

    @Test
    void restHandlerRunsOneOperation() throws Exception {
        // active=true leaves 3 rows, sorted by price descending, and rows 0 and 1 are returned.
        // endRow is therefore 2, while totalRows counts all 3 matches.
        Map answer = (Map) ((Map) JSTranslater.instance().fromJS(
                get("/isomorphic/RESTHandler/p?active=true&_sortBy=-price&_startRow=0&_endRow=2"))).get("response");
        assertEquals(0, answer.get("status"));
        assertEquals(List.of("blueberry", "cherry"), column(answer, "name"));
        assertEquals(2, answer.get("endRow"));
        assertEquals(3, answer.get("totalRows"));

        String json = "{\"dataSource\":\"p\",\"operationType\":\"fetch\",\"data\":{\"name\":\"cherry\"}}";
        // The same kind of fetch can be posted as a JSON body, and its answer is read from the
        // response member in the same way.
        answer = (Map) ((Map) JSTranslater.instance().fromJS(new String(send(request("/isomorphic/RESTHandler/")
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))).body(),
                StandardCharsets.UTF_8))).get("response");
        assertEquals(List.of(15), column(answer, "qty"));
    }

    @Test
    void parquetFetchRulesAndErrors() throws Exception {
        // "an|ap" keeps names containing either part, so apple, banana and apricot.
        assertEquals(List.of("apple", "banana", "apricot"), column(fetch(",\"data\":{\"name\":\"an|ap\"}"), "name"));
        // "<10" keeps prices below 10, here 9.5 and 8.0.
        assertEquals(List.of(9.5, 8.0), column(fetch(",\"data\":{\"price\":\"<10\"}"), "price"));
        // "10..20" is an inclusive range that returns 10, 15 and 20.
        assertEquals(List.of(10, 15, 20), column(fetch(",\"data\":{\"qty\":\"10..20\"}"), "qty"));
        // The string "false" matches the boolean value.
        assertEquals(List.of(false, false), column(fetch(",\"data\":{\"active\":\"false\"}"), "active"));

        // startRow is inclusive and endRow exclusive, so 1 to 3 gives the second and third highest
        // prices. totalRows still counts all 5.
        Map page = fetch(",\"sortBy\":[\"-price\"],\"startRow\":1,\"endRow\":3");
        assertEquals(List.of(30.25, 12.0), column(page, "price"));
        assertEquals(1, page.get("startRow"));
        assertEquals(3, page.get("endRow"));
        assertEquals(5, page.get("totalRows"));
        // A start past the last row yields an empty list, not an error.
        assertEquals(List.of(), column(fetch(",\"startRow\":9"), "name"));

        // Fetching gone fails with status -1, and the "Parquet file not found" error is carried in
        // the data rows.
        Map missing = queue("{\"dataSource\":\"gone\",\"operationType\":\"fetch\"}").get(0);
        assertEquals(-1, missing.get("status"));
        assertTrue(String.valueOf(column(missing, "error")).contains("Parquet file not found"));
    }
}
