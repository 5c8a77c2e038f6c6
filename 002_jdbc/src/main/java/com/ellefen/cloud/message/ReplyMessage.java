package com.ellefen.cloud.message;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The reader of a reply body, reused for every reply of one transport.
 */
public class ReplyMessage extends MessageReader {
    public ReplyMessage(Charset messageConfig) {
        super(messageConfig);
    }

    public void setInput(InputStream input) {
        setStream(input);
    }
}
