package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;
import com.belvenix.util.IDoNotAdapt;
import com.belvenix.velocity.DataSourcesHandler;
import com.belvenix.velocity.EditedRecordHandler;
import com.belvenix.velocity.StoredRecordHandler;
import com.belvenix.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Per-validation state shared by nested validators: recursion paths, current record and
 * DataSource, collected errors, cached type DataSources and the Velocity template context.
 * Instances hold open DataSources, so freeResources() must be called once validation ends.
 */
public class ValidationContext extends HashMap implements IDoNotAdapt {

    static Logger log = new Logger(ValidationContext.class.getName());

    
    // register a "velocityTemplate" logger for use by templated DS fields
    public static Logger velocityLog = new Logger("velocityTemplate");

    
    
    /**
     * Only captured when debug logging is on, so finalize() can report where a context that was
     * never freed came from; otherwise it stays null.
     */
    private Exception createStack;
    public ValidationContext() {
        if (log.isDebugEnabled() ) {
            createStack = new Exception();
        }
    }

    
  /*
   * propertiesOnly is a setting used to determine if we should be doing validation related to running
   * with a dataSource (if not set - default), or properties only.
   */
    boolean propertiesOnly = false;
    public boolean isPropertiesOnly() { return propertiesOnly; }
    public void setPropertiesOnly() { setPropertiesOnly(true); }
    public void setPropertiesOnly(boolean value) { propertiesOnly = value; } 
    
    /*
     * useSchema determines if we should suppress treating typeNames that aren't built in DataSource.BuiltinSimpleTypes
     * as basing on a schema.
     */
    boolean useSchema = true;
    public void setUseSchema() { setUseSchema(true); }
    public void setUseSchema(boolean value) { useSchema = value; }
    
    /*
     * idAllowed is a setting used to determine whether we should allow the pairing of (type='ID' and core=true) on fields.
     */
    boolean idAllowed = false;
    public boolean idAllowed() { return idAllowed; }
    public void setIdAllowed() { setIdAllowed(true); }
    public void setIdAllowed(boolean value) { idAllowed = value; }

	// strictModePath is a string containing the current path of all ancestor elements as we recurse.
    // we use typeName for each level, using '.' as the separator.
    String strictModePath = "";
    
	/* 
	 * stricModePath methods to add/remove strings to the current strictModePath
	 */
	public String getStrictModePath() { return strictModePath; }
	public void addStrictModePath(String segment) {
		// The first segment is stored bare, so pushing "a" then "b" gives "a.b" rather than
		// ".a.b".
		strictModePath = "".equals(strictModePath) ? segment : (strictModePath + "." + segment);
	}

	public void removeStrictModePathSegment() {
		// With no '.' left the path collapses to "", so removing the last segment of "a" leaves an
		// empty path and a further removal still leaves "".
		int index = strictModePath.lastIndexOf(".");
		strictModePath = (index < 0) ? "" : strictModePath.substring(0, index);
	}

    // path is our recursion path - every level in our recursion, we add
    // the current field name.  When looking things for records, we
    // can generally back off or 1 level from this to get record context.  
    String path = "";
    String fieldName = "";
    
//
// methods to add/remove strings to/from our recursion path
//
    public String getPath() { return path; }
    public void addPath(String segment) {
        // Every segment gets a leading '/', so pushing "rec" then "name" gives "/rec/name" and the
        // root is "". fieldName always tracks the last segment pushed.
        path = path + "/" + segment;
        fieldName = segment;
    }

    public void removePathSegment() {
        // Must be paired with a prior addPath(); on the empty root path lastIndexOf returns -1 and
        // substring throws. Popping "/rec/name" leaves "/rec" and restores fieldName to "rec";
        // popping to the root leaves fieldName as "".
        path = path.substring(0, path.lastIndexOf("/"));
        fieldName = path.substring(path.lastIndexOf("/")+1, path.length());
    }

