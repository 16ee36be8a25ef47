package com.belvenix.datasource;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A <code>DSFileSpec</code> a representation of a file or set of files stored in a supported
 * DataSource. A DSFileSpec is an abstract file - it does not represent a document or file that
 * exists locally, on disk.
 * <p/>
 * DSFileSpec is an analog of <code>java.io.File</code> for DataSources. Where java.io.File provides
 * access/operations for files on the server disk, DSFileSpec provides access/operations for
 * files/documents in any supported DataSource (e.g. SQL, NoSQL, etc).
 */
public class DSFileSpec {
    private static Logger log = new Logger(DSFileSpec.class.getName());

    protected String dsName;
    protected String dsFileName;
    protected String dsFileType;
    protected String dsFileFormat;
    protected String dsFileTenantId;
    protected boolean matchNullTenantId;
    protected String dsOwnerId;
    protected DSRequest requestContext;
    protected String textMatchStyle;
    private DataSource ds;
    private boolean existsShouldFetchContents;
    private Reader contentsFromLastExistsCall;
    /** @hide */
    public String prevailingSandbox;


    /**
     * Resolves the DataSource once and keeps it until freeDataSource. With a request context, the
     * instance is taken from and stored in the request's cache, so repeated operations in one
     * request share it. DS paths are disabled during the lookup and always re-enabled in finally,
     * even if the lookup throws. prevailingSandbox is only set when a DataSource was obtained.
     */
    private DataSource getDataSource() throws Exception {
        if (ds == null) {
            DataStructCache.disableDsPaths();
            try {
                if (requestContext == null) {
                    ds = DataSourceManager.getDataSource(dsName);
                } else {
                    ds = requestContext.getCachedDataSourceInstance(dsName);
                    if (ds == null) {
                        ds = DataSourceManager.getDataSource(dsName, requestContext);
                        requestContext.cacheDataSourceInstance(dsName, ds);
                    }
                }
            } finally {
                DataStructCache.enableDsPaths();
                if (ds != null) {
                    prevailingSandbox = ds.getPrevailingSandboxOrDbName();
                }
            }
        }
        return ds;
    }

    /**
     * Only frees an instance this object obtained itself. A request-cached instance is owned by
     * the request and stays in place. Every public operation calls this in finally, so without a
     * request context each operation looks up a fresh instance.
     */
    private void freeDataSource() {
        if (requestContext == null) {
            DataSourceManager.freeDataSource(ds);
            ds = null;
        }
    }



    // constructors

    /**
     * Constructor with datasource and file name fields.
     *
     * @param dsName any DataSource name
     * @param dsFileName any file name
     */
    public DSFileSpec(String dsName, String dsFileName) {
        this.dsName = dsName;
        this.dsFileName = dsFileName;
    }

    /**
     * Constructor with datasource, file name, and file type fields.
     *
     * @param dsName any DataSource name
     * @param dsFileName any file name
     * @param dsFileType any file type
     */
    public DSFileSpec(String dsName, String dsFileName, String dsFileType) {
        this(dsName, dsFileName);
        this.dsFileType = dsFileType;
    }

    /**
     * Constructor with datasource, file name, file type, and file format fields.
     *
     * @param dsName any DataSource name
     * @param dsFileName any file name
     * @param dsFileType any file type
     * @param dsFileFormat any file format
     */
    public DSFileSpec(String dsName, String dsFileName, String dsFileType, String dsFileFormat) {
        this(dsName, dsFileName, dsFileType);
        this.dsFileFormat = dsFileFormat;
    }

    /**
     * Constructor with datasource, file name, file type, file format, and file tenant ID fields.
     *
     * @param dsName any DataSource name
     * @param dsFileName any file name
     * @param dsFileType any file type
     * @param dsFileFormat any file format
     * @param tenantId any file tenant ID
     */
    public DSFileSpec(String dsName, String dsFileName, String dsFileType, String dsFileFormat, String tenantId) {
        this(dsName, dsFileName, dsFileType, dsFileFormat);
        this.dsFileTenantId = tenantId;
    }

