/*
 * Maps the request path onto webRoot and streams that file back.
 */
package com.belvenix.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Serves the file under webRoot at the request's path, with its MIME type; 404 when absent. */
public class FileDownload extends BaseServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Rebuilds the path from the servlet path plus any path info.
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        File root = new File(webRoot);
        // normalize resolves ".." steps, so "/a/../../x" lands outside root and is caught next.
        File file = new File(root, path).toPath().normalize().toFile();
        // Paths outside webRoot and directories both answer 404, the same as a missing file.
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }
        String mimeType = getServletContext().getMimeType(file.getName());
        response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
        // Content type and length are set before any bytes are copied.
        response.setContentLengthLong(file.length());
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
