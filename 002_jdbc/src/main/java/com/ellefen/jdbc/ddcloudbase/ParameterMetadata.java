package com.ellefen.jdbc.ddcloudbase;

/**
 * A parameter as the service describes it.
 */
public class ParameterMetadata {
    public int sqlType;
    public int precision;
    public int scale;
    public int nullable;
    public String typeName;
    public boolean signed;
    public int mode;
    public int dataType;
}
