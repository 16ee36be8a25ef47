package com.belvenix.rpc;

import com.belvenix.datasource.DSTransaction;

/** A request of a queue: what it holds is committed, rolled back and freed through these calls. */
public abstract class BaseRequest {

    /**
     * Both may throw any exception, so callers must be ready for a failed commit or rollback.
     */
    public abstract void commit(DSTransaction transaction) throws Exception;

    public abstract void rollback(DSTransaction transaction) throws Exception;

    /** Whether the request frees its resources as soon as it has run, rather than with its queue. */
    public abstract boolean shouldFreeOnExecute();

    public abstract void freeResources();

    public abstract void freeQueueResources();

    public abstract void freeAllResources();
}