    /**
     * Constructor with datasource, file name, file type, file format, and request context fields.
     *
     * @param dsName any DataSource name
     * @param dsFileName any file name
     * @param dsFileType any file type
     * @param dsFileFormat any file format
     * @param request any DSRequest object
     */
    public DSFileSpec(String dsName, String dsFileName, String dsFileType, String dsFileFormat, DSRequest request) {
        this(dsName, dsFileName, dsFileType, dsFileFormat);
        this.requestContext = request;
    }

    /**
     * Constructor with datasource, file name, file type, file format, file tenant ID, and request context fields.
     *
     * @param dsName any DataSource name
     * @param dsFileName any file name
     * @param dsFileType any file type
     * @param dsFileFormat any file format
     * @param tenantId any file tenant ID
     * @param request any DSRequest object
     */
    public DSFileSpec(String dsName, String dsFileName, String dsFileType, String dsFileFormat, String tenantId, DSRequest request) {
        this(dsName, dsFileName, dsFileType, dsFileFormat, request);
        this.dsFileTenantId = tenantId;
    }

    /**
     * Constructs a <code>DSFileSpec</code> using a Map of file metadata.
     * This constructor allows the filename, type, format, and tenantId to be exposed as fields.
     * <p/>
     * This constructor is best suited for a newly-created record or for one that is the result of a <code>readAttributes()</code> call.
     *
     * @param record known metadata for the file (fileName, fileType, etc) as a Map
     */
    public DSFileSpec(Map record) {
        this.dsFileName = (String) record.get("fileName");
        this.dsFileType = (String) record.get("fileType");
        this.dsFileFormat = (String) record.get("fileFormat");
        this.dsFileTenantId = (String) record.get("tenantId");
    }

    /**
     * Constructs a <code>DSFileSpec</code> using a Record and datasource name.
     * This constructor allows the filename, type, format, and tenantId to be exposed as fields.
     * <p/>
     * This constructor is best suited for a newly-created record or for one that is the result of a <code>readAttributes()</code> call.
     *
     * @param dsName any DataSource name
     * @param record known metadata for the file (fileName, fileType, etc) as a Map
     */
    public DSFileSpec(String dsName, Map record) {
        this(record);
        this.dsName = dsName;
    }

    /**
     * Constructs a <code>DSFileSpec</code> using a Record, DataSource name, and request context.
     * This constructor allows the filename, type, format, and tenantId to be exposed as fields.
     * <p/>
     * This constructor is best suited for a newly-created record or for one that is the result of a <code>readAttributes()</code> call.
     * <p/>
     * The request context allows <code>getDataSource()</code> (and primary and cascading effects) to do a lookup of the same datasource
     * instance at runtime.
     *
     * @param dsName any DataSource name
     * @param record known metadata for the file (fileName, type, path, etc) as a Map
     * @param request any DSRequest object that originally fetched the file
     */
    public DSFileSpec(String dsName, Map record, DSRequest request) {
        this(record);
        this.dsName = dsName;
        this.requestContext = request;
    }

    /**
     * URL-Based Constructor. Decomposes a URL and loads the corresponding parts into <code>DSFileSpec</code>
     * instance variables, e.g. dsFileName, dsFileType, etc.
     * <p/>
     * The url parameter may be either <code>ds://</code> or <code>ds:/</code> URL or only a plain file location.
     * <p/>
     * A <code>ds://</code> URL is a block of text representing the DataSource, path, file name, and
     * type, similar to a typical URL. The basic syntax is:
     * <blockquote><pre>
     * ds://&lt;datasource>/&lt;file path and name>.&lt;filetype>
     * </pre></blockquote>
     * <p/>
     * The path, file name, and type components are optional. If omitted, they default to null.
     * For example:
     * <p/>
     * <code>new DSFileSpec("ds://offices")</code>
     * <br><br>
     * <code>new DSFileSpec("ds://offices/MT Laurel")</code>
     * <br><br>
     * <code>new DSFileSpec("ds://offices/MT Laurel.jpg")</code>
     * <br><br>
     * <code>new DSFileSpec("ds://bookstore/homepage.html")</code>
     *
     * @param url any URL
     */
    public DSFileSpec(String url) {
        // The cast selects the (String, DSRequest) constructor rather than (String, Map).
        this(url, (DSRequest) null);
    }

