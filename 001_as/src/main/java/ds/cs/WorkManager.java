package ds.cs;

import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.StopWatch;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WorkManager
	{
	// Maximum request queue size for one agent
	private int fMaxQueueSize = Integer.parseInt(DataServer.getProperty("ds.cs.max_queue_size", "1000"));
	
	private int fMaxRequestAge = Integer.parseInt(DataServer.getProperty("ds.cs.max_request_age", "300"));
	
	private static HashMap<String, LinkedBlockingQueue<AgentRequest>> fRequestQueues = new HashMap<String, LinkedBlockingQueue<AgentRequest>>();
	private static HashMap<String, LinkedBlockingQueue<AgentResponse>> fResponseQueues = new HashMap<String, LinkedBlockingQueue<AgentResponse>>();
	
	/**
	 * Processes an agent request from a servlet thread and
	 * pauses the calling servlet thread until the agent's response is returned
	 * or MaxRequestAge elapses.
	 * @param aAgentRequest
	 * @return agent response
	 * @throws InterruptedException
	 * @throws DataServerException
	 */
	public AgentResponse process (AgentRequest aAgentRequest) throws InterruptedException, DataServerException
		{
		// Create a response queue (from which the response will be delivered back to the servlet thread):
		LinkedBlockingQueue<AgentResponse> responseQueue = getResponseQueue(aAgentRequest.getRequestId());

		addRequest(aAgentRequest);
		
		return (getResponse (aAgentRequest, responseQueue));
		}
	
	/**
	 * Adds a new request to an agent's request queue
	 * @param aAgentRequest
	 * @throws DataServerException if the queue is full
	 */
	public void addRequest (AgentRequest aAgentRequest) throws DataServerException
		{
		// Get the specific agent queue (creating the queue if necessary)
		String agentUserId = aAgentRequest.getAgentUserId();
		LinkedBlockingQueue<AgentRequest> requestQueue = getRequestQueue(agentUserId);
		
		// Place the request into the queue to be delivered to the agent
		if (!requestQueue.offer(aAgentRequest))
			throw new DataServerException("Agent request queue is full");
		
		DataServer.log("Agent request queued. Agent Id: " + agentUserId + " Request: " + aAgentRequest.getRequestId());
		}

	/**
	 * Waits for an agent response (called from a servlet thread after queuing a request to the agent)
	 * @param aAgentRequest
	 * @param aResponseQueue
	 * @return the agent response, or null if the request expired
	 * @throws InterruptedException
	 */
	private AgentResponse getResponse (AgentRequest aAgentRequest, LinkedBlockingQueue<AgentResponse> aResponseQueue) throws InterruptedException
		{
		// Wait until the response has been placed into the response queue, or until the age of the request 
		// exceeds max threshold
		StopWatch stopWatch = new StopWatch();
  	    int timeRemaining = fMaxRequestAge - stopWatch.getElapsedSeconds();
  	    if (timeRemaining <= 0)
			{
			cancel(aAgentRequest);
			return null;
			}
		
  	    AgentResponse response = aResponseQueue.poll(timeRemaining, TimeUnit.SECONDS);
		if (response == null)  // the request expired waiting for the agent response
			{
			cancel(aAgentRequest);
			return null;
			}
		else
			{
			DataServer.log("Agent response received for request: " + aAgentRequest.getRequestId());
			synchronized (fResponseQueues)
				{
				fResponseQueues.remove(aAgentRequest.getRequestId());
				}
			return (response);
			}
		}
	
	/**
	 * Cancels an expired request (removes it from the request queue and its response queue from the map)
	 * @param aAgentRequest
	 */
	private void cancel (AgentRequest aAgentRequest)
		{
		// Remove the request from the agent queue:
		LinkedBlockingQueue<AgentRequest> requestQueue = getRequestQueue(aAgentRequest.getAgentUserId());
		requestQueue.remove(aAgentRequest);
		
		// Remove the response queue from the HashMap:
		synchronized (fResponseQueues)
			{
			fResponseQueues.remove(aAgentRequest.getRequestId());
			}
		
		DataServer.log("Agent request canceled. Request: " + aAgentRequest.getRequestId());
		}
	
	/**
	 * Dequeues the next request for the agent and delivers it to the agent; expired requests are canceled.
	 * @param aAgentUserId
	 * @param aTimeoutSeconds
	 * @return next request in the agent request queue (or null if no request is available for specified timeout interval)
	 * @throws InterruptedException 
	 */
	public AgentRequest getRequest (String aAgentUserId, int aTimeoutSeconds) throws InterruptedException
		{
		// Get the specific agent queue (creating the queue if necessary)
		LinkedBlockingQueue<AgentRequest> requestQueue = getRequestQueue(aAgentUserId);
		
		// Deliver the next request to the agent
		StopWatch stopWatch = new StopWatch();
		while (true)
			{
	  	    int timeRemaining = aTimeoutSeconds - stopWatch.getElapsedSeconds();
			if (timeRemaining <= 0)
				return null;

			AgentRequest request = requestQueue.poll(timeRemaining, TimeUnit.SECONDS);
			if (request == null)
				return null;  // timed out
			else if (request.getAgeInSeconds() > fMaxRequestAge)
				cancel(request);
			else
				{
				DataServer.log("Agent request delivered for request: " + request.getRequestId());
				return (request);
				}
			}
		}
	
	public void addResponse (AgentResponse aAgentResponse) throws DataServerException
		{
		// Get the response queue for the specific request
		String requestId = aAgentResponse.getRequestId();
		LinkedBlockingQueue<AgentResponse> responseQueue;
		synchronized (fResponseQueues)
			{
			responseQueue = fResponseQueues.get(requestId);
			}
		if (responseQueue == null)
			{
			DataServer.log("Agent response for requestId " + requestId + " arrived, but the request is no longer in progress");
			return;
			}
		
		// Place the response into the request's response queue to be picked up by the getResponse method:
		if (!responseQueue.offer(aAgentResponse))
			throw new DataServerException("Agent response queue is full");
		
		DataServer.log("Agent response delivered for request: " + requestId);
		}
	
	public String getRequestQueueStats (String aAgentUserId) throws DataServerException
		{
		// Get the specific agent queue (creating the queue if necessary)
		LinkedBlockingQueue<AgentRequest> requestQueue = getRequestQueue(aAgentUserId);
		
		StringBuffer buf = new StringBuffer();
		int i = 0;
		for (AgentRequest request: requestQueue)
			{
			String dataSourceId = request.getDataSourceId();
			if (dataSourceId != null)
				{
				DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
				buf.append("Data source: " + dsd.getName() +  " ");
				}
			buf.append(request.getInfo() + "\n\n");
			i++;
			}
		
		if (i == 0)
			return ("Request queue is empty");
		else if (i > 1)
			return ("There are " + i + " pending requests:\n\n" + buf.toString());
		else
			return (buf.toString());
		}
	
	private LinkedBlockingQueue<AgentRequest> getRequestQueue (String aAgentUserId)
		{
		// Get the specific agent queue (creating the queue if necessary)
		synchronized (fRequestQueues)
			{
			LinkedBlockingQueue<AgentRequest> requestQueue = fRequestQueues.get(aAgentUserId);
			if (requestQueue == null)
				{
				requestQueue = new LinkedBlockingQueue<AgentRequest>(fMaxQueueSize);
				fRequestQueues.put(aAgentUserId, requestQueue);
				}
			return (requestQueue);
			}
		}
	
	private LinkedBlockingQueue<AgentResponse> getResponseQueue (String aRequestId)
		{
		// Get the specific response queue (creating the queue if necessary)
		synchronized (fResponseQueues)
			{
			LinkedBlockingQueue<AgentResponse> responseQueue = fResponseQueues.get(aRequestId);
			if (responseQueue == null)
				{
				responseQueue = new LinkedBlockingQueue<AgentResponse>(fMaxQueueSize);
				fResponseQueues.put(aRequestId, responseQueue);
				}
			return (responseQueue);
			}
		}

	}
