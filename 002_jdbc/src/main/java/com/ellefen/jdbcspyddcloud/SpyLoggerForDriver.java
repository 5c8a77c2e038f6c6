package com.ellefen.jdbcspyddcloud;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the JDBC calls of a connection opened with SpyAttributes, to the java.util.logging logger
 * "com.ellefen.jdbcspyddcloud". The attribute log=false turns the logging off.
 */
public class SpyLoggerForDriver {
    private final Logger logger = Logger.getLogger("com.ellefen.jdbcspyddcloud");
    private boolean enabled = true;

    public void setOptions(Properties options) {
        enabled = !"false".equalsIgnoreCase(options.getProperty("log"));
    }

    void log(String call) {
        if (enabled) {
            logger.log(Level.INFO, call);
        }
    }
}
