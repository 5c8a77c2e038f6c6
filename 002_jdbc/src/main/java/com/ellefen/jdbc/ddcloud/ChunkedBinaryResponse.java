/*
 * Reads a binary column value that arrives either inline in one piece or as a series of chunks
 * fetched by further requests. For a chunked value, readFrom builds a continuation request from
 * the current reader and sends it. It appends every piece of the returned chunk to the shared
 * ByteStore at absolute offsets, and repeats until a chunk ends without the -4 marker. The message
 * and position fields carry state between calls: skipFrom only records a continuation, and the
 * next readFrom settles it before decoding its own value.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ContinuationMessage;
import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.ddcloudutil.ByteStore;
import com.ellefen.ddcloudutil.ConversionException;
import com.ellefen.ddcloudutil.CharacterConverter;
import com.ellefen.jdbc.ddcloudbase.BaseBlobValue;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;

public class ChunkedBinaryResponse extends BaseBlobValue implements ValueVisitor {
    /**
     * Initial capacity of the ByteStore created on first use. Later values reuse that store after
     * reset.
     */
    private static final int MIN_BUFFER_SIZE = 2048;

    final CharacterConverter decoder;
    /**
     * Read once from the connection properties at construction. readFrom compares the previous
     * value's length against it to decide whether a leftover continuation is cleared on the
     * messenger.
     */
    final int chunkLimit;
    /**
     * Reused continuation request, created lazily by requestNextChunk or skipFrom. A nonzero
     * pending count tells readFrom that an earlier chunked value was left unfinished.
     */
    private ContinuationMessage message;
    /**
     * Long length read after the continuation message of the last chunked value. It is set back to
     * 0 at the start of every readFrom.
     */
    private long position;

    public ChunkedBinaryResponse(final BaseConnection conn, final DDCloudImplConnection cloudConn, final CharacterConverter decoder) {
        super(conn, 60);
        this.decoder = decoder;
        this.chunkLimit = cloudConn.connectionProperties.getIntValue(34);
    }
    
    @Override
    public void readFrom(final CloudExecutor stmt) throws SQLException {
        final MessageReader reader = stmt.reader;
        
        // finish the chunk request left over from the previous value
        if (this.message != null && this.message.pending != 0) {
            if (this.position > this.chunkLimit) {
                stmt.connection.getMessenger().clear(this.message);
            }
            this.message.reset();
        }
        this.position = 0;

        try {
            final int len = reader.readLength();
            // -3 returns without changing any state. So do the negative markers not matched below,
            // which fall through to the return after the -2 branch.
            if (len < 0) {
                if (len == -3) {
                    return;
                }
                else if (len == -1) {
                    isNull = true;
                    return;
                }
                else if (len == -4) { // chunked value
                    isNull = false;
                    if (super.buffer == null) {
                        super.buffer = new ByteStore(MIN_BUFFER_SIZE);
                    }
                    else {
                        super.buffer.reset(2);
                    }
                    reader.nextSection();
                    MessageReader nestedReader = requestNextChunk(reader, stmt);
                    this.position = reader.readLongLength();
                    boolean next = readChunk(nestedReader);
                    while (next) {
                        // request next chunk till we receive the last
                        nestedReader.nextSection();
                        nestedReader = requestNextChunk(nestedReader, stmt);
                        next = readChunk(nestedReader);
                    }
                    return;
                }
                else if (len == -2) {

                    // read the error and throw
                    reader.nextSection();
                    final ErrorMessage resp = new ErrorMessage(5);
                    resp.read(reader);
                    throw stmt.connection.createException(resp);
                }
                return;
            }

            isNull = false;
            // regular non-chunked flow
            if (super.buffer == null) {
                super.buffer = new ByteStore(MIN_BUFFER_SIZE);
            }
            else {
                super.buffer.reset(2);
            }
            // Inline values replace the buffer contents starting at offset 0. The bytes pass
            // through the converter's scratch buffer, which is asked for len bytes.
            final byte[] bytes = this.decoder.getByteBuffer(len);
            // actually read the data in command-buffer
            reader.read(bytes, 0, len);
            super.buffer.write(0L, bytes, 0, len);
        } catch (IOException ex) {
            throw connection.getExceptions().create(ex);
        } catch (ConversionException cex) {
            throw connection.getExceptions().create(cex);
        }
    }
    
    @Override
    public void skipFrom(final CloudExecutor stmt) throws SQLException {
        // Consumes a value without storing its bytes. For a chunked value it reads the
        // continuation message and the long length and updates execId, but requests no chunks. The
        // message stays pending for the next readFrom to settle. isNull is set only for -1, and -3
        // or unknown markers consume just the marker.
        final MessageReader reader = stmt.reader;
        try {
            final int len = reader.readLength();
            if (len < 0) {
                if (len == -1) {
                    isNull = true;
                }
                else if (len == -2) {
                    // read the error and throw
                    reader.nextSection();
                    final ErrorMessage resp = new ErrorMessage(5);
                    resp.read(reader);
                    throw stmt.connection.createException(resp);
                }
                else if (len == -4) { // chunked value
                    if (this.message == null) {
                        this.message = new ContinuationMessage();
                    }
                    reader.nextSection();
                    this.message.read(reader);
                    stmt.execId = this.message.execId;
                    reader.readLongLength();
                }
                return;
            }
            // regular non-chunked flow
            final byte[] bytes = this.decoder.getByteBuffer(len);
            // read the data to ignore it
            if (len != 0) {
                reader.read(bytes, 0, len);
            }
        } catch (IOException ex) {
            throw connection.getExceptions().create(ex);
        }
    }

    /**
     * Reads the continuation message from the outer reader for the first request, or from the end
     * of the latest chunk after that. It copies execId onto the statement, sends the message, and
     * returns a reader over the server's next chunk.
     */
    private final MessageReader requestNextChunk(final MessageReader latestChunk, final CloudExecutor stmt) throws IOException, SQLException {
        // request the next chunk
        if (this.message == null) {
            this.message = new ContinuationMessage();
        }
        this.message.read(latestChunk);
        stmt.execId = this.message.execId;
        return stmt.connection.getMessenger().continueOperation(this.message);
    }

    /**
     * Reads length-prefixed pieces until a length that is not positive, appending each after the
     * current end of the buffer. For example, an empty buffer with pieces of 100 and 50 bytes gets
     * writes at 0 and 100, and the next chunk starts at 150. Returns true only when the final
     * length is -4; a 0 or any other negative length ends the value.
     */
    private final boolean readChunk(final MessageReader chunkReader) throws IOException, ConversionException, SQLException {
        int len = chunkReader.readLength();
        // append the chunks consecutively so that
        // all positions are absolute from the start
        long startPos = super.buffer.length();
        int pos = 0;
        while (len > 0) {
            // buffer should be large enough to hold the chunk data
            final byte[] bytes = this.decoder.getByteBuffer(len);
            // actually read the data in command-buffer
            chunkReader.read(bytes, 0, len);
            super.buffer.write(startPos + pos, bytes, 0, len);
            pos += len;
            len = chunkReader.readLength();
        }
        // -4 means another chunk follows
        return len == -4;
    }
}
