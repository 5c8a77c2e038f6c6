package com.ellefen.jdbc.ddcloudbase;

/**
 * Named by BaseClassCreator for pooling and row-set support, which this driver does not offer.
 */
public class StatementProxy {
}
