package billing;

// Stands in for the AWS Marketplace Metering Service (https://metering.marketplace.us-east-1.amazonaws.com,
// operation ResolveCustomer) and Entitlement Service (https://entitlement.marketplace.us-east-1.amazonaws.com,
// operation GetEntitlements) as the AWS SDK for Java 1.12 calls them: POST /, JSON 1.1 protocol, the
// operation in X-Amz-Target, signed with SigV4 for service aws-marketplace. ResolveCustomer answers
// InvalidTokenException for every registration token and GetEntitlements answers no entitlements; a
// malformed request gets the service's error for it. (Tests may subclass it and override resolve or
// entitlements to have a token resolved or a customer entitled.)

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class AwsMarketplace implements HttpHandler {

	private static final String JSON_TYPE = "application/x-amz-json-1.1";
	private static final String RESOLVE_CUSTOMER = "AWSMPMeteringService.ResolveCustomer";
	private static final String GET_ENTITLEMENTS = "AWSMPEntitlementService.GetEntitlements";
	private static final String REGION = "us-east-1";
	private static final String SERVICE = "aws-marketplace";
	private static final Pattern CREDENTIAL = Pattern.compile(
			"AWS4-HMAC-SHA256 Credential=[^/]*/\\d{8}/([^/]+)/([^/]+)/aws4_request, SignedHeaders=[^,]+, Signature=[0-9a-f]{64}");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String requestId = UUID.randomUUID().toString();
		exchange.getResponseHeaders().set("x-amzn-RequestId", requestId);
		String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = BillingStub.readAll(exchange.getRequestBody());

		if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/")) {
			error(exchange, 404, "UnknownOperationException", null);
			return;
		}
		if (authorization == null) {
			error(exchange, 400, "MissingAuthenticationTokenException", "Missing Authentication Token");
			return;
		}
		Matcher credential = CREDENTIAL.matcher(authorization);
		if (!credential.lookingAt()) {
			error(exchange, 400, "IncompleteSignatureException", "Authorization header is not a complete AWS4 signature");
			return;
		}
		if (!credential.group(1).equals(REGION) || !credential.group(2).equals(SERVICE)) {
			error(exchange, 403, "InvalidSignatureException",
					"Credential should be scoped to a valid region and to the service " + SERVICE);
			return;
		}
		if (contentType == null || !contentType.startsWith(JSON_TYPE)) {
			error(exchange, 400, "SerializationException", "Content-Type " + JSON_TYPE + " expected");
			return;
		}
		JSONObject input;
		try {
			input = new JSONObject(new String(body, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			error(exchange, 400, "SerializationException", "Body is not a JSON object");
			return;
		}

		if (RESOLVE_CUSTOMER.equals(target)) {
			String token = input.optString("RegistrationToken", "");
			if (token.isEmpty()) {
				error(exchange, 400, "InvalidTokenException", "RegistrationToken is required");
				return;
			}
			JSONObject customer = resolve(token);
			if (customer == null) {
				error(exchange, 400, "InvalidTokenException", "Registration token is invalid");
				return;
			}
			send(exchange, 200, customer);
		} else if (GET_ENTITLEMENTS.equals(target)) {
			String productCode = input.optString("ProductCode", "");
			if (productCode.isEmpty()) {
				error(exchange, 400, "InvalidParameterException", "ProductCode is required");
				return;
			}
			JSONObject filter = input.optJSONObject("Filter");
			if (filter == null)
				filter = new JSONObject();
			for (String name : filter.keySet()) {
				if (!name.equals("CUSTOMER_IDENTIFIER") && !name.equals("DIMENSION")) {
					error(exchange, 400, "InvalidParameterException", "Filter " + name + " is not valid");
					return;
				}
				if (filter.optJSONArray(name) == null) {
					error(exchange, 400, "InvalidParameterException", "Filter " + name + " takes a list of values");
					return;
				}
			}
			send(exchange, 200, new JSONObject().put("Entitlements", entitlements(productCode, filter)));
		} else {
			error(exchange, 400, "UnknownOperationException", null);
		}
	}

	// The customer a registration token stands for, as {"CustomerIdentifier", "ProductCode",
	// "CustomerAWSAccountId"}, or null when the token is not valid: never valid, here.
	protected JSONObject resolve(String token) {
		return null;
	}

	// The product's entitlements the filter selects (CUSTOMER_IDENTIFIER and DIMENSION lists), each as
	// {"CustomerIdentifier", "Dimension", "ProductCode", "Value": {"IntegerValue"}, "ExpirationDate" (epoch
	// seconds)}: none, here.
	protected JSONArray entitlements(String productCode, JSONObject filter) {
		return new JSONArray();
	}

	private static void error(HttpExchange exchange, int status, String type, String message) throws IOException {
		exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
		JSONObject error = new JSONObject().put("__type", type);
		if (message != null)
			error.put("message", message);
		send(exchange, status, error);
	}

	private static void send(HttpExchange exchange, int status, JSONObject output) throws IOException {
		BillingStub.send(exchange, status, JSON_TYPE, output.toString());
	}
}
