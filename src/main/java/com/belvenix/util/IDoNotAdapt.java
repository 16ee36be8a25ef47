package com.belvenix.util;

/** Marks a class whose instances are passed on as they are, never converted to another form. */
public interface IDoNotAdapt {
}
