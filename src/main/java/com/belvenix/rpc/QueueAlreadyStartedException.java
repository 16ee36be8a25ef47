package com.belvenix.rpc;

/**
 * Checked, so every caller must catch or declare it; it carries only a message.
 */
public class QueueAlreadyStartedException extends Exception {
    public QueueAlreadyStartedException(String message) {
        super(message);
    }
}
