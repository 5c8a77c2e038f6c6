/*
 * Turns numeric message codes into SQLException and SQLWarning objects, taking the text and SQL
 * state from a BaseMessages. Every exception built here carries its code as the vendor code. The
 * IOException and ConversionException forms wrap the cause under their own fixed code, with the
 * cause's message as argument {0}.
 */
package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.ConversionException;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Builds the driver's SQLExceptions and SQLWarnings from its message texts.
 */
public class BaseExceptions {
    /** Communication with the service failed. */
    static final int IO_FAILURE = 6011;
    /** Text that cannot be converted to or from the connection charset. */
    static final int CONVERSION_FAILURE = 6012;

    private final BaseMessages messages;

    public BaseExceptions(BaseMessages messages) {
        this.messages = messages;
    }

    public BaseMessages getBaseMessages() {
        return messages;
    }

    public boolean isUtf8Encoding() {
        return messages.isUtf8();
    }

    public SQLException create(int code) {
        return createWithState(code, null, null);
    }

    public SQLException createWithArgs(int code, String[] args) {
        return createWithState(code, args, null);
    }

    public SQLException createWithState(int code, String[] args, String state) {
        // The text never has the [code] prefix. A null state falls back to the state.<code> entry,
        // or to HY000 when there is none.
        return new SQLException(messages.getMessage(code, args, false), state != null ? state : messages.getState(code), code);
    }

    public SQLException create(IOException e) {
        // String.valueOf turns a null message into the text "null" rather than passing null as the
        // argument.
        SQLException sqe = createWithArgs(IO_FAILURE, new String[] {String.valueOf(e.getMessage())});
        sqe.initCause(e);
        return sqe;
    }

    public SQLException create(ConversionException e) {
        SQLException sqe = createWithArgs(CONVERSION_FAILURE, new String[] {e.getMessage()});
        sqe.initCause(e);
        return sqe;
    }

    public SQLWarning createWarning(int code, String[] args) {
        return new SQLWarning(messages.getMessage(code, args, false), messages.getState(code), code);
    }
}