    /**
     * URL-Based Constructor. Decomposes a URL and loads the corresponding parts into <code>DSFileSpec</code>
     * instance variables, e.g. dsFileName, dsFileType, etc.
     * <p/>
     * The url parameter may be either <code>ds://</code> or <code>ds:/</code> URL or only a plain file location.
     * <p/>
     * A <code>ds://</code> URL is a block of text representing the DataSource, path, file name, and
     * type, similar to a typical URL. The basic syntax is:
     * <blockquote><pre>
     * ds://&lt;datasource>/&lt;file path and name>.&lt;filetype>
     * </pre></blockquote>
     * <p/>
     * The path, file name, and type components are optional. If omitted, they default to null.
     * For example:
     * <p/>
     * <code>new DSFileSpec("ds://offices")</code>
     * <br><br>
     * <code>new DSFileSpec("ds://offices/MT Laurel")</code>
     * <br><br>
     * <code>new DSFileSpec("ds://offices/MT Laurel.jpg")</code>
     * <br><br>
     * <code>new DSFileSpec("ds://bookstore/homepage.html")</code>
     * <br><br>
     * Specify a request context for cases in which a services, whose data is provided by services, is referenced by this
     * operation.
     *
     * @param url any URL
     * @param request any DSRequest object that originally fetched the file
     */
    public DSFileSpec(String url, DSRequest request) {
        String remainder;

        // set request context
        this.requestContext = request;

        // parse URL
        if (url.startsWith("ds://")) {
            remainder = StringUtils.removeStart(url, "ds://");
            this.dsName = StringUtils.substringBefore(remainder, "/");
            remainder = StringUtils.substringAfter(remainder, "/");
        } else if (url.startsWith("ds:/")) {
            remainder = StringUtils.removeStart(url, "ds:/");
            this.dsName = StringUtils.substringBefore(remainder, "/");
            remainder = StringUtils.substringAfter(remainder, "/");
        } else {
            remainder = url;
        }
        Map<String, Object> parts = ISCFile.parseFileExtensions(remainder);
        dsFileName = (String) parts.get("fileName");
        dsFileType = (String) parts.get("fileType");
        dsFileFormat = (String) parts.get("fileFormat");
    }


    // instance methods

    /**
     * Returns the DataSource name.
     *
     * @return name of datasource
     */
    public String getDataSourceName() {
        return this.dsName;
    }

    /**
     * Sets the DataSource name.
     *
     * @param name of datasource
     */
    public void setDataSourceName(String name) {
        this.dsName = name;
    }

    /**
     * Returns the request context originally used to create this <code>DSFileSpec</code>.
     *
     * @return any DSRequest object that originally created this DSFileSpec
     */
    public DSRequest getRequestContext() {
        return this.requestContext;
    }

    /**
     * Sets the request context to be associated with this file.
     *
     * @param context any DSRequest object that originally fetched the file
     */
    public void setRequestContext(DSRequest context) {
        this.requestContext = context;
    }

    /**
     * Returns the file name.
     *
     * @return any file name without a path
     */
    public String getFileName() {
        return this.dsFileName;
    }

    /**
     * Sets the file name.
     *
     * @param name any file name without a path
     */
    public void setFileName(String name) {
        this.dsFileName = name;
    }

    /**
     * Returns the file type.
     *
     * @return any file type
     */
    public String getFileType() {
        return dsFileType;
    }

    /**
     * Sets the file type.
     *
     * @param type any file type
     */
    public void setFileType(String type) {
        this.dsFileType = type;
    }

    /**
     * Returns the file format.
     *
     * @return any file format
     */
    public String getFileFormat() {
        return dsFileFormat;
    }

    /**
     * Sets the file format.
     *
     * @param format any file format
     */
    public void setFileFormat(String format) {
        this.dsFileFormat = format;
    }

