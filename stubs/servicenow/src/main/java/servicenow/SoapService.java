package servicenow;

// Stands in for the scripted SOAP web service a ServiceNow instance offers at
// /ExploreWebService.do?SOAP: reads the <m:execute> request and answers get_version, get_tables,
// get_fields, query and call from the table store.

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class SoapService {

	private final TableStore fStore;
	private final String fVersion;
	private final AuthPage fAuthPage;

	SoapService(TableStore store, String version, AuthPage authPage) {
		fStore = store;
		fVersion = version;
		fAuthPage = authPage;
	}

	// Answers one request posted by the given (already authenticated) user.
	String handle(String body, Map<String, String> user) {
		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
			.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><executeResponse>");
		if (fVersion != null)
			out.append("<version date=\"").append(escape(fVersion)).append("\"/>");
		try {
			Element execute = parse(body);
			String type = text(execute, "type");
			synchronized (fStore) {
				if ("get_version".equals(type)) {
					// the version element above is the answer
				} else if ("get_tables".equals(type)) {
					getTables(out);
				} else if ("get_fields".equals(type)) {
					getFields(out, text(execute, "table_name"));
				} else if ("query".equals(type)) {
					Map<String, String> actingUser = user;
					String impersonate = text(execute, "impersonate");
					if (!TableStore.empty(impersonate)) {
						actingUser = fStore.findBySysId(fStore.table("sys_user"), impersonate);
						if (actingUser == null)
							throw new InstanceException("Cannot impersonate user " + impersonate + ": no such user");
					}
					writeRows(out, new QueryOperation(fStore).run(execute, actingUser));
				} else if ("call".equals(type)) {
					writeRows(out, call(execute, user));
				} else {
					throw new InstanceException("Unknown request type: " + type);
				}
			}
		} catch (InstanceException e) {
			out.append("<error>").append(escape(e.getMessage())).append("</error>");
		}
		out.append("</executeResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		return out.toString();
	}

	private Element parse(String body) throws InstanceException {
		// raw XML fragments inside the request may carry their own declarations
		String first = body.startsWith("<?xml") ? body.substring(0, body.indexOf("?>") + 2) : "";
		String rest = body.substring(first.length()).replaceAll("<\\?xml[^?]*\\?>", "");
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream((first + rest).getBytes(StandardCharsets.UTF_8)));
			NodeList all = doc.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if (e.getTagName().equals("execute") || e.getTagName().endsWith(":execute"))
					return e;
			}
		} catch (Exception e) {
			throw new InstanceException("Invalid SOAP request: " + e.getMessage());
		}
		throw new InstanceException("Invalid SOAP request: no execute element");
	}

	private void getTables(StringBuilder out) {
		for (Map<String, String> object : fStore.tableObjects()) {
			TableStore.Table table = fStore.table(object.get("name"));
			out.append("<element name=\"").append(escape(table.name))
				.append("\" label=\"").append(escape(object.get("label")))
				.append("\" absolute_base=\"").append(escape(fStore.absoluteBase(table))).append("\"/>");
		}
	}

	private void getFields(StringBuilder out, String tableName) throws InstanceException {
		TableStore.Table table = fStore.table(tableName);
		if (table == null)
			throw new InstanceException("Invalid table name: " + tableName);
		for (TableStore.Field f : fStore.fields(table)) {
			out.append("<element name=\"").append(escape(f.name))
				.append("\" label=\"").append(escape(f.label))
				.append("\" type=\"").append(escape(f.type))
				.append("\" max_length=\"").append(escape(f.maxLength)).append('"');
			if (!TableStore.empty(f.referenceTable))
				out.append(" reference_table=\"").append(escape(f.referenceTable)).append('"');
			if (f.display)
				out.append(" display=\"true\"");
			if (!TableStore.empty(f.defaultViewPosition))
				out.append(" default_view_position=\"").append(escape(f.defaultViewPosition)).append('"');
			out.append('>');
			if (f.type.equals("choice"))
				for (String[] choice : fStore.choices(table, f))
					out.append("<choice name=\"").append(escape(choice[0])).append("\" label=\"").append(escape(choice[1])).append("\"/>");
			out.append("</element>");
		}
	}

	private List<List<QueryOperation.Cell>> call(Element execute, Map<String, String> user) throws InstanceException {
		String name = text(execute, "call_name");
		List<String> parameters = list(execute, "call_parameter_list");
		List<String> values = list(execute, "call_parameter_value_list");
		List<String> outputs = list(execute, "call_output_column_list");
		if (parameters.size() != values.size())
			throw new InstanceException("Call " + name + ": " + parameters.size() + " parameters but " + values.size() + " values");
		Map<String, String> args = new LinkedHashMap<String, String>();
		for (int i = 0; i < parameters.size(); i++)
			args.put(parameters.get(i), values.get(i));
		List<List<QueryOperation.Cell>> rows = new ArrayList<List<QueryOperation.Cell>>();

		if ("validate_auth_code".equals(name)) {
			// an unknown, used or expired code gives no row
			String sysId = fAuthPage.redeem(args.get("code"));
			Map<String, String> person = (sysId == null) ? null : fStore.findBySysId(fStore.table("sys_user"), sysId);
			if (person != null) {
				List<QueryOperation.Cell> row = new ArrayList<QueryOperation.Cell>();
				for (String column : outputs) {
					String value = person.get(column.equals("id") ? "sys_id" : column);
					row.add(new QueryOperation.Cell(column, (value == null) ? "" : value, null));
				}
				rows.add(row);
			}
			return rows;
		}
		if ("create_or_replace_iframe_block".equals(name)) {
			java.util.Set<String> roles = QueryOperation.roles(user);
			if (!roles.contains("admin") && !roles.contains("content_admin"))
				throw new InstanceException("no role for action");
			for (String required : new String[] {"name", "width", "height", "url"})
				if (TableStore.empty(args.get(required)))
					throw new InstanceException("create_or_replace_iframe_block: missing " + required);
			if (!QueryOperation.isNumber(args.get("width")) || !QueryOperation.isNumber(args.get("height")))
				throw new InstanceException("create_or_replace_iframe_block: width and height must be numbers");
			Map<String, String> block = new LinkedHashMap<String, String>();
			block.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
			block.put("name", args.get("name"));
			block.put("frame_width", args.get("width"));
			block.put("frame_height", args.get("height"));
			block.put("url", args.get("url"));
			fStore.insertOrReplace("content_block_iframe", "name", block);
			return rows;
		}
		throw new InstanceException("Unknown call: " + name);
	}

	private static void writeRows(StringBuilder out, List<List<QueryOperation.Cell>> rows) {
		for (List<QueryOperation.Cell> row : rows) {
			out.append("<row>");
			for (QueryOperation.Cell cell : row) {
				out.append("<column alias=\"").append(escape(cell.alias)).append('"');
				if (cell.display != null)
					out.append(" display_value=\"").append(escape(cell.display)).append('"');
				out.append('>').append(escape(cell.value)).append("</column>");
			}
			out.append("</row>");
		}
	}

	// ---------------------------------------------------------------- request helpers

	static Element child(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				return (Element) n;
		return null;
	}

	static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<Element>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					list.add((Element) n);
		return list;
	}

	static String text(Element parent, String tag) {
		Element e = child(parent, tag);
		return (e == null) ? null : e.getTextContent();
	}

	// Texts of the items of a list element such as <group_by_list><group_by>a</group_by>...</group_by_list>.
	static List<String> list(Element parent, String tag) {
		List<String> values = new ArrayList<String>();
		for (Element item : children(child(parent, tag)))
			values.add(item.getTextContent());
		return values;
	}

	static String escape(String s) {
		if (s == null)
			return "";
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
