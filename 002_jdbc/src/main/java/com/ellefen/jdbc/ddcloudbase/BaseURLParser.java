package com.ellefen.jdbc.ddcloudbase;

/**
 * Parses jdbc:datadirect:&lt;key&gt;://host[:port][;name=value]... into serverName, portNumber and
 * the named properties.
 */
public class BaseURLParser {
    static final String PREFIX = "jdbc:datadirect:";

    /**
     * With no target only tells whether the URL is one of this driver's; with a target also
     * stores its parts and answers false when it is badly formed.
     */
    public boolean parseURL(String driverKey, String url, DriverProperties target) {
        String prefix = PREFIX + driverKey + "://";
        if (url == null || !url.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return false;
        }
        if (target == null) {
            return true;
        }
        String[] parts = url.substring(prefix.length()).split(";");
        String hostPort = parts[0].trim();
        if (hostPort.isEmpty()) {
            return false;
        }
        int colon = hostPort.lastIndexOf(':');
        if (colon >= 0) {
            String port = hostPort.substring(colon + 1);
            if (colon == 0 || !port.matches("\\d{1,5}")) {
                return false;
            }
            target.putValue("portNumber", port);
            hostPort = hostPort.substring(0, colon);
        }
        target.putValue("serverName", hostPort);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].trim().isEmpty()) {
                continue;
            }
            int eq = parts[i].indexOf('=');
            if (eq <= 0) {
                return false;
            }
            target.putValue(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
        }
        return true;
    }
}
