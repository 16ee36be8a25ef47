package com.belvenix.util;

import java.util.HashMap;

/** The validation errors of one record, keyed by field name. */
public class ErrorReport extends HashMap {
}
