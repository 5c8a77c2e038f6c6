/*
 * Runs the connection's HTTP exchanges: doGet and doPost send a request to the connection's target
 * host, retry on IOException when asked, and pass the response to readResponse, which checks it
 * and returns the shared ReplyMessage reading from the buffer. One DataBuffer holds both the
 * outgoing request body written through buildRequestMessage and the reply read back, so a returned
 * reader is only good until the next request. buildRequestMessage must be called before doPost,
 * because it creates the POST request and RequestMessage that doPost uses. clear and
 * continueOperation build their paths on the connection's shared urlBuilder and go through doGet.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.cloud.message.ContinuationMessage;
import com.ellefen.cloud.message.ReplyMessage;
import com.ellefen.cloud.message.RequestMessage;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import com.ellefen.ddcloudutil.DataBuffer;
import com.ellefen.jdbc.ddcloudbase.BaseImplConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transport wrapper for HTTP
 */
class HttpTransport {
    final static String CONTENT_TYPE_HEADER = "Content-Type";

    /**
     * Starting capacity of the shared buffer; readResponse grows it when a reply declares a larger
     * length.
     */
    private final static int BUFFER_SIZE = 16 * 1024;
    /**
     * Limit on a reply's declared Content-Length; replies with no declared length (-1) are not
     * checked against it.
     */
    private static final int MAX_RESPONSE_SIZE = 100 * 1024 * 1024; // maximum 100 MB
    
    private final DDCloudImplConnection connection;
    /**
     * Reused for every reply; each successful readResponse points it at the buffer's current
     * contents.
     */
    private ReplyMessage replyMessage;
    private DataBuffer buffer;

    private HttpPost postRequest;
    private HttpGet getRequest;
    private RequestMessage requestMessage;
    
   

    Logger logger;

    static char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    
    ////////////////////////////////////////////////////////////////////////////
    //  construction/initialization
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Creates a new HTTP transport
     */
    HttpTransport(DDCloudImplConnection connection, int callType, int operationType) {
    	// The logger comes from the connection, so its level decides which of the FINE and FINEST
    	// traces below are built.
    	this.logger = connection.logger;
        this.connection = connection;
        this.replyMessage = new ReplyMessage(connection.messageConfig);
        this.buffer = new DataBuffer(BUFFER_SIZE);
    }

