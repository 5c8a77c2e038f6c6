package webservices;

// Shared plumbing of the stand-ins in this module, each of which extends it: the server on
// 127.0.0.1, key=value settings, form and query parsing, request bodies, replies and escaping.

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

abstract class StubHttp {

	private static final SecureRandom RANDOM = new SecureRandom();

	private HttpServer fServer;

	interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	// Listens on 127.0.0.1 at the port (0 = any free port), over https with the context when it is
	// not null; each request gets a thread of its own once started.
	void listen(int port, SSLContext tls) throws IOException {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (tls == null) {
			fServer = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			fServer = https;
		}
		fServer.setExecutor(Executors.newCachedThreadPool());
	}

	public void start() {
		fServer.start();
	}

	public void stop() {
		fServer.stop(0);
		((ExecutorService) fServer.getExecutor()).shutdownNow();
	}

	public int getPort() {
		return fServer.getAddress().getPort();
	}

	// Serves the path with the handler; a failure in the handler answers 500 with its message.
	void route(String path, final Handler handler) {
		fServer.createContext(path, exchange -> {
			try {
				handler.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					send(exchange, 500, "text/plain; charset=utf-8", "stand-in failure: " + e);
				} catch (IOException | IllegalStateException ignored) {
					// the reply had already started
				}
			} finally {
				exchange.close();
			}
		});
	}

	// key=value program arguments.
	static Map<String, String> settings(String[] args) {
		Map<String, String> settings = new HashMap<String, String>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0)
				settings.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		return settings;
	}

	// The query string and, for a form POST, the body, decoded.
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestMethod().equals("POST"))
			params.putAll(parseForm(body(exchange)));
		return params;
	}

	static Map<String, String> parseForm(String encoded) throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (encoded == null)
			return map;
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			map.put(key, value);
		}
		return map;
	}

	static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	// Adds query parameters to a URL that may already have a query.
	static String withQuery(String url, String... namesAndValues) throws UnsupportedEncodingException {
		StringBuilder b = new StringBuilder(url);
		char separator = url.contains("?") ? '&' : '?';
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] == null)
				continue;
			b.append(separator).append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
			separator = '&';
		}
		return b.toString();
	}

	// A random, URL-safe one-time value.
	static String newToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder b = new StringBuilder();
		for (byte x : bytes)
			b.append(String.format("%02x", x));
		return b.toString();
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	// XML and HTML text and attribute escaping.
	static String escape(String s) {
		if (s == null)
			return "";
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	// A sign-in page: the hidden fields carry the request on, then the given inputs and Allow/Deny.
	static String signInPage(String action, Map<String, String> hidden, String message, String... inputs) {
		StringBuilder b = new StringBuilder("<!DOCTYPE HTML>\n<html><head><title>Sign in</title></head><body>");
		if (message != null)
			b.append("<p style=\"color: red;\">").append(escape(message)).append("</p>");
		b.append("<form method=\"post\" action=\"").append(escape(action)).append("\">");
		for (Map.Entry<String, String> field : hidden.entrySet())
			b.append("<input type=\"hidden\" name=\"").append(escape(field.getKey()))
				.append("\" value=\"").append(escape(field.getValue())).append("\">");
		for (String input : inputs)
			b.append("<p>").append(escape(input)).append(" <input name=\"").append(escape(input)).append("\"")
				.append(input.equals("password") ? " type=\"password\"" : "").append("></p>");
		b.append("<p><button name=\"action\" value=\"allow\">Allow</button> <button name=\"action\" value=\"deny\">Deny</button></p>")
			.append("</form></body></html>\n");
		return b.toString();
	}

	static String errorPage(String message) {
		return "<!DOCTYPE HTML>\n<html><head><title>Error</title></head><body><p>" + escape(message) + "</p></body></html>\n";
	}

	// One line of comma separated values, each optionally in double quotes with "" for a quote.
	static List<String> splitCSV(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}

	// Every value double-quoted, quotes doubled, null as empty.
	static String joinCSV(List<String> values) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0)
				b.append(',');
			String v = values.get(i);
			b.append('"').append(v == null ? "" : v.replace("\"", "\"\"")).append('"');
		}
		return b.toString();
	}
}
