package com.ellefen.jdbc.ddcloudbase;

/**
 * Supplies what BaseDriver needs for the driver it serves. A driver class sets classCreator when
 * it is loaded; its key is the last part of its package name, which is also the sub-protocol of
 * its URLs and the folder of its resources.
 */
public final class DriverFactory {
    public static BaseClassCreator classCreator;

    private DriverFactory() {
    }

    public static String getDriverKey(BaseDriver driver) {
        String name = driver.getClass().getName();
        name = name.substring(0, name.lastIndexOf('.'));
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static BaseConnection createConnection(String driverKey) {
        return classCreator.createConnection();
    }

    public static BaseURLParser getUrlParser(String driverKey) {
        return new BaseURLParser();
    }

    /** A connection that is never opened, for its property set. */
    public static BaseConnection getTemplateConnection(BaseDriver driver) {
        return createConnection(getDriverKey(driver));
    }
}
