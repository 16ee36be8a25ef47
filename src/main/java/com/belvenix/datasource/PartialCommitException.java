/*
 * A checked exception that carries only a message.
 */
package com.belvenix.datasource;

public class PartialCommitException extends Exception {
    public PartialCommitException(String message) {
        super(message);
    }
}
