package billing;

// Stands in for the payment-button generator the web app asks at rs.button_generator_url
// (POST item_name, item_number, amount, custom, debug, password). It answers the PayPal button form,
// a blank line, then the Amazon Payments button form, built from what it was sent, or one line
// "ERROR:<message>" when the password or a value is wrong. The buttons post to this stand-in's own
// /checkout/paypal and /checkout/amazon pages, which take no payment: the subscription stays unpaid.

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ButtonGenerator implements HttpHandler {

	public static final String PATH = "/buttons";
	private static final String CHECKOUT = "/checkout/";

	private final String fPassword;

	public ButtonGenerator(String password) {
		fPassword = password;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!exchange.getRequestMethod().equals("POST")) {
			BillingStub.send(exchange, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> form = BillingStub.parseForm(
				new String(BillingStub.readAll(exchange.getRequestBody()), StandardCharsets.US_ASCII), "UTF-8");
		if (path.equals(PATH)) {
			BillingStub.send(exchange, 200, "text/plain; charset=utf-8", buttons(form, base(exchange)));
		} else if (path.equals(CHECKOUT + "paypal") || path.equals(CHECKOUT + "amazon")) {
			BillingStub.send(exchange, 200, "text/html; charset=utf-8", checkout(path.substring(CHECKOUT.length()), form));
		} else {
			BillingStub.send(exchange, 404, "text/plain", "Not found");
		}
	}

	private static String base(HttpExchange exchange) {
		return "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
	}

	String buttons(Map<String, String> form, String base) {
		if (!fPassword.equals(form.get("password")))
			return "ERROR:wrong password\n";
		String itemName = form.get("item_name");
		String itemNumber = form.get("item_number");
		String custom = form.get("custom");
		if (empty(itemName) || empty(itemNumber) || empty(custom))
			return "ERROR:item_name, item_number and custom are required\n";
		BigDecimal amount;
		try {
			amount = new BigDecimal(form.get("amount")).setScale(2, RoundingMode.HALF_UP);
		} catch (RuntimeException e) {
			return "ERROR:bad amount " + form.get("amount") + "\n";
		}
		if (amount.signum() <= 0)
			return "ERROR:bad amount " + form.get("amount") + "\n";
		boolean sandbox = "true".equals(form.get("debug"));

		StringBuilder out = new StringBuilder();
		out.append("<form action=\"").append(base).append(CHECKOUT).append("paypal\" method=\"post\">\n");
		hidden(out, "cmd", "_xclick");
		hidden(out, "item_name", itemName);
		hidden(out, "item_number", itemNumber);
		hidden(out, "amount", amount.toPlainString());
		hidden(out, "currency_code", "USD");
		hidden(out, "custom", custom);
		hidden(out, "sandbox", String.valueOf(sandbox));
		out.append("<input type=\"submit\" value=\"Pay with PayPal\">\n");
		out.append("</form>\n");
		out.append("\n");
		out.append("<form action=\"").append(base).append(CHECKOUT).append("amazon\" method=\"post\">\n");
		hidden(out, "amount", "USD " + amount.toPlainString());
		hidden(out, "description", itemName);
		hidden(out, "referenceId", custom);
		hidden(out, "sandbox", String.valueOf(sandbox));
		out.append("<input type=\"submit\" value=\"Pay with Amazon\">\n");
		out.append("</form>\n");
		return out.toString();
	}

	// The page a button leads to: it names what would have been bought and takes no payment.
	private static String checkout(String processor, Map<String, String> form) {
		String item = form.containsKey("item_name") ? form.get("item_name") : form.get("description");
		String reference = form.containsKey("custom") ? form.get("custom") : form.get("referenceId");
		return "<html><body><p>" + escape(processor) + ": " + escape(item) + ", " + escape(form.get("amount"))
				+ ". No payment is taken here; subscription " + escape(reference) + " stays unpaid.</p></body></html>\n";
	}

	private static void hidden(StringBuilder out, String name, String value) {
		out.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(value)).append("\">\n");
	}

	private static boolean empty(String value) {
		return value == null || value.isEmpty();
	}

	private static String escape(String value) {
		if (value == null)
			return "";
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
