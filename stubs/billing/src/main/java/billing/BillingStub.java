package billing;

// Starts the billing and marketplace stand-ins, one local HTTP server each, in place of:
// the payment-button generator (rs.button_generator_url), PayPal's IPN verification
// (www.paypal.com/cgi-bin/webscr), Amazon FPS VerifySignature (fps.amazonaws.com) and AWS Marketplace
// metering and entitlement (metering.marketplace / entitlement.marketplace .us-east-1.amazonaws.com).
// All of them answer unpaid / not entitled.
// Settings (key=value arguments): buttons_port (default 8095), paypal_port (8096), fps_port (8097),
// aws_port (8098) (0 = any free port) and button_password (the password the button generator
// accepts, default empty, as rs.button_generator_password is by default).

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BillingStub {

	// Serves the handler at the path on 127.0.0.1:port (0 = any free port) and starts the server.
	public static HttpServer serve(int port, String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			try {
				handler.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// Name/value pairs of a form-encoded string in the given charset, in order.
	static Map<String, String> parseForm(String form, String charset) throws UnsupportedEncodingException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty())
			return values;
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
			values.put(name, value);
		}
		return values;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> settings = new HashMap<String, String>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0)
				settings.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		HttpServer buttons = serve(Integer.parseInt(settings.getOrDefault("buttons_port", "8095")), "/",
				new ButtonGenerator(settings.getOrDefault("button_password", "")));
		HttpServer paypal = serve(Integer.parseInt(settings.getOrDefault("paypal_port", "8096")), "/cgi-bin/webscr",
				new PayPalIpnVerifier());
		HttpServer fps = serve(Integer.parseInt(settings.getOrDefault("fps_port", "8097")), "/", new AmazonFpsVerifier());
		HttpServer aws = serve(Integer.parseInt(settings.getOrDefault("aws_port", "8098")), "/", new AwsMarketplace());
		System.out.println("Button generator stand-in:   rs.button_generator_url=" + url(buttons, ButtonGenerator.PATH));
		System.out.println("PayPal IPN verify stand-in:  " + url(paypal, "/cgi-bin/webscr"));
		System.out.println("Amazon FPS stand-in:         " + url(fps, "/"));
		System.out.println("AWS Marketplace stand-in:    " + url(aws, ""));
	}
}
