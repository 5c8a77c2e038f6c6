/*
 * Keeps one chain of SQLWarnings, built from message codes through BaseExceptions, behind
 * synchronized methods.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLWarning;

/**
 * The warning chain of a statement or connection.
 */
public class BaseWarnings {
    private final BaseExceptions exceptions;
    private SQLWarning first;

    public BaseWarnings(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public void addWarning(int code) {
        add(exceptions.createWarning(code, null));
    }

    public void addWarning(int code, String[] args) {
        add(exceptions.createWarning(code, args));
    }

    public synchronized void add(SQLWarning warning) {
        if (first == null) {
            first = warning;
        } else {
            // setNextWarning appends at the end of the existing chain, so first stays the oldest
            // warning.
            first.setNextWarning(warning);
        }
    }

    public synchronized SQLWarning get() {
        return first;
    }

    /**
     * Dropping the head discards the whole chain.
     */
    public synchronized void clear() {
        first = null;
    }
}
