package com.belvenix;

import com.belvenix.js.JSTranslater;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.boot.test.web.server.LocalServerPort;

/** A test against the app as Spring Boot starts it, on a random port, over the test webroot. */
public abstract class WebTest {

    static {
        // This default holds before any subclass's Spring context starts. A subclass that calls
        // copyWebRoot replaces it.
        System.setProperty("webRoot", "src/test/resources/webroot");
    }

    /** A writable copy of the test webroot, made the webRoot of the app the test starts. */
    public static File copyWebRoot(String name) {
        File copy = new File("target/" + name);
        try {
            // The old copy is removed first so files left by an earlier run cannot leak into this
            // one.
            FileUtils.deleteDirectory(copy);
            FileUtils.copyDirectory(new File("src/test/resources/webroot"), copy);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // This only takes effect if it runs before the app starts, so callers use it from static
        // initialisers.
        System.setProperty("webRoot", copy.getPath());
        return copy;
    }

    @LocalServerPort
    protected int port;

    protected HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        // A new client is built for each request. The body is returned as raw bytes.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    protected HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    }

    /** The answers of IDACall to a queue of operations, each given as JSON. */
    protected List<Map> queue(String... operations) throws Exception {
        // The operations are joined into one JSON array and sent URL-encoded as the _transaction
        // form field.
        String transaction = "{\"operations\":[" + String.join(",", operations) + "]}";
        String body = "_transaction=" + URLEncoder.encode(transaction, StandardCharsets.UTF_8);
        return (List<Map>) JSTranslater.instance().fromJS(new String(send(request("/isomorphic/IDACall")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))).body(), StandardCharsets.UTF_8));
    }

    protected String get(String path) throws Exception {
        return new String(send(request(path)).body(), "UTF-8");
    }
}
