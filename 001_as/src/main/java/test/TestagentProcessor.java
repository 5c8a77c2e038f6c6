/*
 * Creates data sources serviced by an agent, builds their external table schema and reports
 * progress on an HTML page. process works in two passes gated by the local mysql and oracle flags.
 * The first pass inserts a DataSourceDescriptor and sends its connection settings to the agent
 * through tellAgentAboutDataSource. The second looks the source up again by name and has a
 * Dictionary create external tables and discover reference fields. Each step catches
 * DataServerException and only logs it, so a failed step does not stop the next one.
 */
package test;

import ds.AES;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.Dictionary;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;
import ds.UserProcessor;
import ds.cs.AgentRequest;
import ds.cs.AgentResponse;
import ds.cs.WorkManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestagentProcessor extends Processor implements IConstants {
	private PrintWriter fOut;
	
	//---------------------------------------------------------------------------
	public TestagentProcessor(
		HttpServlet servlet, 
		String servletPath){
		
		super(servlet, servletPath);
	}
	//---------------------------------------------------------------------------
	public TestagentProcessor(Processor processor, String servletPath){
		super(processor, servletPath);
	}
	//---------------------------------------------------------------------------
	@Override
	public void process(
		HttpServletRequest request, 
		HttpServletResponse response)throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		// create a data source first
		try {
			// Fixed switches: with these values only the MySQL branches run. The same flag gates
			// both the creation block and the schema block for its database, so the schema block
			// relies on a source of that name existing.
			boolean mysql = true;
			boolean oracle = false;
			
			if(oracle){
				paragraph("creating an agent-serviced Oracle data source");
				try {
					DataSourceDescriptor dsd = new DataSourceDescriptor();
					dsd.setName("hugs_oracle");
					dsd.setLabel("Agent-Serviced Oracle");
					dsd.setType("jdbc");
					dsd.setUrl("jdbc:oracle:thin:@//127.0.0.1:1521/xe");
					dsd.setDriver("oracle.jdbc.driver.OracleDriver");
					dsd.setUser("hr");
					dsd.setPassword("<password>");
					dsd.setDescription("Local Oracle Database via hugs");
					// The Oracle descriptor takes its agent from DataServer.getUserDsId, while the
					// MySQL one below uses the unique id of UserProcessor.getAgent.
					dsd.setAgent(DataServer.getUserDsId());
					dsd.setMaxActive(10);
					dsd.setRdbms("oracle");
			
					// create the data source
					dsd.insertDB();
					// The message is written and then flushed before the agent call, so the page
					// shows progress while tellAgentAboutDataSource waits for the agent.
					paragraph("Data Source Hugs_Oracle created.");
					// send a message to the agent to create the data source
					fOut.flush();
					// An InterruptedException from this call is not a DataServerException. It
					// escapes the local catch, and the outer catch then ends the whole run.
					tellAgentAboutDataSource(dsd);
				}
				catch(DataServerException dse){
					DataServer.log(dse.getMessage());
				}
			}
			if(mysql){
				paragraph("creating an agent-serviced MySQL data source");
				try {
					DataSourceDescriptor dsd = new DataSourceDescriptor();
					dsd.setName("hugs_mysql");
					dsd.setLabel("Agent-Serviced MySQL");
					dsd.setType("jdbc");
					// URL, password and catalog are read from the test.agent_mysql_ properties
					// when they are set, and otherwise take the defaults given here.
					dsd.setUrl(DataServer.getProperty("test.agent_mysql_url", "jdbc:mysql://localhost"));
					dsd.setUser("root");
					dsd.setPassword(DataServer.getProperty("test.agent_mysql_password", "<password>"));
					dsd.setCatalog(DataServer.getProperty("test.agent_mysql_catalog", "ds"));
					dsd.setDriver("com.mysql.jdbc.Driver");
					dsd.setMaxActive(2);
					dsd.setDescription("Local MySQL Database via hugs");
					dsd.setAgent(UserProcessor.getAgent().getUniqueId());
					dsd.setRdbms("mysql");
			
					// create the data source
					dsd.insertDB();
					paragraph("Data Source Hugs_MySQL created.");
					// send a message to the agent to create the data source
					fOut.flush();
					tellAgentAboutDataSource(dsd);
				}
				catch(DataServerException dse){
					DataServer.log(dse.getMessage());
				}
			}
			if(oracle){
				// create the schema
				try {
					Dictionary dict = new Dictionary();
					// The id is fetched by name instead of reused from the creation block, which
					// has its own scope. This pass therefore still runs when that block's insert
					// threw and was only logged.
					String dataSourceId = new DataSourceDescriptor().getByName("hugs_oracle").getId();
					DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
					dict.createExternalTables(dsd);
					// discover foreign key candidates
					dict.discoverReferenceFields(dsd);
					DataServer.log("External tables created for hugs_oracle.");
					paragraph("External tables created for hugs_oracle.");
				}
				catch(DataServerException dse){
					DataServer.log(dse.getMessage());
				}
			}
			if(mysql){
				try {
					Dictionary dict = new Dictionary();
					String dataSourceId = new DataSourceDescriptor().getByName("hugs_mysql").getId();
					DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
					// External tables are created before reference fields are discovered on them.
					// The success line reaches the log and the page only when both calls return.
					dict.createExternalTables(dsd);
					// discover foreign key candidates
					dict.discoverReferenceFields(dsd);
					DataServer.log("External tables created for hugs_mysql.");
					paragraph("External tables created for hugs_mysql.");
				}
				catch(DataServerException dse){
					DataServer.log(dse.getMessage());
				}
			}
		}
		catch(Throwable t){
			// Reached by any throwable the branch catches do not handle. Every step after the
			// failing one is skipped.
			DataServer.logError(t, "error in testagent");
			paragraph(t.getMessage(), true);
		}
		finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}
	private void paragraph(String text){
		paragraph(text, false);
	}
	private void paragraph(String text, boolean red){
		fOut.println("<p" + 
						(red ? " style=\"color: red;\"" : "") + 
						">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
	/**
	 * Sends a configure-data-source request to the agent. Driver, URL, user, password, catalog and
	 * rdbms are each encrypted with the descriptor's own key. The data source id, agent user id and
	 * pool size go as plain values.
	 */
	private void tellAgentAboutDataSource(
		DataSourceDescriptor dsd) throws DataServerException, InterruptedException {
		
		String key = dsd.getKey();
		AES aes = new AES();
		AgentRequest agentRequest = new AgentRequest();
		agentRequest.setConfigureDataSource(true);
		agentRequest.setDataSourceId(dsd.getId());
		agentRequest.setAgentUserId(dsd.getAgent());
		agentRequest.setDbDriver(aes.encrypt(dsd.getDriver(), key));
		agentRequest.setDbUrl(aes.encrypt(dsd.getUrl(), key));
		agentRequest.setDbUser(aes.encrypt(dsd.getUser(), key));
		agentRequest.setDbPass(aes.encrypt(dsd.getPassword(), key));
		agentRequest.setDbCatalog(aes.encrypt(dsd.getCatalog(), key));
		agentRequest.setDbMaxActive(dsd.getMaxActive());
		agentRequest.setDbRdbms(aes.encrypt(dsd.getRdbms(), key));
		
		WorkManager manager = new WorkManager();
		AgentResponse agentResponse = manager.process(agentRequest);
		// A null response is reported as a time-out. Otherwise the response data is echoed into
		// the page after the data source name.
		if(agentResponse == null){
			paragraph("Timed out");
		}
		else {
			paragraph("Data Source " + dsd.getName() + " created on the agent." +
						" Response: " + agentResponse.getData());
		}
	}
}
