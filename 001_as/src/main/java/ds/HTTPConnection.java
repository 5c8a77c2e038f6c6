package ds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * <P> This class provides an abstraction layer for communicating with the 
 * data server using HTTP/HTTPS.  It simplifies communication with
 * the server to the extent that the caller does not need to be aware of HTTP or 
 * be familiar with the specifics of the communication protocol used by the 
 * data server.
 */


public class HTTPConnection implements IConstants {
    
    /**
     * openConnection must run before any other method, because fUrlConn is null until it does.
     */
    private String fUrl;
    private URLConnection fUrlConn;
    private static final boolean fDebug = false;

    /**
     * The connect timeout is 20 seconds and the read timeout is 5 minutes.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 20000; // milliseconds
    private static final int HTTP_READ_TIMEOUT = 300000; // milliseconds


    public HTTPConnection(String url) {
        fUrl = url;
    }


    /**
     * <P>Returns a buffered reader of the returning data
     */
    public BufferedReader getReader() throws IOException, DataServerException {
        return new BufferedReader (new InputStreamReader (getInputStream(), "UTF-8"));
    }
    
    public InputStream getInputStream() throws DataServerException {
        try {
            // Asking for the status sends the request if it has not been sent yet. Any post() must
            // therefore come before this call.
            int responseCode = ((HttpURLConnection)fUrlConn).getResponseCode();
            // Codes of 400 and above are raised as HTTPErrorException, and the response body is
            // not returned.
            if (responseCode >= 400) {
                throw new HTTPErrorException(responseCode);
            }
            
            String encoding = fUrlConn.getContentEncoding();
            // Only the exact value "gzip" is decompressed. Any other encoding is returned as raw
            // bytes.
            if (encoding != null && encoding.equals("gzip")) {
                return new GZIPInputStream(fUrlConn.getInputStream());
            } else {
                return fUrlConn.getInputStream();
            }           
        } catch (IOException e) {
            throw new HTTPConnectionException(e);
        }
    }
    
    /**
     * Posts the string to the URL
     */
    public void post(String request) throws HTTPConnectionException {
        try {
            // UTF-8 matches the charset declared in the default Content-Type.
            OutputStreamWriter writer = new OutputStreamWriter (fUrlConn.getOutputStream(), "UTF-8");
            try {
                writer.write (request);
                writer.flush ();
            } finally {
                // Closing the writer also closes the connection's output stream, so post() can write
                // only once.
                writer.close ();
            }
        } catch (IOException e) {
            throw new HTTPConnectionException(e);
        }
    }

    public void openConnection() throws MalformedURLException, IOException {
        // POST is the default method.
        openConnection("POST");
    }

    public void openConnection(String requestMethod) throws MalformedURLException, IOException {
        URL server = new URL (fUrl);
        fUrlConn = server.openConnection();
        // URL.openConnection returns a URLConnection which can be used to interact
        // with servers using HTTP and HTTPS protocol

        // have to set the connect timeout BEFORE connecting to the server, otherwise it won't work properly and will hang
        fUrlConn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
        fUrlConn.setReadTimeout(HTTP_READ_TIMEOUT);
        
        // have to set request method before doing anything else
        ((HttpURLConnection)fUrlConn).setRequestMethod(requestMethod);

        fUrlConn.setDoInput(true);
        fUrlConn.setDoOutput(true);
        // Request headers can only be changed before the connection is made. After that,
        // URLConnection throws IllegalStateException.
        fUrlConn.setUseCaches(false);

        // The form-encoded type is only a default. setContentType replaces it.
        setContentType("application/x-www-form-urlencoded; charset=utf-8");

        ((HttpURLConnection)fUrlConn).addRequestProperty("Accept-Encoding", "gzip");
    }


    /**
     * Sets the User-Agent request header to "gzip".
     */
    public void setUserAgentGzip() {
        ((HttpURLConnection)fUrlConn).addRequestProperty("User-Agent", "gzip");        
    }


    public void setUserAgent(String userAgent) {
        ((HttpURLConnection)fUrlConn).addRequestProperty("User-Agent", userAgent);
    }

    public void addRequestHeader(String name, String value) {
        ((HttpURLConnection)fUrlConn).addRequestProperty(name, value);
    }


    /**
     * Sets up the basic authentication into the HTTP type.
     * 
     * @param userid
     * @param password
     * @throws DataServerException 
     */
    public void setBasicAuth(String userid, String password) throws DataServerException, UnsupportedEncodingException {
        // Basic credentials are userid and password joined by a colon, encoded as UTF-8, then
        // base64-encoded.
        String cred = userid + ":" + password;
        String encoded = StringUtil.byteToBase64(cred.getBytes("UTF-8"));
        // setRequestProperty replaces any earlier Authorization header instead of adding a second
        // one.
        fUrlConn.setRequestProperty("Authorization", "Basic " + encoded);    
    }

    
    /**
     * Returns a reference to the URLConnection
     */
    public URLConnection getURLConnection() {
        return fUrlConn;
    }


    public void setContentType(String contentType) {
        fUrlConn.setRequestProperty("Content-Type", contentType);
    }

    public void setContentLength(int contentLength) {
        fUrlConn.setRequestProperty("Content-Length", String.valueOf(contentLength));
    }

    /**
     *  Turns automatic redirection on or off
     */
    public void setFollowRedirects(boolean followRedirects) {
        ((HttpURLConnection)fUrlConn).setInstanceFollowRedirects(followRedirects);
    }
    

    private void logHeaders() {
        Map<String,List<String>> headerfields = fUrlConn.getHeaderFields();
        Set<Map.Entry<String, List<String>>> headers = headerfields.entrySet();
        Iterator<Map.Entry<String, List<String>>> i = headers.iterator();
        while (i.hasNext()) {
            Map.Entry<String, List<String>> map = i.next();
            DataServer.log("HTTP Header: " + map.getKey() + " : " + map.getValue());
        }
    }
}
