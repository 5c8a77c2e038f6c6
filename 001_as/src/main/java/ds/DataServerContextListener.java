/*
 * Starts the data server when the servlet context starts, handing the context to DataServer.init;
 * shutdown does nothing.
 */
package ds;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class DataServerContextListener implements ServletContextListener {

    public void contextDestroyed(ServletContextEvent event) {
    }

    public void contextInitialized(ServletContextEvent event) {
        ServletContext sc = event.getServletContext();
        try {
            DataServer.init(sc);
            DataServer.log("Servlet started");
        } catch (Exception e) {
            // A failed start is only logged, not rethrown, so context startup carries on.
            DataServer.logError(e, "Data Server initialization failed");
        }
    }
}