    /**
     * Returns the file tenant ID.
     *
     * @return any file tenant ID
     */
    public String getFileTenantId() {
        // An explicitly set tenant takes precedence over the one from the request context.
        if (dsFileTenantId != null) return dsFileTenantId;
        return MultiTenantDSGenerator.getRequestTenantId(requestContext);
    }

    /**
     * Returns whether a file tenant ID is available, either set explicitly or derived from the request context.
     *
     * @return true if a file tenant ID is available
     */
    public boolean hasFileTenantId() {
        return getFileTenantId() != null;
    }

    /**
     * Sets the file tenant ID.
     *
     * @param request any DSRequest object that originally fetched the file
     */
    public void setFileTenantId(DSRequest request) {
        dsFileTenantId = MultiTenantDSGenerator.getRequestTenantId(request);
    }

    /**
     * Sets the file tenant ID.
     *
     * @param tenantId any file tenant ID
     */
    public void setFileTenantId(String tenantId) {
        this.dsFileTenantId = tenantId;
    }

    /** @hide */
    public boolean hasFileTenantIdField() {
        // Any lookup failure is logged and reported as false rather than thrown.
        try {
            return getDataSource().getFileTenantIdField() != null;
        } catch (Exception ex) {
            log.warn(ex.toString());
            return false;
        }
    }

    /**
     * If <code>true</code>, ensures that only files belonging to the currently set
     * tenant (or no tenant) are involved in the current operation (assuming a <code>true</code>
     * multiTenantFileNamespace and a file datasource). This means files without a tenantId
     * are also matched. For example, if the currently set tenant is <code>{tenantId: 7}</code>,
     * files for tenants 7 and null for tenantId are matched.
     *
     * @return whether files with a null tenantId are also matched
     */
    public boolean getMatchNullTenantId() {
        return matchNullTenantId;
    }

    /**
     * If <code>true</code>, ensures that only files belonging to the currently set
     * tenant (or no tenant) are involved in the current operation (assuming a <code>true</code>
     * multiTenantFileNamespace and a file datasource). This means files without a tenantId
     * are also matched. For example, if the currently set tenant is <code>{tenantId: 7}</code>,
     * files for tenants 7 and null for tenantId are matched.
     *
     * @param matchNullTenantId Should files with a null tenantId also be matched?
     */
    public void setMatchNullTenantId(boolean matchNullTenantId) {
        this.matchNullTenantId = matchNullTenantId;
    }

    /**
     * Returns the owner ID of the file.
     *
     * @return any file owner ID
     */
    public String getOwnerId() { return dsOwnerId; }

    /**
     * Sets the owner ID of the file.
     */
    public void setOwnerId(String ownerId) {
        this.dsOwnerId = ownerId;
    }

    /**
     * TextMatchStyle to use when searching for files. If <code>null</code>, an exact match is used if generating criteria for files.
     */
    public void setTextMatchStyle(String textMatchStyle) {
        this.textMatchStyle = textMatchStyle;
    }

    /**
     * TextMatchStyle to use when searching for files. If <code>null</code>, an exact match is used if generating criteria for files.
     */
    public String getTextMatchStyle() {
        return this.textMatchStyle;
    }


    // common file operations

    /**
     * Removes the file from the DataSource.
     *
     * @return <code>true</code> if the removal was successful or <code>false</code> otherwise
     */
    public boolean remove() {
        try {
            List results = getDataSource().removeFile(this);
            // Success means at least one record was removed. A null or empty result, or any
            // exception, counts as failure.
            return results != null && results.size() > 0;
        } catch (Exception ex) {
            log.warn(ex.toString());
            return false;
        } finally {
            freeDataSource();
        }
    }

    /**
     * Returns true if the file exists in the DataSource.
     *
     * @return true if the file exists
     */
    public boolean exists() {
        try {
            // In fetch-contents mode, the Reader is kept for the next getReader or getInputStream
            // call, which saves a second round trip. Any exception, including a lookup failure, is
            // reported as "does not exist" without logging.
            if (existsShouldFetchContents) {
                contentsFromLastExistsCall = getDataSource().getFile(this);
                return contentsFromLastExistsCall != null;
            } else {
                return getDataSource().hasFile(this);
            }
        } catch (Exception ex) {
            return false;
        } finally {
            freeDataSource();
        }
    }

