package com.belvenix.velocity;

import java.util.HashMap;

/** $editedRecord in a template: the values set so far, over the stored record. */
public class EditedRecordHandler extends HashMap {

    private final StoredRecordHandler storedRecord;

    public EditedRecordHandler(StoredRecordHandler storedRecord) {
        this.storedRecord = storedRecord;
    }

    @Override
    public Object get(Object key) {
        // Tests containsKey rather than null, so a key set to null here hides the stored value.
        return containsKey(key) ? super.get(key) : storedRecord.get(key);
    }

    public void reset() {
        clear();
    }
}
