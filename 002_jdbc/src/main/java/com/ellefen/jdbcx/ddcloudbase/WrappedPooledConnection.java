package com.ellefen.jdbcx.ddcloudbase;

/**
 * Named by BaseClassCreator for pooled connections, which this driver does not offer.
 */
public class WrappedPooledConnection {
}
