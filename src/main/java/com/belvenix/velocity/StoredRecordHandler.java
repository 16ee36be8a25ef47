package com.belvenix.velocity;

import com.belvenix.datasource.ValidationContext;

import java.util.HashMap;

/** $storedRecord in a template: the record under validation as it was stored. */
public class StoredRecordHandler extends HashMap {

    private final ValidationContext context;

    public StoredRecordHandler(ValidationContext context) {
        this.context = context;
    }

    /** Takes the validation context's current record. */
    public void setCurrentRecord() {
        // Cleared first, so fields of an earlier record never linger when the current one is null
        // or lacks them.
        clear();
        if (context.getCurrentRecord() != null) putAll(context.getCurrentRecord());
    }
}
