/*
 * Everything is held in memory: accounts and the client come from the store read once at start,
 * and codes and tokens are lost when the process stops, so a restart drops every sign-in that
 * Google would keep.
 */
package webservices;

// Stands in for Google as the web app reaches it (as.GoogleAPI): the OAuth 2.0 authorization page
// /o/oauth2/auth (a sign-in form that sends the browser back to redirect_uri with a code and the
// state), the token endpoint /o/oauth2/token, userinfo /oauth2/v3/userinfo, and the spreadsheet
// Atom feeds the gdata client reads: /feeds/spreadsheets/private/full, and the worksheets and cells
// feeds its entries link to. Accounts, their spreadsheets and the registered client come from the
// store (google-store.xml).
// Settings (key=value arguments): port (default 8101, 0 = any free port) and store (a store XML
// file; default the bundled google-store.xml).

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

public class GoogleStub extends StubHttp {

	static final String SPREADSHEETS_SCOPE = "https://www.googleapis.com/auth/spreadsheets";
	private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
	private static final int TOKEN_LIFETIME_S = 3600;
	private static final String ATOM = "application/atom+xml; charset=UTF-8";
	private static final String GS = "http://schemas.google.com/spreadsheets/2006";

	private static class User {
		String id, email, password, givenName, familyName;
		List<Spreadsheet> spreadsheets = new ArrayList<Spreadsheet>();
	}

	private static class Spreadsheet {
		String key, title;
		List<Worksheet> worksheets = new ArrayList<Worksheet>();
	}

	private static class Worksheet {
		String id, title;
		int rowCount, colCount;
		List<List<String>> rows = new ArrayList<List<String>>();
	}

	// What a code or an access token was issued for.
	private static class Grant {
		User user;
		String scope, clientId, redirectUri;
		long expiry;
	}

	private final Map<String, String> fClients = new LinkedHashMap<String, String>(); // client id -> secret
	private final Map<String, User> fUsers = new LinkedHashMap<String, User>(); // by email
	private final Map<String, Grant> fCodes = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> fTokens = new ConcurrentHashMap<String, Grant>();
	/**
	 * Every feed and entry gives this one start-up time as updated. Google instead gives each
	 * spreadsheet, worksheet and cell its own last change.
	 */
	private final String fUpdated;

	public GoogleStub(int port, InputStream store) throws Exception {
		readStore(store);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		fUpdated = format.format(new Date());
		listen(port, null);
		route("/o/oauth2/auth", this::authorize);
		route("/o/oauth2/token", this::token);
		route("/oauth2/v3/userinfo", this::userinfo);
		route("/feeds/", this::feed);
	}

