/*
 * Runs as a worker thread that repeatedly takes a request from the agent's queue, handles it, and
 * posts the text result back to the server. run wraps each request in a fresh AgentJDBC and
 * catches every Throwable, so one failed request does not stop the loop; only an
 * InterruptedException ends it. processRequest picks a handler from the request's flags, posts
 * whatever response text was built even on failure, and then logs the server's reply. info reports
 * the state fields that the loop writes.
 */
package da;

import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.HTTPConnection;
import ds.IConstants;
import ds.QueryException;
import ds.cs.AgentRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Worker thread to process a single request from the queue. After the
 * request is processed, send a POST to the DataServer and wait for a response.
 * Loop until no more work.
 */
public class AgentWorker extends Thread implements IConstants, IAgentConstants {

    private static final String STATE_PROCESSING = "processing";
    private static final String STATE_IDLE = "idle";
    private static final String STATE_NOT_RUNNING = "not running";

    private Agent fAgent;
    private AgentRequest fRequest;
    /**
     * Set by run: idle before each fetch, processing during a request, and not running once run
     * exits; info reads it.
     */
    private String fWorkerState;
    private AgentJDBC fAgentJDBC;

    public AgentWorker(Agent agent) {
        fAgent = agent;
    }

    @Override
    public void run() {
        try {
            DataServer.log("Thread started");
            while (true) {
                fWorkerState = STATE_IDLE;
                // An InterruptedException from this call is the only way out of the loop; any
                // Throwable from processRequest is logged and the thread returns to the queue.
                fRequest = fAgent.getNextRequestFromQueue();
                fAgentJDBC = new AgentJDBC(fRequest);
                try {
                    fWorkerState = STATE_PROCESSING;
                    processRequest();
                }
                catch (Throwable t) {
                    DataServer.logError(t, "Error in Agent Worker");
                }
            }
        }
        catch (InterruptedException e) {
            return;
        }
        finally {
            fWorkerState = STATE_NOT_RUNNING;
            DataServer.log("Thread exiting");
        }
    }


    private void processRequest()
            throws SQLException, MalformedURLException,
            DataServerException, IOException, java.text.ParseException {

        String dataSourceId = fRequest.getDataSourceId();
        DataServer.log("Processing request " + fRequest.getRequestId());

        // The server connection is opened before any work, so the finally below can always post a
        // response.
        HTTPConnection conn = fAgent.connect("agentresponse");
        conn.getURLConnection().setRequestProperty("Content-Type",
                "text/plain; charset=utf-8");

        StringBuffer response = new StringBuffer();
        // Every response starts with the data source and request ID lines, in key=value form,
        // before the handler's own output.
        response.append(DATA_SOURCE_ID + '=' + dataSourceId + '\n');
        response.append(REQUEST_ID + '=' + fRequest.getRequestId() + '\n');

        try {
            // The flags are tested in this order, so a request with several flags set takes the
            // first match; a request with none set runs as a data access request.
            if (fRequest.isConfigureDataSource()) {
                configureDataSource(response);
            }
            else if (fRequest.isInvalidateConnectionPool()) {
                invalidateConnectionPool(response);
            }
            else if (fRequest.isGetStats()) {
                doStats(response);
            }
            else if (fRequest.isGetVersion()) {
                doVersion(response);
            }
            else {
                doDataAccessRequest(response);
            }
        }
        catch (SQLException e) {
            response.append("ERROR:" + e.getMessage());
            throw e;
        }
        catch (DataServerException e) {
            response.append("ERROR:" + e.getMessage());
            throw e;
        }
        finally {
            // Posting happens on success and failure alike; a reply other than "success" is only
            // logged and does not fail the request.
            conn.post(response.toString());

            BufferedReader reader = conn.getReader();
            String data = Agent.readServerReply(reader);
            if (data.startsWith("success")) {
                DataServer.log("Response posted and accepted by the server");
            }
            else {
                DataServer.log("Response posted. Server replied with: "
                    + data);
            }
        }
    }


    private void doDataAccessRequest(StringBuffer response)
            throws QueryException, DataServerException, SQLException,
            java.text.ParseException {

        String dataSourceId = fRequest.getDataSourceId();
        Connection connection = null;
        try {

            // The connection is handed back to the agent in the finally, even when the descriptor
            // lookup or the query fails.
            connection = fAgent.getConnection(dataSourceId,
                    fRequest.getAgentKey());
            DataSourceDescriptor dsd = fAgent.getDataSource(
                    dataSourceId, fRequest.getAgentKey());
            fAgentJDBC.doDataAccessRequest(dsd, connection,
                    response, fAgent.getVersion());
        }
        finally {
            if (connection != null) {
                fAgent.freeConnection(dataSourceId, connection);
            }
        }
    }


    private void configureDataSource(StringBuffer response) {
        response.append(fAgent.configureDataSource(fRequest));
    }


    private void invalidateConnectionPool(StringBuffer response) {
        response.append(fAgent.invalidateConnectionPool(fRequest));
    }


    private void doStats(StringBuffer response) {
        response.append(fAgent.doStats());
    }


    private void doVersion(StringBuffer response) {
        response.append("VERSION:" + fAgent.getVersion() + '\n');
    }


    public String info() {
        String s = getName() + " is currently " + fWorkerState;
        // Request details are added only while processing; in other states fRequest may still hold
        // the last finished request.
        if (fWorkerState.equals(STATE_PROCESSING)) {
            s += ' ' + fRequest.getInfo();
        }
        return s;
    }

}