    /**
     * Returns a Reader for the file contents.
     * <p/>
     * Example:
     * <pre>
     * DSFileSpec src = new DSFileSpec( "offices", "MT Laurel", "gif");
     * DSFileSpec dest = new DSFileSpec( "offices", "MT Laurel 2", "gif");
     * dest.saveFile( org.apache.commons.io.IOUtils.toString( src.getReader()));
     * </pre>
     *
     * @return Reader of the file contents.
     */
    public Reader getReader() {
        try {
            // A Reader cached by exists() is returned once and then cleared in finally. Later
            // calls fetch again.
            if (contentsFromLastExistsCall != null) return contentsFromLastExistsCall;
            return getDataSource().getFile(this);
        } catch (Exception ex) {
            log.warn(ex.toString());
            return null;
        } finally {
            contentsFromLastExistsCall = null;
            freeDataSource();
        }
    }

    /**
     * Returns an InputStream for the file contents.
     *
     * @return InputStream of the file contents.
     */
    public InputStream getInputStream() {
        try {
            if(contentsFromLastExistsCall != null) {
                // Cached contents are re-encoded as UTF-8. The cached Reader is consumed and
                // cleared, so a second call goes back to the DataSource.
                String contents = IOUtil.readerToString(contentsFromLastExistsCall);
                return new ByteArrayInputStream(contents.getBytes(Charset.forName("UTF-8")));
            } else {
                return getDataSource().getFileAsInputStream(this);
            }
        } catch (Exception ex) {
            log.warn(ex.toString());
            return null;
        } finally {
            contentsFromLastExistsCall = null;
            freeDataSource();
        }
    }


    /** A Writer that sets the contents of the file. */
    protected class DSFileSpecWriter extends StringWriter {
        private boolean flushed = false;

        /**
         * When the output is flushed, set the file contents to the written contents.
         * 
         * @throws IllegalStateException
         */
        @Override
        public void flush() {
            super.flush();
            this.flushed = true;
            try {
                saveFile(this.toString());
            } catch (Exception ex) {
                // don't expect to get an Exception, except on DataSource failures
                // since Writer.write does not throw one.
                throw new IllegalStateException(ex);
            }
        }

        /** Guard againts losing contents by flushing automatically. */
        @Override
        public void close() throws java.io.IOException {
            if (!this.flushed) {
                this.flush();
            }
            super.close();
        }
    }

    /**
     * Returns a Writer for the file contents.
     * <p/>
     * Example:
     * <br>
     * <code>file.getWriter().write("fileContents");</code>
     *
     * @return a Writer set up to write to the file.
     */
    public Writer getWriter() {
        return new DSFileSpecWriter();
    }

    /** An OutputStream that sets the contents of the file. */
    protected class DSFileSpecOutputStream extends ByteArrayOutputStream {
        private boolean flushed = false;

