package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.BaseResponse;
import com.belvenix.rpc.QueueAlreadyStartedException;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used to track the progress of a {@link DSRequest}.  Contains a {@link Map} of requests and their associated
 * responses.  Provides backing for the Transaction Chaining feature.
 */
public class DSTransaction implements DSCacheManager {

    public static Logger log = new Logger(DSTransaction.class);

    private LinkedHashMap<BaseRequest, BaseResponse> responses;

    private Map<String,Object> attributes;

    private int transactionPolicy;

    private boolean skipRemainingQueue;

    private final BaseRequestHandler<? extends BaseRequest> requestHandler;

    private final Map<Object, Object> templateContext;

    private boolean requestProcessingStarted;

    private Boolean authenticated;

    private List<String> userRoles;

    private String userId;

    private String tenantId;

    private Boolean clientRequest;

    private Set<String> snippets = new HashSet<String>();

    /**
     * Names of the template context entries that were added as snippets.
     *
     * @return set of snippet names
     */
    public Set<String> getSnippetNames() {
        // This is the live set, not a copy.
        return snippets;
    }
    
    public DSTransaction(){
        this(new DefaultRequestHandler());
    }
    
    public DSTransaction(BaseRequestHandler<? extends BaseRequest> requestHandler) {
        this.responses  = new LinkedHashMap<BaseRequest, BaseResponse>();
        this.attributes = new HashMap<String,Object>();
        this.templateContext = new HashMap<Object, Object>();
        // The policy comes from the global config and is 0 when it is not set.
        this.transactionPolicy = Config.getGlobal().getInt("RPCManager.transactionPolicy", 0);
        this.requestHandler = requestHandler;
    }

