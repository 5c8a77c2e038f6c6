package com.ellefen.ddcloudutil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The logger of one connection. Its records go to the java.util.logging logger
 * "com.ellefen.jdbc.ddcloud" and from there to the targets added.
 */
public class DriverLogger {
    private final Logger logger = Logger.getLogger("com.ellefen.jdbc.ddcloud");
    private final List<DefaultLogTarget> targets = new ArrayList<DefaultLogTarget>();

    public void addTarget(DefaultLogTarget target) {
        targets.add(target);
    }

    public Logger getLogger() {
        return logger;
    }
}
