package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The property values of one connection, from its URL, its Properties and the defaults. Names
 * match ignoring case.
 */
public class DriverProperties {
    /** A property whose value is not valid. */
    static final int INVALID_PROPERTY = 6010;

    private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final ConnectionPropertySet template;

    public DriverProperties(ConnectionPropertySet template) {
        this.template = template;
    }

    public void putValue(String name, String value) {
        values.put(name, value);
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public void remove(String name) {
        values.remove(name);
    }

    public void addAll(Properties properties) {
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
    }

    public void applyDefaults(ConnectionPropertySet set) {
        for (ConnectionPropertySet.Property p : set.properties) {
            if (p.defaultValue != null && !values.containsKey(p.name)) {
                values.put(p.name, p.defaultValue);
            }
        }
    }

    /** Every numeric property must hold an integer. */
    public void validate(ConnectionPropertySet set, BaseExceptions exceptions) throws SQLException {
        for (ConnectionPropertySet.Property p : set.properties) {
            String v = values.get(p.name);
            if (p.numeric && v != null) {
                try {
                    Integer.parseInt(v.trim());
                } catch (NumberFormatException e) {
                    throw exceptions.createWithArgs(INVALID_PROPERTY, new String[] {p.name, v});
                }
            }
        }
    }

    /** The value of a numeric property, by its number in the property set. */
    public int getIntValue(int id) {
        return Integer.parseInt(values.get(template.getName(id)).trim());
    }
}
