package webservices;

// Stands in for a customer's single sign-on identity provider speaking the ea_json protocol the web
// app uses for data sources with SSO (ds.DataSourceSSOAuth, as.SSOJSONProtocol), over https:
// /authorize is the authorization page (a sign-in form that sends the browser back to redirect_uri
// with the request_id and a one-time code), and /validate takes the JSON post {client_password,
// client_id, code, token} and answers the user the code was issued to - user_id, email,
// first_name, last_name, company_id and roles, as JSON strings - or {"error": ...} for an unknown,
// used or expired code. Users and the client password come from the store (sso-store.xml).
// Settings (key=value arguments): port (default 8102, 0 = any free port), store (a store XML file;
// default the bundled sso-store.xml) and tls_dir (where the certificate and the trust store for
// the web app are kept, see StandInTls; default <java.io.tmpdir>/explore-stand-ins).

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

public class SsoStub extends StubHttp {

	private static final long CODE_LIFETIME_MS = 5 * 60 * 1000L;

	private static class User {
		String userId, password, email, firstName, lastName, companyId;
		List<String> roles = new ArrayList<String>();
	}

	// What a code was issued for.
	private static class Grant {
		User user;
		String clientId;
		long expiry;
	}

	private final List<String> fClientPasswords = new ArrayList<String>();
	private final Map<String, User> fUsers = new LinkedHashMap<String, User>(); // by user_id
	private final Map<String, Grant> fCodes = new ConcurrentHashMap<String, Grant>();
	private final File fTlsDir;

	public SsoStub(int port, InputStream store, File tlsDir) throws Exception {
		readStore(store);
		fTlsDir = tlsDir;
		listen(port, StandInTls.serverContext(tlsDir));
		route("/authorize", this::authorize);
		route("/validate", this::validate);
	}

	// A stand-in with the bundled store and the default certificate folder.
	public SsoStub(int port) throws Exception {
		this(port, SsoStub.class.getResourceAsStream("sso-store.xml"), StandInTls.defaultDir());
	}

	public String getUrl() {
		return "https://127.0.0.1:" + getPort();
	}

	// The trust store holding this stand-in's certificate.
	public File getTrustStore() {
		return StandInTls.trustStore(fTlsDir);
	}

	private void readStore(InputStream in) throws Exception {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		NodeList clients = doc.getElementsByTagName("client");
		for (int i = 0; i < clients.getLength(); i++)
			fClientPasswords.add(((Element) clients.item(i)).getAttribute("password"));
		NodeList users = doc.getElementsByTagName("user");
		for (int i = 0; i < users.getLength(); i++) {
			Element u = (Element) users.item(i);
			User user = new User();
			user.userId = u.getAttribute("user_id");
			user.password = u.getAttribute("password");
			user.email = u.getAttribute("email");
			user.firstName = u.getAttribute("first_name");
			user.lastName = u.getAttribute("last_name");
			user.companyId = u.getAttribute("company_id");
			if (!u.getAttribute("roles").isEmpty())
				user.roles.addAll(Arrays.asList(u.getAttribute("roles").split(",")));
			fUsers.put(user.userId, user);
		}
	}

	// GET shows the sign-in form; POST signs in (or denies) and sends the browser back.
	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubHttp.params(exchange);
		String redirectUri = params.get("redirect_uri");
		if (empty(redirectUri) || empty(params.get("request_id")) || !"code".equals(params.get("response_type"))
				|| empty(params.get("client_id"))) {
			StubHttp.send(exchange, 400, "text/html; charset=utf-8",
					StubHttp.errorPage("The request needs request_id, redirect_uri, client_id and response_type=code."));
			return;
		}
		Map<String, String> request = new LinkedHashMap<String, String>();
		for (String name : Arrays.asList("request_id", "redirect_uri", "scope", "state", "response_type", "client_id"))
			if (params.containsKey(name))
				request.put(name, params.get(name));
		if (!exchange.getRequestMethod().equals("POST")) {
			StubHttp.send(exchange, 200, "text/html; charset=utf-8", StubHttp.signInPage("authorize", request, null, "user_id", "password"));
			return;
		}
		if ("deny".equals(params.get("action"))) {
			StubHttp.redirect(exchange, StubHttp.withQuery(redirectUri, "request_id", params.get("request_id"), "error", "access_denied"));
			return;
		}
		User user = fUsers.get(params.get("user_id"));
		if (user == null || !user.password.equals(params.get("password"))) {
			StubHttp.send(exchange, 200, "text/html; charset=utf-8", StubHttp.signInPage("authorize", request, "Wrong user or password", "user_id", "password"));
			return;
		}
		Grant grant = new Grant();
		grant.user = user;
		grant.clientId = params.get("client_id");
		grant.expiry = System.currentTimeMillis() + CODE_LIFETIME_MS;
		String code = StubHttp.newToken();
		fCodes.put(code, grant);
		StubHttp.redirect(exchange, StubHttp.withQuery(redirectUri, "request_id", params.get("request_id"), "code", code));
	}

	// The user of a code, once, for the client the code was issued to.
	private void validate(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			StubHttp.send(exchange, 405, "text/plain", "POST only");
			return;
		}
		JSONObject request;
		try {
			request = new JSONObject(StubHttp.body(exchange));
		} catch (JSONException e) {
			send(exchange, 400, new JSONObject().put("error", "invalid_request"));
			return;
		}
		if (!fClientPasswords.contains(request.optString("client_password"))) {
			send(exchange, 401, new JSONObject().put("error", "invalid_client"));
			return;
		}
		String code = request.optString("code", request.optString("token"));
		Grant grant = code.isEmpty() ? null : fCodes.remove(code);
		if (grant == null || grant.expiry < System.currentTimeMillis() || !grant.clientId.equals(request.optString("client_id"))) {
			send(exchange, 200, new JSONObject().put("error", "invalid_code"));
			return;
		}
		User user = grant.user;
		JSONObject reply = new JSONObject().put("user_id", user.userId);
		putIfSet(reply, "email", user.email);
		putIfSet(reply, "first_name", user.firstName);
		putIfSet(reply, "last_name", user.lastName);
		putIfSet(reply, "company_id", user.companyId);
		reply.put("roles", new JSONArray(user.roles));
		send(exchange, 200, reply);
	}

	private static void putIfSet(JSONObject json, String key, String value) {
		if (!empty(value))
			json.put(key, value);
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
		StubHttp.send(exchange, status, "application/json; charset=utf-8", json.toString());
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> settings = StubHttp.settings(args);
		InputStream store = settings.containsKey("store")
				? new FileInputStream(settings.get("store")) : SsoStub.class.getResourceAsStream("sso-store.xml");
		File tlsDir = settings.containsKey("tls_dir") ? new File(settings.get("tls_dir")) : StandInTls.defaultDir();
		SsoStub stub = new SsoStub(Integer.parseInt(settings.getOrDefault("port", "8102")), store, tlsDir);
		stub.start();
		System.out.println("Customer SSO stand-in listening on " + stub.getUrl() + "; web app trust store: "
				+ stub.getTrustStore() + " (password " + StandInTls.PASSWORD + ")");
	}
}
