/*
 * Checks two servlets over real HTTP: file download from the test web root, and HttpProxy
 * forwarding to a JDK HttpServer started once for the class. The echo server returns method,
 * content type and body as text. Whatever the proxy forwards can therefore be read straight from
 * the reply body, and its status and headers from the reply itself.
 */
package com.belvenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.spring.Application;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FileDownloadAndProxyTest extends WebTest {

    private static HttpServer server;

    /** A local server that echoes the method, content type and body it gets, with status 201. */
    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which the proxy test reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/x", exchange -> {
            // getFirst gives null when no Content-Type was sent, and that prints as "null", so a
            // plain GET echoes "GET null ".
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/x-echo");
            // Status 201 rather than 200 shows that the proxy passes the upstream status through.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void fileDownloadServesFilesUnderWebRoot() throws Exception {
        String path = "/isomorphic/skins/Plain/skin_styles.css";
        HttpResponse<byte[]> response = send(request(path));
        assertEquals(200, response.statusCode());
        assertEquals("text/css", response.headers().firstValue("Content-Type").orElse(null));
        // The served bytes must equal the file at the same path under src/test/resources/webroot,
        // and the Content-Type must follow the .css extension.
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/webroot" + path).toPath()), response.body());
        // A file that does not exist gives 404.
        assertEquals(404, send(request("/isomorphic/skins/Plain/none.css")).statusCode());
    }

    @Test
    void httpProxyPassesRequestsOn() throws Exception {
        // The target is URL-encoded so that its colon and slashes travel as a single query value.
        String target = URLEncoder.encode("http://127.0.0.1:" + server.getAddress().getPort() + "/x", StandardCharsets.UTF_8);
        HttpResponse<byte[]> got = send(request("/isomorphic/HttpProxy?url=" + target));
        assertEquals(201, got.statusCode());
        assertEquals("text/x-echo", got.headers().firstValue("Content-Type").orElse(null));
        assertEquals("GET null ", new String(got.body()));

        HttpResponse<byte[]> posted = send(request("/isomorphic/HttpProxy?url=" + target)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"a\":1}")));
        assertEquals("POST application/json {\"a\":1}", new String(posted.body()));

        // Nothing is expected to listen on port 1, so the proxy cannot connect and must answer
        // 502.
        assertEquals(502, send(request("/isomorphic/HttpProxy?url=" + URLEncoder.encode("http://127.0.0.1:1/x", StandardCharsets.UTF_8))).statusCode());
        // Without a url parameter the proxy answers 400.
        assertEquals(400, send(request("/isomorphic/HttpProxy")).statusCode());
    }
}
