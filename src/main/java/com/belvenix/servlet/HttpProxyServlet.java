package com.belvenix.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Passes the request on to the http or https address in its "url" parameter, with its method,
 * body and content type, and answers with that server's status, content type and body.
 */
public class HttpProxyServlet extends BaseServlet {

    /**
     * One client is shared by all requests; HttpClient is immutable and can be used from many
     * threads.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The body is read before the parameters, so that a form body is passed on, not parsed.
        byte[] body = request.getInputStream().readAllBytes();
        String url = request.getParameter("url");
        // Only absolute http and https addresses are passed on; anything else gets a 400.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "An http or https 'url' parameter is required");
            return;
        }
        HttpRequest.Builder forward = HttpRequest.newBuilder(URI.create(url))
                .method(request.getMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body));
        if (request.getContentType() != null) forward.header("Content-Type", request.getContentType());
        HttpResponse<byte[]> answer;
        try {
            answer = client.send(forward.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Proxy request to " + url + " failed: " + e);
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Could not reach " + url + ": " + e);
            return;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before answering 504.
            Thread.currentThread().interrupt();
            response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT, "Interrupted");
            return;
        }
        // Only the status, the Content-Type header and the body are copied from the target's
        // answer.
        response.setStatus(answer.statusCode());
        answer.headers().firstValue("Content-Type").ifPresent(response::setContentType);
        response.getOutputStream().write(answer.body());
    }
}
