/*
 * Lets each column reader load or skip its value from a CloudExecutor's reply; readColumns gives
 * every column one of the TYPE_ codes below with its reader.
 */
package com.ellefen.jdbc.ddcloud;

import java.sql.SQLException;

public interface ValueVisitor {
    public static final int TYPE_51 = 51;
    public static final int TYPE_52 = 52;
    public static final int TYPE_53 = 53;
    public static final int TYPE_54 = 54;
    public static final int TYPE_55 = 55;
    public static final int TYPE_56 = 56;
    public static final int TYPE_57 = 57;
    public static final int TYPE_58 = 58;
    public static final int TYPE_59 = 59;
    public static final int TYPE_60 = 60;
    public static final int TYPE_151 = 151;
    public static final int TYPE_152 = 152;
    public static final int TYPE_153 = 153;
    public static final int TYPE_154 = 154;
    public static final int TYPE_155 = 155;
    public static final int TYPE_156 = 156;
    
    /**
     * fetchNext calls readFrom for every column of each row; clear calls skipFrom for rows it
     * drains.
     */
    void readFrom(CloudExecutor stmt) throws SQLException;
    
    void skipFrom(CloudExecutor stmt) throws SQLException;
}