    boolean useMockMode = false;
    public boolean useMockMode() { return useMockMode; }
    public void setUseMockMode() { setUseMockMode(true); }
    public void setUseMockMode(boolean value) { useMockMode = value; }

    
    boolean forComponentXML = true;
    public boolean forComponentXML() { return forComponentXML; }
    public void setForComponentXML() { setForComponentXML(true); }
    public void setForComponentXML(boolean value) { forComponentXML = value; }

    boolean forSCServerXML = false;
    public boolean forSCServerXML() { return forSCServerXML; }
    public void setForSCServertXML() { setForSCServerXML(true); }
    public void setForSCServerXML(boolean value) { forSCServerXML = value; }

    
    boolean skipNonTypeValidations = false;
    public boolean shouldSkipNonTypeValidations() { return skipNonTypeValidations; }
    public void setSkipNonTypeValidations(){ setSkipNonTypeValidations(true); }
    public void setSkipNonTypeValidations(boolean value) { skipNonTypeValidations = value; }
    
    
    public String getFieldName() { return fieldName; }
    
    // convenience property - if we're validating from XML, will contain reference to the
    // current element for the field we're validating XML content for.
    Element currentElement = null;
    public void setCurrentElement(Element element) { currentElement = element; }
    public Element getCurrentElement() { return currentElement; }

    Stack iterationCounterStack = new Stack();
    /**
     * Returns null rather than throwing when no counter has been pushed, so callers outside any
     * iteration get null.
     */
    public Integer getIterationCounter() {
        if (iterationCounterStack.empty()) return null;
        return (Integer)iterationCounterStack.peek();
    }
    public Integer popIterationCounter() { 
        if (iterationCounterStack.empty()) return null;
        return (Integer)iterationCounterStack.pop();
    }
    public void pushIterationCounter(Integer counter) { iterationCounterStack.push(counter); }
    
    // convenience property - used by custom types during validation to access a field value on the current record
    // ie, if the field myField is of type "CustomType", CustomType might validate another field
    // "anotherField" on the same DataSource. 
    Map currentRecord = null;
    /**
     * The edited record is reset only when a different non-null record arrives; setting the same
     * record again keeps edits, and setting null keeps them too. Either handler must already
     * exist, which means the template context has to be initialised before this is called, or it
     * throws NullPointerException.
     */
    public void setCurrentRecord(Map record) {
    	if (record != null && !record.equals(currentRecord)) {
    		// whenever we set the currentRecord (during an update for example),
    		// reset the editedRecord.
    		editedRecordHandler.reset();
    	}
        currentRecord = record;
        storedRecordHandler.setCurrentRecord();
    }
    public Map getCurrentRecord() { return currentRecord; }
    public Map getStoredRecord() { return storedRecordHandler; }
    
    // convenience property - for the case where validation is occurring on a field of
    // a data structure that wasn't, itself, derived from a DataSource, so dsRequest and DataSource are unavailable
    DataSource currentDataSource = null;
    public void setCurrentDataSource(DataSource dataSource) { 
    	// Compared by DataSource name rather than identity, so switching to another instance of
    	// the same DataSource keeps the edited record. The handlers must exist, as in
    	// setCurrentRecord().
    	if (dataSource != null && !dataSource.getName().equals(currentDataSource == null ? null : currentDataSource.getName())) {
    		// whenever we setup a new current DataSource, reset the editedRecord
    		editedRecordHandler.reset();
    	}
        currentDataSource = dataSource; 
        storedRecordHandler.setCurrentRecord();
    }
    public DataSource getCurrentDataSource() { return currentDataSource; } 

    DSRequest dsRequest = null;
    public void setDSRequest(DSRequest dsRequest) { this.dsRequest = dsRequest; }
    public DSRequest getDSRequest() { return dsRequest; }

    RPCManager rpcManager = null;
    public void setRPCManager(RPCManager rpcManager) { this.rpcManager = rpcManager; }
    public RPCManager getRPCManager() { return rpcManager; }

    DSCacheManager dsCacheManager = null;
    public void setDSCacheManager(DSCacheManager cacheManager) { dsCacheManager = cacheManager; }
    public DSCacheManager getDSCacheManager() { return dsCacheManager; }

