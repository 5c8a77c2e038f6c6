package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * The Wrapper methods of the driver's JDBC objects, none of which wraps another object.
 */
public abstract class BaseWrapper implements Wrapper {
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper of " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