    /**
     * Does the queue contain any responses whose status is less than zero?
     *
     * @return has_responses_with_negative_status_codes?
     */
    public boolean queueHasFailures(){
        // Requests without a response yet do not count as failures.
        for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
            BaseResponse baseResponse = entry.getValue();
            if(baseResponse!=null && baseResponse.getStatus() < 0) {
                return true;
            }
        }
        return false;

    }

    private boolean usingSpringTransaction = false;

    /**
     * Records whether the implementation is using a spring transaction
     *
     * @param usingSpring is_using_a_spring_transaction
     */
    public void setUsingSpringTransaction(boolean usingSpring) {
        // Logged at warn level with the identity hash, so the change can be traced per
        // transaction.
        log.warn("Setting 'usingSpringTransaction' " + usingSpring + " for DSTransaction " + this.hashCode());
        this.usingSpringTransaction = usingSpring;
    }

    public boolean isUsingSpringTransaction() {
        return this.usingSpringTransaction;
    }

    /**
     * Skip the remaining queue.
     */
    public void skipRemainingQueue(){
        log.debug("Setting skipRemainingQueue to true");
        this.skipRemainingQueue = true;
    }

    /**
     * Has {@link com.belvenix.datasource.DSTransaction#skipRemainingQueue()} been called?
     * 
     * @return skip_remaining_queue?
     */
    public boolean isSkipRemainingQueue(){ return this.skipRemainingQueue; }

    /**
     * Registers a {@link BaseRequest} with this instance of {@code DSTransaction}
     * 
     * @param request
     *            -  Request
     */
    public void registerRequest(BaseRequest request) {
        // A null response marks the request as not yet run. findResponse and queueHasFailures rely
        // on that. Registering the same request again resets its response to null but keeps its
        // place in the queue.
        this.responses.put(request, null);
    }

    /**
     * Registers the {@link BaseResponse} associated with the given {@link BaseRequest} with this instance of
     * {@code DSTransaction}
     * 
     * @param request
     *            -  Request
     * @param response
     *            -  Response
     */
    public void registerResponse(BaseRequest request, BaseResponse response) {
        this.responses.put(request, response);
    }

    /**
     * Returns a {@link Set} of all registered requests
     * 
     * @return Set_of_requests
     */
    public Set<BaseRequest> getRequests() {
        // This is a live view of the queue. Removing from it drops the request and its response.
        return this.responses.keySet();
    }
    
    /**
     * Commits all the {@link BaseRequest}s contained in this instance
     * 
     * @throws Exception
     *             thrown if a request could not be committed
     */
    public void commit() throws Exception {
        // Requests are committed in queue order within one commit session. isCommitted is only
        // meaningful between the start and end calls.
        this.startCommitSession();
        try {
            for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
                entry.getKey().commit(this);
            }
        } finally {
            this.endCommitSession();
        }
    }

    /**
     * Rolls back all the {@link BaseRequest}s contained in this instance
     * 
     * @throws Exception
     *            thrown if a request could not be rolled back
     */
    public void rollback() throws Exception {
        for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
            entry.getKey().rollback(this);
        }
    }

    /**
     * Gets a transaction wide attribute from this instance.
     * 
     * @param attributeKey
     *            - Attribute name
     * @param <T>
     *            - Attribute type
     * 
     * @return Attribute
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String attributeKey) {
        // The cast is unchecked. A value of the wrong type fails with ClassCastException where the
        // caller uses it.
        Object attribute = this.attributes.get(attributeKey);
        if (attribute != null) {
            return (T) attribute;
        }
        return null;
    }

    /**
     * Sets a transaction wide attribute on this instance.
     * 
     * @param attributeKey
     *            - Attribute name
     * @param attributeValue
     *            - Attribute value
     */
    public void setAttribute(String attributeKey, Object attributeValue) {
        this.attributes.put(attributeKey, attributeValue);
    }

    /**
     * Removes an attribute
     * 
     * @param attributeKey - Key name of the attribute
     */
    public void removeAttribute(String attributeKey){
        this.attributes.remove(attributeKey);
    }

    /**
     * get the transactionPolicy
     * 
     * @return int
     */
    public int getTransactionPolicy() {
        return this.transactionPolicy;
    }

    /**
     * Sets the transactionPolicy
     * 
     * @param transactionPolicy
     * @throws QueueAlreadyStartedException
     *             thrown if a request queue has already began processing
     */
    public void setTransactionPolicy(int transactionPolicy) throws QueueAlreadyStartedException {
        // The policy can only change before initiateRequestProcessing has run.
        if(this.requestProcessingStarted) {
            throw new QueueAlreadyStartedException("Queue processing has started; transaction policy cannot be changed");
        }
        this.transactionPolicy = transactionPolicy;
    }

	/**
	 * Returns true if any request in the queue is a modification request.
	 *
	 * @return whether queue includes updates
	 */
	public boolean requestQueueIncludesUpdates() {
		return requestQueueIncludesPriorUpdate(null);
    }

	/**
	 * Returns true if the given {@link com.belvenix.datasource.DSRequest} is itself a modification request, or if a
	 * modification request precedes it in the queue.
	 *
	 * @param dsRequest
	 *            - Request that may occur after an update
	 * @return If an update occurred before the given request.
	 */
	public boolean requestQueueIncludesPriorUpdate(DSRequest dsRequest) {
		// The given request is checked first. An exception while checking is treated as "not a
		// modification" here and in the loop below.
		try {
			if (dsRequest != null && dsRequest.getDataSource().isModificationRequest(dsRequest)) {
				return true;
			}
		} catch (Exception ex) {
            // absorb
        }
		for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            // The scan stops at the given request, so only requests ahead of it count. With null,
            // equals never matches and the whole queue is scanned. This is how
            // requestQueueIncludesUpdates works.
            if (baseRequest.equals(dsRequest)) {
                return false;
            }
            if (baseRequest instanceof DSRequest) {
                DSRequest dsRequestOnTransaction = (DSRequest) baseRequest;
                try {
                    if(dsRequestOnTransaction.getDataSource().isModificationRequest(dsRequestOnTransaction)) {
                        return true;
                    }
                } catch (Exception e) {
                    // absorb
                }
            }
		}
		return false;
	}

    /**
     * Performs cleanup on the success or failure of a {@link DSRequest}
     */
	public void complete() {
        this.complete(true);
    }

    /**
     * Performs cleanup on the success or failure of a {@link DSRequest}
     *
     * @param freeResources boolean - if {@code false}, {@link #freeQueueResources()} will not be called.
     */
	public void complete(boolean freeResources) {
        // inComplete is set before any commit or rollback runs, so addToCompletedList records
        // during this call. The finally block clears it even when an exception is thrown, and
        // frees resources on request.
        try {

            this.inComplete = true;

            if (queueHasFailures()) {
                onFailure(null);
            } else {
                onSuccess();
            }

		} catch(PartialCommitException e) {
            // the individual failures have already been logged by onSuccess()
        } catch(Exception e) {
			// Failures other than PartialCommitException are logged and not rethrown, so
			// complete() never throws.
			log.warn(DataTools.getStackTrace(Reflection.getRealTargetException(e)));
		} finally {
            this.inComplete = false;
            if(freeResources) {
                this.freeQueueResources();
            }
        }
	}

    /**
     * Whether {@link #complete(boolean)} is currently running.
     */
    public boolean isCompleting(){
        return inComplete;
    }
	
	private boolean inComplete = false;
    
    /**
     * Records that the given database has completed its commit operation while {@link #complete(boolean)} is
     * running; ignored otherwise.
     * 
     * @param dbName
     * @see #isCompleted(String)
     */
    public void addToCompletedList(String dbName){
        // Names given outside complete() are ignored. The list is kept across calls, but
        // isCompleted reports a name only while a completion is running.
        if(this.inComplete) {
            if(this.completedList == null){
                this.completedList = new ArrayList<String>();
            }
            if(!this.completedList.contains(dbName)){
                this.completedList .add(dbName);
            }
        }
    }
    
    private List<String>  completedList;
    
    /**
     * See {@link #addToCompletedList(String)}
     * @param dbName
     * @return Whether the DataSource has completed it's commit operation processing.
     */
    public boolean isCompleted(String dbName) {
        return this.inComplete && this.completedList!=null && this.completedList.contains(dbName);
    }

    private boolean inCommitSession = false;

    private Set<String> committedInThisSession = new HashSet<String>();
    
    /**
     * A commit session lets each database record, through setCommitted, that it has already
     * committed in this pass. Both start and end clear the set, so nothing carries over from one
     * session to the next.
     */
    public void startCommitSession() {
        this.inCommitSession = true;
        this.committedInThisSession.clear();
    }
    
    public void endCommitSession() {
        this.inCommitSession = false;
        this.committedInThisSession.clear();
    }
    
    public void setCommitted(String dbName) {
        this.committedInThisSession.add(dbName);
    }
    
    /**
     * Always false outside a session, even for names recorded earlier.
     */
    public boolean isCommitted(String dbName) {
        return this.inCommitSession && this.committedInThisSession.contains(dbName);
    }

    /**
     * Frees the resources for the given {@link BaseRequest}s
     */
     public void freeQueueResources() {
         for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
             BaseRequest baseRequest = entry.getKey();
             // Requests that free on execute have already released their own resources. Every
             // request still has its queue resources freed.
             if(!baseRequest.shouldFreeOnExecute()) {
                 baseRequest.freeResources();
             }
             baseRequest.freeQueueResources();
         }
	}

    /**
     * Frees the resources for the given {@link BaseRequest}s
     */
    public void freeAllResources() {
        for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            baseRequest.freeAllResources();
        }
    }

    /**
     * Handles all success logic during a transaction.
     *
     * @throws Exception
     */
    public void onSuccess() throws Exception {

        /*
         *  mark every DSResponse in the queue as successful
         */
        for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            if(baseRequest instanceof DSRequest) {
                DSResponse dsResponse = getResponse(baseRequest);
                if(dsResponse != null) {
                    dsResponse.setProperty("queueStatus", 0);
                }
            }
        }

        List<String> partialCommitMessages = new ArrayList<String>();
        // Each request is committed even after an earlier one failed. The failures are collected
        // and reported together afterwards.
        for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            try {
                baseRequest.commit(this);
            } catch (Exception e) {
                String warning = "Exception thrown during onSuccess processing in class " +
                            baseRequest.getClass().getName();
                if (baseRequest instanceof DSRequest) {
                    DSRequest dsRequest = (DSRequest) baseRequest;
                    warning += " (DataSource " + dsRequest.getDataSource().getName() + ") - changes might not have been committed";
                    partialCommitMessages.add("DataSource " + dsRequest.getDataSource().getName());
                    log.warn(warning, e);

                    try {
                        // A failed commit on a DSRequest starts failure handling limited to that
                        // request's DataSource. Other DataSources keep whatever their commits did.
                        this.onFailure(dsRequest.getDataSource());
                    } catch (Exception e2) {
                        log.warn("Exception thrown during onFailure processing invoked to handle a failure detected during onSuccess", e2);
                    }
                } else {
                    partialCommitMessages.add(baseRequest.getClass().getName());
                    log.warn(warning, e);
                }
            }
        }

        if (partialCommitMessages.size() > 0) {
            // Thrown only after every request has had its commit attempted. complete() catches
            // this exception and does not log it again.
            throw new PartialCommitException("Some callbacks failed during onSuccess processing - changes might not have been committed.  Failing classes: " + partialCommitMessages.toString());
        }
    }

	/**
	 * Called when a failure occurs during a transaction. Manages the correct order of commit/rollback.
	 */
    public void onFailure() throws Exception {
        this.onFailure(null);
    }

    /**
     * Called when a failure occurs during a transaction. Manages the correct order of commit/rollback.
     */
	public void onFailure(DataSource testDS) throws Exception {
		boolean transactionalFailure = isTransactionalFailure(testDS);

		// First pass: every DSRequest gets queueStatus -1. A request with no response yet gets an
		// empty DSResponse registered, so no DSRequest is left without one. On a transactional
		// failure, requests in the transaction that still have status 0 are set to -10. Requests
		// that already failed keep their own status.
		for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            if (baseRequest instanceof DSRequest) {
                DSResponse dsResponse = getResponse(baseRequest);
                if (dsResponse == null) {
                    dsResponse = new DSResponse();
                    registerResponse(baseRequest, dsResponse);
                }
                dsResponse.setProperty("queueStatus", -1);
                if (transactionalFailure) {
                    DSRequest dsRequest = (DSRequest) baseRequest;
                    // With a testDS, only requests whose DataSource returns the identical
                    // transaction object are marked. Both objects are looked up for the same
                    // request and compared with !=. Requests on another transaction keep status 0.
                    if (testDS != null && testDS instanceof BasicDataSource &&
                            dsRequest.getDataSource() instanceof BasicDataSource) {

                        //
                        // Compare the transaction objects of both DataSources.
                        // If not the same, this request is not marked as transaction-failed
                        //
                        BasicDataSource bds1 = (BasicDataSource) testDS;
                        BasicDataSource bds2 = (BasicDataSource) dsRequest.getDataSource();
                        Object trxObj1 = bds1.getTransactionObject(dsRequest);
                        Object trxObj2 = bds2.getTransactionObject(dsRequest);

                        if (trxObj1 != trxObj2) {
                            continue;
                        }
                    }
                    if (dsRequest.isPartOfTransaction() && dsResponse.getStatus() == 0) {
                        dsResponse.setStatus(-10);
                    }
                }
            }
		}

		// Second pass: every request is either rolled back or committed, as a whole, depending on
		// whether the failure was transactional. With a testDS, DSRequests on DataSources of
		// another name are skipped, but requests that are not DSRequests are always processed.
		for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            if (testDS != null && baseRequest instanceof DSRequest) {
                if (!(((DSRequest) baseRequest).getDataSource().getName().equals(testDS.getName()))) {
                    continue;
                }
            }

            try {
                if(transactionalFailure) {
                    baseRequest.rollback(this);
                } else {
                    baseRequest.commit(this);
                }

            } catch (Exception e) {
                // With no testDS, one failing request is logged and the rest are still processed.
                // With a testDS, the first exception ends the pass, so later requests are neither
                // committed nor rolled back here. onSuccess catches and logs it.
                if (testDS == null) {
                    log.warn("Exception thrown during onFailure processing", e);
                } else {
                    throw e;
                }
            }
        }
	}

    @SuppressWarnings("unchecked")
    public<T extends BaseResponse> T getResponse(BaseRequest baseRequest) {
        try {
            // Returns null for requests not registered or not yet answered.
            return (T) this.responses.get(baseRequest);
        } catch (ClassCastException e){
            throw new RuntimeException(e);
        }
    }

	/**
	 * Returns true if a failed request in the queue (or, if testDS is given, a request on that DataSource) is or
	 * would be part of a transaction.
	 * 
	 * @return If this is an transactional failure occurrence
	 * @param testDS
	 *            - if non-null, only requests on the {@link DataSource} with this name are checked, regardless of
	 *            their status
     * @throws java.lang.Exception when checking isPartOfTransaction on the DSRequest
	 */
	public boolean isTransactionalFailure(DataSource testDS) throws Exception {
		// With a testDS, every request on a DataSource of that name counts as failed, whatever its
		// status. Without one, only responses with a negative status count, and requests not yet
		// run count as not failed.
		for (Map.Entry<BaseRequest, BaseResponse> entry :this.responses.entrySet()) {
            BaseRequest baseRequest = entry.getKey();
            if (baseRequest instanceof DSRequest) {
                DSRequest dsRequest = (DSRequest) baseRequest;
                BasicDataSource basicDataSource = (BasicDataSource)dsRequest.getDataSource();
                if (testDS != null && basicDataSource != null && !basicDataSource.getName().equals(testDS.getName())) {
                    continue;
                }
                DSResponse dsResponse = getResponse(baseRequest);

                // failure indicated by a testDS that's a datasource for the failure, or a status < 0
                if (testDS != null || (dsResponse != null && dsResponse.getStatus() < 0)) {
                    if (dsRequest.isPartOfTransaction()) {
                        return true;
                    }
                    // A request whose membership is not yet decided still counts if it would
                    // auto-join a transaction and then either auto-start one or follow an update
                    // in the queue.
                    if (!dsRequest.isPartOfTransactionKnown() && basicDataSource != null &&
                            basicDataSource.shouldAutoJoinTransaction(dsRequest)) {

                        // would auto-start a transaction, or an update precedes it in the queue
                        if (basicDataSource.shouldAutoStartTransaction(dsRequest, true) || requestQueueIncludesPriorUpdate(dsRequest)) {
                            return true;
                        }
                    }
                }
            }
		}
		return false;
	}

    /**
     * Processes this instance's Map of requests, returning a LinkedHashMap of
     * the responses in the instance.
     * @return Instance's linked_map_of_responses
     */
    public Map<BaseRequest,BaseResponse> processQueue() {
        return this.processQueue(this.requestHandler);
    }

    /**
     * Processes this instance's Map of requests, returning a LinkedHashMap of
     * the responses in the instance. The provided request handler will be
     * passed each request contained in this instance and the response will
     * be set in this instance.
     * @param requestHandler the callback handler for the queue's requests.
     * 
     * @return Instance's linked_map_of_responses
     */
    public Map<BaseRequest, BaseResponse> processQueue(BaseRequestHandler requestHandler) {
        assert requestHandler != null : "RequestHandler can not be null.";

        // The loop runs over a copy, so requests registered while the handler runs are not handled
        // in this pass. Each request's response replaces its entry in place, and queue order is
        // kept.
        for (Map.Entry<BaseRequest, BaseResponse> entry : new LinkedHashMap<BaseRequest, BaseResponse>(this.responses).entrySet()) {
            this.registerResponse(entry.getKey(), requestHandler.handleRequest(entry.getKey()));
        }
        // The caller gets a copy, so later registrations do not show up in it.
        return new LinkedHashMap<BaseRequest, BaseResponse>(this.responses);
    }

    /**
     * Applies the criteria and values declared on the request's operation binding to the given dsRequest,
     * evaluating their templates against the standard template context so they can refer to the results of
     * earlier requests in the queue.
     * <p/>
     * The request parameter "earlierResponseValuesApplied" is set so this is done only once per request.
     *
     * @param dsRequest dsrequest to apply
     * @throws java.lang.Exception if the operation binding could not be read or a template could not be evaluated
     */
    public void applyEarlierResponseValues(DSRequest dsRequest) throws Exception {

        // The flag is set before any work, so a request is processed at most once, even if this
        // call throws partway through.
        if (Boolean.TRUE.equals(dsRequest.getParameter("earlierResponseValuesApplied"))) {
            return;
        }
        dsRequest.setParameter("earlierResponseValuesApplied", true);

        DataSource dataSource = dsRequest.getDataSource();
        if (dataSource == null) {
            return;
        }

        String opType = dsRequest.getOperationType();
        String opId = dsRequest.getOperationId();

        Map opBinding = dataSource.getOperationBinding(opType, opId);
        if (opBinding == null) {
            return;
        }
        Object criteriaObj = opBinding.get("criteria");
        Object valuesObj = opBinding.get("values");
        if (criteriaObj == null && valuesObj == null) {
            return;
        }

        Map params = Velocity.getStandardContextMap(dsRequest);

        if (criteriaObj != null) {

            List criterias;
            // Three shapes are accepted: a list of criteria, a map whose only entry "criteria"
            // holds such a list, and a single criterion.
            if (criteriaObj instanceof List) {
                criterias = (List) criteriaObj;
            } else if (criteriaObj instanceof Map){
                Map criteriaMap = (Map) criteriaObj;
                if (criteriaMap.size() == 1 && criteriaMap.get("criteria") instanceof List) {
                    criterias = (List) criteriaMap.get("criteria");
                } else {
                    criterias = new ArrayList();
                    criterias.add(criteriaObj);
                }
            } else {
                criterias = new ArrayList();
                criterias.add(criteriaObj);
            }

            for (Object aCriteria : criterias) {
                Map map = (Map) aCriteria;
                // An advanced criterion is normalized and has its relative dates resolved before
                // templates are evaluated, so templates see the converted values.
                if (AdvancedCriteria.isAdvancedCriteria(map, dataSource)) {
                    Map normalized = dsRequest.getDataSource().normalizeAdvancedCriteria(map);
                    AdvancedCriteria ac = AdvancedCriteria.fromCollections(normalized);
                    ac.convertRelativeDates(dataSource);
                    Map relativeDatesResolvedMap = ac.getCriteriaAsMap();

                    Map evaluatedMap = resolveTemplateValuesInAdvancedCriteria(relativeDatesResolvedMap, params, dsRequest);
                    log.debug("About to add advancedCriteria to criteria: " + DataTools.prettyPrint(evaluatedMap));
                    dsRequest.addToCriteria(AdvancedCriteria.fromCollections(evaluatedMap));
                    continue;
                }

                String fieldName = (String)map.get("fieldName");
                if (fieldName == null) {
                    log.warn("DataSource " + dataSource.getID() + ", operation " + opId + ": Found a <criteria> definition that does not specify a fieldName");
                    continue;
                }
                String operator = (String)map.get("operator");
                Map relativeDatesResolvedMap = DataSource.convertRelativeDates(map, dsRequest);
                Map evaluated = map;
                // On UnlicensedException, the criterion is still added after the warning, with its
                // values left unevaluated.
                try {
                    // check for fieldName, then value | start | end (value may be null, as for isNull, notNull)
                    evaluated = resolveTemplateValuesInCriteria(relativeDatesResolvedMap, params, dsRequest);
                } catch (UnlicensedException ue) {
                    log.warn("DataSource '" + dataSource.getID() + "', operationType '" + opType
                            + "', operationId: '" + opId + "': <criteria> tag for field '" + fieldName
                            + "' refers to $responseData, which is only available as part of the "
                            + "Transaction Chaining feature of Power and EE, but you have a Pro license.  See http://vendor.example/licensing");
                } catch (InvalidCriteriaException ice) {
                    log.warn("DataSource " + dataSource.getID() + ", operation " + opId + ": Found a <criteria> " +
                            "definition for field '" + fieldName + "', operator '" + operator +
                            "' that does not specify value, start or end - skipping");
                    continue;
                }
                log.debug("About to add to criteria: "+fieldName+" "+operator+" "+evaluated.get("value"));
                // A missing operator or "equals" uses the plain field/value form. Every other
                // operator also passes start and end.
                if (operator == null || operator.equals("equals")) {
                    dsRequest.addToCriteria(fieldName, evaluated.get("value"));
                } else {
                    dsRequest.addToCriteria(fieldName, operator, evaluated.get("value"), evaluated.get("start"), evaluated.get("end"));
                }
            }
        }

        if (valuesObj != null) {
            List values;
            if (valuesObj instanceof List) {
                values = (List) valuesObj;
            } else {
                values = new ArrayList();
                values.add(valuesObj);
            }
            for (Object valueObject : values) {
                Map map = (Map) valueObject;
                String fieldName = (String)map.get("fieldName");

                // Juggle special-case handling of parent references for ${PKfieldName} resolution
                Velocity.setMasterIdHandler(params, dsRequest, fieldName);

                Object valueObj = map.get("value");
                // Only string values are evaluated and stored. Entries with another value type, or
                // with no fieldName, are skipped without a warning.
                String value = valueObj instanceof String ? (String)valueObj : null;
                if (fieldName != null && value != null) {
                    Object evaluation = valueObj;
                    if (valueObj instanceof String) {
                        evaluation = Velocity.evaluate(value, params, "transactionChainingValue", null, false, true);
                    }
                    dsRequest.getValues().put(fieldName, evaluation);
                }
            }
        }

    }
    private Map resolveTemplateValuesInAdvancedCriteria (Map criteria, Map context, DSRequest dsRequest) throws Exception {
        // A criterion holding "criteria" is a group, so its children are resolved recursively.
        // Children that come back null are dropped, and the group keeps only the valid ones.
        if (criteria.containsKey("criteria")) {

            Map resolved = new HashMap(criteria);
            List subCriteria = (List) criteria.get("criteria");
            List evaluatedSubCriteria = new ArrayList();
            for (int i = 0; i < subCriteria.size(); i++) {
                Map subCriterion = (Map) subCriteria.get(i);
                Map evaluatedSubCriterion = resolveTemplateValuesInAdvancedCriteria(subCriterion, context, dsRequest);
                if (evaluatedSubCriterion != null) {
                    evaluatedSubCriteria.add(evaluatedSubCriterion);
                }
            }
            resolved.put("criteria", evaluatedSubCriteria);
            return resolved;
        }
        String fieldName = (String) criteria.get("fieldName");
        if (fieldName == null) {
            log.warn("DataSource " + dsRequest.getDataSourceName() + ", operation " + dsRequest.getOperationId() +
                    ": Found a <criterion> definition that does not specify a fieldName - skipping");
            return null;
        }
        try {
            return resolveTemplateValuesInCriteria(criteria, context, dsRequest);
        } catch (UnlicensedException ue) {
            log.warn("DataSource '" + dsRequest.getDataSourceName() + "', operationType '" + dsRequest.getOperationType()
                    + "', operationId: '" + dsRequest.getOperationId() + "': <criterion> tag for field '" + criteria.get("fieldName")
                    + "' refers to $responseData, which is only available as part of the "
                    + "Transaction Chaining feature of Power and EE, but you have a Pro license.  See http://vendor.example/licensing");
        } catch (InvalidCriteriaException ice) {
            log.warn("DataSource " + dsRequest.getDataSourceName() + ", operation " + dsRequest.getOperationId() +
                    ": Found a <criterion> definition for field '" + criteria.get("fieldName") + "', operator '" + criteria.get("operator") +
                    "' that does not specify value, start or end - skipping");
        }
        return null;
    }

    private static class UnlicensedException extends Exception {};
    private static class InvalidCriteriaException extends Exception {};
    private Map resolveTemplateValuesInCriteria(Map map, Map context, DSRequest dsRequest)
            throws UnlicensedException, InvalidCriteriaException, Exception {
        // The criterion is copied, so the operation binding's own map is never changed.
        Map evaluated = new HashMap(map);
        String fieldName = (String) map.get("fieldName");

        // Juggle special-case handling of parent references for ${PKfieldName} resolution
        Velocity.setMasterIdHandler(context, dsRequest, fieldName);

        Object valueObj = map.get("value");
        String value = valueObj instanceof String ? (String) valueObj : null;
        String operator = (String) map.get("operator");
        String start = (String) map.get("start");
        String end = (String) map.get("end");

        // These four operators need no operand, so their criteria pass through unevaluated. Any
        // other operator needs at least one of value, start or end. A non-string value is kept as
        // it is.
        if (!("isBlank".equals(operator) || "notBlank".equals(operator) || "isNull".equals(operator) || "notNull".equals(operator))) {
            if (valueObj == null && start == null && end == null) throw new InvalidCriteriaException();
            if (value != null) {
                evaluated.put("value",  Velocity.evaluate(value, context, "transactionChainingCriteriaValue", null, false, true));
            }
            if (start != null) {
                evaluated.put("start", Velocity.evaluate(start, context, "transactionChainingCriteriaStart", null, false, true));
            }
            if (end != null) {
                evaluated.put("end", Velocity.evaluate(end, context, "transactionChainingCriteriaEnd", null, false, true));
            }
        }
        return evaluated;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseResponse> T findResponse(String firstOrLast, String dsName, String opType) {
        // first, determine the index associated with this req/resp (in case this is a templated operation where
        // only look up requests ahead of this one)
        BaseRequest thisDSReq = null;
        // The current request is taken to be the first entry with no response yet. For A and B
        // answered and C and D pending, index ends at 2 and thisDSReq is C. When index is 0, no
        // earlier response exists to chain from, so null is returned.
        int index = 0;
        for (Map.Entry<BaseRequest, BaseResponse> entry : this.responses.entrySet()) {
            if (entry.getValue() != null) {
                index++;
            } else {
                thisDSReq = entry.getKey();
                if (index == 0) {
                    log.debug("Transaction chaining invoked on first request, ignoring");
                    return null;
                }
                break;
            }
        }
        LinkedList<BaseRequest> requests = new LinkedList<BaseRequest>(this.responses.keySet());
        int loop, inc, stop;
        if (!"first".equals(firstOrLast)) {
            // iterating backwards
            loop = requests.size() - 1;
            inc = -1;
            stop = -1;
            // start the loop one earlier than the current request
            for(;loop != stop; --loop) {
                BaseRequest dsReq = requests.get(loop);
                if (dsReq == thisDSReq) {
                    // we've found the current request; go back one (so we can't do transaction chaining
                    // off ourselves in templates)
                    --loop;
                    break;
                }
            }
        } else {
            // iterating forwards
            loop = 0;
            inc = 1;
            stop = requests.size();
        }

        // Both searches run over the same queue. With A and B answered and C current, "last"
        // checks B and then A. "first" checks from A onward and can reach C or later requests,
        // whose responses are still null. The first request that matches ends the search, even
        // when its response is null.
        for (;loop != stop; loop += inc) {
            if (requests.get(loop) instanceof DSRequest) {
                DSRequest dsRequest = (DSRequest)requests.get(loop);
                if ((dsName == null || dsName.equals(dsRequest.getDataSourceName())) &&
                        (opType == null || opType.equals(dsRequest.getOperationType()))) {
                    // ok, we found our guy
                    BaseResponse response = getResponse(dsRequest);
                    // A match whose response is null gets only a warning, and null is returned
                    // without trying further requests.
                    if (response == null) {
                        log.warn("Found null DSResponse mapped to valid-looking DSRequest when searching for " +
                                  firstOrLast + " operation on DataSource " + dsName + " with operation type " + opType + ". " +
                                  "Maybe requests have been run out of order?");
                    } else {
                        return (T) response;
                    }
                    return null;
                }
            }
        }

        log.warn("Could not find a suitable request searching for " + firstOrLast + " operation on DataSource " + dsName
                   + " with operation type " + opType);
        return null;
    }

    public Object findResponseData(String firstOrLast, String dsName, String opType) {
        BaseResponse response = findResponse(firstOrLast, dsName, opType);
        // Null is returned both when no response was found and when the response has no data.
        // Callers cannot tell the two apart.
        if (response != null && response.getData() != null) {
            log.debug("Found response for FIRST = " + response + " which has data = " + response.getData());
            return response.getData();
        } else {
            log.warn("Found null dsResponse.data when searching for " + firstOrLast + " operation on DataSource " + dsName
                        + " with operation type " + opType + ". Looks like the operation does not return anything.");
            return null;
        }
    }

    /**
     * Returns the response of the most recent earlier request in this transaction that matches the given
     * datasource name and operation type.
     *
     * @param dsName name of the datasource used for the request, or null for any
     * @param opType type of the operation used for the request, or null for any
     * @param <T> response type
     * @return the matching response, or null if none was found
     */
    public <T extends BaseResponse> T findLastResponse(String dsName, String opType) {
        return findResponse("last", dsName, opType);
    }

    /**
     * The search starts at the front of the queue, so it can also match requests after the current
     * one.
     */
    public <T extends BaseResponse> T findFirstResponse(String dsName, String opType) {
        return findResponse("first", dsName, opType);
    }

    /**
     * Returns a copy of the map of values available to templates evaluated within this transaction.
     *
     */
    public Map<Object, Object> getTemplateContext() {
        // Callers get a copy. Changes go through addToTemplateContext.
        return new HashMap<Object, Object>(this.templateContext);
    }

    @SuppressWarnings("unchecked")
    public <T> T getFromTemplateContext(Object key){
        return (T) this.templateContext.get(key);
    }

    /**
     * Entries added here are never recorded as snippets.
     */
    public void addToTemplateContext(Object key, Object value){
        this.templateContext.put(key, value);
    }

    public void addToTemplateContext(String name, Object value, boolean isSnippet) {
        this.templateContext.put(name, value);
        if (isSnippet) {
            this.snippets.add(name);
        }
    }

    Map scriptContext = new HashMap();

    /**
     * Place objects in the script context map
     *
     * @param name key in the map
     * @param value value to add to the script context
     */
    public void addToScriptContext(String name, Object value){
       scriptContext.put(name,value);
    }

    /**
     * Returns the live map, so callers can change the script context directly.
     */
    public Map getScriptContext() {
        return scriptContext;
    }

    /**
     * Called immediately before request processing begins. Marks processing as started and adds "currentDate"
     * and, if not already present, "transactionDate" to the template context.
     *
     * @throws Exception
     */
    public void initiateRequestProcessing() throws Exception {
        // Once this is set, setTransactionPolicy refuses changes. currentDate is refreshed on
        // every call, but transactionDate keeps the value from the first call.
        this.requestProcessingStarted = true;
        Date currentDate = new Date();
        this.addToTemplateContext("currentDate", currentDate);
        if (getFromTemplateContext("transactionDate") == null) {
            this.addToTemplateContext("transactionDate", currentDate);
        }
    }

    /**
     * Gets a reference to the DataSource with the given name.
     *
     * @param  dataSourceName
     *        -   the name of the {@link DataSource}
     * @see     #getDataSource(String, DSRequest, String)
     * @return the {@link DataSource} with the given name, null if not defined
     * @throws  Exception if instantiation fails
     */
    public DataSource getDataSource(String dataSourceName) throws Exception {
        return getDataSource(dataSourceName, null);
    }

    /**
     * Gets a reference to the DataSource with the given name.
     *
     * @param  dataSourceName
     *        -   the name of the {@link DataSource}
     * @see     #getDataSource(String, DSRequest, String)
     * @return the {@link DataSource} with the given name, null if not defined
     * @throws  Exception if instantiation fails
     */
    public DataSource getDataSource(String dataSourceName, DSRequest dsRequest) throws Exception {
        return getDataSource(dataSourceName, dsRequest, null);
    }

    private List<DataSource> dataSourcesToFree = new ArrayList<DataSource>();

    /**
     * Gets a reference to the DataSource with the given name via {@link DataSourceManager}, remembering it so
     * that {@link #freeDataSources()} can free it later.
     * <p>
     * If this transaction has a tenant id, it is set on the given {@link DSRequest}.
     *
     * @param dataSourceName
     *            - the name of the {@link DataSource}
     * @param dsRequest
     *            the {@link DSRequest} which will be used in the current operation using this {@link DataSource}
     * @param tenantId
     *            the tenant id passed to {@link DataSourceManager}
     * @return the {@link DataSource} with the given name, null if not defined
     * @throws Exception
     */
	public DataSource getDataSource(String dataSourceName, DSRequest dsRequest, String tenantId) throws Exception {
        // The transaction's tenant id, when set, overrides the one on the request. The tenantId
        // argument is handed to DataSourceManager separately.
        if (dsRequest != null && this.getTenantId() != null) {
            dsRequest.setTenantId(this.getTenantId());
        }
        DataSource ds = DataSourceManager.getDataSource(dataSourceName, dsRequest, tenantId);
        // Every instance obtained here is remembered for freeDataSources, including repeated
        // lookups of the same name.
        if (ds != null) {
            dataSourcesToFree.add(ds);
        }
		return ds;
	}

    /**
     * Free any {@link DataSource}s that were obtained through this {@link DSTransaction}
     *
     * @throws Exception
     */
    public void freeDataSources() throws Exception{
        // The list is left as it is, so each call frees every instance obtained so far.
        for (DataSource dataSourceToFree : this.dataSourcesToFree) {
            DataSourceManager.free(dataSourceToFree);
        }
    }

    /**
     * Sets the user Id of the transaction and marks it as authenticated.
     *
     * @param userId user id to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
        // Any call marks the transaction authenticated, including a call with null.
        this.setAuthenticated(true);
    }

    /**
     * Returns the user Id of the transaction, or null if not set
     * @return user id
     */
    public String getUserId() {
        if (this.userId != null) return this.userId;
        return null;
    }

    /**
     * Sets the tenant Id of the transaction for multi-tenant applications.
     * @param tenantId tenant id to set
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Returns the tenant Id of the transaction if any, or null.
     * @return tenant id
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * @return true if authenticated, null if unknown
     */
    public Boolean getAuthenticated() {
        return authenticated;
    }

    /**
     * set authenticated true or false
     *
     * @param authenticated value to set
     */
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * Passing null returns authentication to "unknown".
     */
    public void setAuthenticated(Boolean newValue) {
        this.authenticated = newValue;
    }

    /**
     * return the list of roles assigned to the current user
     *
     * @return userRoles
     */
    public List<String> getUserRoles() {
        return userRoles;
    }

    /**
     * set the list of roles assigned to the current user
     * @param rolesString comma separated string
     */
    public void setUserRoles(String rolesString) {
        // Null is treated as an empty string before splitting.
        rolesString = (rolesString == null ? "" : rolesString);

        List<String> list = DataTools.commaSeparatedStringToList(rolesString);

        setUserRoles(list);
    }

    /**
     * set the list of roles assigned to the current user
     * @param roles to set
     */
    public void setUserRoles(String... roles) {
        // A null array becomes a single empty-string role. The list returned by Arrays.asList is
        // fixed-size and backed by the array.
        roles = (roles == null ? new String[]{""} : roles);

        List<String> list = Arrays.asList(roles);

        setUserRoles(list);
    }

    /**
     * set the list of roles assigned to the current user
     * @param rolesList to set
     */
    public void setUserRoles(List<String> rolesList) {
        // The list is stored as given, not copied.
        this.userRoles = rolesList;
    }

    public Boolean isClientRequest() {
        return clientRequest;
    }

    public void setClientRequest(Boolean clientRequest) {
        this.clientRequest = clientRequest;
    }
    
    private Map<String, DataSource> cachedDataSources = new HashMap<String, DataSource>();
    
    @Override
    public Map<String, DataSource> getCachedDataSourceInstances(){
        // Returns the live cache map. Entries put into it stay for the life of this transaction.
        return this.cachedDataSources;
    }
}
