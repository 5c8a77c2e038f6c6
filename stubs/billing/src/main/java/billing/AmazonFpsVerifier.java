package billing;

// Stands in for Amazon FPS VerifySignature, https://fps.amazonaws.com/ (and fps.sandbox.amazonaws.com):
// ?Action=VerifySignature&UrlEndPoint=<IPN address>&HttpParameters=<the notification, form-encoded>
// &Version=2008-09-17. It answers a VerifySignatureResponse whose VerificationStatus is Failure: no
// notification is taken as signed by Amazon. A missing or wrong parameter gets an FPS error response
// (HTTP 400). (Tests may subclass it and override signedByAmazon to have one answered Success.)

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class AmazonFpsVerifier implements HttpHandler {

	private static final String VERSION = "2008-09-17";
	private static final String NAMESPACE = "http://fps.amazonaws.com/doc/" + VERSION + "/";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(BillingStub.readAll(exchange.getRequestBody()), StandardCharsets.US_ASCII);
		Map<String, String> request = BillingStub.parseForm(query, "UTF-8");
		request.putAll(BillingStub.parseForm(body, "UTF-8"));
		String requestId = UUID.randomUUID().toString();

		String action = request.get("Action");
		if (action == null) {
			error(exchange, "MissingAction", "Action is required", requestId);
			return;
		}
		if (!action.equals("VerifySignature")) {
			error(exchange, "InvalidAction", "Action " + action + " is not valid", requestId);
			return;
		}
		for (String name : new String[] {"UrlEndPoint", "HttpParameters", "Version"}) {
			if (request.get(name) == null || request.get(name).isEmpty()) {
				error(exchange, "MissingParameter", name + " is required", requestId);
				return;
			}
		}
		if (!request.get("Version").equals(VERSION)) {
			error(exchange, "InvalidParameterValue", "Version " + request.get("Version") + " is not valid", requestId);
			return;
		}
		Map<String, String> parameters = BillingStub.parseForm(request.get("HttpParameters"), "UTF-8");
		String status = signedByAmazon(request.get("UrlEndPoint"), parameters) ? "Success" : "Failure";
		BillingStub.send(exchange, 200, "text/xml; charset=utf-8",
				"<?xml version=\"1.0\"?>\n<VerifySignatureResponse xmlns=\"" + NAMESPACE + "\">"
				+ "<VerifySignatureResult><VerificationStatus>" + status + "</VerificationStatus></VerifySignatureResult>"
				+ "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata>"
				+ "</VerifySignatureResponse>\n");
	}

	// Whether the notification sent to the end point carries Amazon's signature: never, here.
	protected boolean signedByAmazon(String urlEndPoint, Map<String, String> parameters) {
		return false;
	}

	private static void error(HttpExchange exchange, String code, String message, String requestId) throws IOException {
		BillingStub.send(exchange, 400, "text/xml; charset=utf-8",
				"<?xml version=\"1.0\"?>\n<Response><Errors><Error><Code>" + code + "</Code><Message>"
				+ message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error></Errors><RequestID>" + requestId + "</RequestID></Response>\n");
	}
}
