/*
 * Serves an RPC endpoint for an examples browser. A POST, or a GET without cssID, carries a map
 * whose "method" entry selects one of three actions: loading example files from disk, converting
 * inline XML to JavaScript, or parking CSS text in the session. Requests arrive either through
 * RPCManager or, when noSCServer=true, as an XML "data" parameter parsed directly, and the result
 * goes back by the same route. loadFiles resolves each entry to a path under directories read in
 * init, checks that the path lies in an allowed location, reads the file and, for XML, attaches a
 * JavaScript translation. bounceCSS stores text under a session key that a later GET with cssID
 * reads once and then removes.
 */
package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DataSource;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

public class FeatureExplorerRPC extends BaseServlet {

    /**
     * Base directories read from config in init: examplesDir is used for ordinary examples,
     * reactSourceDir for React .jsx files and reactBuildDir for other React files.
     */
    String examplesDir;
    String reactSourceDir;
    String reactBuildDir;

    boolean wwwProduction = false; // running a production instance of the Feature Explorer
    /**
     * When true, loadFiles accepts DataSource files from the sdkWebRoot locations as well as from
     * the examples directories.
     */
    boolean devenv = false; // whether we're running in a development environment

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);

        // Config is consulted only while a field is still null, so a value already set on the
        // field is kept.
        if (examplesDir == null) examplesDir = config.getString("FeatureExplorer.examplesDir");

        if (reactSourceDir == null) reactSourceDir = config.getString("FeatureExplorer.reactSourceDir");
        if (reactBuildDir == null) reactBuildDir = config.getString("FeatureExplorer.reactBuildDir");

        wwwProduction = config.getBoolean("wwwProduction", false);
        devenv = config.getBoolean("devenv", false);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // The timer starts before any parsing, so the stop in the finally block covers the whole
        // request, including failures.
        RequestTimer requestTimer = new RequestTimer(request);
        try {
            Map data = null;
            String method = null;
            Object result = null;

            // noSCServer bypasses RPCManager. The request data comes from the raw "data" parameter
            // as XML, and the result is written as JavaScript straight to the response writer.
            boolean noSCServer = "true".equals(request.getParameter("noSCServer"));
            RPCManager rpc = null;

            if (noSCServer) {
                com.belvenix.datasource.ValidationContext vc = new com.belvenix.datasource.ValidationContext();
                // The client-supplied parameter is parsed in restricted XML mode, and the
                // validation context is freed as soon as the records are built.
                vc.setRestrictedXMLMode(true);
                data = (Map)com.belvenix.xml.XML.toDSRecords(new StringReader(request.getParameter("data")), vc);
                vc.freeResources();
            } else {
                request.getSession();
                try {
                    rpc = new RPCManager(this, request, response);
                } catch (com.belvenix.rpc.ClientMustResubmitException cmre) {
                    // When RPCManager asks the client to resubmit, nothing more is sent from here,
                    // though the finally block still stops the timer and flushes.
                    return;
                }
                data = (Map)rpc.getData();
            }
            // A missing "method" entry throws a NullPointerException at equals, which is passed to
            // handleError. An unknown method name leaves result null, and that null is what gets
            // sent back.
            method = (String)data.get("method");

            if (method.equals("loadFiles")) {
                result = loadFiles((java.util.List)data.get("exampleFiles"));
            } else if (method.equals("xmlToJS")) {
            	result = xmlToJS((java.util.List)data.get("exampleFiles"));
            } else if (method.equals("bounceCSS")) {
            	result = bounceCSS(request, data);
            }

            if (noSCServer) {
                // For loadFiles and xmlToJS, result is the same list that arrived in the request,
                // returned after each of its entries has been processed.
                JSTranslater.instance().toJS(result, response.getWriter());
            } else {
                rpc.send(new RPCResponse(result));
            }
        } catch (Throwable e) {
            handleError(response, e);
        } finally {
            requestTimer.stop();
            try {
                // The flush also runs after handleError, so anything already written is pushed
                // out. An IOException here is dropped.
                response.flushBuffer();
            } catch (IOException ioe) {
                // Ignore.
            }
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException
    {

    	// A GET with cssID serves CSS stored earlier by bounceCSS. A GET without it is handled
    	// exactly like a POST.
    	String cssID = request.getParameter("cssID");
    	if (cssID != null) {
    		HttpSession session = request.getSession(true);
    		String css = (String)session.getAttribute(bounceCSSPrefix + cssID);

    		if (css == null)
    			throw new ServletException("invalid cssID: " + cssID);

    		// The attribute is removed once read, so each stored stylesheet can be fetched only
    		// once. A second GET with the same ID hits the null check and throws.
    		session.removeAttribute(bounceCSSPrefix + cssID);

    		response.setContentType("text/css");
    		// Content length is the byte count in the response's character encoding.
    		response.setContentLength(css.getBytes(response.getCharacterEncoding()).length);

    		response.getWriter().write(css);
            response.flushBuffer();
    	} else {
    		doPost(request, response);
    	}
    }

    // convert XML example files to JS
    private java.util.List xmlToJS(java.util.List exampleFiles) {
        // No new list is built: the list passed in is returned after each of its entries has been
        // processed.
        Iterator i = exampleFiles.iterator();
        while (i.hasNext()) {
            DataTypeMap exampleFile = new DataTypeMap((Map) i.next());

            // Clearing "error" first means an entry reports only a failure from this call.
            exampleFile.remove("error");
            String fileContents = exampleFile.getString("fileContents");
            try {
                exampleFile.put("xmlToJS", convertToJS(fileContents));
            } catch (Exception e) {
                // report the error back in the example file rather than failing the request
                exampleFile.put("error", e.toString());
                // The whole list is pretty-printed for the log. If printing fails, that
                // exception's text is logged in its place, so logging can never stop the loop.
                String exampleFilesAsJS = null;
                try {
                    exampleFilesAsJS = DataTools.prettyPrint(exampleFiles);
                } catch (Exception ee) {
                    exampleFilesAsJS = ee.toString();
                }
                log.error("Error during xmlToJS processing - exampleFiles: " + exampleFilesAsJS, e);
            }
        }
        return exampleFiles;
    }

    /**
     * Session keys are this prefix plus the entry's "url". For example, url "a.css" is stored as
     * "bounceCSS_a.css", and doGet looks it up with cssID "a.css".
     */
    private final String bounceCSSPrefix = "bounceCSS_";
    private String bounceCSS(HttpServletRequest request, Map data) {

		// The data map must hold an "exampleFile" map with "fileContents" and "url"; a missing map
		// throws here and is passed to doPost's handler.
		Map exampleFile = (Map)data.get("exampleFile");
		String fileContents = (String)exampleFile.get("fileContents");
		String fileURL = (String)exampleFile.get("url");

		HttpSession session = request.getSession(true);
		session.setAttribute(bounceCSSPrefix + fileURL, fileContents);

		return "true";
    }

    // Loads the contents of each example file, flagging DataSource files and converting
    // XML to JS where needed
    private java.util.List loadFiles(java.util.List exampleFiles) {
        Iterator i = exampleFiles.iterator();
        while (i.hasNext()) {
            DataTypeMap exampleFile = new DataTypeMap((Map) i.next());
            exampleFile.remove("error");
            String url = exampleFile.getString("url");
            String dataSource = exampleFile.getString("dataSource");

            // whether to eval files - defaults to true
            boolean eval = exampleFile.getBoolean("doEval", true);
            // whether the file is loaded externally - if so, we won't handle it here
            boolean external = exampleFile.getBoolean("external", false);
            // whether to show the source of the file - defaults true
            boolean showSource = exampleFile.getBoolean("showSource", true);
            // whether this is a React example
            boolean isReact = exampleFile.getBoolean("isReact", false);

            // flag .ds.xml files as DataSources
            if (dataSource != null || (url != null && url.endsWith(".ds.xml"))) {
                // An entry counts as a DataSource when it names one or when its url ends in
                // ".ds.xml", as in "shared/ds/item.ds.xml".
                exampleFile.put("isDataSource", Boolean.TRUE);
            }

            // An entry that is not shown and is either external or not evaluated needs no
            // contents, so it is skipped. With showSource true, the file is still read.
            if ((external || !eval) && !showSource) continue;

            try {

                String path = null;
                // if the dataSource value contains a '.', treat it as a path and use it as the url
                if (dataSource != null && dataSource.indexOf(".") != -1) {
                    // A dataSource value such as "ds/item.ds.xml" replaces the url and is then
                    // loaded through the url branch below.
                    url = dataSource;
                }
                if (url != null) {   // we're loading a file by url
                    String baseDir = examplesDir;
                    // For React, "App.jsx" is read from reactSourceDir and "app.js" from
                    // reactBuildDir; non-React files come from examplesDir.
                    if (isReact) {
                        // .jsx files are loaded from the source directory
                        if (url.endsWith(".jsx")) baseDir = reactSourceDir;
                        // otherwise, find it in the build directory
                        else baseDir = reactBuildDir;
                    }
                    path = ISCFile.canonicalizePath(baseDir+"/"+url);
                    // isWithinDirectory normalizes the joined string itself. For example, with
                    // baseDir "/ex", the url "a/../../x.js" normalizes to "/x.js", which is
                    // outside "/ex", so the entry is rejected.
                    if (!isWithinDirectory(baseDir, baseDir+"/"+url)) {
                        throw new Exception("Path to example: " + url +
                                            " is not inside the examples directory," +
                                            " refusing to serve.");
                    }
                    
                } else if (dataSource != null) {

                    // With no url, the DataSource name is looked up through DataStructCache; a
                    // null result falls through to the "Couldn't find" error.
                    path = DataStructCache.getInstanceFile(dataSource, "datasources", "DS");
                    if (path != null) {
                        // verify restriction - can only be loaded from FeatureExplorer
                        String comparePath = ISCFile.canonicalizePath(path);
                        // The exact file webRoot/examples/shared/ds/<name>.ds.xml is accepted
                        // without further checks.
                        if (!comparePath.equals(webRoot+"/examples/shared/ds/"+dataSource+".ds.xml")) {
                            // In a development environment, other accepted paths are
                            // sdkWebRoot/examples/shared/ds/<name>.ds.xml,
                            // sdkWebRoot/shared/ds/<name>.ds.xml, the examplesDir path itself, or
                            // any path beginning with the canonical shared ds folder or the
                            // canonical examplesDir.
                            if (devenv) {
                                String sdkWebRoot = config.getPath("sdkWebRoot");

                                // limit loading to datasources in sdkWebRoot/examples/shared/ds
                                // and sdkWebRoot/shared/ds
                                String path1 = sdkWebRoot+"/examples/shared/ds/"+dataSource+".ds.xml";
                                path1 = new File(path1).getCanonicalPath();

                                String path2 = sdkWebRoot+"/shared/ds/"+dataSource+".ds.xml";
                                path2 = new File(path2).getCanonicalPath();

                                if (!comparePath.equals(path1) && !comparePath.equals(path2) &&
                                    !comparePath.equals(examplesDir))
                                {
                                    // otherwise allow subpaths of the shared ds folder or of the
                                    // examples directory
                                    String partialPath = sdkWebRoot+"/examples/shared/ds";
                                    partialPath = new File(partialPath).getCanonicalPath();
                                    // startsWith is a plain string prefix test on the canonical
                                    // paths, not a comparison by path segment.
                                    if (!comparePath.startsWith(partialPath)) {
                                        partialPath = ISCFile.canonicalizePath(
                                                      new File(examplesDir).getCanonicalPath());
                                        if (!comparePath.startsWith(partialPath)) {
                                            throw new Exception(
                                                "Access to datasource: " + dataSource +
                                                " denied - at path: " + comparePath + ".  " +
                                                "You must place your datasource either " +
                                                "directly in SDKPackage/webroot/shared/ds or in " +
                                                "SDKPackage/webroot/examples/shared/ds or a " +
                                                "subpath of that folder, or in a subpath of the " +
                                                "examples directory itself,  for it to be " +
                                                "loadable by the FeatureExplorer");
                                        }
                                    }
                                }

                            } else {
                                // handle normal webroot/examples/shared/ds path
                                String partialPath = webRoot + "/examples/shared/ds";
                                // Outside devenv, a path is accepted when it begins with
                                // webRoot/examples/shared/ds or with the canonical examplesDir.
                                // Otherwise the details are only logged, and the client sees a
                                // plain "Couldn't find" message.
                                if (!comparePath.startsWith(partialPath)) {
                                    partialPath = ISCFile.newInstance(examplesDir).getCanonicalPath();
                                    if (!comparePath.startsWith(partialPath)) {
                                        log.warn("Access to datasource: "+ dataSource +
                                                 " DENIED - at path: " + comparePath +
                                                 " - must be in: " + webRoot + "/examples/shared/ds" +
                                                 " or  a subpath of that folder,  or in a subpath " +
                                                 "of the examples directory " + partialPath +
                                                 " for Feature Explorer to serve it");
                                        throw new Exception("Couldn't find dataSource: " + dataSource);
                                    }
                                }
                            }
                        }
                    } else {
                        throw new Exception("Couldn't find dataSource: " + dataSource);
                    }

                } else {
                    throw new Exception("Couldn't find url or dataSource in: " +
                                        DataTools.prettyPrint(exampleFile));
                }

                // refuse paths containing a relative ".." segment
                if (path.indexOf("..") != -1) {
                    throw new Exception("Derived relative path to example: " + path +
                                        " refusing to serve.");
                }

                ISCFile file = ISCFile.newInstance(path);
                // Files are read with the configured default charset, whatever their own declared
                // encoding.
                String fileContents = DataTools.fileContentsAsString(file,
                    Config.defaultCharset());

                // strip code between //>FEStrip and //<FEStrip marker comments
                if (fileContents.indexOf("//>FEStrip") != -1) {
                    // The regex turns "a//>FEStrip x//<FEStrip b" into "ab" and also removes
                    // optional <!-- and --> wrappers. (?s) lets a block span lines, and the lazy
                    // .*? stops at the first closing marker, so text between two blocks is kept.
                    fileContents = fileContents.replaceAll("(?s)(<!--)?//>FEStrip.*?//<FEStrip(-->)?", "");
                }

                exampleFile.put("fileContents", fileContents);

                // Only evaluated, non-external files whose trimmed contents start with "<" are
                // treated as XML and given an "xmlToJS" translation.
                if (eval && !external && fileContents.trim().startsWith("<")) {
                    // DataSource files are parsed and flagged isServerDS before serialization; any
                    // other XML goes through convertToJS.
                    if (Boolean.TRUE.equals(exampleFile.getBoolean("isDataSource"))) {
                        // parse and serialize the DataSource
                        DataSource ds = DataSource.fromXML(fileContents);
                        // mark this dataSource as a server DataSource
                        if (ds!=null) ds.getConfig().put("isServerDS", true);
                        exampleFile.put("xmlToJS", JSTranslater.get().toJS(ds));
                    } else {
                        exampleFile.put("xmlToJS", convertToJS(fileContents));
                    }
                    exampleFile.put("isXML", Boolean.TRUE);
                }
            } catch (Exception e) {
                // report the error back in the example file rather than failing the request
                exampleFile.put("error", e.toString());
                String exampleFilesAsJS = null;
                try {
                    exampleFilesAsJS = DataTools.prettyPrint(exampleFiles);
                } catch (Exception ee) {
                    exampleFilesAsJS = ee.toString();
                }
                log.error("Error during loadFiles processing - exampleFiles: " + exampleFilesAsJS, e);
            }
        }
        return exampleFiles;
    }

    private static boolean isWithinDirectory(String baseDir, String filePath) {
        // Both paths are made absolute against the working directory and normalized to drop "."
        // and ".." segments. Path.startsWith compares whole segments, so "/ex2/x" does not count
        // as within "/ex".
        java.nio.file.Path base = new File(baseDir).toPath().toAbsolutePath().normalize();
        java.nio.file.Path target = new File(filePath).toPath().toAbsolutePath().normalize();
        return target.startsWith(base);
    }

    private String convertToJS(String xml) throws Exception {
        StringWriter sw = new StringWriter();
        // The content is wrapped in an isomorphicXML root that declares the xsi prefix, so a file
        // with several top-level elements still parses as one document.
        java.io.Reader reader = new com.belvenix.io.SequenceReader("<isomorphicXML " +
                "xmlns:xsi=\"nativeType\">", new StringReader(xml), "</isomorphicXML>");
        // The translation is collected in the StringWriter, and the context returned by XML.toJS
        // is freed before the text is returned.
        com.belvenix.xml.XML.toJS(reader, sw).freeResources();
        return sw.toString();
    }
}
