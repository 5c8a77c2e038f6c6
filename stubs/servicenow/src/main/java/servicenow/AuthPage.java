package servicenow;

// Stands in for the auth UI page of a ServiceNow instance (ealyt_auth.do): the user signs in with
// an instance account and the browser goes back to sysparm_redirect_uri with a one-time code,
// which the validate_auth_code call later exchanges for the user.

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AuthPage {

	private static final long CODE_LIFETIME_MS = 5 * 60 * 1000L;

	private final TableStore fStore;
	private final SecureRandom fRandom = new SecureRandom();
	private final Map<String, Object[]> fCodes = new ConcurrentHashMap<String, Object[]>(); // code -> {user sys_id, expiry}

	AuthPage(TableStore store) {
		fStore = store;
	}

	static class Reply {
		int status;
		String location; // for a redirect
		String html;
	}

	// GET shows the sign-in form; POST signs in (or denies) and redirects with a code (or an error).
	Reply handle(String method, String query, String form) throws IOException {
		Map<String, String> params = parse(query);
		if (method.equals("POST"))
			params.putAll(parse(form));
		Reply reply = new Reply();
		String redirect = params.get("sysparm_redirect_uri");
		if (TableStore.empty(redirect) || !"code".equals(params.get("sysparm_response_type"))) {
			reply.status = 400;
			reply.html = page("<p>The request needs sysparm_redirect_uri and sysparm_response_type=code.</p>");
			return reply;
		}
		if (!method.equals("POST")) {
			reply.status = 200;
			reply.html = form(params, null);
			return reply;
		}
		String separator = redirect.contains("?") ? "&" : "?";
		if ("deny".equals(params.get("action"))) {
			reply.status = 302;
			reply.location = redirect + separator + "error=access_denied";
			return reply;
		}
		Map<String, String> user = signIn(params.get("user_name"), params.get("user_password"));
		if (user == null) {
			reply.status = 200;
			reply.html = form(params, "User name or password invalid");
			return reply;
		}
		String code = newCode();
		fCodes.put(code, new Object[] {user.get("sys_id"), System.currentTimeMillis() + CODE_LIFETIME_MS});
		reply.status = 302;
		reply.location = redirect + separator + "code=" + URLEncoder.encode(code, "UTF-8");
		return reply;
	}

	// The user a code was issued to, once; null for an unknown, used or expired code.
	String redeem(String code) {
		Object[] entry = (code == null) ? null : fCodes.remove(code);
		if (entry == null || (Long) entry[1] < System.currentTimeMillis())
			return null;
		return (String) entry[0];
	}

	// An active sys_user with this user name and password, or null.
	Map<String, String> signIn(String userName, String password) {
		if (TableStore.empty(userName) || password == null)
			return null;
		synchronized (fStore) {
			for (Map<String, String> user : fStore.scan(fStore.table("sys_user")))
				if (userName.equals(user.get("user_name")) && password.equals(user.get("password")) && QueryOperation.isTrue(user.get("active")))
					return user;
		}
		return null;
	}

	private String newCode() {
		byte[] bytes = new byte[16];
		fRandom.nextBytes(bytes);
		StringBuilder b = new StringBuilder();
		for (byte x : bytes)
			b.append(String.format("%02x", x));
		return b.toString();
	}

	private static String form(Map<String, String> params, String message) {
		StringBuilder b = new StringBuilder();
		if (message != null)
			b.append("<p style=\"color: red;\">").append(SoapService.escape(message)).append("</p>");
		b.append("<form method=\"post\" action=\"ealyt_auth.do\">");
		for (Map.Entry<String, String> p : params.entrySet())
			if (p.getKey().startsWith("sysparm_"))
				b.append("<input type=\"hidden\" name=\"").append(SoapService.escape(p.getKey()))
					.append("\" value=\"").append(SoapService.escape(p.getValue())).append("\">");
		b.append("<p>User name <input name=\"user_name\"></p>")
			.append("<p>Password <input type=\"password\" name=\"user_password\"></p>")
			.append("<p><button name=\"action\" value=\"allow\">Allow</button> <button name=\"action\" value=\"deny\">Deny</button></p>")
			.append("</form>");
		return page(b.toString());
	}

	private static String page(String body) {
		return "<!DOCTYPE HTML>\n<html><head><title>Sign in</title></head><body>" + body + "</body></html>\n";
	}

	static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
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
}
