/*
 * Runs SQL statements against a cloud SQL service over HTTP, writing each request as a byte-coded
 * message and decoding the coded reply stream. Each execute variant resets per-execution state,
 * posts to /execute, then loops over reply codes: errors become SQLExceptions, warnings go to the
 * connection, continuation frames are followed through fetchMore under the operation timeout, and
 * column descriptions set up one value reader per column. Rows are then pulled one at a time with
 * fetchNext, or read all at once into a RowBuffer; clear drains unread rows and releases the
 * server execution. Batches too large for one request and byte or character streams are sent as
 * /upload posts by ChunkUploader, which shares execId, uploadCount and urlBuilder with the outer
 * executor. All methods share one reader and one urlBuilder, so calls on one executor must not
 * interleave.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.ddcloudutil.CharacterConverter;
import com.ellefen.ddcloudutil.ConversionException;
import com.ellefen.ddcloudutil.ObjectList;
import com.ellefen.jdbc.ddcloudbase.BaseImplConnection;
import com.ellefen.jdbc.ddcloudbase.ResultRow;
import com.ellefen.jdbc.ddcloudbase.ColumnMetadata;
import com.ellefen.jdbc.ddcloudbase.DataValue;
import com.ellefen.jdbc.ddcloudbase.ParameterMetadata;
import com.ellefen.jdbc.ddcloudbase.ParameterDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;

class CloudExecutor {
    /**
     * Shared empty column array; while columns points at it there is no open row stream, so clear
     * has no rows to drain.
     */
    private static final ColumnInfo[] NO_COLUMNS = {};

    final DDCloudImplConnection connection;
    private final HttpTransport transport;
    private final int requestLimit;
    private final int responseLimit;
    private final StringBuilder urlBuilder = new StringBuilder(256);
    /**
     * Start of the window checked by fetchMore; restarted by reset and by every fetchNext.
     */
    private long startTime;
    private int batchCount;
    /**
     * Server execution id, 0 when none; set from continuation frames and from the first frame of
     * an upload reply, and sent to /clear and with uploads.
     */
    int execId;
    /**
     * Sequence number for stream uploads within one execution; each uploadStream or uploadChars
     * call takes the next value, starting at 1 after reset.
     */
    int uploadCount;
    /**
     * Set once the row stream has ended or an error was read, so clear does not try to drain rows
     * from the reply.
     */
    private boolean finished;
    /**
     * Rows read at once for a code 51 reply; null after reset.
     */
    RowBuffer rowBuffer;

    /**
     * Stays -1 until a code 11 reply supplies an update count.
     */
    int updateCount = -1;
    /**
     * Current reply stream; replaced by every post and by each fetchMore, so row reading always
     * uses the latest one.
     */
    com.ellefen.cloud.message.MessageReader reader;
    ColumnInfo[] columns = NO_COLUMNS;

    CloudExecutor(DDCloudImplConnection connection) {
        this.connection = connection;
        this.requestLimit = connection.connectionProperties.getIntValue(30);
        this.responseLimit = connection.connectionProperties.getIntValue(29);
        // The transport buffers are 1024 bytes larger than the two limits read from connection
        // properties; batch and upload code checks size only before adding a row or block, so a
        // request can run past requestLimit by that last item.
        transport = new HttpTransport(connection, requestLimit + 1024, responseLimit + 1024);
    }

    final void clear() throws SQLException {
        // skip the rows still pending, then release the execution on the server
        if (columns.length != 0 && !finished) {
            // When no execId is known yet, the rest of the current reply is drained: every code 7
            // row has each column skipped through its visitor, and a closing code 12 frame
            // supplies the execId that the /clear request below needs.
            if (this.execId == 0) {
                try {
                    int code;
                    for (code = reader.readUnsignedByte(); code == 7; code = reader.readUnsignedByte()) {
                        for (int i = 0; i < columns.length; ++i) {
                            columns[i].reader.skipFrom(this);
                        }
                    }
                    if (code == 12) {
                        com.ellefen.cloud.message.ContinuationMessage frame = new com.ellefen.cloud.message.ContinuationMessage();
                        frame.read(reader);
                        this.execId = frame.execId;
                    }
                } catch (IOException e) {
                    throw connection.handleIOException(e, false);
                }
            }
            // Marked finished even when execId was already set, so a second clear does not drain
            // again.
            finished = true;
        }
        // For execId 42 this builds /cloudservice/CloudSql/clear?exec_id=42.
        if (this.execId != 0) {
            try  {
                urlBuilder.setLength(0);
                urlBuilder.append("/cloudservice/CloudSql");
                urlBuilder.append("/clear");
                urlBuilder.append("?");
                urlBuilder.append("exec_id");
                urlBuilder.append("=");
                urlBuilder.append(this.execId);
                // execId is zeroed before the GET, so if the request fails a later clear will not
                // send it again.
                this.execId = 0;
                reader = transport.doGet(urlBuilder.toString(), true);
                int code = reader.readUnsignedByte();
                // The reply ends at code 255; code 5 becomes an SQLException, each warning (code
                // 6) is followed by one byte that is read and discarded, and any other code raises
                // exception 18001.
                while (code != 255) {
                    switch (code) {
                    case 5: {
                        com.ellefen.cloud.message.ErrorMessage error = new com.ellefen.cloud.message.ErrorMessage(5);
                        error.read(reader);
                        throw connection.createException(error);
                    }
                    case 6:
                        connection.readWarning(reader);
                        reader.readByte();
                        code = reader.readUnsignedByte();
                        break;
                    default:
                        throw connection.exceptions.create(18001);
                    }
                }
            } catch (IOException e) {
                throw connection.handleIOException(e, false);
            }
        }
    }
    
    /**
     * Called at the start of every execute variant and sendRequest. execId is zeroed without
     * contacting the server, so clear must run first for a previous execution to be released;
     * reader is left as is and replaced by the next post.
     */
    private final void reset() {
        this.columns = NO_COLUMNS;
        this.updateCount = -1;
        this.batchCount = 0;
        this.execId = 0;
        this.uploadCount = 0;
        this.finished = false;
        this.rowBuffer = null;
        this.startTime = System.currentTimeMillis();
    }
    
    /**
     * Sends only the SQL under request code 49 and returns the parameter descriptions from a code
     * 50 reply, or null when none arrives; column descriptions may be read too, but no rows.
     */
    final ParameterMetadata[] execute(String sql) throws SQLException {
        ParameterMetadata[] results = null;
        reset();
        try {
            com.ellefen.cloud.message.MessageWriter request = transport.buildRequestMessage();
            request.writeByte(49);
            request.writeString(sql);
            request.writeByte(255);
            this.urlBuilder.setLength(0);
            this.urlBuilder.append("/cloudservice/CloudSql");
            this.urlBuilder.append("/execute");
            reader = transport.doPost(this.urlBuilder.toString(), true);
            int code;
// Codes 5 and 6 are handled as in the other methods; a code with no case is passed over and the
// next code is read.
loop:	  for(code = reader.readUnsignedByte(); code != 255; code = reader.readUnsignedByte()) {
                switch(code)  {
                case 5:
                    com.ellefen.cloud.message.ErrorMessage error = new com.ellefen.cloud.message.ErrorMessage(5);
                    error.read(reader);
                    finished = true;
                    throw connection.createException(error);
                case 6:
                    connection.readWarning(reader);
                    break;
                case 50:
                    // Fields are read in a fixed order that must match the server's encoding;
                    // dataType is derived locally from sqlType.
                    int count = reader.readInt();
                    results = new ParameterMetadata[count];
                    for (int i = 0; i < count; ++i) {
                        ParameterMetadata result = new ParameterMetadata();
                        result.sqlType = reader.readInt();
                        result.precision = reader.readInt();
                        result.scale = reader.readInt();
                        result.nullable = reader.readByte();
                        result.typeName = reader.readString();
                        result.signed = reader.readBoolean();
                        result.mode = reader.readInt();
                        result.dataType = DataValue.mapSqlType(result.sqlType);
                        results[i] = result;
                    }
                    break;
                // No break: code 10 falls through to code 8, so after the column descriptions are
                // read the executor is marked finished and clear will not try to drain rows from
                // this reply.
                case 10:
                    readColumns(reader);
                case 8:
                    finished = true;
                    continue loop;
                }
            }
        } catch (IOException e) {
            throw connection.handleIOException(e, false);
        }
        return results;
    }
    
    /**
     * Sends one statement with many parameter rows under request code 52 and returns the per-row
     * update counts from the code 55 reply, or null if the reply has none.
     */
    final int[] executeBatch(String sql, ObjectList batch, ValueWriter[] writers) throws SQLException {
        int[] counts = null;
        boolean chunked = false;
        reset();
        try {
            com.ellefen.cloud.message.MessageWriter request = transport.buildRequestMessage();
            request.writeByte(52);
            request.writeString(sql);
            int writerCount = writers.length;
            request.writeInt(writerCount);
            for (int i = 0; i < writerCount; ++i) {
                ValueWriter w = writers[i];
                w.writeHeader(request);
            }
            // Size is checked before each row, so a row is never split: with a limit of 1000 bytes
            // and 1010 bytes written before row 7, rows 7 onward go to a ChunkUploader and only
            // the continuation frame it returns is written here.
            int rowCount = batch.size();
            for (int j = 0; j < rowCount; ++j) {
                if (request.size() > this.requestLimit) {
                    // the request is too large: upload the remaining rows separately
                    chunked = true;
                    new ChunkUploader().buildBatchChunk(j, batch, writers).writeTo(request);
                    break;
                }
                request.writeByte(53);
                ParameterDescriptor row = (ParameterDescriptor)batch.get(j);
                // Only writers of kind 1 or 2 send a value; parameter indexes are 1-based, so
                // writer k reads parameter k + 1.
                for (int k = 0; k < writerCount; ++k) {
                    ValueWriter w = writers[k];
                    int kind = w.getKind();
                    if (kind == 1 || kind == 2) {
                        w.writeValue(row.getParameter(k + 1), request, this);
                    }
                }
            }
            // When chunked, the uploader already wrote the closing 54 at the end of its last
            // chunk, so it must not be written again.
            if (!chunked) {
                request.writeByte(54);
            }
            request.writeByte(255);
            this.urlBuilder.setLength(0);
            this.urlBuilder.append("/cloudservice/CloudSql");
            this.urlBuilder.append("/execute");
            reader = transport.doPost(this.urlBuilder.toString(), false);
            // An error before any counts is thrown at once; errors after counts are collected so
            // the counts reach the caller inside the first exception, which is thrown once the
            // reply ends at 255.
            SQLException head = null;
            SQLException tail = null;
            int code = reader.readUnsignedByte();
            while (code != 255) {
                switch (code) {
                case 5:
                    com.ellefen.cloud.message.ErrorMessage error = new com.ellefen.cloud.message.ErrorMessage(5);
                    error.read(reader);
                    if (counts == null) {
                        throw connection.createException(error);
                    }
                    if (head == null) {
                        head = connection.createBatchException(error, counts);
                        tail = head;
                    } else {
                        // SQLException.setNextException appends to the end of the chain, so tail
                        // can stay at head.
                        tail.setNextException(connection.createException(error));
                    }
                    code = reader.readUnsignedByte();
                    break;
                case 6:
                    connection.readWarning(reader);
                    code = reader.readUnsignedByte();
                    break;
                case 55:
                    int count = reader.readInt();
                    counts = new int[count];
                    for (int i = 0; i < count; ++i) {
                        counts[i] = reader.readInt();
                    }
                    code = reader.readUnsignedByte();
                    break;
                case 12:
                    code = fetchMore();
                    break;
                default:
                    throw connection.exceptions.create(18001);
                }
            }
            if (head != null) {
                throw head;
            }
        } catch (IOException e) {
            throw connection.handleIOException(e, false);
        }
        return counts;
    }
    
    /**
     * Sends the statement with its parameter values under request code 48 and returns true when a
     * code 10 reply opens a row stream for fetchNext. It returns false when the reply holds an
     * update count (code 11) or rows already read into rowBuffer (code 51). Parameters are 1-based
     * and only writers of kind 1 or 2 send a value.
     */
    final boolean executePrepared(String sql, int fwdOnly, int concurrency, ParameterDescriptor params, ValueWriter[] writers, boolean update) throws SQLException {
        boolean scrollable = false;
        reset();
        try {
            com.ellefen.cloud.message.MessageWriter request = transport.buildRequestMessage();
            request.writeByte(48);
            request.writeInt(fwdOnly);
            request.writeByte(update ? 1 : 0);
            request.writeInt(concurrency);
            request.writeString(sql);
            int writerCount = writers.length;
            request.writeInt(writerCount);
            for (int i = 0; i < writerCount; ++i) {
                ValueWriter w = writers[i];
                w.writeHeader(request);
            }
            for (int j = 0; j < writerCount; ++j) {
                ValueWriter w = writers[j];
                int kind = w.getKind();
                if (kind == 1 || kind == 2) {
                    w.writeValue(params.getParameter(j + 1), request, this);
                }
            }
            request.writeByte(255);
            urlBuilder.setLength(0);
            urlBuilder.append("/cloudservice/CloudSql");
            urlBuilder.append("/execute");
            reader = transport.doPost(urlBuilder.toString(), false);
            int code = reader.readUnsignedByte();
            // The loop also stops as soon as code 10 is handled, leaving reader at the first row
            // for fetchNext.
            while (code != 255 && !scrollable) {
                switch (code) {
                case 5: {
                    com.ellefen.cloud.message.ErrorMessage error = new com.ellefen.cloud.message.ErrorMessage(5);
                    error.read(reader);
                    throw connection.createException(error);
                }
                case 6:
                    connection.readWarning(reader);
                    code = reader.readUnsignedByte();
                    break;
                case 51: {
                    // The rows of a code 51 reply are read at once into rowBuffer; columns is then
                    // reset so clear does not try to drain rows already read, and reading goes on
                    // with the next code.
                    readColumns(reader);
                    (this.rowBuffer = new RowBuffer()).fillRows();
                    this.columns = NO_COLUMNS;
                    code = reader.readUnsignedByte();
                    break;
                }
                case 11:
                    // A later code 11 overwrites an earlier count.
                    updateCount = reader.readInt();
                    code = reader.readUnsignedByte();
                    break;          
                case 10:
                    readColumns(reader);
                    scrollable = true;
                    break;
                case 12:
                    code = fetchMore();
                    break;
                default:
                    throw connection.exceptions.create(18001);
                }
            }
        } catch (IOException e) {
            throw connection.handleIOException(e, false);
        }
        return scrollable;
    }
    
    /**
     * Same reply handling as executePrepared, but sends the SQL alone under request code 13 with a
     * generated-keys flag; withParams is passed straight to doPost.
     */
    final boolean executeScroll(String sql, int fwdOnly, int concurrency, boolean generatedKeys, boolean withParams) throws SQLException {
        boolean scrollable = false;
        reset();
        try {
            com.ellefen.cloud.message.MessageWriter request = transport.buildRequestMessage();
            request.writeByte(13);
            request.writeInt(fwdOnly);
            request.writeByte(generatedKeys ? 1 : 0);
            request.writeInt(concurrency);
            request.writeString(sql);
            request.writeByte(255);
            urlBuilder.setLength(0);
            urlBuilder.append("/cloudservice/CloudSql");
            urlBuilder.append("/execute");
            reader = transport.doPost(urlBuilder.toString(), withParams);
            int code = reader.readUnsignedByte();
            while (code != 255 && !scrollable) {
                switch (code) {
                case 5: {
                    com.ellefen.cloud.message.ErrorMessage error = new com.ellefen.cloud.message.ErrorMessage(5);
                    // finished is set before the error is read, so clear skips draining even if
                    // reading the error fails.
                    finished = true;
                    error.read(reader);
                    throw connection.createException(error);
                }
                case 6:
                    connection.readWarning(reader);
                    code = reader.readUnsignedByte();
                    break;
                case 51: {
                    readColumns(reader);
                    (this.rowBuffer = new RowBuffer()).fillRows();
                    this.columns = NO_COLUMNS;
                    code = reader.readUnsignedByte();
                    break;
                }
                case 11:
                    updateCount = reader.readInt();
                    code = reader.readUnsignedByte();
                    break;
                case 10:
                    readColumns(reader);
                    scrollable = true;
                    break;
                case 12:
                    code = fetchMore();
                    break;
                default:
                    throw connection.exceptions.create(18001);
                }
            }
        } catch (IOException e) {
            throw connection.handleIOException(e, false);
        }
        return scrollable;
    }
    
    /**
     * Lets the given message write its own body, then expects the reply to reach column
     * descriptions (code 10); a 255 or any code without a case raises exception 18001. The rows
     * are left on reader for fetchNext.
     */
    final void sendRequest(com.ellefen.cloud.message.RequestMessage message) throws SQLException {
        reset();
        com.ellefen.cloud.message.MessageWriter request = transport.buildRequestMessage();
        try {
            message.write(request);
            request.writeByte(255);
            urlBuilder.setLength(0);
            urlBuilder.append("/cloudservice/CloudSql");
            urlBuilder.append("/execute");
            reader = transport.doPost(urlBuilder.toString(), true);
            int code = reader.readUnsignedByte();
            while (code != 10) {
                switch (code) {
                case 5: {
                    com.ellefen.cloud.message.ErrorMessage error = new com.ellefen.cloud.message.ErrorMessage(5);
                    finished = true;
                    error.read(reader);
                    throw connection.createException(error);
                }
                case 6:
                    connection.readWarning(reader);
                    code = reader.readUnsignedByte();
                    break;
                case 12:
                    code = fetchMore();
                    break;
                default:
                    throw connection.exceptions.create(18001);
                }
            }
            readColumns(reader);
        } catch (IOException e) {
            throw connection.handleIOException(e, false);
        }
    }
    
    /**
     * Replaces columns with the descriptions at the reader's position. Fields are read in a fixed
     * order that must match the server's encoding, and each column gets a value reader chosen by
     * its SQL type plus the ValueVisitor type code for that reader.
     */
    private final void readColumns(com.ellefen.cloud.message.MessageReader in) throws SQLException, IOException {
        int count = in.readInt();
        columns = new ColumnInfo[count];
        for (int i = 0; i < count; ++i) {
            ColumnInfo col = new ColumnInfo();
            col.sqlType = in.readInt();
            col.precision = in.readInt();
            col.scale = in.readInt();
            col.nullable = in.readByte();
            col.label = in.readString();
            col.autoIncrement = in.readBoolean();
            col.length = in.readInt();
            col.caseSensitive = in.readBoolean();
            col.currency = in.readBoolean();
            col.signed = in.readBoolean();
            // A true flag is stored as 4, false as 1.
            col.searchable = in.readBoolean() ? 4 : 1;
            // One byte sets both flags: 0 means read-only, any other value writable.
            int c = in.readByte();
            col.readOnly = (c == 0);
            col.writable = (c != 0);
            col.columnName = in.readString();
            col.tableName = in.readString();
            col.schemaName = in.readString();
            col.catalogName = in.readString();
            col.typeName = in.readString();
            // pick the value reader and wire type code for the column's SQL type
            switch (col.sqlType) {
            case -3:
            case -2:
                col.response = new BytesResponse(this.connection.baseConnection, col.precision);
                col.typeCode = 156;
                break;
            case 0:
            case 1:
            case 12:
                col.response = new CharBlockResponse(this.connection.baseConnection, col.length, this.connection.charConverter);
                col.typeCode = 51;
                break;
            case 4:
                col.response = new IntResponse(this.connection.baseConnection);
                col.typeCode = 52;
                break;
            case 16:
            case -7:
                col.response = new BooleanResponse(this.connection.baseConnection);
                col.typeCode = 55;
                break;
            case -6:
                col.response = new ByteResponse(this.connection.baseConnection);
                col.typeCode = 59;
                break;
            case 8:
                col.response = new DoubleResponse(this.connection.baseConnection);
                col.typeCode = 54;
                break;
            case 3:
            case 2:
                col.response = new DecimalResponse(this.connection.baseConnection, 32, col.precision, col.scale);
                col.typeCode = 155;
                break;
            case -5:
                col.response = new LongResponse(this.connection.baseConnection);
                col.typeCode = 58;
                break;
            case 6:
                col.response = new FloatResponse(this.connection.baseConnection);
                col.typeCode = 56;
                break;
            case 5:
                col.response = new ShortResponse(this.connection.baseConnection);
                col.typeCode = 53;
                break;
            case 93:
                col.response = new DateTimeReader(this.connection.baseConnection, col.scale);
                col.typeCode = 151;
                break;
            // Type 2100 gets TimestampReader and code 152 but is reported as type 93 from then on.
            case 2100:
                col.response = new TimestampReader(this.connection.baseConnection, col.scale);
                col.typeCode = 152;
                col.sqlType = 93;
                break;
            case 92:
                col.response = new TimeReader(this.connection.baseConnection);
                col.typeCode = 154;
                break;
            case 91:
                col.response = new DateResponse(this.connection.baseConnection);
                col.typeCode = 153;
                break;
            case -1:
                col.response = new ChunkedCharResponse(this.connection.baseConnection, this.connection, this.connection.charConverter);
                col.typeCode = 57;
                break;
            case -4:
                col.response = new ChunkedBinaryResponse(this.connection.baseConnection, this.connection, this.connection.charConverter);
                col.typeCode = 60;
                break;
            // An unknown SQL type aborts reading the descriptions with exception 18001.
            default:
                throw connection.exceptions.create(18001);
            }
            // Every response class must also implement ValueVisitor, or this cast throws
            // ClassCastException; fetchNext and clear use this view to read or skip values.
            col.reader = (ValueVisitor)col.response;
            this.columns[i] = col;
        }
    }

    /**
     * Loads the next row into the column readers and returns true, or returns false at the end of
     * rows (code 8). Continuation frames before the row are followed through fetchMore; an error
     * reply marks the executor finished and throws.
     */
    final boolean fetchNext() throws SQLException {
        // The clock restarts for each row, so operationTimeout bounds the wait for one row, not
        // for the whole result.
        startTime = System.currentTimeMillis();        
        try {
            int code;
            for(code = reader.readUnsignedByte(); code == 12; code = fetchMore());
            if (code == 8) {
                finished = true;
                return false;
            }
            if (code != 7)
            {
                if (code == 5) {
                    com.ellefen.cloud.message.ErrorMessage error = new com.ellefen.cloud.message.ErrorMessage(5);
                    finished = true;
                    error.read(reader);
                    throw connection.createException(error);
                }
                throw connection.exceptions.create(18001);
            }
            for (int i = 0; i < columns.length; ++i) {
                // Each column's visitor reads its value from this executor's reader, in column
                // order.
                columns[i].reader.readFrom(this);
            }
            ++batchCount;
            return true;
        } catch (IOException e) {
            throw connection.handleIOException(e, false);
        }
    }
    
    /**
     * column is 1-based: column 1 is columns[0]; 0 or a value past the column count throws
     * ArrayIndexOutOfBoundsException.
     */
    final ColumnInfo getColumn(int column, int type) throws SQLException {
        return columns[column - 1];
    }

    // the server is still working: continue the operation unless the timeout has passed
    private final int fetchMore() throws IOException, SQLException {
        com.ellefen.cloud.message.ContinuationMessage frame = new com.ellefen.cloud.message.ContinuationMessage();
        frame.read(reader);
        // execId is updated before the timeout check, so after a timeout clear can still release
        // the execution.
        execId = frame.execId;
        // operationTimeout is in seconds and compared with elapsed milliseconds: with 30,
        // exception 6085 is raised once more than 30000 ms have passed since startTime; zero or
        // less disables the check.
        if (connection.operationTimeout > 0 && connection.operationTimeout * 1000 < System.currentTimeMillis() - startTime) {
            throw connection.exceptions.create(6085);
        }
        // The reply to the continuation replaces reader, and its first code goes back to the
        // caller's loop.
        reader = transport.continueOperation(frame);
        return reader.readUnsignedByte();
    }

    /**
     * Sends rows or stream data that do not fit the main request as a series of /upload posts,
     * through its own transport whose request buffer matches the main one but whose reply buffer
     * is 1024 bytes.
     */
    class ChunkUploader {
        private final HttpTransport builder;
        
        ChunkUploader() {
            builder = new HttpTransport(connection, requestLimit + 1024, 1024);
        }

        /**
         * Writes rows from start to the end of batch, sending a chunk with more=1 each time the
         * message passes requestLimit and a last chunk with more=0 after the closing 54. Returns a
         * copy of the continuation frame from the first chunk's reply, which executeBatch writes
         * into its own request.
         */
        final com.ellefen.cloud.message.ContinuationMessage buildBatchChunk(int start, ObjectList batch, ValueWriter[] writers) throws SQLException {
            com.ellefen.cloud.message.ContinuationMessage chunk = new com.ellefen.cloud.message.ContinuationMessage();
            // head supplies the path fields for every upload and is updated by later frames in
            // replies; chunk receives the first frame of each reply.
            com.ellefen.cloud.message.ContinuationMessage head = new com.ellefen.cloud.message.ContinuationMessage();
            head.execId = execId;
            com.ellefen.cloud.message.ContinuationMessage first = null;
            try {
                com.ellefen.cloud.message.MessageWriter request = builder.buildRequestMessage();
                int writerCount = writers.length;
                int rowCount = batch.size();
                for (int i = start; i < rowCount; ++i) {
                    if (request.size() > requestLimit) {
                        sendChunk(chunk, head, 1);
                        if (first == null) {
                            // Cloned because chunk is read into again by later sends.
                            first = chunk.clone();
                        }
                        request = builder.buildRequestMessage();
                    }
                    request.writeByte(53);
                    ParameterDescriptor row = (ParameterDescriptor)batch.get(i);
                    for (int j = 0; j < writerCount; ++j) {
                        ValueWriter w = writers[j];
                        int kind = w.getKind();
                        if (kind == 1 || kind == 2) {
                            w.writeValue(row.getParameter(j + 1), request, CloudExecutor.this);
                        }
                    }
                }
                request.writeByte(54);
                sendChunk(chunk, head, 0);
                if (first == null) {
                    first = chunk.clone();
                }
            } catch (IOException e) {
                throw connection.handleIOException(e, false);
            }
            return first;
        }
        
        /**
         * Uploads a byte stream as length-prefixed blocks of at most size bytes; the first size
         * bytes must already be in buffer. Returns the total byte count, those first bytes
         * included, and the first reply's continuation frame. Example: size 4096 and 10000 more
         * bytes give blocks of 4096, 4096 and 1808, the short block ends the loop, and the total
         * is 14096.
         */
        final UploadResult uploadStream(byte[] buffer, int size, InputStream in) throws SQLException {
            int len = size;
            long total = size;
            com.ellefen.cloud.message.ContinuationMessage chunk = new com.ellefen.cloud.message.ContinuationMessage();
            com.ellefen.cloud.message.ContinuationMessage head = new com.ellefen.cloud.message.ContinuationMessage();
            head.execId = execId;
            // Each upload in an execution gets the next sequence number.
            head.sequence = ++uploadCount;
            com.ellefen.cloud.message.ContinuationMessage first = null;
            try {
                com.ellefen.cloud.message.MessageWriter request = builder.buildRequestMessage();
                request.writeInt(size);
                request.writeBytes(buffer, 0, size);
                while (true) {
                    int offset = 0;
                    int i;
                    // Reads until the buffer holds size bytes or the stream ends; a short read
                    // does not end the block.
                    do {
                        i = in.read(buffer, offset, len - offset);
                        if (i == -1) {
                            break;
                        }
                        if ((offset += i) >= size) {
                            break;
                        }
                    } while (i != -1);
                    // A split happens only while the stream still has data, so the last block
                    // always goes in the final more=0 chunk; a -4 is written where a block length
                    // would go before the chunk is sent.
                    if (i != -1 && request.size() > requestLimit) {
                        request.writeInt(-4);
                        sendChunk(chunk, head, 1);
                        if (first == null) {
                            first = chunk.clone();
                        }
                        request = builder.buildRequestMessage();
                    }
                    // A stream whose length is a multiple of size ends with an empty read; that
                    // zero-length block is not written.
                    if (offset > 0) {
                        request.writeInt(offset);
                        request.writeBytes(buffer, 0, offset);
                    }
                    total += offset;
                    if (offset != size) {
                        break;
                    }
                }
                // A zero length closes the data before the last chunk goes out with more=0.
                request.writeInt(0);
                sendChunk(chunk, head, 0);
                if (first == null) {
                    first = chunk.clone();
                }
            } catch (IOException e) {
                throw connection.handleIOException(e, false);
            }
            return new UploadResult(total, first);
        }
        
        /**
         * Same block scheme as uploadStream for a Reader, but each block of chars is encoded with
         * the connection's character converter and prefixed with its byte length; the returned
         * total counts chars, not bytes.
         */
        final UploadResult uploadChars(char[] buffer, int size, Reader reader) throws SQLException {
            int charLen = size;
            long total = size;
            int len = size;
            com.ellefen.cloud.message.ContinuationMessage chunk = new com.ellefen.cloud.message.ContinuationMessage();
            com.ellefen.cloud.message.ContinuationMessage head = new com.ellefen.cloud.message.ContinuationMessage();
            head.execId = execId;
            head.sequence = ++uploadCount;
            com.ellefen.cloud.message.ContinuationMessage first = null;
            CharacterConverter encoder = CloudExecutor.this.connection.charConverter;
            try {
                com.ellefen.cloud.message.MessageWriter request = builder.buildRequestMessage();
                // Sized for size chars at the converter's maximum bytes per char, and reused for
                // every block.
                byte[] bytes = encoder.getBuffer(size * encoder.maxBytesPerChar());
                len = encoder.encode(buffer, 0, size, bytes, 0);
                request.writeInt(len);
                request.writeBytes(bytes, 0, len);
                while (true) {
                    int offset = 0;
                    int i;
                    do {
                        i = reader.read(buffer, offset, charLen - offset);
                        if (i == -1) {
                            break;
                        }
                        if ((offset += i) >= size) {
                            break;
                        }
                    } while (i != -1);
                    if (i != -1 && request.size() > requestLimit) {
                        request.writeInt(-4);
                        sendChunk(chunk, head, 1);
                        if (first == null) {
                            first = chunk.clone();
                        }
                        request = builder.buildRequestMessage();
                    }
                    if (offset > 0) {
                        len = encoder.encode(buffer, 0, offset, bytes, 0);
                        request.writeInt(len);
                        request.writeBytes(bytes, 0, len);
                    }
                    total += offset;
                    if (offset != size) {
                        break;
                    }
                }
                request.writeInt(0);
                sendChunk(chunk, head, 0);
                if (first == null) {
                    first = chunk.clone();
                }
            } catch (IOException e) {
                throw connection.handleIOException(e, false);
            } catch (ConversionException e2) {
                // Encoding failures are turned into SQLExceptions.
                throw connection.exceptions.create(e2);
            }
            return new UploadResult(total, first);
        }
        
        /**
         * Posts the current upload message to /upload with head's path fields and a more flag of 1
         * or 0. doPost takes no message, so it posts the buffer this transport handed out from
         * buildRequestMessage. It reuses the executor's urlBuilder, which executeBatch fills only
         * after the uploader returns.
         */
        private final void sendChunk(com.ellefen.cloud.message.ContinuationMessage chunk, com.ellefen.cloud.message.ContinuationMessage head, int more) throws SQLException {
            try {
                CloudExecutor.this.urlBuilder.setLength(0);
                CloudExecutor.this.urlBuilder.append("/cloudservice/CloudSql");
                CloudExecutor.this.urlBuilder.append("/upload");
                head.appendPath(CloudExecutor.this.urlBuilder, 3);
                CloudExecutor.this.urlBuilder.append("&");
                CloudExecutor.this.urlBuilder.append("more");
                CloudExecutor.this.urlBuilder.append("=");
                CloudExecutor.this.urlBuilder.append(more);
                com.ellefen.cloud.message.MessageReader in = builder.doPost(CloudExecutor.this.urlBuilder.toString(), true);
                int count = 0;
                int code;
                for(code = in.readUnsignedByte(); code != 255; code = in.readUnsignedByte()) {
                    switch(code) {
                    case 5:
                        com.ellefen.cloud.message.ErrorMessage error = new com.ellefen.cloud.message.ErrorMessage(5);                    
                        error.read(in);
                        throw connection.createException(error);
                    case 6:
                        connection.readWarning(in);
                        break;
                    case 12:
                        // The first frame in a reply is stored in chunk and sets the executor's
                        // execId; any further frames update head for the next send.
                        if (++count == 1) {
                            chunk.read(in);
                            CloudExecutor.this.execId = chunk.execId;
                        } else {
                            head.read(in);
                        }
                        break;
                    default:
                        throw connection.exceptions.create(18001);
                    }
                }
            } catch (IOException e) {
                throw connection.handleIOException(e, false);
            }
        }
    }

    /**
     * Pairs the uploaded length with the continuation frame of the first chunk sent.
     */
    static class UploadResult {
        long length;
        com.ellefen.cloud.message.ContinuationMessage data;

        public UploadResult(long length, com.ellefen.cloud.message.ContinuationMessage data) {
            this.length = length;
            this.data = data;
        }
    }

    /**
     * Collects a whole result in memory using the columns read just before it is built; the
     * constructor registers those columns with a ResultRow.
     */
    class RowBuffer {
        final ResultRow rowSet;
        final ArrayList<DataValue[]> rows;

        RowBuffer() {
            this.rows = new ArrayList<DataValue[]>();
            rowSet = new ResultRow();
            for (int i = 0; i < columns.length; ++i) {
                rowSet.addColumn(columns[i]);
            }
        }
        
        final void fillRows() throws SQLException {
            // fetchNext loads each row into the column readers, whose values are then copied into
            // a new array; the loop ends when fetchNext returns false at code 8.
            for (boolean next = fetchNext(); next; next = fetchNext()) {
                DataValue[] row = new DataValue[columns.length];
                for (int i = 0; i < columns.length; ++i) {
                    row[i] = columns[i].response.getValue();
                }
                rows.add(row);
            }
        }

        /**
         * The outer array is new, but each row array is the one held in rows.
         */
        final DataValue[][] toArray() {
            int rowCount = rows.size();
            DataValue[][] array = new DataValue[rowCount][];
            for (int i = 0; i < rowCount; ++i) {
                array[i] = rows.get(i);
            }
            return array;
        }
    }
}
