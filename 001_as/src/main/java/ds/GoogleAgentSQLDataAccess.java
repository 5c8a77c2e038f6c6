/*
 * Runs a SQL data request through a remote agent over HTTP. process opens a connection to the
 * configured agent URL, posts the request and the data source as URL-encoded XML together with
 * fixed credentials, then reads the whole reply into an AgentResponse. The three steps must run in
 * that order, because each uses the fHTTPConn that openConnection sets. Every checked failure
 * reaches the caller as a QueryException.
 */
package ds;

import ds.cs.AgentResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class GoogleAgentSQLDataAccess extends AbstractAgentSQLDataAccess {
    
    /**
     * Read once when the class loads, from the "ds.google_app_agent_url" property, with a built-in
     * fallback when the property is absent.
     */
    private static final String GOOGLE_APP_AGENT_URL = 
        DataServer.getProperty("ds.google_app_agent_url", "https://sql-agent.example/agent");
    
    private static final String GOOGLE_APP_AGENT_MY_USER_ID = "agent-client.example";
    
    private static final String GOOGLE_APP_AGENT_MY_PASSWORD = "PASSWORD_PLACEHOLDER";
    
    private HTTPConnection fHTTPConn;

    public GoogleAgentSQLDataAccess(TableDescriptor table) {
        super(table);
    }
    
    @Override
    public void process() 
    throws InterruptedException,DataServerException {
        try {
            openConnection();
            sendPost();
            readResponseData();
        }
        catch (IOException e) {
            throw new QueryException(e);
        }
        catch (HTTPErrorException e) {
            int responseCode;
            responseCode = e.getResponseCode();
            // HTTP 403 and 500 get explanatory messages, and any other status code is wrapped
            // without one.
            if (responseCode == 403) {
                throw new QueryException(e,
                     "The Google Agent rejected the request as unauthorized.");
            }
            
            if (responseCode == 500) {
                throw new QueryException(e,
                        "The request failed due to a Google App Engine error. " +"Please try your request again later.");
            }
            throw new QueryException(e);
        }
        catch (HTTPConnectionException e) {
            throw new QueryException(e,"Connection to the Google Agent failed " +"with the following error: " +e.getMessage());
        }
        catch (DataServerException e) {
            throw new QueryException(e);
        }

    }
    
    /**
     * Reads line by line and appends '\n' after each line, so line endings are normalized and the
     * data ends with a newline whenever any line was read. The reader is closed even if reading
     * fails, and fResponse is replaced only after the full body has been read.
     */
    private void readResponseData() throws IOException, DataServerException {
        BufferedReader reader;
        StringBuffer data;
        String line;
        
        reader = fHTTPConn.getReader();
        data = new StringBuffer();
        try {
            while ( (line=reader.readLine()) != null ) {
                data.append(line);
                data.append('\n');
            }
        }
        finally {
            reader.close();
        }
        
        fResponse = new AgentResponse();
        fResponse.setData(data.toString());
    }
    
    private void openConnection()
    throws MalformedURLException, IOException, DataServerException { 
        fHTTPConn = new HTTPConnection(GoogleAgentSQLDataAccess.GOOGLE_APP_AGENT_URL);
        fHTTPConn.openConnection();
        fHTTPConn.setUserAgentGzip();
    }
    
    /**
     * Builds a body of four key=value pairs joined by '&'. Each value is URL-encoded as UTF-8, so
     * characters such as '&' or '=' inside the XML cannot split a pair.
     */
    private void sendPost() throws IOException, DataServerException {
        String content;
        content = "agent_request=" +URLEncoder.encode(fRequest.toXML(),"UTF-8");
        content += "&data_source=" +URLEncoder.encode(fDataSource.toXML(),"UTF-8");
        content += "&user_id=" +URLEncoder.encode(GoogleAgentSQLDataAccess.GOOGLE_APP_AGENT_MY_USER_ID,"UTF-8");
        content += "&password=" +URLEncoder.encode(GoogleAgentSQLDataAccess.GOOGLE_APP_AGENT_MY_PASSWORD,"UTF-8");
        
        fHTTPConn.post(content);        
    }
}