	// A stand-in with the bundled store.
	public GoogleStub(int port) throws Exception {
		this(port, GoogleStub.class.getResourceAsStream("google-store.xml"));
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	private void readStore(InputStream in) throws Exception {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		NodeList clients = doc.getElementsByTagName("client");
		for (int i = 0; i < clients.getLength(); i++) {
			Element client = (Element) clients.item(i);
			fClients.put(client.getAttribute("id"), client.getAttribute("secret"));
		}
		NodeList users = doc.getElementsByTagName("user");
		for (int i = 0; i < users.getLength(); i++) {
			Element u = (Element) users.item(i);
			User user = new User();
			user.id = u.getAttribute("id");
			user.email = u.getAttribute("email");
			user.password = u.getAttribute("password");
			user.givenName = u.getAttribute("given_name");
			user.familyName = u.getAttribute("family_name");
			NodeList sheets = u.getElementsByTagName("spreadsheet");
			for (int j = 0; j < sheets.getLength(); j++) {
				Element s = (Element) sheets.item(j);
				Spreadsheet sheet = new Spreadsheet();
				sheet.key = s.getAttribute("key");
				sheet.title = s.getAttribute("title");
				NodeList worksheets = s.getElementsByTagName("worksheet");
				for (int k = 0; k < worksheets.getLength(); k++) {
					Element w = (Element) worksheets.item(k);
					Worksheet worksheet = new Worksheet();
					worksheet.id = w.getAttribute("id");
					worksheet.title = w.getAttribute("title");
					for (String line : w.getTextContent().split("\n"))
						if (!line.trim().isEmpty())
							worksheet.rows.add(StubHttp.splitCSV(line.trim()));
					int cols = 0;
					for (List<String> row : worksheet.rows)
						cols = Math.max(cols, row.size());
					worksheet.rowCount = Math.max(worksheet.rows.size(), Integer.parseInt(w.getAttribute("rows")));
					worksheet.colCount = Math.max(cols, Integer.parseInt(w.getAttribute("cols")));
					sheet.worksheets.add(worksheet);
				}
				user.spreadsheets.add(sheet);
			}
			fUsers.put(user.email, user);
		}
	}

	// GET shows the sign-in form; POST signs in (or denies) and sends the browser back.
	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubHttp.params(exchange);
		String redirectUri = params.get("redirect_uri");
		if (!fClients.containsKey(params.get("client_id"))) {
			StubHttp.send(exchange, 401, "text/html; charset=utf-8", StubHttp.errorPage("Error: invalid_client. The OAuth client was not found."));
			return;
		}
		// A known client may use any redirect_uri here. Google answers redirect_uri_mismatch when
		// the URI is not one registered for that client.
		if (empty(redirectUri) || !"code".equals(params.get("response_type")) || empty(params.get("scope"))) {
			StubHttp.send(exchange, 400, "text/html; charset=utf-8", StubHttp.errorPage("Error: invalid_request. Required: redirect_uri, response_type=code and scope."));
			return;
		}
		Map<String, String> request = new LinkedHashMap<String, String>();
		// approval_prompt and access_type only ride along in the sign-in form and change nothing,
		// so access_type=offline earns no refresh token, unlike Google.
		for (String name : Arrays.asList("client_id", "redirect_uri", "response_type", "scope", "state", "approval_prompt", "access_type"))
			if (params.containsKey(name))
				request.put(name, params.get(name));
		if (!exchange.getRequestMethod().equals("POST")) {
			StubHttp.send(exchange, 200, "text/html; charset=utf-8", StubHttp.signInPage("auth", request, null, "email", "password"));
			return;
		}
		if ("deny".equals(params.get("action"))) {
			StubHttp.redirect(exchange, StubHttp.withQuery(redirectUri, "error", "access_denied", "state", params.get("state")));
			return;
		}
		User user = fUsers.get(params.get("email"));
		if (user == null || !user.password.equals(params.get("password"))) {
			StubHttp.send(exchange, 200, "text/html; charset=utf-8", StubHttp.signInPage("auth", request, "Wrong email or password", "email", "password"));
			return;
		}
		Grant grant = new Grant();
		grant.user = user;
		grant.scope = params.get("scope");
		grant.clientId = params.get("client_id");
		grant.redirectUri = redirectUri;
		grant.expiry = System.currentTimeMillis() + CODE_LIFETIME_MS;
		String code = StubHttp.newToken();
		fCodes.put(code, grant);
		StubHttp.redirect(exchange, StubHttp.withQuery(redirectUri, "state", params.get("state"), "code", code));
	}

