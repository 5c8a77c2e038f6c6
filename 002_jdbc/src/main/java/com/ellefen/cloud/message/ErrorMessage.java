package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * An error (record 5) or warning (record 6) of the service: int code, SQL state, text.
 */
public class ErrorMessage {
    public final int kind;
    public int errorCode;
    public String sqlState;
    public String message;

    public ErrorMessage(int kind) {
        this.kind = kind;
    }

    public void read(MessageReader reader) throws IOException {
        errorCode = reader.readInt();
        sqlState = reader.readString();
        message = reader.readString();
    }
}
