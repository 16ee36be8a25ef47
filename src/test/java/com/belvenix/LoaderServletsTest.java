/*
 * Exercises the FeatureExplorerRPC, screenLoader and projectLoader endpoints over HTTP. System
 * properties set in the static block point the examples directory and the project DataSource paths
 * at test resources. RPC calls are sent as form-encoded _transaction posts, and their replies are
 * parsed with JSTranslater. The tests compare the JavaScript or maps that come back, including
 * errors for single files and the status codes for unknown names.
 */
package com.belvenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.js.JSTranslater;
import com.belvenix.spring.Application;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** FeatureExplorerRPC (switched on by its property), ScreenLoader and ProjectLoader. */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "smartclient.featureexplorerrpc-servlet.enabled=true")
class LoaderServletsTest extends WebTest {

    static {
        // Set at class loading, before any test request is made.
        System.setProperty("FeatureExplorer.examplesDir", "src/test/resources/webroot/examples/fe");
        // A comma-separated list of two DataSource directories, each starting with the $webRoot
        // placeholder.
        System.setProperty("project.datasources", "$webRoot/shared/ds,$webRoot/examples/shared/ds");
    }

    /**
     * Posts one form field with its value URL-encoded. A non-null cookie is added as a Cookie
     * header, which the CSS fetch needs in order to send back the cookie from the bounce.
     */
    private HttpResponse<byte[]> post(String path, String name, String value, String cookie) throws Exception {
        HttpRequest.Builder request = request(path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return send(cookie == null ? request : request.header("Cookie", cookie));
    }

    /**
     * Wraps data as the single operation of a transaction and returns that operation's data list,
     * which holds one map per requested file.
     */
    private List<Map> rpc(String data) throws Exception {
        String body = new String(post("/isomorphic/FeatureExplorerRPC", "_transaction",
                "{\"operations\":[{\"data\":" + data + "}]}", null).body(), StandardCharsets.UTF_8);
        return (List<Map>) ((List<Map>) JSTranslater.instance().fromJS(body)).get(0).get("data");
    }

    @Test
    void featureExplorerLoadsAndConvertsExampleFiles() throws Exception {
        // Six entries of different kinds, answered in request order: a script, a .ds.xml file, a
        // DataSource named directly, a screen file, a path leaving the examples directory, and an
        // unknown DataSource.
        List<Map> files = rpc("{\"method\":\"loadFiles\",\"exampleFiles\":[{\"url\":\"hello.js\"},"
                + "{\"url\":\"country.ds.xml\"},{\"dataSource\":\"worker\"},{\"url\":\"screen.xml\"},"
                + "{\"url\":\"../secret.txt\"},{\"dataSource\":\"nosuch\"}]}");
        assertEquals("var a = 1;\n\nvar b = 2;\n", files.get(0).get("fileContents"));
        assertEquals(true, files.get(1).get("isDataSource"));
        // XML files and DataSources named directly are also given as JavaScript in xmlToJS.
        assertTrue(((String) files.get(1).get("xmlToJS")).startsWith("isc.DataSource.create({\"ID\":\"country\""));
        assertTrue(((String) files.get(2).get("xmlToJS")).startsWith("isc.DataSource.create({\"ID\":\"worker\""));
        assertEquals(true, files.get(3).get("isXML"));
        assertTrue(((String) files.get(3).get("xmlToJS")).startsWith("isc.ListGrid.create({\"ID\":\"grid\""));
        // The ../ path is refused with an error and no contents. The unknown DataSource gets its
        // own error, while the other entries still succeed.
        assertTrue(((String) files.get(4).get("error")).contains("not inside the examples directory"));
        assertNull(files.get(4).get("fileContents"));
        assertTrue(((String) files.get(5).get("error")).contains("Couldn't find dataSource: nosuch"));

        // xmlToJS converts XML text that is sent in the request. The Label tag becomes an
        // isc.Label.create call with its attribute as a property, and malformed XML gives only
        // that entry an error.
        List<Map> converted = rpc("{\"method\":\"xmlToJS\",\"exampleFiles\":[{\"fileContents\":\"<Label contents='x'/>\"},"
                + "{\"fileContents\":\"<bad\"}]}");
        assertEquals("isc.Label.create({\"contents\":\"x\"});\n", converted.get(0).get("xmlToJS"));
        assertTrue(converted.get(1).containsKey("error"));
    }

    @Test
    void featureExplorerBouncesCssAndAnswersWithoutTheServerFormat() throws Exception {
        // bounceCSS stores the posted CSS and sets a cookie. A GET with cssID and that cookie
        // returns the CSS once, and a second GET fails with 500.
        HttpResponse<byte[]> bounced = post("/isomorphic/FeatureExplorerRPC", "_transaction", "{\"operations\":[{\"data\":"
                + "{\"method\":\"bounceCSS\",\"exampleFile\":{\"url\":\"x.css\",\"fileContents\":\".a{color:red}\"}}}]}", null);
        // Only the name=value part before the first ';' is sent back.
        String cookie = bounced.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        HttpResponse<byte[]> css = send(request("/isomorphic/FeatureExplorerRPC?cssID=x.css").header("Cookie", cookie));
        assertTrue(css.headers().firstValue("Content-Type").orElseThrow().startsWith("text/css"));
        assertEquals(".a{color:red}", new String(css.body()));
        assertEquals(500, send(request("/isomorphic/FeatureExplorerRPC?cssID=x.css").header("Cookie", cookie)).statusCode());

        // With noSCServer=true the request is an XML document in the data field, and the answer is
        // a bare JSON array of files without the transaction envelope.
        String js = new String(post("/isomorphic/FeatureExplorerRPC?noSCServer=true", "data",
                "<request method=\"loadFiles\"><exampleFiles><file url=\"hello.js\"/></exampleFiles></request>", null).body());
        assertEquals("[{\"url\":\"hello.js\",\"fileContents\":\"var a = 1;\\n\\nvar b = 2;\\n\"}]", js);
    }

    @Test
    void screenAndProjectLoadersAnswerJavaScript() throws Exception {
        // Screens are joined in request order, with one create call per top-level component.
        // Nested components get a _constructor property instead of a create call of their own.
        String screens = get("/isomorphic/screenLoader?screenName=a,b");
        assertEquals("isc.VLayout.create({\"ID\":\"layoutA\",\"members\":[{\"contents\":\"A\",\"_constructor\":\"Label\"},"
                + "{\"ID\":\"b0\",\"_constructor\":\"Button\"}]});\n"
                + "isc.Button.create({\"ID\":\"b1\",\"title\":\"B\"});\nisc.Button.create({\"ID\":\"b2\",\"title\":\"C\"});\n", screens);

        String project = get("/isomorphic/projectLoader?projectName=proj1");
        // A project answer starts with its DataSources and ends with the JavaScript of its
        // screens, here the same text as screens a and b.
        assertTrue(project.startsWith("isc.DataSource.create({\"ID\":\"b\""), project);
        assertTrue(project.endsWith(screens), project);
    }

    @Test
    void unknownScreensAndProjectsAreNamed() throws Exception {
        // One unknown screen in the list makes the whole request 404, and the body names the
        // missing screen.
        HttpResponse<byte[]> screen = send(request("/isomorphic/screenLoader?screenName=a,nope"));
        assertEquals(404, screen.statusCode());
        assertTrue(new String(screen.body()).contains("Screen 'nope' not found"));
        HttpResponse<byte[]> project = send(request("/isomorphic/projectLoader?projectName=nope"));
        assertEquals(404, project.statusCode());
        assertTrue(new String(project.body()).contains("Project 'nope' not found"));
        // FeatureExplorerRPC without a transaction answers 400.
        assertEquals(400, send(request("/isomorphic/FeatureExplorerRPC")).statusCode());
    }
}