    RequestContext requestContext = null;
    public void setRequestContext(RequestContext requestContext) { this.requestContext = requestContext; }
    public RequestContext getRequestContext() { return requestContext; }

	Object resultingValue = null;
	boolean valueIsSet = false;
	public void setResultingValue(Object value) { 
		// Also mirrors the value into the edited record under the current field name, so
		// editedRecordHandler must exist. clearResultingValue() only drops the flag; the old value
		// stays readable through getResultingValue().
		valueIsSet = true;
		resultingValue = value;
		editedRecordHandler.put(getFieldName(), value);
	}
	public Object getResultingValue() { return resultingValue; }
	public boolean resultingValueIsSet() { return valueIsSet; }
	public void clearResultingValue() { valueIsSet = false; }
	
    boolean restrictedXMLMode = false;
    public void setRestrictedXMLMode(boolean restrictedXMLMode) {
        this.restrictedXMLMode = restrictedXMLMode;
    }
    public boolean getRestrictedXMLMode() {
        return restrictedXMLMode;
    }

	Map errors = null;
	public Map getErrors() { return errors; }
	/**
	 * Uses the field at the tip of the recursion path.
	 */
	public void addError(Object newErrors) { addError(fieldName, newErrors); } 
	/**
	 * Errors are grouped into one ErrorReport per record path, and each report is created on first
	 * use. Null errors are ignored, so hasErrors() stays false until a real error is added.
	 */
	public void addError(String fieldName, Object newErrors) {
	    if (newErrors == null) {
	        return;
	    }
	    if (errors == null) {
	        errors = new HashMap();
	    }

	    log.debug("Adding validation errors at path '" + path + "': " + newErrors);

	    //
	    // apply newErrors and put into current recordPath in errors.
	    String recordPath = getCurrentRecordPath(fieldName);
	    ErrorReport report = (ErrorReport)errors.get(recordPath);
	    if (report == null) {
	        report = new ErrorReport();
	        report.put("recordPath", recordPath);
	        if (currentElement != null) {
	            // The xpath is recorded only when the report is first created, so it points at the
	            // element current at the first error for that record.
	            report.put("xpath", XML.getXPath(currentElement));
	        }
	        errors.put(recordPath, report);
	    }

	    //
	    // since fieldName is only set for adding errors related to standard fields at this
	    // level, ensure that the errors are associated with the correct field.
	    // Basically, this allows us to explicitly set errors on top-level fields when a 
	    // type verification has failed, so that the base errors are always displayed
	    DataTools.putCombinedList(report, fieldName, newErrors);
	}
	public boolean hasErrors() { return errors != null; }
	public void clearErrors() { errors = null; }
	
	/**
	 * Backs off one level when the path ends in the field name. With path "/rec/name" and
	 * fieldName "name" this gives "/rec"; with a null fieldName or no match the full path is
	 * returned.
	 */
	public String getCurrentRecordPath(String fieldName) {
	    String recordPath = path; 
	    if (fieldName != null && recordPath.endsWith("/" + fieldName)) {
	        recordPath = recordPath.substring(0, recordPath.lastIndexOf("/"));
	    }
	    return recordPath;
	}
	
    public ErrorReport getCurrentErrorReport() {
        if (errors == null) { 
            return null;
        }
        return (ErrorReport)errors.get(getCurrentRecordPath(null));
    }

	// a collection of BasicDataSource instances, keyed by typeName.
	// we need to keep these all open - we will free() them one our
	// validation is complete.
	Map<String, BasicDataSource> typeCache = new HashMap<String, BasicDataSource>();

	// a collection of IType implementations keyed by typeName.
    Map<String, IType> customSimpleTypeCache = new HashMap<String, IType>(); 
    
	public static int typeLookupTime = 0;
	
