package com.belvenix.datasource;

/** A type that a field can have: a built-in or declared simple type, or a DataSource. */
public interface IType {
}
