package da;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class has a pool(list) of AgentWorker threads started. It provides a
 * nice iterator so the whole pool could be accessed quickly to get each
 * agent's information.
 */

public class AgentWorkerPool implements Iterable<AgentWorker> {

    private static final String AGENT_WORKER_POOL_SIZE = "agent.worker_pool_size";

    private ArrayList<AgentWorker> fWorkers = new ArrayList<AgentWorker>();
    private Agent fAgent;

    public AgentWorkerPool(Agent agent) {
        fAgent = agent;
    }


    public void start() {
        // Create workers to process requests from queue.
        int poolSize = Integer.parseInt(fAgent.getProperty(
                AGENT_WORKER_POOL_SIZE, "2"));

        for (int i = 1; i <= poolSize; i++) {
            AgentWorker worker = new AgentWorker(fAgent);
            worker.setName("worker" + i);
            worker.start();

            // Add the worker to the pool.
            fWorkers.add(worker);
        }
    }


    public int size() {
        return fWorkers.size();
    }


    @Override
    public Iterator<AgentWorker> iterator() {
        return fWorkers.iterator();
    }

}
