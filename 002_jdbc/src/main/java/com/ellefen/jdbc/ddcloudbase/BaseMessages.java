package com.ellefen.jdbc.ddcloudbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The message texts of a driver, read from messages.properties in the driver's package
 * (com/ellefen/jdbc/&lt;driver key&gt;/). A text takes its arguments as {0}, {1}...; the key
 * "state.&lt;code&gt;" gives the SQL state of a code.
 */
public class BaseMessages {
    private final Properties texts = new Properties();

    public BaseMessages(String driverKey) {
        InputStream in = BaseMessages.class.getResourceAsStream("/com/ellefen/jdbc/" + driverKey + "/messages.properties");
        if (in != null) {
            try {
                try {
                    texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // texts stay empty: every message then shows its code and arguments
            }
        }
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
