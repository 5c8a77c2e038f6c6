package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;

/**
 * Prepares a connection with the properties and messages of its driver before it opens.
 */
public interface ConnectionConfigurator {
    void configure(DriverProperties properties, BaseConnection connection, BaseExceptions exceptions) throws SQLException;
}
