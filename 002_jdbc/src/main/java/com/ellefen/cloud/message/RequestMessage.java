package com.ellefen.cloud.message;

import com.ellefen.ddcloudutil.DataBuffer;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A request body written into a DataBuffer. A message built on its own buffer can be copied into
 * another request with write.
 */
public class RequestMessage extends MessageWriter {
    private DataBuffer.Output output;

    public RequestMessage(Charset messageConfig) {
        super(messageConfig);
    }

    public void setOutput(DataBuffer.Output output) {
        this.output = output;
        setStream(output);
    }

    public void finish() throws IOException {
        out.flush();
    }

    /** Appends the bytes of this message to another request. */
    public void write(MessageWriter request) throws IOException {
        finish();
        request.writeBytes(output.getBuffer().getBytes(), 0, output.getBuffer().size());
    }
}
