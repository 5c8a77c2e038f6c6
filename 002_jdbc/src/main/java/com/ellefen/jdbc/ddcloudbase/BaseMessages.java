package com.ellefen.jdbc.ddcloudbase;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * The message texts of a driver, read from messages.properties in the driver's package
 * (com/ellefen/jdbc/&lt;driver key&gt;/). A text takes its arguments as {0}, {1}...; the key
 * "state.&lt;code&gt;" gives the SQL state of a code.
 */
public class BaseMessages {
    private final Properties texts;

    /** Without the file every message shows its code and arguments. */
    public BaseMessages(String driverKey) {
        texts = DriverFactory.loadProperties(driverKey, "messages.properties");
    }

    /** withCode puts the code in front of the text. */
    public String getMessage(int code, String[] args, boolean withCode) {
        String text = texts.getProperty(Integer.toString(code));
        String message;
        if (text == null) {
            message = "Error " + code + (args == null ? "" : " " + java.util.Arrays.toString(args));
        } else {
            message = args == null ? text : MessageFormat.format(text, (Object[]) args);
        }
        return withCode ? "[" + code + "] " + message : message;
    }

    public String getState(int code) {
        return texts.getProperty("state." + code, "HY000");
    }

    /** The texts are read as UTF-8. */
    boolean isUtf8() {
        return true;
    }
}
