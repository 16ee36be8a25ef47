/*
 * Wraps one request and response so that the answer's content type is applied and its stream
 * opened only on the first call to out(). Callers must set compression and the content type before
 * that first call, because out() reads both once. completeResponse() must run at the end to flush
 * the writer and finish the gzip stream.
 */
package com.belvenix.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

/** A request and its answer, written through out(), gzip-compressed where the client takes it. */
public class RequestContext {

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private String contentType;
    private boolean compress;
    private GZIPOutputStream gzip;
    private Writer out;

    private RequestContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public static RequestContext instance(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) {
        return new RequestContext(request, response);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** Set on the response when the answer begins, so that an error before it keeps its own. */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void _compressIfPossibleLocal() {
        String accepted = request.getHeader("Accept-Encoding");
        compress = accepted != null && accepted.contains("gzip");
        // The header is set here, before any output, because headers set after the response is
        // committed have no effect.
        if (compress) response.setHeader("Content-Encoding", "gzip");
    }

    public Writer out() throws IOException {
        if (out == null) {
            if (contentType != null) response.setContentType(contentType);
            OutputStream stream = response.getOutputStream();
            if (compress) stream = gzip = new GZIPOutputStream(stream);
            // The writer encodes with the response's character encoding, which a charset in the
            // content type set above determines.
            out = new OutputStreamWriter(stream, response.getCharacterEncoding());
        }
        return out;
    }

    public void completeResponse() throws IOException {
        if (out != null) out.flush();
        // finish() writes the gzip trailer without closing the servlet's stream.
        if (gzip != null) gzip.finish();
    }
}