	// Exchanges a code for an access token, once.
	private void token(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			StubHttp.send(exchange, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> form = StubHttp.params(exchange);
		String clientId = form.get("client_id");
		if (!fClients.containsKey(clientId) || !fClients.get(clientId).equals(form.get("client_secret"))) {
			sendJson(exchange, 401, new JSONObject().put("error", "invalid_client"));
			return;
		}
		// Only the authorization_code grant is taken, so a refresh_token request gets
		// unsupported_grant_type here, where Google would issue a new access token. No reply
		// carries a refresh_token either.
		if (!"authorization_code".equals(form.get("grant_type"))) {
			sendJson(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
			return;
		}
		String code = form.get("code");
		Grant grant = code == null ? null : fCodes.remove(code);
		if (grant == null || grant.expiry < System.currentTimeMillis() || !grant.clientId.equals(clientId)
				|| !grant.redirectUri.equals(form.get("redirect_uri"))) {
			sendJson(exchange, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Bad code, client or redirect_uri"));
			return;
		}
		Grant token = new Grant();
		token.user = grant.user;
		token.scope = grant.scope;
		token.clientId = clientId;
		token.expiry = System.currentTimeMillis() + TOKEN_LIFETIME_S * 1000L;
		String accessToken = "ya29." + StubHttp.newToken();
		fTokens.put(accessToken, token);
		sendJson(exchange, 200, new JSONObject().put("access_token", accessToken).put("expires_in", TOKEN_LIFETIME_S)
				.put("scope", grant.scope).put("token_type", "Bearer"));
	}

	// The signed-in user of a token granted with the email or profile scope.
	private void userinfo(HttpExchange exchange) throws IOException {
		Grant grant = validToken(StubHttp.params(exchange).get("access_token"));
		if (grant == null || !(hasScope(grant, "email") || hasScope(grant, "https://www.googleapis.com/auth/userinfo.profile"))) {
			sendJson(exchange, 401, new JSONObject().put("error", "invalid_request").put("error_description", "Invalid Credentials"));
			return;
		}
		User user = grant.user;
		sendJson(exchange, 200, new JSONObject().put("sub", user.id).put("name", user.givenName + " " + user.familyName)
				.put("given_name", user.givenName).put("family_name", user.familyName)
				.put("email", user.email).put("email_verified", true));
	}

	// /feeds/spreadsheets/private/full, /feeds/worksheets/<key>/private/full and
	// /feeds/cells/<key>/<worksheet>/private/full[?min-row=&max-row=&min-col=&max-col=].
	private void feed(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Grant grant = authorization != null && authorization.startsWith("Bearer ")
				? validToken(authorization.substring(7).trim()) : null;
		if (grant == null || !hasScope(grant, SPREADSHEETS_SCOPE)) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
			StubHttp.send(exchange, 401, "text/html; charset=UTF-8", StubHttp.errorPage("Token invalid - Invalid token: Cannot parse referred token string"));
			return;
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/feeds";
		String[] path = exchange.getRequestURI().getPath().substring("/feeds/".length()).split("/");
		User user = grant.user;
		// Only the private/full projection of each feed is served; any other visibility or
		// projection falls through to 404. The same read-only answer goes to every HTTP method,
		// while Google's feeds also took PUT, POST and DELETE to change cells and worksheets.
		if (path.length == 3 && path[0].equals("spreadsheets") && path[1].equals("private") && path[2].equals("full")) {
			StubHttp.send(exchange, 200, ATOM, spreadsheetsFeed(base, user));
			return;
		}
		if (path.length == 4 && path[0].equals("worksheets") && path[2].equals("private") && path[3].equals("full")) {
			Spreadsheet sheet = findSpreadsheet(user, path[1]);
			if (sheet != null) {
				StubHttp.send(exchange, 200, ATOM, worksheetsFeed(base, sheet));
				return;
			}
		}
		if (path.length == 5 && path[0].equals("cells") && path[3].equals("private") && path[4].equals("full")) {
			Spreadsheet sheet = findSpreadsheet(user, path[1]);
			Worksheet worksheet = sheet == null ? null : findWorksheet(sheet, path[2]);
			if (worksheet != null) {
				Map<String, String> query = StubHttp.parseForm(exchange.getRequestURI().getRawQuery());
				StubHttp.send(exchange, 200, ATOM, cellsFeed(base, sheet, worksheet, query));
				return;
			}
		}
		StubHttp.send(exchange, 404, "text/html; charset=UTF-8", StubHttp.errorPage("Not found"));
	}

	private String spreadsheetsFeed(String base, User user) {
		String self = base + "/spreadsheets/private/full";
		StringBuilder b = feedStart(self, "Available Spreadsheets - " + user.email, user.spreadsheets.size());
		for (Spreadsheet sheet : user.spreadsheets) {
			String id = self + "/" + sheet.key;
			String worksheets = base + "/worksheets/" + sheet.key + "/private/full";
			b.append("<entry><id>").append(StubHttp.escape(id)).append("</id><updated>").append(fUpdated).append("</updated>")
				.append("<category scheme='http://schemas.google.com/spreadsheets/2006' term='http://schemas.google.com/spreadsheets/2006#spreadsheet'/>")
				.append("<title type='text'>").append(StubHttp.escape(sheet.title)).append("</title>")
				.append("<content type='application/atom+xml;type=feed' src='").append(StubHttp.escape(worksheets)).append("'/>")
				.append(link(GS + "#worksheetsfeed", worksheets))
				.append(link("self", id))
				.append("<author><name>").append(StubHttp.escape(user.givenName + " " + user.familyName)).append("</name><email>")
				.append(StubHttp.escape(user.email)).append("</email></author></entry>");
		}
		return b.append("</feed>").toString();
	}

	private String worksheetsFeed(String base, Spreadsheet sheet) {
		String self = base + "/worksheets/" + sheet.key + "/private/full";
		StringBuilder b = feedStart(self, sheet.title, sheet.worksheets.size());
		for (Worksheet worksheet : sheet.worksheets) {
			String id = self + "/" + worksheet.id;
			b.append("<entry><id>").append(StubHttp.escape(id)).append("</id><updated>").append(fUpdated).append("</updated>")
				.append("<category scheme='http://schemas.google.com/spreadsheets/2006' term='http://schemas.google.com/spreadsheets/2006#worksheet'/>")
				.append("<title type='text'>").append(StubHttp.escape(worksheet.title)).append("</title>")
				.append("<content type='text'>").append(StubHttp.escape(worksheet.title)).append("</content>")
				.append(link(GS + "#cellsfeed", base + "/cells/" + sheet.key + "/" + worksheet.id + "/private/full"))
				.append(link("self", id))
				.append("<gs:rowCount>").append(worksheet.rowCount).append("</gs:rowCount>")
				.append("<gs:colCount>").append(worksheet.colCount).append("</gs:colCount></entry>");
		}
		return b.append("</feed>").toString();
	}

	// The filled cells of the range, row by row; empty cells have no entry, as in Google's feed.
	private String cellsFeed(String base, Spreadsheet sheet, Worksheet worksheet, Map<String, String> query) {
		String self = base + "/cells/" + sheet.key + "/" + worksheet.id + "/private/full";
		// Only min-row, max-row, min-col and max-col are read; return-empty, start-index and
		// max-results are ignored. As a result, empty cells never appear and all entries come in
		// one page, whereas Google honours those parameters.
		int minRow = bound(query.get("min-row"), 1);
		int maxRow = Math.min(bound(query.get("max-row"), worksheet.rowCount), worksheet.rowCount);
		int minCol = bound(query.get("min-col"), 1);
		int maxCol = Math.min(bound(query.get("max-col"), worksheet.colCount), worksheet.colCount);
		StringBuilder entries = new StringBuilder();
		int count = 0;
		for (int r = minRow; r <= maxRow && r <= worksheet.rows.size(); r++) {
			List<String> row = worksheet.rows.get(r - 1);
			for (int c = minCol; c <= maxCol && c <= row.size(); c++) {
				String value = row.get(c - 1);
				if (value.isEmpty())
					continue;
				String id = self + "/R" + r + "C" + c;
				entries.append("<entry><id>").append(StubHttp.escape(id)).append("</id><updated>").append(fUpdated).append("</updated>")
					.append("<category scheme='http://schemas.google.com/spreadsheets/2006' term='http://schemas.google.com/spreadsheets/2006#cell'/>")
					.append("<title type='text'>").append(columnLetters(c)).append(r).append("</title>")
					.append("<content type='text'>").append(StubHttp.escape(value)).append("</content>")
					.append(link("self", id))
					.append("<gs:cell row='").append(r).append("' col='").append(c).append("' inputValue='")
					.append(StubHttp.escape(value)).append("'>").append(StubHttp.escape(value)).append("</gs:cell></entry>");
				count++;
			}
		}
		StringBuilder b = feedStart(self, worksheet.title, count);
		b.append("<gs:rowCount>").append(worksheet.rowCount).append("</gs:rowCount>")
			.append("<gs:colCount>").append(worksheet.colCount).append("</gs:colCount>");
		return b.append(entries).append("</feed>").toString();
	}

	private StringBuilder feedStart(String self, String title, int total) {
		StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>")
			.append("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearchrss/1.0/' xmlns:gs='")
			.append(GS).append("'><id>").append(StubHttp.escape(self)).append("</id><updated>").append(fUpdated).append("</updated>")
			.append("<title type='text'>").append(StubHttp.escape(title)).append("</title>")
			.append("<link rel='http://schemas.google.com/g/2005#feed' type='application/atom+xml' href='").append(StubHttp.escape(self)).append("'/>")
			.append(link("self", self))
			.append("<openSearch:totalResults>").append(total).append("</openSearch:totalResults>")
			.append("<openSearch:startIndex>1</openSearch:startIndex>");
		return b;
	}

	private static String link(String rel, String href) {
		return "<link rel='" + StubHttp.escape(rel) + "' type='application/atom+xml' href='" + StubHttp.escape(href) + "'/>";
	}

	private static String columnLetters(int col) {
		String letters = "";
		for (int c = col; c > 0; c = (c - 1) / 26)
			letters = (char) ('A' + (c - 1) % 26) + letters;
		return letters;
	}

	private static int bound(String value, int otherwise) {
		return empty(value) ? otherwise : Integer.parseInt(value);
	}

	private Grant validToken(String token) {
		Grant grant = token == null ? null : fTokens.get(token);
		return grant == null || grant.expiry < System.currentTimeMillis() ? null : grant;
	}

	private static boolean hasScope(Grant grant, String scope) {
		return Arrays.asList(grant.scope.split(" ")).contains(scope);
	}

	private static Spreadsheet findSpreadsheet(User user, String key) {
		for (Spreadsheet sheet : user.spreadsheets)
			if (sheet.key.equals(key))
				return sheet;
		return null;
	}

	private static Worksheet findWorksheet(Spreadsheet sheet, String id) {
		for (Worksheet worksheet : sheet.worksheets)
			if (worksheet.id.equals(id))
				return worksheet;
		return null;
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
		StubHttp.send(exchange, status, "application/json; charset=utf-8", json.toString());
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> settings = StubHttp.settings(args);
		InputStream store = settings.containsKey("store")
				? new FileInputStream(settings.get("store")) : GoogleStub.class.getResourceAsStream("google-store.xml");
		GoogleStub stub = new GoogleStub(Integer.parseInt(settings.getOrDefault("port", "8101")), store);
		stub.start();
		System.out.println("Google stand-in listening on " + stub.getUrl());
	}
}