	public BasicDataSource getType(String typeName) throws Exception {
		return getType(typeName, null);
	}
	int count = 0;
	/**
	 * Resolution order is: empty name, schema suppression, local cache, builtin types,
	 * DSCacheManager instances, then a fresh load. Only the fresh load is cached here and later
	 * freed, because instances taken from the DSCacheManager are not owned by this context.
	 */
	public BasicDataSource getType(String typeName, DataTypeMap flags) throws Exception {
		if (typeName == null || "".equals(typeName)) {
			return null;
		}

		// With useSchema off, only "Object" may still resolve to a DataSource.
		if (!useSchema && !("Object".equals(typeName))) {
		    return null;
		}
		
      // check the local type cache
		if (typeCache.containsKey(typeName)) {
			return typeCache.get(typeName);
		}

		// if the typeName isn't something we have a DataSource file for,
      // short circuit
		if (DataSource.getBuiltinType(typeName) != null) {
			return null;
		}

        // look in local DSCacheManager cache
        if (getDSCacheManager() != null) {
            Map<String,DataSource> cachedTypes = getDSCacheManager().getCachedDataSourceInstances();
            if (cachedTypes != null) {
                DataSource type = cachedTypes.get(typeName);
                if (type != null && type instanceof BasicDataSource) {
                    log.debug("Returning instance of DataSource '" + typeName + "' from the DSCacheManager");
                    return (BasicDataSource)type;
                }
            }
        }
		
	    // fetch the BasicDataSource 
        long start = System.currentTimeMillis();
		BasicDataSource ds = (BasicDataSource)DataSourceManager.getDataSource(
		            typeName, getDSRequest(), augmentLoadFlags(flags));
		long end = System.currentTimeMillis();
		// A static counter shared by every context and updated without synchronisation; it
		// accumulates milliseconds across all lookups.
		typeLookupTime += (end - start);
		
		// A null result is cached too, so a missing type is looked up only once per context.
		typeCache.put(typeName, ds);

		return ds;
	}
    
    private String hashIdStr = null;
    public String hashId() {
        if (hashIdStr == null) {
            // A random 8-character prefix of a UUID, generated lazily once per context. It is not
            // guaranteed to be unique.
            hashIdStr = UUID.randomUUID().toString().substring(0,8);
        }
        return hashIdStr;
    }

	/**
	 * Replacing a different cached instance frees the old one first, since the cache owns what it
	 * holds. Putting the same instance again does nothing.
	 */
	public void addToTypeCache(String typeName, BasicDataSource type) {
		BasicDataSource existing = typeCache.get(typeName);
		if (existing != type) {
			if (existing != null) {
				DataSourceManager.free(existing);
			}
			typeCache.put(typeName, type);
		}
	}
    
	DataTypeMap augmentLoadFlags(DataTypeMap flags) {
	    // Copies the given flags, or the global load flags, into a new map so that the puts below
	    // never change the caller's map or the shared defaults.
	    flags = (DataTypeMap)DataTools.cascadeMaps(flags == null ? DataSource.getLoadFlags() : flags, new DataTypeMap());  
	    
		// Keys the caller already set win; only missing keys are filled from this context.
		if (!flags.containsKey("forComponentXML")) {
			flags.put("forComponentXML", forComponentXML());
		} 
		if (!flags.containsKey("forSCServerXML")) {
			flags.put("forSCServerXML", forSCServerXML());
		} 
      
		if (!flags.containsKey("validationContext")) {
		    flags.put("validationContext", this);
		}
		
      return flags;
	}
	
	IType getCustomSimpleType(String typeName, BasicDataSource dataSource) throws Exception {
		if (typeName == null || "".equals(typeName)) {
			return null;
		}
		
		// check the cache for a IType instance
		// - note for custom simple types if decalred as direct children of type file, they'll appear as
		// a BasicDataSource in the type cache, 
		Object res = typeCache.get(typeName);
		if (res != null) {
			return (IType)res;
		}
		
		String typeConfigFile = DataStructCache.getInstanceFile(typeName, 
		                                                                "datasources", 
		                                                                "type", 
		                                                                augmentLoadFlags(null));
      if (typeConfigFile == null) return null;
		 
		Object typeConfig = DataStructCache.loadInstance(typeConfigFile, typeName, "type");
		// dataSource must be non-null once a config file is found.
		res = dataSource.makeType(typeName, (Map)typeConfig);

		customSimpleTypeCache.put(typeName,  (IType)res);
		return (IType)res;
	}