        @Override
        public void flush() throws IOException {
            super.flush();
            this.flushed = true;
            try {
                saveFile(this.toByteArray());
            } catch (Exception ex) {
                // don't expect to get an Exception, except on DataSource failures
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public void close() throws java.io.IOException {
            if (!this.flushed) {
                this.flush();
            }
            super.close();
        }
    }

    /**
     * Returns an OutputStream for the file contents.
     *
     * @return an OutputStream set up to write to the file.
     */
    public OutputStream getOutputStream() {
        return new DSFileSpecOutputStream();
    }

    /**
     * Saves the given contents to the file.
     *
     * @param contents Any file contnets
     */
    public void saveFile(Object contents) throws Exception {
        // Exceptions are passed to the caller, unlike the other operations, which log them and
        // return a default value.
        try {
            getDataSource().saveFile(this, contents);
        } finally {
            freeDataSource();
        }
    }

    /**
     * Returns the size of the file.
     *
     * @return any file size
     */
    public long getSize() {
        try {
            return getDataSource().getFileSize(this);
        } catch (Exception ex) {
            log.warn(ex.toString());
            // -1 means the size could not be read.
            return -1;
        } finally {
            freeDataSource();
        }
    }

    /**
     * Returns the last modification date of the file.
     *
     * @return the local time of last modification of this file
     */
    public long getLastModified() {
        try {
            return getDataSource().getFileLastModified(this);
        } catch (Exception ex) {
            log.warn(ex.toString());
            // 0 means the time could not be read.
            return 0;
        } finally {
            freeDataSource();
        }
    }

    /**
     * Exists for compatibility with java.io.File; does not change anything.
     *
     * @param time the new local modificiation time
     * @return always <code>true</code>
     */
    public boolean setLastModified(long time) {
        return true;
    }

    /**
     * Renames the file to the specified string and returns <code>true</code>, otherwise <code>false</code>.
     *
     * @param destination name of the destination
     * @return true if the rename succeeded
     */
    public boolean renameTo(DSFileSpec destination) {
        try {
            getDataSource().renameFile(this, destination);
            return true;
        } catch (Exception ex) {
            log.warn(ex.toString());
            return false;
        } finally {
            freeDataSource();
        }
    }

    /**
     * Returns a Map containing file attributes.
     * Can be used to retrieve multiple attributes at once, as one network
     * operation so is a more efficient alternative to several getter calls.
     *
     * @return a map containing the attributes for this file
     */
    public Map<String, Object> readAttributes() throws Exception {
        try {
            // Looks up by getPrimaryKeys, so tenant and matchNullTenantId rules apply. Null means
            // no match. With several matches, only the first in list order is returned.
            List<Map<String, Object>> list = getDataSource().listFiles(getPrimaryKeys(), requestContext);
            if (list.size() == 0) return null;
            if (list.size() > 1) {
                log.warn("readAttributes found multiple files, returning first");
            }
            return list.get(0);
        } finally {
            freeDataSource();
        }
    }

    /**
     * Returns a List of file attributes based on the specified criteria.
     * 
     * Can be used to retrieve a list of matching records.
     *
     * @param criteria search criteria
     * @param request request originating this operation
     * 
     * @return a list of maps containing file attributes
     */
    public List<Map<String, Object>> findChildAttributes(Object criteria, DSRequest request)
            throws Exception {
        // A null request falls back to this object's request context.
        if (request == null) request = this.requestContext;
        try {
            List<Map<String, Object>> results =
                getDataSource().listFiles(criteria, request);
            return results;
        } finally {
            freeDataSource();
        }
    }

    /**
     * Returns a List of DSFileSpec objects based on the specified criteria.
     *
     * <p>Can be used to retrieve a list of matching records.
     *
     * <p>Example:
     * <blockquote><pre>
     * // Remove all files for the offices DataSource
     * DSFileSpec parent = new DSFileSpec( "offices");
     * for( DSFileSpec child : parent.findChildren( null, null)) {
     *     child.remove();
     * }
     * 
     * // Sets the content of the file to the current date and time:
     * DSFileSpec parent = new DSFileSpec( "offices");
     * String today = ( new java.util.Date()).toString();
     * for( DSFileSpec child : parent.findChildren( null, null)) {
     *     child.saveFile( today);
     * }
     * </pre></blockquote>
     *
     * @param criteria search criteria
     * @param request request originating this operation
     *
     * @return a List of DSFileSpec objects.
     */
    public List<DSFileSpec> findChildren(Object criteria, DSRequest request) throws Exception {
        if (request == null) {
            request = this.requestContext;
        }
        Collection<Map<String, Object>> attributes = findChildAttributes(criteria, request);
        ArrayList<DSFileSpec> results = new ArrayList<DSFileSpec>(attributes.size());
        for (Map<String, Object> map : attributes) {
            // Children inherit this DataSource name and the effective request, so their operations
            // reuse the same cached instance.
            results.add(new DSFileSpec(this.dsName, map, request));
        }
        return results;
    }

    /**
     * Returns a <code>DSFileSpec</code> object representing a file in this DataSource with the
     * specified primary keys.
     *
     * @param primaryKeys primary keys for any child DataSource
     * @param requestContext any DSRequest object that originally fetched the primary keys
     * @return a DSFileSpec object
     */
    public DSFileSpec getChild(Map<String, Object> primaryKeys,
                               DSRequest requestContext) {
        return new DSFileSpec(this.dsName, primaryKeys, requestContext);
    }

    /**
     * Returns a criteria object with the following fields:
     * <ul>
     * <li>fileName
     * <li>fileType
     * <li>fileFormat
     * <li>tenantId
     * <li>ownerId
     * </ul>
     * <p>
     * The <code>matchNullTenantId</code> property controls whether files with a null tenantId are matched
     * alongside the current tenant's files.
     *
     * @return primary keys for DataSource
     */
    public Map<String, Object> getPrimaryKeys() {
        Map<String, Object> primaryKeys = new HashMap<String, Object>();
        String fileName = getFileName();
        String fileType = getFileType();
        String fileFormat = getFileFormat();
        String ownerId = getOwnerId();
        if (fileName != null) primaryKeys.put("fileName", fileName);
        if (fileType != null) primaryKeys.put("fileType", fileType);
        if (fileFormat != null) primaryKeys.put("fileFormat", fileFormat);
        if (ownerId != null) primaryKeys.put("ownerId", ownerId);

        // Comes from the explicit tenant or else the request context.
        Object tenantId = getFileTenantId();

        if (tenantId != null) {
            if (matchNullTenantId) {
                // Matches this tenant's files and files with no tenant. getSortBy's "-tenantId"
                // sort is meant for this case.
                tenantId = Arrays.asList(tenantId, null);
            }
            primaryKeys.put("tenantId", tenantId);
        }

        return primaryKeys;
    }

    /** @hide */
    public Map<String, Object> getPrimaryKeys(boolean alwaysApplyTenantIdForTenantFS) {
        Map primaryKeys = getPrimaryKeys();
        // Used when no tenant is known but the DataSource has a tenant field. Matching only a null
        // tenantId keeps tenant-owned files out of the result.
        if (alwaysApplyTenantIdForTenantFS && hasFileTenantIdField() && !hasFileTenantId()) {
            // we specifically do not want files tied to a Tenant returned
            primaryKeys.put("tenantId", Arrays.asList((Object)null));
        }
        return primaryKeys;
    }

    /**
     * Returns "-tenantId" as the sort when files with a null tenantId are matched alongside a tenant, otherwise null.
     * @hide
     */
    public Object getSortBy() {
        return matchNullTenantId && getFileTenantId() != null ? "-tenantId" : null;
    }

    /**
     * Returns a String representation in "ds:/" URL format if present.
     *
     * @return string representation of this DS component
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (dsName != null) {
            sb.append("ds://");
            sb.append(dsName);
        }

        if (dsFileName != null) {
            sb.append('/');
            sb.append(dsFileName);
            if (dsFileType != null) {
                sb.append('.');
                sb.append(dsFileType);
            }
            if (dsFileFormat != null) {
                sb.append('.');
                sb.append(dsFileFormat);
            }
        }
        return sb.toString();
    }

    /**
     * Calling <code>exists</code> currently only checks for the existence of the file which accounts for
     * the minority use case of a checking for the existence of a file prior to reading it. If this is set,
     * it forces <code>exists()</code> to actually fetch the file's contents to be cached for later
     * <code>getReader()</code> or <code>getInputStream()</code> calls. This is an optimization that can
     * reduce the number of roundtrips in some scenarios.
     *
     * @param newValue the new value of the flag
     */
    public void setExistsShouldFetchContents(boolean newValue) {
        this.existsShouldFetchContents = newValue;
    }

    /**
     * Calling <code>exists</code> currently only checks for the existence of the file which accounts for
     * the minority use case of a checking for the existence of a file prior to reading it. If this is set,
     * it forces <code>exists()</code> to actually fetch the file's contents to be cached for later
     * <code>getReader()</code> or <code>getInputStream()</code> calls. This is an optimization that can
     * reduce the number of roundtrips in some scenarios.
     *
     * @return the current value of the flag
     */
    public boolean existsShouldFetchContents() {
        return this.existsShouldFetchContents;
    }


}
