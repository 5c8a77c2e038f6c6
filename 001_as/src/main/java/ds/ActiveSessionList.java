/*
 * Tracks live HTTP sessions in one static map keyed by session id so that a monitoring page can
 * list them. A session is added on its first request, when its remote address can be read and
 * stored on it, and removed when the container destroys it. Every access to the map is
 * synchronized on the map itself.
 */
package ds;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Maintain a list of active sessions for Active Sessions monitoring.
 */
public class ActiveSessionList implements HttpSessionListener, ServletRequestListener, IConstants {

	/**
	 * Static, so every listener instance the container creates shares the same set of sessions.
	 */
	private static HashMap<String, javax.servlet.http.HttpSession> fList = new HashMap<String, javax.servlet.http.HttpSession>();

	public ActiveSessionList() {
		super();
	}

	public void requestInitialized(ServletRequestEvent event) {
		HttpServletRequest request = (HttpServletRequest) event
				.getServletRequest();
		HttpSession session = request.getSession();
		// Only a session created by this request is added. getSession() creates one if none
		// exists, so every request reaches this check.
		if (session.isNew()) {
			synchronized (fList) {
				session.setAttribute("user_session_ip_addr",
						request.getRemoteAddr());
				fList.put(session.getId(), session);
			}
		}
	}

	/**
	 * Sessions are added in requestInitialized instead, where the request and its remote address
	 * are available.
	 */
	@Override
	public void sessionCreated(HttpSessionEvent ev) {

	}

	@Override
	public void requestDestroyed(ServletRequestEvent arg0) {
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent ev) {
		HttpSession session = ev.getSession();
		synchronized (fList) {
			fList.remove(session.getId());
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate while sessions come and go.
	 */
	public static ArrayList<HttpSession> getList() {
		ArrayList<HttpSession> list = new ArrayList<HttpSession>();
		synchronized (fList) {
			for (String key : fList.keySet()) {
				list.add(fList.get(key));
			}
		}
		return list;
	}

}
