package com.ellefen.jdbc.ddcloudbase;

/**
 * The driver-specific side of a connection. Here it is the same object as the JDBC connection,
 * which baseConnection names for the code that works with the implementation.
 */
public abstract class BaseImplConnection extends BaseConnection {
    public final BaseConnection baseConnection;

    protected BaseImplConnection() {
        this.baseConnection = this;
        this.implConnection = this;
    }
}
