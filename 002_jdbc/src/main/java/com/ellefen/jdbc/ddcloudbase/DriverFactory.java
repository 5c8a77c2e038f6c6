package com.ellefen.jdbc.ddcloudbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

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

    /**
     * A properties file of the driver, read as UTF-8 from its folder com/ellefen/jdbc/&lt;driver
     * key&gt;/; empty when it cannot be read.
     */
    static Properties loadProperties(String driverKey, String fileName) {
        Properties p = new Properties();
        InputStream in = DriverFactory.class.getResourceAsStream("/com/ellefen/jdbc/" + driverKey + "/" + fileName);
        if (in != null) {
            try {
                try {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // the file counts as empty
            }
        }
        return p;
    }

    /** A connection that is never opened, for its property set. */
    public static BaseConnection getTemplateConnection(BaseDriver driver) {
        return createConnection(getDriverKey(driver));
    }
}