    protected Map templateContext;
    protected Map templateContextClassNames;
    protected StoredRecordHandler storedRecordHandler;
    protected EditedRecordHandler editedRecordHandler;
    
    public Map getTemplateContext() {
        return templateContext;
    }

    public Map getTemplateContextClassNames() {
        return templateContextClassNames;
    }
    
    public void setTemplateContext(Map templateContext) {
        this.templateContext = templateContext;
        if (templateContextClassNames == null) templateContextClassNames = new HashMap();
    }

    public void setTemplateContextClassNames(Map templateContextClassNames) {
        this.templateContextClassNames = templateContextClassNames;
    }
    
    /**
     * Lazy initialisation replaces both maps together, including the default entries, and creates
     * the stored and edited record handlers.
     */
    public void addToTemplateContext(Map addMap) {
        if (templateContext == null) {
            initTemplateContext();
        }
        Iterator i = addMap.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            Object value = addMap.get(key);
            templateContext.put(key, value);
        }
    }

    public void addToTemplateContextClassNames(Map addMap) {
        if (templateContextClassNames == null) {
            // If the class-name map is missing, this also rebuilds templateContext, discarding
            // entries that were already added to it.
            initTemplateContext();
        }
        Iterator i = addMap.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            Object value = addMap.get(key);
            templateContextClassNames.put(key, value);
        }
    }
    
    public void addToTemplateContext(Object key, Object value) {
    	addToTemplateContext(key, value, null);
    }
    public void addToTemplateContext(Object key, Object value, Class valueClass) {
        if (templateContext == null) {
            initTemplateContext();
        }
        
        templateContext.put(key, value);
        
        // The class name comes from the value's runtime class; for a null value the explicit class
        // is used, and with neither the name entry is left unchanged.
        if (value != null) {
            templateContextClassNames.put(key, value.getClass().getName());
        } else if (valueClass != null) {
        	templateContextClassNames.put(key, valueClass.getName());
        }
    }

    public void addToTemplateContextClassNames(Object key, Object value) {
        if (templateContextClassNames == null) {
            initTemplateContext();
        }
        templateContextClassNames.put(key, value);
    }
    
    /**
     * rpcManager and dsRequest are captured as they are at this moment, so setters that run later
     * are not reflected here. editedRecordHandler wraps storedRecordHandler, so the stored handler
     * must be built first.
     */
    private void initTemplateContext() {
         templateContext = new HashMap();
         templateContext.put("log", velocityLog);
         templateContext.put("rpc", rpcManager);
         templateContext.put("rpcManager", rpcManager);
         templateContext.put("dataSources", new DataSourcesHandler(getDSRequest()));
         templateContext.put("dsRequest", dsRequest);
         templateContext.put("util", new DataTools());
         storedRecordHandler = new StoredRecordHandler(this);
         templateContext.put("storedRecord", storedRecordHandler);
         editedRecordHandler = new EditedRecordHandler(storedRecordHandler);
         templateContext.put("editedRecord", editedRecordHandler);
         templateContext.put("validationContext", this);
         templateContextClassNames = new HashMap();
         templateContextClassNames.put("log", Logger.class.getName());
         templateContextClassNames.put("rpc", RPCManager.class.getName());
         templateContextClassNames.put("rpcManager", RPCManager.class.getName());
         templateContextClassNames.put("dataSources", DataSourcesHandler.class.getName());
         templateContextClassNames.put("dsRequest", DSRequest.class.getName());
         templateContextClassNames.put("util", DataTools.class.getName());
         templateContextClassNames.put("storedRecord", storedRecordHandler.getClass().getName());
         templateContextClassNames.put("editedRecord", editedRecordHandler.getClass().getName());
         templateContextClassNames.put("validationContext", ValidationContext.class.getName());
    }
    String bundleName;
    public void setBundleName(String bundleName) {
       this.bundleName = bundleName;
    }
    public String getBundleName() {  return bundleName; }
    String encoding;
    /**
     * null is an accepted value and clears the encoding. Matching is exact and case-sensitive, so
     * "UTF-8" is rejected.
     */
    List<String> validEncodings = new ArrayList<String>() {{ add(null); 
                                                             add("utf-8");
                                                             add("iso-8859"); }};
    public void setBundleEncoding(String encoding) { 
        if (validEncodings.contains(encoding)) {
            this.encoding = encoding;
        } else {
            log.warn("Ignoring attempt to use invalid ResourceBundle " +
                     "encoding '" + encoding +
                     "'. Valid encoDings are: " + validEncodings);
        }
    }

    public String getBundleEncoding() {  return encoding; }


    // importSchema and supporting infrastructure
    //
 
    private boolean encodeBinaryFields = false;
    private String source;
    private String sourceFilename;
    private String retrieverProject;
    private Map<String, DataSource> projectDS;
    private Set<String> excludedDS;
    private DataSource importingDS;
    
    public boolean getEncodeBinaryFields() { return encodeBinaryFields; }
    public void setEncodeBinaryFields(boolean encodeBinaryFields) { this.encodeBinaryFields = encodeBinaryFields; }
    public void setSource(String source) { this.source = source; }
    public String getSource() { return source; }
    public void setSourceFilename(String sourceFilename) { this.sourceFilename = sourceFilename; }
    public String getSourceFilename() { return sourceFilename; }
    public String getRetrieverProject() { return retrieverProject; }
    public void setRetrieverProject(String project) { 
        // Changing the project starts a fresh map without freeing DataSources held in the previous
        // one.
        projectDS = new HashMap<String, DataSource>();
        retrieverProject = project; 
    }
    public Map<String, DataSource> getProjectDataSources() {
        return projectDS; 
    }
    /**
     * The first DataSource registered under a name is kept and owned by this context; a later
     * duplicate is freed at once. setRetrieverProject() must have run first, or projectDS is null.
     */
    void addProjectDataSources(Map<String, DataSource> processed) {
        Iterator dsIter = processed.keySet().iterator();
        while (dsIter.hasNext()) {
            String dsName = (String)dsIter.next();
            DataSource ds = processed.get(dsName);
            if (!projectDS.containsKey(dsName)) {
                projectDS.put(dsName, ds);
            } else {
                DataSourceManager.free(ds);
            }
        }
    }
    public void setExcludedDS(List<String> excludedDS) { 
        this.excludedDS = excludedDS != null ? new HashSet<String>(excludedDS) : null;
    }
    public boolean excludeAllDS() {
        // A "*" entry means every DataSource is excluded.
        return excludedDS != null && excludedDS.contains("*");
    }
    public Set<String> getExcludedDS() { return excludedDS; }
    public void setImportingDS(DataSource importingDS) { this.importingDS = importingDS; }
    public boolean hasImportingDS() { return importingDS != null; }
    public DataSource getImportingDS() { return importingDS; }
    
    /**
     * Only a safety net: it frees cached types left behind when freeResources() was never called
     * on the request thread.
     */
    public void finalize() throws Throwable {
        if (typeCache.size() > 0) {
            if (createStack == null) {
                log.warn("You can see the stack trace for where the ValidationContext " +
                         "was created if you enable debug logging.");
            } else {
                log.warn("Freeing cached DataSource instances from ValidationContext::finalize() - these should " +
                      		"have been freed on-thread with a manual call to freeResources(). The stack that " +
                      		"created the ValidationContext is:", createStack);
            }
            freeResources();
        }
    }
    
	/**
	 * Frees and clears every cached type and project DataSource.
	 */
	public void freeResources() {
        Iterator<String> i = typeCache.keySet().iterator();
        while(i.hasNext()) {
            DataSourceManager.free(typeCache.get(i.next()));
        }
        typeCache.clear();

        // free project DataSources
        if (projectDS != null) {
            Iterator dsIter = projectDS.keySet().iterator();
            while (dsIter.hasNext()) {
                DataSourceManager.free(projectDS.get(dsIter.next()));
            }
            projectDS.clear();
        }
	}

}
