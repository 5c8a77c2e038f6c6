package com.ellefen.jdbc.ddcloudbase;

/**
 * The SQL of an execution and whether it asks for generated keys (Statement.RETURN_GENERATED_KEYS
 * or NO_GENERATED_KEYS).
 */
public class StatementInfo {
    private final String sql;
    private final int executeType;

    public StatementInfo(String sql, int executeType) {
        this.sql = sql;
        this.executeType = executeType;
    }

    public String getSql() {
        return sql;
    }

    public int getExecuteType() {
        return executeType;
    }
}
