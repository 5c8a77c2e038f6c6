package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.BaseDriver;
import com.ellefen.jdbc.ddcloudbase.DriverFactory;

import java.util.logging.Logger;

/**
 * JDBC driver for the cloud SQL service, for URLs
 * jdbc:datadirect:ddcloud://host[:port];databaseName=name[;property=value]...
 * Loading the class registers it with DriverManager.
 */
public class DDCloudDriver extends BaseDriver {
    static {
        DriverFactory.classCreator = new DDCloudClassCreator();
        register(new DDCloudDriver());
    }

    public Logger getParentLogger() {
        return Logger.getLogger("com.ellefen.jdbc.ddcloud");
    }
}
