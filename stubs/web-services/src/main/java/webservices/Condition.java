package webservices;

// The PHP data script stand-in's reading of a request's condition XML (logical conditions holding
// predicate conditions) as a MySQL WHERE expression. Each predicate takes as many values from the
// condition_variables list as its "variables" attribute says, in document order.

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import webservices.PhpScriptStub.UnsupportedRequest;

class Condition {

	private final List<String> fValues;
	private final List<String> fBinds = new ArrayList<String>();
	private final String fSql;
	private int fNext;

	Condition(String xml, List<String> values) throws UnsupportedRequest {
		fValues = values;
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new UnsupportedRequest("The condition is not valid XML: " + e.getMessage());
		}
		fSql = condition(root);
		if (fNext != fValues.size())
			throw new UnsupportedRequest("The condition takes " + fNext + " values but " + fValues.size() + " were sent");
	}

	String sql() {
		return fSql;
	}

	List<String> binds() {
		return fBinds;
	}

	private String condition(Element element) throws UnsupportedRequest {
		if ("logical".equals(element.getAttribute("type"))) {
			String operator = element.getAttribute("operator");
			if (!operator.equals("AND") && !operator.equals("OR"))
				throw new UnsupportedRequest("Unknown logical operator " + operator);
			StringBuilder b = new StringBuilder("(");
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (!(child instanceof Element) || !child.getNodeName().equals("condition"))
					continue;
				if (b.length() > 1)
					b.append(' ').append(operator).append(' ');
				b.append(condition((Element) child));
			}
			return b.append(')').toString();
		}
		return predicate(element);
	}

	private String predicate(Element p) throws UnsupportedRequest {
		if (!p.getAttribute("field_expression").isEmpty() || !p.getAttribute("other_field_expression").isEmpty())
			throw new UnsupportedRequest("Fields defined by an expression are not supported by this script");
		String operator = p.getAttribute("operator");
		String function = p.getAttribute("interval_function");
		String field = PhpScriptStub.column(p.getAttribute("table_alias"), p.getAttribute("field"));
		String column = PhpScriptStub.dateFunction(field, function);
		String variables = p.getAttribute("variables");
		int count = variables.isEmpty() ? 0 : Integer.parseInt(variables);
		if (fNext + count > fValues.size())
			throw new UnsupportedRequest("Too few condition_variables for the condition");
		List<String> values = fValues.subList(fNext, fNext + count);
		fNext += count;
		fBinds.addAll(values);
		String unit = interval(p.getAttribute("duration"));
		if (p.hasAttribute("other_field")) {
			String other = PhpScriptStub.column(p.getAttribute("other_field_table_alias"), p.getAttribute("other_field"));
			switch (operator) {
			case "IS SAME": return column + " = " + PhpScriptStub.dateFunction(other, function);
			case "IS DIFFERENT": return column + " != " + PhpScriptStub.dateFunction(other, function);
			case "IS SAME AS": return field + " = " + other;
			case "IS DIFFERENT FROM": return field + " != " + other;
			case "IS > FIELD": return field + " > " + other;
			case "IS < FIELD": return field + " < " + other;
			case "IS >= FIELD": return field + " >= " + other;
			case "IS <= FIELD": return field + " <= " + other;
			default: break;
			}
		}
		switch (operator) {
		case "=": case "!=": case "<": case ">": case "<=": case ">=":
			return column + " " + operator + " ?";
		case "BETWEEN": case "ON":
			return column + " BETWEEN ? AND ?";
		case "NOT BETWEEN": case "NOT ON":
			return column + " NOT BETWEEN ? AND ?";
		case "IN": case "NOT IN":
			if (count == 0)
				throw new UnsupportedRequest(operator + " needs at least one value");
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < count; i++)
				marks.append(i > 0 ? "," : "").append('?');
			return column + " " + operator + " (" + marks + ")";
		case "IS NULL": case "IS NOT NULL":
			return column + " " + operator;
		case "IS EMPTY":
			return "(" + column + " = '' OR " + column + " IS NULL)";
		case "IS NOT EMPTY":
			return column + " != ''";
		case "STARTS WITH":
			return column + " LIKE CONCAT(?,'%')";
		case "ENDS WITH":
			return column + " LIKE CONCAT('%',?)";
		case "CONTAINS":
			return column + " LIKE CONCAT(CONCAT('%',?),'%')";
		case "NOT CONTAINS":
			return column + " NOT LIKE CONCAT(CONCAT('%',?),'%')";
		case "DURING":
			return "(" + column + " >= ? AND " + column + " < ?)";
		case "NOT DURING":
			return "(" + column + " < ? OR " + column + " >= ?)";
		case "BEFORE":
			return column + " < ?";
		case "AFTER":
			return column + " > ?";
		case "DURING LAST":
			if (count == 2)
				return column + " BETWEEN ? AND ?";
			return column + " BETWEEN DATE_SUB(NOW(), INTERVAL ? " + unit + ") AND NOW()";
		case "DURING NEXT":
			return column + " BETWEEN NOW() AND DATE_ADD(NOW(), INTERVAL ? " + unit + ")";
		case "EARLIER THAN": case "LATER THAN":
			return column + (operator.equals("EARLIER THAN") ? " < " : " > ")
					+ ("ago".equals(p.getAttribute("time_relative")) ? "DATE_SUB" : "DATE_ADD") + "(NOW(), INTERVAL ? " + unit + ")";
		default:
			throw new UnsupportedRequest("The operator " + operator + " is not supported by this script");
		}
	}

	private static String interval(String duration) {
		switch (duration) {
		case "minutes": return "MINUTE";
		case "hours": return "HOUR";
		case "weeks": return "WEEK";
		case "months": return "MONTH";
		case "quarters": return "QUARTER";
		case "years": return "YEAR";
		default: return "DAY";
		}
	}
}
