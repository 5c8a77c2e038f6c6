package com.ellefen.jdbc.ddcloudbase;

/**
 * The parameters of one execution. Each has the value the application set (its parameter, or
 * formal descriptor) and, once the service described the statement, the type the service
 * expects (its actual descriptor). Indexes are 1-based except in setDescriptor.
 */
public class ParameterDescriptor {
    private final DataValue[] formal;
    private final DataValue[] actual;

    public ParameterDescriptor(int count) {
        formal = new DataValue[count];
        actual = new DataValue[count];
    }

    public int getCount() {
        return formal.length;
    }

    public DataValue getParameter(int index) {
        return formal[index - 1];
    }

    public DataValue getActualDescriptor(int index) {
        return actual[index - 1];
    }

    public void setParameter(int index, DataValue value) {
        formal[index - 1] = value;
    }

    public void setDescriptor(int index, ParameterMetadata metadata) {
        actual[index] = new ObjectValue(null, metadata.sqlType);
    }

    public void clearParameters() {
        java.util.Arrays.fill(formal, null);
    }

    /** A copy holding the values set so far, for a batch. */
    public ParameterDescriptor copy() {
        ParameterDescriptor copy = new ParameterDescriptor(formal.length);
        System.arraycopy(formal, 0, copy.formal, 0, formal.length);
        System.arraycopy(actual, 0, copy.actual, 0, actual.length);
        return copy;
    }
}
