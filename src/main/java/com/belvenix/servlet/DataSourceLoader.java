package com.belvenix.servlet;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.DeclarativeSecurity;
import com.belvenix.datasource.IType;
import com.belvenix.datasource.SystemSchemaTranslation;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Loads and translates XML DataSources to JavaScript.
 */
public class DataSourceLoader extends BaseServlet {

	// Init parameter controlling whether the SmartClient detection code is output.
	// Defaults to true when not set.
	public static final String OUTPUT_SC_DETECTION_CODE = "outputSCDetectionCode";

    /**
     * Sentinel entry in the comma-separated "dataSource" parameter; it is removed and replaced by
     * every ID from SystemSchemaTranslation.getFrameworkDataSources(), appended at the end of the
     * list.
     */
    public static final String SYSTEM_SCHEMA = "$systemSchema";


    public boolean enablePrettyPrinting = false;
    public void setEnablePrettyPrinting(String val) {
        // Boolean.valueOf treats null or anything other than "true" (any case) as false, so a bad
        // value turns pretty printing off rather than failing.
        enablePrettyPrinting = Boolean.valueOf(val);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        processRequest(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        processRequest(request, response);
    }

    /**
     * Writes every requested DataSource as JavaScript into one buffer and sends it only at the
     * end, so a fast-fail exception never leaves partial script in the response.
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // Kept outside the try so the catch can name the ID that was being handled when the
        // failure happened; it stays null if setup fails first.
        String lastProcessedDS = null;
        DSRequest contextRequest = new DSRequest();
        try {

            RequestContext context = RequestContext.instance(this, request, response);
            contextRequest.setContext(context);

            String encoding = this.getServletConfig().getInitParameter("encoding");
                if (encoding == null) {
                    encoding = config.getString("RPCManager.defaultCharset", "UTF-8");
                }

            String mimeType = this.getServletConfig().getInitParameter("mimeType");
                if (mimeType == null) {
                    mimeType = config.getString("DataSourceLoader.mimeType", "application/javascript");
                }

                // set the content type of the response.
                // If encoding was specified as 'none' we don't set the encoding.
                if (!encoding.toLowerCase().equals("none")) {
                    // Only applies when "encoding" is not "none", in any case; with "none" the
                    // content type carries no charset at all.
                    request.setCharacterEncoding(encoding);
                    context.setContentType(mimeType + ";charset=" + encoding);
                } else {
                    context.setContentType(mimeType);
                }

                StringWriter writer = new StringWriter();
                Map<String, DataSource> processed = new HashMap<>();

                // compress the response if possible
                context._compressIfPossibleLocal();

                String ids = request.getParameter("dataSource");
                if (ids == null) throw new Exception("No 'dataSource' parameter provided");
                String mockMode = request.getParameter("mockMode");
                // Any casing of "true" turns mock mode on; a missing or other value leaves it off.
                boolean useMockMode = (	mockMode != null &&	"true".equals(mockMode.toLowerCase()));
        		String tenantId = request.getParameter("tenantId");

                // Shared by every getJSTranslater call in this request so the runtime check stub
                // is written at most once, before the first output.
                MutableBoolean stubWritten = new MutableBoolean();

                // First, replace $systemSchema if found
                LinkedList<String> multipleIDs = new LinkedList<String>(Arrays.asList(ids.split(",")));
                // Every matching entry is removed, but the framework list is added once, so
                // "$systemSchema,$systemSchema" does not duplicate it.
                boolean foundSystemSchema = false;
                for (ListIterator<String> iter = multipleIDs.listIterator(); iter.hasNext(); ) {
                	String id = iter.next().trim();
                	if (SYSTEM_SCHEMA.equals(id)) {
                		iter.remove();
                		foundSystemSchema = true;
                	}
                }
                if (foundSystemSchema) {
                	List<String> systemSchema = SystemSchemaTranslation.getFrameworkDataSources();
                	multipleIDs.addAll(systemSchema);
                }

        		// Check the fastFail flag
        		boolean fastFail = getFastFail(request) || multipleIDs.size() == 1;
        		
        		// Handle any (possibly) multiple datasources
                List<String> failedIDs = new ArrayList<>();
        		// IDs are trimmed here and at the sentinel check, so "a, b" and "a,b" resolve the
        		// same; an ID already in processed, including a parent loaded earlier, is skipped.
        		for (String id : multipleIDs) {
            		id = id.trim();
                	lastProcessedDS = id;
                	if (processed.containsKey(id)) continue;
                	try {
                		processDataSource(id, useMockMode, tenantId, stubWritten, processed, request, writer, contextRequest);
                	} catch (Throwable e) {
                		// A single requested ID always fails fast, so the list of failed IDs is
                		// only written when more than one ID is requested and fastFail is off.
                		if (fastFail) {
                			// Rethrow
                			throw e;
                		}
                		// log the exception, add the datasource to the set of failed DataSources
                		log.error("Exception while attempting to load DataSource '" + id + "'", e);
                		failedIDs.add(id);
                	}
                }


                // With fastFail off the response ends with ";" and the JS array of failed IDs,
                // e.g. `;["a"]`, written even when it is empty.
                if (!fastFail) {
                	// If we're not failingFast, compute a JSTranslator and output the list of
                	// failed DataSources
                    JSTranslater jstran = getJSTranslater(stubWritten, request, writer);
                    writer.write(";");
                    jstran.toJS(failedIDs, writer);
                }
                
                // Send it off
                context.out().write(writer.toString());
                context.out().flush();
                context.completeResponse();

        } catch (Throwable e) {
            log.error("Exception while attempting to load a DataSource", e);
            // Every failure becomes a ServletException naming lastProcessedDS; the full stack
            // trace goes only to the log.
            throw new ServletException("DataSource '" + lastProcessedDS + "' failed to load due " +
                    "to an exception on the server:\n" + e.getMessage() + "\nSee the server-side log for additional details.");
        } finally {
            try {
                // Marked as started before freeAllResources, which releases whatever was
                // registered through registerFreeResourcesHandler in processDataSource. Freed
                // before the flush, which throws when the client has gone.
                contextRequest.setRequestStarted(true);
                contextRequest.freeAllResources();

                // Only an answer that has begun is flushed: flushing after a failure would commit
                // an empty 200 and hide the error.
                if (response.isCommitted()) response.flushBuffer();
            } catch (IOException ioe) {
                // ignore it
            }
        }
    }

    /**
     * process an individual datasource of any type
     */
    private void processDataSource(String id, boolean useMockMode, String tenantId,
    			MutableBoolean stubWritten, Map<String, DataSource> processed, 
    			HttpServletRequest request, StringWriter writer, DSRequest contextRequest)
    					throws Exception
    {
        // Attempt to get the datasource from the manager.  Server-only DataSources are
        // not output at all.
        DataSource ds = DataSourceManager.getDataSource(id, contextRequest, tenantId);
        // Server-only DataSources add nothing to the output and do not count as failures.
        if (ds != null && ds.isServerOnly()) {
            DataSourceManager.free(ds);
            return;
        }

        if (ds == null) {
        	// If we couldn't get a DataSource at all, this may be a simple type
        	BasicDataSource bds = new BasicDataSource();
            ValidationContext vc = new ValidationContext();
            // When no DataSource has this ID, a simple type with the same ID is written instead;
            // only if neither exists does the request fail.
            IType cst = bds.getSimpleType(id, vc);
            vc.freeResources();
            if (cst == null) {
                // The ID is HTML-escaped because it comes from the request and ends up in the
                // error text.
                throw new ServletException("Unable to load DataSource for ID: " + DataTools.escapeHTML(id));
            } else {
            	getJSTranslater(stubWritten, request, writer).toJS(cst, writer);
            	return;
            }
        }
        log.debug("For DataSource '" + id + "', got instanceId " + ds.getInstanceId());

        // The config is cloned before field security annotations are added, so the annotations are
        // applied to the copy.
        ds._cloneConfigForSecurityAnnotations();
        DeclarativeSecurity.annotateDataSourceFields(ds, request);
        
        JSTranslater jstran = getJSTranslater(stubWritten, request, writer);

        // Serialize the datasource to JavaScript and append to the output
        if (useMockMode) {
        	ds.getAnnotatedConfig().put("mockMode", true);
        }
        jstran.toJS(ds, writer);
        processed.put(id, ds);

        // Only the first DataSource of the request becomes the free-resources handler.
        if (!contextRequest.hasFreeResourcesHandler()) {
            contextRequest.registerFreeResourcesHandler(ds);
        }

        // if parameter "loadParents" is true then we want to get all the parents
        if ("true".equals(request.getParameter("loadParents"))) {

            String inheritsFrom = (String)ds.getConfig().get("inheritsFrom");

            // Walks up the inheritsFrom chain. A parent already in processed is taken from the map
            // rather than loaded and written again, but the walk still goes on to its own parent.
            while (inheritsFrom != null) {
                if (!processed.containsKey(inheritsFrom)) {

                    ds = DataSourceManager.getDataSource(inheritsFrom, contextRequest, tenantId);
                    if (ds == null) {
                        throw new ServletException("Unable to load DataSource for ID '" +
                                DataTools.escapeHTML(inheritsFrom) + "' when loading parent " +
                                        "DataSources for DataSource '" + DataTools.escapeHTML(id) + "'");
                    }
                    ds._cloneConfigForSecurityAnnotations();
                    DeclarativeSecurity.annotateDataSourceFields(ds, request);
                    jstran.toJS(ds, writer);
                    processed.put(inheritsFrom, ds);

                } else {
                    ds = processed.get(inheritsFrom);

                }
                inheritsFrom = (String)ds.getConfig().get("inheritsFrom");
            }
        }

        // Return all the DSs
        Iterator dsIter = processed.keySet().iterator();
        while (dsIter.hasNext()) {
        	// Every DataSource in processed is freed after each call, including ones freed by
        	// earlier calls, and they stay in the map.
        	DataSourceManager.free(processed.get(dsIter.next()));
        }   
    }

    // Reads the outputSCDetectionCode init parameter; defaults to true

   private boolean outputSCDetectionCode;
    @Override
    public void init() throws ServletException {
        super.init();
        outputSCDetectionCode = true;

        // Only an explicit value other than "true" turns the stub off; when the parameter is
        // absent it stays on.
        String parameterOutputSCDetectionCode = this.getInitParameter(OUTPUT_SC_DETECTION_CODE);
        if (parameterOutputSCDetectionCode != null) {
            outputSCDetectionCode = Boolean.valueOf(parameterOutputSCDetectionCode);
        }
	}

	// return the state of the 'fastFail' flag:  
	//   if the servlet request has a 'fastFail' parameter, that is used
	//   else, if the servlet configuration contains a fastFail parameter, that is used
	//   but the default is to set it to true
	private boolean getFastFail(HttpServletRequest request) {
		// Check the fastFail flag
   		String fastFail = request.getParameter("fastFail");
   		if (fastFail == null) {
   			fastFail = getServletConfig().getInitParameter("fastFail");
   		}
   		if (fastFail == null) {
   			fastFail = config.getString("DataSourceLoader.fastFail", "true");
   		}
   		// Request parameter, then servlet init parameter, then server config, then "true";
   		// parseBoolean reads any other string as false.
   		return Boolean.parseBoolean(fastFail);
	}

	private JSTranslater getJSTranslater(MutableBoolean stubWritten, 
			HttpServletRequest request, StringWriter writer) {
        JSTranslater jstran = JSTranslater.get().enablePrettyPrinting(enablePrettyPrinting);
        jstran.setObfuscation(false);
        // Prepare a JSTranslater and write any detection code
        Locale locale = null;
        String localeName = request.getParameter("locale");
        if (localeName != null) {
        	// An invalid "locale" parameter is logged and then ignored, falling back to the
        	// request's Accept-Language locale.
        	locale = DataTools.deriveLocaleFromName(localeName);
        	if (locale == null) {
        		log.warn("Locale name " + localeName + " is not valid - ignoring");
        	}
        }
        if (locale == null) {
	        locale = request.getLocale();
        }
        jstran.setLocale(locale);

        // Written into the shared buffer before the first serialized object, so the browser checks
        // for the isc runtime before running it.
        if (outputSCDetectionCode && stubWritten.isFalse()) {
			writer.write("if (window.isc == undefined || window.isc.DataSource == undefined){");
			writer.write("  alert(\"Can't load DataSources - SmartClient runtime not loaded\");");
			writer.write("}");
			stubWritten.setValue(true);
        }
		return jstran;
	}

}
