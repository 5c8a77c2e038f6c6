/*
 * Collects property descriptions through chained add calls and serves them back by number, or as
 * DriverPropertyInfo entries in the order they were added.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection properties a driver knows, each with a number, a name and a default.
 */
public class ConnectionPropertySet {
    static final class Property {
        final int id;
        final String name;
        final String defaultValue;
        final boolean numeric;
        final String description;

        Property(int id, String name, String defaultValue, boolean numeric, String description) {
            this.id = id;
            this.name = name;
            this.defaultValue = defaultValue;
            this.numeric = numeric;
            this.description = description;
        }
    }

    final List<Property> properties = new ArrayList<Property>();

    /**
     * Returns this so that definitions can be chained; duplicate ids or names are not rejected.
     */
    public ConnectionPropertySet add(int id, String name, String defaultValue, boolean numeric, String description) {
        properties.add(new Property(id, name, defaultValue, numeric, description));
        return this;
    }

    public String getName(int id) {
        // Linear scan: with duplicate ids the first one added wins, and an unknown id throws
        // IllegalArgumentException rather than returning null.
        for (Property p : properties) {
            if (p.id == id) {
                return p.name;
            }
        }
        throw new IllegalArgumentException("no property " + id);
    }

    public DriverPropertyInfo[] getDriverPropertyInfo() {
        DriverPropertyInfo[] info = new DriverPropertyInfo[properties.size()];
        for (int i = 0; i < info.length; i++) {
            Property p = properties.get(i);
            // The default fills the value slot; id and numeric do not appear in the result.
            info[i] = new DriverPropertyInfo(p.name, p.defaultValue);
            info[i].description = p.description;
        }
        return info;
    }
}
