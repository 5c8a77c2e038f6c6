/*
 * Serves an agent's poll for work. On s_action=get_work it asks WorkManager for a pending request
 * for the current user's ds id, waiting up to a configured timeout, and writes either the request
 * as XML or the text no_work. Calls without s_action=get_work get no body written by this method.
 */
package ds.cs;

import da.IAgentConstants;

import ds.DataServer;
import ds.DataServerException;
import ds.Processor;
import ds.QueryException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentProcessor extends Processor implements IAgentConstants {

    private PrintWriter fOut;
    /**
     * Wait limit passed to WorkManager.getRequest, read from ds.cs.no_work_timeout with default
     * 60; a non-numeric property value throws when the processor is constructed.
     */
    private int fNoWorkTimeout = Integer.parseInt(DataServer.getProperty(
            "ds.cs.no_work_timeout", "60"));

    public AgentProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public AgentProcessor(Processor processor, String servletPath) {
        super(processor, servletPath);
    }

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        try {
            response.setContentType("text/html;charset=UTF-8");

            if (checkParameter(request, "s_action", "get_work")) {
                
                String agentUserId = DataServer.getUserDsId();
                DataServer.log("AgentProcessor: agent work request for agent_user_id " + agentUserId);
                WorkManager manager = new WorkManager();
                AgentRequest agentRequest = null;

                try {
                    agentRequest = manager.getRequest(agentUserId, fNoWorkTimeout);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag. agentRequest stays null, so the agent is told
                    // no_work.
                    Thread.currentThread().interrupt();
                }

                fOut = response.getWriter();

                if (agentRequest == null) {
                    DataServer.log("AgentProcessor: work request for agent_id " + agentUserId
                            + ": no work");
                    fOut.println("no_work");
                }
                else {
                    try {
                        DataServer.log("AgentProcessor: sending work request " + 
                                agentRequest.getRequestId() + " to agent");
                        fOut.println(agentRequest.toXML());
                    }
                    catch (DataServerException e) {
                        DataServer.log(e);
                    }
                }
                fOut.close();
            }
        }
        catch (QueryException e) {
            // The writer already exists if the exception came after it was obtained; otherwise one
            // is taken now so the message still reaches the agent.
            if (fOut == null) {
                fOut = response.getWriter();
            }
            fOut.println(e.getMessage());
            fOut.close();
        }
    }

}
