/*
 * Serves two paths on a local HTTP server. POSTs to the SOAP path must carry Basic credentials
 * that AuthPage.signIn accepts and a user holding the admin or soap_script role, and are then
 * answered by SoapService. The auth path goes to AuthPage, which returns either a redirect or an
 * HTML page. Replies are gzipped when the client accepts gzip, and start() must be called after
 * construction before any request is served.
 */
package servicenow;

// Stands in for a ServiceNow instance as the web app sees it: the scripted SOAP web service at
// /ExploreWebService.do (HTTP Basic auth as an instance user) and the auth page /ealyt_auth.do.
// Settings (key=value arguments): port (default 8091, 0 = any free port), store (table store XML
// file; default the bundled store.xml), tz (the instance's time zone, default UTC) and version
// (the update set version the replies report, default 2016-01-07).

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServiceNowStub {

	private final HttpServer fServer;
	private final ExecutorService fExecutor;
	private final TableStore fStore;
	private final AuthPage fAuthPage;
	private final SoapService fSoap;

	public ServiceNowStub(int port, InputStream store, ZoneId zone, String version) throws IOException {
		fStore = new TableStore(store, zone);
		fAuthPage = new AuthPage(fStore);
		fSoap = new SoapService(fStore, version, fAuthPage);
		// Listens over plain HTTP on the loopback address only, whereas a ServiceNow instance is
		// reached over HTTPS at its own host name.
		fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		fServer.createContext("/ExploreWebService.do", exchange -> {
			try {
				soap(exchange);
			} finally {
				exchange.close();
			}
		});
		fServer.createContext("/ealyt_auth.do", exchange -> {
			try {
				auth(exchange);
			} finally {
				exchange.close();
			}
		});
		fExecutor = Executors.newCachedThreadPool();
		fServer.setExecutor(fExecutor);
	}

	// A stand-in with the bundled table store.
	public ServiceNowStub(int port) throws IOException {
		this(port, ServiceNowStub.class.getResourceAsStream("store.xml"), ZoneId.of("UTC"), "2016-01-07");
	}

	public void start() {
		fServer.start();
	}

	public void stop() {
		fServer.stop(0);
		fExecutor.shutdownNow();
	}

	public int getPort() {
		return fServer.getAddress().getPort();
	}

	// The instance base URL, as a data source's url setting takes it.
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	private void soap(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			send(exchange, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> user = basicAuthUser(exchange.getRequestHeaders().getFirst("Authorization"));
		if (user == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Service-now\"");
			send(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		java.util.Set<String> roles = QueryOperation.roles(user);
		if (!roles.contains("admin") && !roles.contains("soap_script")) {
			// the instance refuses scripted SOAP requests from users without the soap_script role
			send(exchange, 500, "text/plain", "Insufficient rights to run scripted web services");
			return;
		}
		send(exchange, 200, "text/xml; charset=utf-8", fSoap.handle(body, user));
	}

	private Map<String, String> basicAuthUser(String header) {
		if (header == null || !header.startsWith("Basic "))
			return null;
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		if (colon < 0)
			return null;
		return fAuthPage.signIn(decoded.substring(0, colon), decoded.substring(colon + 1));
	}

	private void auth(HttpExchange exchange) throws IOException {
		String form = exchange.getRequestMethod().equals("POST")
				? new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8) : null;
		AuthPage.Reply reply = fAuthPage.handle(exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(), form);
		if (reply.location != null) {
			exchange.getResponseHeaders().set("Location", reply.location);
			exchange.sendResponseHeaders(reply.status, -1);
			return;
		}
		send(exchange, reply.status, "text/html; charset=utf-8", reply.html);
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(bytes);
			}
			bytes = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> settings = new HashMap<String, String>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0)
				settings.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		int port = Integer.parseInt(settings.getOrDefault("port", "8091"));
		InputStream store = settings.containsKey("store")
				? new FileInputStream(settings.get("store")) : ServiceNowStub.class.getResourceAsStream("store.xml");
		ServiceNowStub stub = new ServiceNowStub(port, store, ZoneId.of(settings.getOrDefault("tz", "UTC")),
				settings.getOrDefault("version", "2016-01-07"));
		stub.start();
		System.out.println("ServiceNow stand-in listening on " + stub.getUrl());
	}
}
