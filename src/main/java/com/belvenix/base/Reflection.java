package com.belvenix.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

public class Reflection {

    /** Unwraps the exceptions that reflection wraps around the one actually thrown. */
    public static Throwable getRealTargetException(Throwable t) {
        // Nested wrappers are unwrapped all the way down. A wrapper with no cause is returned as
        // it is.
        while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException)
                && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
