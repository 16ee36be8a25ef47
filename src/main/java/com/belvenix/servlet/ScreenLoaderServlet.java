/*
 * Serves screen definitions as JavaScript. Each comma-separated name in screenName is located as a
 * ui file among the project.ui folders, wrapped in an isomorphicXML root and converted from XML to
 * script. Output is built in memory first, so a missing screen yields a 404 with no partial script
 * sent. POST is treated as GET.
 */
package com.belvenix.servlet;

import com.belvenix.io.SequenceReader;
import com.belvenix.store.DataStructCache;
import com.belvenix.xml.XML;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Answers the screens that screenName lists ("name.ui.xml" files of project.ui) as JavaScript. */
public class ScreenLoaderServlet extends BaseServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
        StringWriter js = new StringWriter();
        try {
            writeJS(request, js);
        } catch (Exception e) {
            log.warn("Could not load " + request.getQueryString() + ": " + e.getMessage());
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
        }
        response.setContentType("application/javascript;charset=UTF-8");
        response.getWriter().write(js.toString());
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
        doGet(request, response);
    }

    protected void writeJS(HttpServletRequest request, Writer js) throws Exception {
        // A missing screenName parameter becomes the text "null" and is looked up under that name;
        // "a, b" loads a, then b, into the same output.
        for (String name : String.valueOf(request.getParameter("screenName")).split(",")) {
            writeScreen(name.trim(), js);
        }
    }

    /** Writes each top-level component of the screen as isc.Class.create({...}); */
    static void writeScreen(String name, Writer writer) throws Exception {
        String path = DataStructCache.getInstanceFile(name, "ui", "ui");
        if (path == null) throw new Exception("Screen '" + name + "' not found");
        try (Reader file = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            // The wrapping root lets a file holding several top-level components parse as one
            // document.
            XML.toJS(new SequenceReader("<isomorphicXML>", file, "</isomorphicXML>"), writer).freeResources();
        }
    }
}