    /**
     * The first call creates the POST request and message; later calls reset the request and reuse
     * both. Each call points the message at the shared buffer's output, so what the caller writes
     * becomes the next POST body.
     */
    final MessageWriter buildRequestMessage() throws SQLException {
    	if(postRequest == null) {
    		this.requestMessage = new RequestMessage(connection.messageConfig);
    		this.postRequest = new HttpPost();
    	}
    	else {
    		postRequest.reset();
    	}
    	
    	requestMessage.setOutput(buffer.getOutput());
    	return requestMessage;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //  operations
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sends an HTTP GET request to the server and waits for a response.
     * 
     * @param path request path
     * @param retry whether failed requests are retried
     * @return a reader for the reply data
     * @throws java.sql.SQLException if there is a problem
     */
    final MessageReader doGet(String path, boolean retry) throws SQLException {
    	HttpClient client = connection.httpClient;
    	int retryCount = 0;
    	
    	if(getRequest == null)
    		getRequest = new HttpGet();
    	else
    		getRequest.reset();
    	
    	// The reused GET is reset before the new URI is set so it can serve another exchange.
    	getRequest.setURI(URI.create(path));
	    	while (true) {
	    	    try {
		    		// The header is set inside the loop so each attempt carries the current
		    		// session token; setHeader replaces any earlier value.
		    		addAuthorization(getRequest);
		    		
		    		if (logger.isLoggable(Level.FINE)) {
		    			logger.logp(Level.FINE, logger.getName(), "doGet", "GET - SessionToken: " + maskToken(connection.sessionToken) + " PATH: " + path);
		    		}
		    		
		    		HttpResponse response = client.execute(connection.targetHost, getRequest);
		    		return readResponse(response);
	    	    } catch (IOException ex) {
	    		// Only IOException is retried; SQLExceptions from readResponse pass straight out.
	    		// With maxRetries 2, the post-increment lets failures 1 and 2 retry and throws on
	    		// the third, so at most maxRetries + 1 attempts are made.
	    		if (!retry || (retryCount++ >= connection.maxRetries)) {
	    		    throw connection.handleIOException(ex, false);
	    		}
	    		String msg = "Detected timeout. Retrying operation.  Retry count: " + (retryCount-1);
	    		connection.logger.config(msg);
	    	    }
	    	}
    }

    /**
     * Sends an HTTP POST request to the server with the contents of the
     * request message and waits for a response.
     * 
     * @param path request path
     * @param retry whether failed requests are retried
     * @return a reader for the reply data
     * @throws java.sql.SQLException if there is a problem
     */
    final MessageReader doPost(String path, boolean retry) throws SQLException {
    	HttpClient client = connection.httpClient;
    	int retryCount = 0;
    	
    	postRequest.setURI(URI.create(path));
    		
    	try {
            // The message is finished once, before the retry loop, so every attempt sends the same
            // buffered bytes.
            requestMessage.finish();
        } catch (IOException ex) {
            throw connection.handleIOException(ex, false);
        }
    	
    	addAuthorization(postRequest);
    		
	    	while (true) {
	    	    try {
	    	    	byte[] array = buffer.getBytes();
	        		int contentLength = buffer.size();
	
	        		if (logger.isLoggable(Level.FINE)) {
	        			String token = maskToken(connection.sessionToken);
	        			logger.logp(Level.FINE, logger.getName(), "doPost", "POST - Content length:  " + Integer.toString(contentLength) + 
	        					                                                         " SessionToken: " + token + " PATH: " + path);
	        		}
	        		
	        		if (logger.isLoggable(Level.FINEST)) {
	        			logPacket(array, contentLength, true);
	        		}
	
	
	        		// The entity covers only the first buffer.size() bytes from offset 0, not the
	        		// whole array returned by getBytes.
	        		ByteArrayEntity requestbundle = new ByteArrayEntity(array, 0, contentLength, ContentType.DEFAULT_BINARY);
	
	        		postRequest.setEntity(requestbundle);
	
	        		HttpResponse response = client.execute(connection.targetHost, postRequest);
	        		return readResponse(response);
	        		
	    	    } catch (IOException ex) {
	    		if (!retry || (retryCount++ >= connection.maxRetries)) {
	    		    throw connection.handleIOException(ex, false);
	    		}
	    		String msg = "Detected timeout. Retrying operation.  Retry count: " + (retryCount-1);
	    		connection.logger.config(msg);
	    	    }
	    	}
    	
    }

    /**
     * Clears an outstanding operation on the server and processes the reply
     * records until the end marker is read.
     * 
     * @param request Basis for request path
     * @throws java.sql.SQLException if there is a problem
     */
    final void clear(ContinuationMessage request) throws SQLException {
        StringBuilder sb = connection.urlBuilder;
        // Keeps the first 22 characters of the shared builder and drops whatever path a previous
        // call appended before adding this one.
        sb.setLength(22);
        sb.append("/clear");
        request.appendPath(sb, 2);
        
        try {
            MessageReader reply = doGet(sb.toString(), true);
            // Reads record types until the 255 end marker: type 5 carries an error that is thrown,
            // type 6 carries a warning followed by a count byte that is skipped, and any other
            // type raises error 18001.
            int type = reply.readUnsignedByte();
            while (type != 255) {
                switch (type) {
                case 5: {

                            ErrorMessage er = new ErrorMessage(5);
                            er.read(reply);
                            throw connection.createException(er);
                        }
                case 6:
                    connection.readWarning(reply);
                    reply.readUnsignedByte();      // ignore next count
                    type = reply.readUnsignedByte();  // get next type
                    break;
    
                default:
                    throw connection.exceptions.create(18001);
                }
            }
        } catch( IOException ex ) {
            throw connection.handleIOException(ex, false);
        }
    }

    /**
     * Continues a pending operation on the server.
     * 
     * @param request Basis for request path
     * @return The reader for the continuation reply
     * @throws java.sql.SQLException if there is a problem
     */
    final MessageReader continueOperation(ContinuationMessage request) throws SQLException {
        StringBuilder sb = connection.urlBuilder;
        sb.setLength(22);
        sb.append("/continue");
        request.appendPath(sb, 3);

        // Unlike clear, the reply is not parsed here; the caller reads it from the returned
        // reader.
        return doGet(sb.toString(), true);
    }

    ////////////////////////////////////////////////////////////////////////////
    //  request/response protocol
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Handles the response processing for doGet and doPost operations.  Throws
     * an exception on a missing body, an oversized body, a non-200 response or
     * an unexpected content type.
     * 
     * @param response the HTTP response to read
     * @return data stream on success
     * @throws SQLException reflecting the error encountered
     */
    private final MessageReader readResponse(HttpResponse response) throws SQLException {
    	String contentType = null;
    	InputStream bundle = null;
    	int retryCount = 0;
    	HttpEntity entity = response.getEntity();
    	StatusLine statusLine = response.getStatusLine();
    	Header header = response.getFirstHeader(CONTENT_TYPE_HEADER);
    	
    	// A reply is read only when it has both a body and a Content-Type header; otherwise the
    	// body is drained and a status error with SQL state 08S01 is thrown.
    	if (entity != null && header != null) {
    		contentType = header.getValue();
    		try {
    			bundle = entity.getContent();
    			long contentLength = entity.getContentLength();
    			
    			if (logger.isLoggable(Level.FINE)) {
        			int statusCode = statusLine.getStatusCode();
        			String reason = statusLine.getReasonPhrase();
        			logger.logp(Level.FINE, logger.getName(), "readResponse", "REQUEST RETURNED: " + statusCode 
        					+ " " + reason + " CONTENT TYPE: " + contentType + " CONTENT LENGTH: " + contentLength);
    			}
    			
    			//check and adjust response size if necessary
    			if (contentLength > MAX_RESPONSE_SIZE) { //1st size check
    				// A declared length of 200 MB exceeds the 100 MB limit and fails here before
    				// any body is read; an unknown length (-1) skips both this check and
    				// preallocation.
    				throw this.connection.exceptions.create(18001);
    			}if(contentLength >= 0)
        			buffer.ensureCapacity((int)contentLength);
    			
    			
    			// The body is read in full before status and content type are checked, so error
    			// replies are still logged at FINEST and the stream is drained before the
    			// exception.
    			buffer.fill(bundle);
    			int len = buffer.size();
    			
    			if (logger.isLoggable(Level.FINEST)) {
    				logPacket(buffer.getBytes(), len, false);
    			}
    			
    			int statusCode = statusLine.getStatusCode();
    			
    			if (statusCode != 200) {
    				throw this.connection.exceptions.createWithArgs(18002, 
    						                          new String[]{Integer.toString(statusCode), statusLine.getReasonPhrase()});
    			}
    			
    			// The match is exact, so a value with parameters such as
    			// "application/octet-stream; charset=x" is rejected with 18003.
    			if (contentType.equals("application/octet-stream") == false) {
    				throw this.connection.exceptions.createWithArgs(18003, 
    						                          new String[]{contentType});
    		    }
    		} catch (IOException ex) {
    			throw this.connection.handleIOException(ex, false);
    		}finally {
    			try {
            		// The stream is closed whether the reply passed its checks or not.
            		if(bundle != null)
            			bundle.close();
            	}catch (IOException ex) {
            		throw this.connection.handleIOException(ex, false);
            	}
    		}
    		
    		// Only reached when all checks pass; the reply message then reads from the same buffer
    		// just filled.
    		this.replyMessage.setInput(buffer.getInput());
    		
    		return this.replyMessage;
    	}
    	else {
    		if (entity != null) {
    			try {
    				// Draining the entity fully consumes and closes its content stream.
    				EntityUtils.consume(entity);
    			} catch (IOException ex) {
    				// the status error below is reported instead
    			}
    		}
    		int statusCode = statusLine.getStatusCode();
    		String reason = statusLine.getReasonPhrase() ;
    		
    		if (logger.isLoggable(Level.INFO)) {
    			logger.logp(Level.INFO, logger.getName(), "readResponse", "REQUEST RETURNED: " + statusCode + " " + reason);
    		}
    		
    		throw this.connection.exceptions.createWithState(18002, 
                    new String[]{Integer.toString(statusCode), reason}, "08S01");
    	}
    }

    
  
    /**
     * Adds the authorization header when a session token is set.
     */
    private final void addAuthorization(HttpRequestBase request) {
    	// Without a session token no Authorization header is added; with one, the token itself is
    	// the header value.
    	String token = this.connection.sessionToken;

        if (token != null) {   
        	request.setHeader("Authorization", token);
        }
      
    }

    /**
     * Hides the session token in log output.
     */
    private static String maskToken(String token) {
        // Logs show only whether a token is set, not its value.
        return token != null ? "********" : "";
    }
    
    
    /**
     * Writes a hex dump at FINEST: 32 bytes per row as hex pairs, then the same bytes as printable
     * characters. Missing positions in the last row are padded, two spaces in the hex column and
     * one in the text column, so both columns stay aligned.
     */
    final void logPacket(byte[] packet, int length, boolean request) {
    	StringBuilder msg = new StringBuilder();
        int skip1 = Integer.MAX_VALUE;
        int skip2 = Integer.MAX_VALUE;
        int i = 0;
        
    	msg.append((request) ? " request: " : " reply: ");
    	msg.append(length);
    	msg.append (" bytes\r\n");
    	
    	do{
    		msg.append("\t");
    	
    		for (int j = i; j < i + 32; j++) {
    			byte b;
    
    			if (j < length) {
    				if (j < skip1 || j >= skip2) {
    					b = packet[j];
    				} else {
    					b = 0;
    				}
    				msg.append(toHexChars(b));
    			} else {
    				msg.append("  ");
    			}
    			msg.append(' ');
    		}
    	
    		msg.append("        ");
    	
    		for (int j = i; j < i + 32; j++) {
    			if (j < length) {
    				byte b;
    				if (j < skip1 || j >= skip2) {
    					b = packet[j];
    				} else {
    					b = 0;
    				}
    			msg.append(toPrintableChar(b));
    			} else {
    				msg.append(' ');
    			}
    		}
    		msg.append("\r\n");
    		
    		// The loop runs while i <= length, so a 64-byte packet produces rows at 0, 32 and 64,
    		// the last one all padding, and an empty packet still prints one blank row.
    		i += 32;
    	
    	}while (i <= length);
    	
    	msg.append ("\r\n");
    	logger.logp(Level.FINEST, logger.getName(), "logPacket", msg.toString());
    }
    
    static char[] toHexChars(byte b) {
        // Masking after the shift handles negative bytes: for -1 (0xFF), b>>4 is -1 and & 0xf
        // gives 15, so the output is "FF".
        return new char[]{ HEX_DIGITS[(b>>4)&0xf], HEX_DIGITS[b&0xf] };
    }
    
    static char toPrintableChar(byte b) {
        // Only ASCII 32 to 126 print as themselves; control characters and negative bytes show as
        // '.'.
        if (b > 31 &&  b < 127)
            return (char)b;
        return '.';
    }
    
   }
