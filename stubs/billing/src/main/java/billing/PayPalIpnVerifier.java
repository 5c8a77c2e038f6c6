package billing;

// Stands in for PayPal's IPN verification, POST https://www.paypal.com/cgi-bin/webscr (and the sandbox
// www.sandbox.paypal.com): the body is cmd=_notify-validate followed by the notification's own
// parameters, form-encoded in windows-1252. It answers INVALID: no notification is taken as sent by
// PayPal. (Tests may subclass it and override sentByPayPal to have one answered VERIFIED.)

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class PayPalIpnVerifier implements HttpHandler {

	private static final String COMMAND = "_notify-validate";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			BillingStub.send(exchange, 405, "text/plain", "POST only");
			return;
		}
		String body = new String(BillingStub.readAll(exchange.getRequestBody()), StandardCharsets.US_ASCII);
		Map<String, String> form = BillingStub.parseForm(body, "windows-1252");
		Iterator<Map.Entry<String, String>> fields = form.entrySet().iterator();
		if (!fields.hasNext()) {
			BillingStub.send(exchange, 400, "text/plain", "empty request");
			return;
		}
		Map.Entry<String, String> first = fields.next();
		if (!first.getKey().equals("cmd") || !first.getValue().equals(COMMAND)) {
			BillingStub.send(exchange, 400, "text/plain", "cmd=" + COMMAND + " expected first");
			return;
		}
		Map<String, String> ipn = new LinkedHashMap<String, String>();
		while (fields.hasNext()) {
			Map.Entry<String, String> field = fields.next();
			ipn.put(field.getKey(), field.getValue());
		}
		BillingStub.send(exchange, 200, "text/plain; charset=windows-1252",
				!ipn.isEmpty() && sentByPayPal(ipn) ? "VERIFIED" : "INVALID");
	}

	// Whether the notification (its parameters without cmd) came from PayPal: never, here.
	protected boolean sentByPayPal(Map<String, String> ipn) {
		return false;
	}
}
