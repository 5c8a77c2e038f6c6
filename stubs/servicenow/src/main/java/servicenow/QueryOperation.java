/*
 * Answers a query request against a TableStore table. run resolves the table, optionally checks
 * the acting user's read roles (walking up the super tables), and parses the condition tree. It
 * then scans the rows, keeping those that evaluate true. Without grouping, or with
 * all_data_points, it emits one cell per select column for each kept record, ordered by the
 * order-by list. Otherwise group builds one row per distinct group-by key, with aggregated
 * columns, and sortGroups orders them. The result is finally cut to limit. Every helper reads
 * fTable and fNow, which run sets first, and date filters compare in the instance's local time.
 */
package servicenow;

// Stands in for the "query" operation of a ServiceNow instance's scripted web service: filters a
// table by the condition tree it is sent, then returns records or groups with aggregates, ordered
// and limited as asked.

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class QueryOperation {

	// One output column: alias, raw value, display value (or null).
	static class Cell {
		final String alias;
		final String value;
		final String display;

		Cell(String alias, String value, String display) {
			this.alias = alias;
			this.value = value;
			this.display = display;
		}
	}

	private static class Condition {
		boolean logical;
		String operator;
		List<Condition> operands = new ArrayList<Condition>();
		TableStore.Field[] chain;
		TableStore.Field[] otherChain;
		List<String> values = new ArrayList<String>();
		String duration;
		String timeRelative;
		String function;
	}

	private final TableStore fStore;
	private TableStore.Table fTable;
	private LocalDateTime fNow;

	QueryOperation(TableStore store) {
		fStore = store;
	}

	List<List<Cell>> run(Element execute, Map<String, String> actingUser) throws InstanceException {
		fTable = fStore.table(SoapService.text(execute, "table"));
		if (fTable == null)
			throw new InstanceException("Invalid table name: " + SoapService.text(execute, "table"));
		fNow = LocalDateTime.now(fStore.getZone());
		if ("yes".equals(SoapService.text(execute, "check_table_access_on_query")))
			checkReadAccess(actingUser);
		if ("yes".equals(SoapService.text(execute, "has_data_source_function"))) {
			Element list = SoapService.child(execute, "select_data_source_function_list");
			for (Element f : SoapService.children(list))
				if (!f.getAttribute("type").isEmpty())
					throw new InstanceException("Data source function " + f.getAttribute("type") + " is not available on this instance");
		}

		Condition condition = null;
		Element conditions = SoapService.child(execute, "conditions");
		if (conditions != null && !SoapService.children(conditions).isEmpty())
			condition = parse(SoapService.children(conditions).get(0));

		List<String> names = SoapService.list(execute, "select_column_name_list");
		List<String> aliases = SoapService.list(execute, "select_alias_list");
		if (names.size() != aliases.size())
			throw new InstanceException("Select column and alias lists differ in length");
		List<TableStore.Field[]> chains = new ArrayList<TableStore.Field[]>();
		for (String name : names)
			chains.add(fStore.fieldChain(fTable, name));

		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : fStore.scan(fTable))
			if (condition == null || evaluate(condition, row))
				records.add(row);

		List<String> groupBy = SoapService.list(execute, "group_by_list");
		List<String> functions = SoapService.list(execute, "group_by_function_list");
		List<String> expressions = SoapService.list(execute, "group_by_expression_list");
		List<String> aggregates = SoapService.list(execute, "group_by_expression_aggregate_list");
		List<String> orderBy = SoapService.list(execute, "order_by_list");
		List<String> directions = SoapService.list(execute, "order_by_direction_list");
		List<String> orderFunctions = SoapService.list(execute, "order_by_function_list");

		List<List<Cell>> result;
		boolean grouped = !groupBy.isEmpty() || !expressions.isEmpty();
		if (!grouped || "yes".equals(SoapService.text(execute, "all_data_points"))) {
			sortRecords(records, orderBy, directions);
			result = new ArrayList<List<Cell>>();
			for (Map<String, String> row : records) {
				List<Cell> cells = new ArrayList<Cell>();
				for (int i = 0; i < names.size(); i++)
					cells.add(cell(aliases.get(i), chains.get(i), row));
				result.add(cells);
			}
		} else {
			result = group(records, names, aliases, chains, groupBy, functions, expressions, aggregates, orderBy, directions, orderFunctions);
		}

		String limit = SoapService.text(execute, "limit");
		if (!TableStore.empty(limit)) {
			int n = Integer.parseInt(limit.trim());
			if (result.size() > n)
				result = new ArrayList<List<Cell>>(result.subList(0, n));
		}
		return result;
	}

	private void checkReadAccess(Map<String, String> user) throws InstanceException {
		String readRoles = null;
		for (TableStore.Table t = fTable; t != null && TableStore.empty(readRoles); t = fStore.superTable(t))
			readRoles = fStore.tableAttribute(t.name, "read_roles");
		if (TableStore.empty(readRoles))
			return;
		Set<String> roles = roles(user);
		if (roles.contains("admin"))
			return;
		for (String role : readRoles.split(","))
			if (roles.contains(role.trim()))
				return;
		throw new InstanceException("User " + user.get("user_name") + " does not have read access to table " + fTable.name);
	}

	static Set<String> roles(Map<String, String> user) {
		Set<String> set = new HashSet<String>();
		String roles = user.get("roles");
		if (roles != null)
			for (String role : roles.split(","))
				set.add(role.trim());
		return set;
	}

	private Cell cell(String alias, TableStore.Field[] chain, Map<String, String> row) {
		TableStore.Field field = chain[chain.length - 1];
		String raw = fStore.raw(fTable, row, chain);
		if (TableStore.kind(field).equals("boolean"))
			return new Cell(alias, TableStore.empty(raw) ? "" : (isTrue(raw) ? "1" : "0"), null);
		return new Cell(alias, raw, fStore.display(fStore.tableOfLast(fTable, chain), field, raw));
	}

	// ---------------------------------------------------------------- grouping

	private List<List<Cell>> group(List<Map<String, String>> records, List<String> names, List<String> aliases,
			List<TableStore.Field[]> chains, List<String> groupBy, List<String> functions, List<String> expressions,
			List<String> aggregates, List<String> orderBy, List<String> directions, List<String> orderFunctions) throws InstanceException {
		// each select column is either the next group-by field or the next aggregated expression
		int[] role = new int[names.size()]; // >=0: group-by index; <0: -(expression index)-1
		if (!assignRoles(names, groupBy, expressions, 0, 0, 0, role))
			throw new InstanceException("The select list does not match the group by and expression lists");
		if (aggregates.size() != expressions.size())
			throw new InstanceException("Expression and aggregate lists differ in length");

		LinkedHashMap<List<String>, List<Map<String, String>>> groups = new LinkedHashMap<List<String>, List<Map<String, String>>>();
		for (Map<String, String> row : records) {
			List<String> key = new ArrayList<String>();
			for (int i = 0; i < names.size(); i++)
				if (role[i] >= 0)
					key.add(groupValue(chains.get(i), row, function(functions, role[i])));
			List<Map<String, String>> members = groups.get(key);
			if (members == null)
				groups.put(key, members = new ArrayList<Map<String, String>>());
			members.add(row);
		}
		if (groups.isEmpty() && groupBy.isEmpty())
			groups.put(new ArrayList<String>(), new ArrayList<Map<String, String>>());

		List<List<Cell>> result = new ArrayList<List<Cell>>();
		for (Map.Entry<List<String>, List<Map<String, String>>> group : groups.entrySet()) {
			List<Cell> cells = new ArrayList<Cell>();
			int k = 0;
			for (int i = 0; i < names.size(); i++) {
				TableStore.Field[] chain = chains.get(i);
				if (role[i] >= 0) {
					String value = group.getKey().get(k++);
					String display = TableStore.empty(function(functions, role[i]))
							? fStore.display(fStore.tableOfLast(fTable, chain), chain[chain.length - 1], value) : null;
					cells.add(new Cell(aliases.get(i), value, display));
				} else {
					String aggregate = aggregates.get(-role[i] - 1);
					cells.add(new Cell(aliases.get(i), aggregate(aggregate, chain, group.getValue()), null));
				}
			}
			result.add(cells);
		}
		sortGroups(result, names, aliases, chains, role, functions, aggregates, orderBy, directions, orderFunctions);
		return result;
	}

	private static String function(List<String> functions, int index) {
		return (index < functions.size()) ? functions.get(index) : "";
	}

	private boolean assignRoles(List<String> names, List<String> groupBy, List<String> expressions, int i, int g, int e, int[] role) {
		if (i == names.size())
			return g == groupBy.size() && e == expressions.size();
		if (g < groupBy.size() && names.get(i).equals(groupBy.get(g))) {
			role[i] = g;
			if (assignRoles(names, groupBy, expressions, i + 1, g + 1, e, role))
				return true;
		}
		if (e < expressions.size() && names.get(i).equals(expressions.get(e))) {
			role[i] = -e - 1;
			if (assignRoles(names, groupBy, expressions, i + 1, g, e + 1, role))
				return true;
		}
		return false;
	}

	private String groupValue(TableStore.Field[] chain, Map<String, String> row, String function) throws InstanceException {
		TableStore.Field field = chain[chain.length - 1];
		String raw = fStore.raw(fTable, row, chain);
		if (TableStore.kind(field).equals("boolean"))
			return TableStore.empty(raw) ? "" : (isTrue(raw) ? "1" : "0");
		if (TableStore.empty(function) || TableStore.empty(raw) || !TableStore.kind(field).equals("datetime"))
			return raw;
		if (function.equals("no_grouping"))
			return raw;
		return dateFunction(function, fStore.toLocal(raw));
	}

	// The date part named by a group-by function, computed on the instance's local time.
	static String dateFunction(String function, String local) throws InstanceException {
		LocalDateTime t = TableStore.parseDateTime(local);
		if (t == null)
			return "";
		int dow = t.getDayOfWeek().getValue(); // Monday 1 .. Sunday 7
		String day = t.toLocalDate().toString();
		if (function.equals("year"))
			return String.valueOf(t.getYear());
		if (function.equals("quarter"))
			return String.valueOf((t.getMonthValue() - 1) / 3 + 1);
		if (function.equals("month"))
			return String.valueOf(t.getMonthValue());
		if (function.equals("day_of_month"))
			return String.valueOf(t.getDayOfMonth());
		if (function.equals("day_of_week"))
			return String.valueOf(dow % 7 + 1); // Sunday 1 .. Saturday 7
		if (function.equals("hour_of_day"))
			return String.format("%02d", t.getHour());
		if (function.equals("top_of_day"))
			return day + " 00:00:00";
		if (function.equals("top_of_week_monday"))
			return t.toLocalDate().minusDays(dow - 1).toString() + " 00:00:00";
		if (function.equals("top_of_week_sunday"))
			return t.toLocalDate().minusDays(dow % 7).toString() + " 00:00:00";
		if (function.equals("top_of_week_saturday"))
			return t.toLocalDate().minusDays((dow + 1) % 7).toString() + " 00:00:00";
		if (function.equals("top_of_month"))
			return day.substring(0, 7) + "-01 00:00:00";
		if (function.equals("top_of_quarter"))
			return String.format("%d-%02d-01 00:00:00", t.getYear(), ((t.getMonthValue() - 1) / 3) * 3 + 1);
		if (function.equals("top_of_year"))
			return t.getYear() + "-01-01 00:00:00";
		if (function.equals("top_of_hour"))
			return String.format("%s %02d:00:00", day, t.getHour());
		throw new InstanceException("Unknown group by function: " + function);
	}

	private String aggregate(String aggregate, TableStore.Field[] chain, List<Map<String, String>> rows) throws InstanceException {
		TableStore.Field field = chain[chain.length - 1];
		String kind = TableStore.kind(field);
		if (aggregate.equals("count rows"))
			return String.valueOf(rows.size());
		List<String> values = new ArrayList<String>();
		for (Map<String, String> row : rows) {
			String raw = fStore.raw(fTable, row, chain);
			if (!TableStore.empty(raw))
				values.add(raw);
		}
		if (aggregate.equals("count distinct values")) {
			Set<String> distinct = new HashSet<String>();
			for (String v : values)
				distinct.add(kind.equals("string") ? v.toLowerCase(Locale.ROOT) : v);
			return String.valueOf(distinct.size());
		}
		if (aggregate.equals("min") || aggregate.equals("max")) {
			String best = null;
			for (String v : values) {
				if (best == null)
					best = v;
				else {
					int c = compare(kind, v, best);
					if (aggregate.equals("min") ? c < 0 : c > 0)
						best = v;
				}
			}
			return (best == null) ? "" : (kind.equals("boolean") ? (isTrue(best) ? "1" : "0") : best);
		}
		if (aggregate.equals("sum") || aggregate.equals("average")) {
			if (!kind.equals("number") && !kind.equals("duration") && !(kind.equals("datetime") && aggregate.equals("average")))
				throw new InstanceException("Cannot calculate " + aggregate + " of field " + field.name + " of type " + field.type);
			if (values.isEmpty())
				return "";
			BigDecimal total = BigDecimal.ZERO;
			for (String v : values)
				total = total.add(kind.equals("number") ? number(v) : BigDecimal.valueOf(seconds(v)));
			if (aggregate.equals("sum"))
				return plain(total);
			BigDecimal average = total.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64);
			if (kind.equals("datetime"))
				return LocalDateTime.ofEpochSecond(average.longValue(), 0, ZoneOffset.UTC).format(TableStore.DATE_TIME);
			return plain(average);
		}
		throw new InstanceException("Unknown aggregate: " + aggregate);
	}

	private static String plain(BigDecimal d) {
		String s = d.stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s;
	}

	// ---------------------------------------------------------------- ordering

	private void sortRecords(List<Map<String, String>> records, List<String> orderBy, final List<String> directions) throws InstanceException {
		final List<TableStore.Field[]> chains = new ArrayList<TableStore.Field[]>();
		for (String name : orderBy)
			chains.add(fStore.fieldChain(fTable, name));
		Collections.sort(records, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				for (int i = 0; i < chains.size(); i++) {
					int c = compareForOrder(chains.get(i), a, b);
					if (c != 0)
						return descending(directions, i) ? -c : c;
				}
				return 0;
			}
		});
	}

	private int compareForOrder(TableStore.Field[] chain, Map<String, String> a, Map<String, String> b) {
		TableStore.Field field = chain[chain.length - 1];
		String va = fStore.raw(fTable, a, chain);
		String vb = fStore.raw(fTable, b, chain);
		if (field.type.equals("reference")) { // references sort by what they show
			TableStore.Table t = fStore.tableOfLast(fTable, chain);
			va = nullToBlank(fStore.display(t, field, va));
			vb = nullToBlank(fStore.display(t, field, vb));
			return compare("string", va, vb);
		}
		return compare(TableStore.kind(field), va, vb);
	}

	private static boolean descending(List<String> directions, int i) {
		return i < directions.size() && directions.get(i).equals("descending");
	}

	private void sortGroups(List<List<Cell>> rows, List<String> names, List<String> aliases, final List<TableStore.Field[]> chains,
			int[] role, List<String> functions, List<String> aggregates, List<String> orderBy, final List<String> directions,
			List<String> orderFunctions) {
		// each order-by entry picks the output column with that field and function or aggregate
		final List<Integer> columns = new ArrayList<Integer>();
		final List<String> kinds = new ArrayList<String>();
		final List<Boolean> descending = new ArrayList<Boolean>();
		for (int o = 0; o < orderBy.size(); o++) {
			String function = (o < orderFunctions.size()) ? orderFunctions.get(o) : "";
			int column = -1;
			for (int i = 0; i < names.size() && column < 0; i++) {
				if (!names.get(i).equals(orderBy.get(o)))
					continue;
				String own = (role[i] >= 0) ? function(functions, role[i]) : aggregates.get(-role[i] - 1);
				if (own.equals(function) || (role[i] >= 0 && TableStore.empty(function)))
					column = i;
			}
			for (int i = 0; i < names.size() && column < 0; i++)
				if (names.get(i).equals(orderBy.get(o)) && role[i] < 0 && !TableStore.empty(function))
					column = i;
			if (column < 0)
				continue;
			TableStore.Field field = chains.get(column)[chains.get(column).length - 1];
			String kind;
			if (role[column] < 0) {
				String aggregate = aggregates.get(-role[column] - 1);
				kind = (aggregate.startsWith("count") || aggregate.equals("sum") || aggregate.equals("average") && !TableStore.kind(field).equals("datetime"))
						? "number" : TableStore.kind(field);
			} else {
				String f = function(functions, role[column]);
				kind = (TableStore.empty(f) || f.startsWith("top_of") || f.equals("no_grouping")) ? TableStore.kind(field) : "number";
			}
			columns.add(column);
			kinds.add(kind);
			descending.add(descending(directions, o));
		}
		Collections.sort(rows, new Comparator<List<Cell>>() {
			public int compare(List<Cell> a, List<Cell> b) {
				for (int i = 0; i < columns.size(); i++) {
					int c = QueryOperation.compare(kinds.get(i), a.get(columns.get(i)).value, b.get(columns.get(i)).value);
					if (c != 0)
						return descending.get(i) ? -c : c;
				}
				return 0;
			}
		});
	}

	// ---------------------------------------------------------------- values

	// Empty values sort first; numbers and dates compare by value, text without case.
	static int compare(String kind, String a, String b) {
		boolean ea = TableStore.empty(a), eb = TableStore.empty(b);
		if (ea || eb)
			return (ea && eb) ? 0 : (ea ? -1 : 1);
		if (kind.equals("number") || (kind.equals("string") && isNumber(a) && isNumber(b))) {
			if (isNumber(a) && isNumber(b))
				return number(a).compareTo(number(b));
		}
		if (kind.equals("duration") && isDuration(a) && isDuration(b))
			return Long.compare(seconds(a), seconds(b));
		if (kind.equals("datetime")) {
			LocalDateTime ta = TableStore.parseDateTime(a), tb = TableStore.parseDateTime(b);
			if (ta != null && tb != null)
				return ta.compareTo(tb);
		}
		if (kind.equals("boolean"))
			return Boolean.compare(isTrue(a), isTrue(b));
		return a.toLowerCase(Locale.ROOT).compareTo(b.toLowerCase(Locale.ROOT));
	}

	static boolean isNumber(String s) {
		try {
			new BigDecimal(s.trim());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	static BigDecimal number(String s) {
		return new BigDecimal(s.trim());
	}

	static boolean isTrue(String s) {
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	private static boolean isDuration(String s) {
		return isNumber(s) || TableStore.parseDateTime(s) != null;
	}

	// A duration is stored as a date after 1970-01-01 00:00:00 UTC; plain numbers are seconds.
	static long seconds(String s) {
		if (isNumber(s))
			return number(s).longValue();
		LocalDateTime t = TableStore.parseDateTime(s);
		return (t == null) ? 0 : t.toEpochSecond(ZoneOffset.UTC);
	}

	private static String nullToBlank(String s) {
		return (s == null) ? "" : s;
	}

	// ---------------------------------------------------------------- conditions

	private Condition parse(Element e) throws InstanceException {
		Condition c = new Condition();
		c.operator = e.getAttribute("operator");
		if (e.getAttribute("type").equals("logical")) {
			c.logical = true;
			if (!c.operator.equals("AND") && !c.operator.equals("OR"))
				throw new InstanceException("Unknown logical operator: " + c.operator);
			for (Element operand : SoapService.children(e))
				if (operand.getTagName().equals("condition"))
					c.operands.add(parse(operand));
			return c;
		}
		if (!TableStore.empty(e.getAttribute("variable")))
			throw new InstanceException("Catalog variable " + e.getAttribute("variable") + " is not defined on this instance");
		String name = e.getAttribute("field_full_name");
		c.chain = fStore.fieldChain(fTable, name.isEmpty() ? e.getAttribute("field") : name);
		String other = e.getAttribute("other_field_full_name");
		if (other.isEmpty())
			other = e.getAttribute("other_field");
		if (!other.isEmpty())
			c.otherChain = fStore.fieldChain(fTable, other);
		c.duration = e.getAttribute("duration");
		c.timeRelative = e.getAttribute("time_relative");
		c.function = e.getAttribute("interval_function");
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element child = (Element) n;
			if (child.getTagName().equals("condition_value"))
				c.values.add(child.getAttribute("value"));
			else if (child.getTagName().equals("data_source_function"))
				throw new InstanceException("Operator " + c.operator + " with a " + child.getAttribute("type") + " is not available on this instance");
		}
		return c;
	}

	private boolean evaluate(Condition c, Map<String, String> row) throws InstanceException {
		if (c.logical) {
			boolean and = c.operator.equals("AND");
			for (Condition operand : c.operands) {
				boolean r = evaluate(operand, row);
				if (and && !r)
					return false;
				if (!and && r)
					return true;
			}
			return and;
		}
		TableStore.Field field = c.chain[c.chain.length - 1];
		String kind = TableStore.kind(field);
		String raw = fStore.raw(fTable, row, c.chain);
		String display = fStore.display(fStore.tableOfLast(fTable, c.chain), field, raw);
		if (kind.equals("datetime"))
			raw = TableStore.empty(raw) ? "" : fStore.toLocal(raw); // filters speak the instance's local time
		if (!TableStore.empty(c.function) && kind.equals("datetime") && c.otherChain == null) {
			raw = TableStore.empty(raw) ? "" : dateFunction(c.function, raw);
			kind = c.function.startsWith("top_of") ? "datetime" : "number";
			display = null;
		}
		String op = c.operator;
		if (c.otherChain != null)
			return compareFields(c, kind, raw, row);
		if (op.equals("IS NULL") || op.equals("IS EMPTY"))
			return TableStore.empty(raw);
		if (op.equals("IS NOT NULL") || op.equals("IS NOT EMPTY"))
			return !TableStore.empty(raw);
		if (op.equals("="))
			return same(kind, raw, display, value(c, 0));
		if (op.equals("!="))
			return !same(kind, raw, display, value(c, 0));
		if (op.equals("IN") || op.equals("NOT IN")) {
			boolean in = false;
			for (String v : c.values)
				in |= same(kind, raw, display, v);
			return op.equals("IN") == in;
		}
		if (op.equals("STARTS WITH") || op.equals("ENDS WITH") || op.equals("CONTAINS") || op.equals("NOT CONTAINS")) {
			String text = ((display != null && field.type.equals("reference")) ? display : raw).toLowerCase(Locale.ROOT);
			String v = value(c, 0).toLowerCase(Locale.ROOT);
			if (op.equals("STARTS WITH"))
				return text.startsWith(v);
			if (op.equals("ENDS WITH"))
				return text.endsWith(v);
			return op.equals("CONTAINS") == text.contains(v);
		}
		if (TableStore.empty(raw)) // an empty value is neither inside nor outside a range
			return false;
		if (op.equals("<"))
			return compare(kind, raw, value(c, 0)) < 0;
		if (op.equals(">"))
			return compare(kind, raw, value(c, 0)) > 0;
		if (op.equals("<="))
			return compare(kind, raw, value(c, 0)) <= 0;
		if (op.equals(">="))
			return compare(kind, raw, value(c, 0)) >= 0;
		if (op.equals("BETWEEN") || op.equals("NOT BETWEEN") || op.equals("ON") || op.equals("NOT ON")) {
			String low = value(c, 0);
			String high = (c.values.size() > 1) ? c.values.get(1) : low + " 23:59:59";
			boolean inside = compare(kind, raw, low) >= 0 && compare(kind, raw, high) <= 0;
			return (op.equals("BETWEEN") || op.equals("ON")) == inside;
		}
		if (op.equals("DURING") || op.equals("NOT DURING")) {
			LocalDateTime[] range = (c.values.size() >= 2)
					? new LocalDateTime[] {date(c.values.get(0)), date(c.values.get(1))} : period(c.duration);
			LocalDateTime t = date(raw);
			boolean inside = !t.isBefore(range[0]) && t.isBefore(range[1]);
			return op.equals("DURING") == inside;
		}
		if (op.equals("BEFORE"))
			return date(raw).isBefore(c.values.isEmpty() ? period(c.duration)[0] : date(c.values.get(0)));
		if (op.equals("AFTER"))
			return date(raw).isAfter(c.values.isEmpty() ? period(c.duration)[1] : date(c.values.get(0)));
		if (op.equals("DURING LAST") || op.equals("DURING NEXT")) {
			int n = Integer.parseInt(value(c, 0).trim());
			LocalDateTime t = date(raw);
			if (op.equals("DURING LAST"))
				return !t.isBefore(shift(fNow, c.duration, -n)) && !t.isAfter(fNow);
			return !t.isBefore(fNow) && !t.isAfter(shift(fNow, c.duration, n));
		}
		if (op.equals("EARLIER THAN") || op.equals("LATER THAN")) {
			int n = Integer.parseInt(value(c, 0).trim());
			LocalDateTime bound = shift(fNow, c.duration, c.timeRelative.equals("ago") ? -n : n);
			return op.equals("EARLIER THAN") ? date(raw).isBefore(bound) : date(raw).isAfter(bound);
		}
		throw new InstanceException("Operator " + op + " is not available on this instance");
	}

	private static String value(Condition c, int i) throws InstanceException {
		if (c.values.size() <= i)
			throw new InstanceException("Operator " + c.operator + " needs " + (i + 1) + " value(s)");
		return c.values.get(i);
	}

	// Equality as a filter sees it; a reference also matches the value it shows.
	private static boolean same(String kind, String raw, String display, String value) {
		if (TableStore.empty(raw) || TableStore.empty(value))
			return TableStore.empty(raw) && TableStore.empty(value);
		if (compare(kind, raw, value) == 0)
			return true;
		return display != null && display.equalsIgnoreCase(value);
	}

	private boolean compareFields(Condition c, String kind, String raw, Map<String, String> row) throws InstanceException {
		TableStore.Field other = c.otherChain[c.otherChain.length - 1];
		String otherRaw = fStore.raw(fTable, row, c.otherChain);
		if (TableStore.kind(other).equals("datetime"))
			otherRaw = TableStore.empty(otherRaw) ? "" : fStore.toLocal(otherRaw);
		String op = c.operator;
		if (op.equals("IS SAME") || op.equals("IS DIFFERENT")) {
			String a = raw, b = otherRaw;
			if (!TableStore.empty(c.function) && kind.equals("datetime")) {
				a = TableStore.empty(a) ? "" : dateFunction(c.function, a);
				b = TableStore.empty(b) ? "" : dateFunction(c.function, b);
			}
			if (TableStore.empty(a) || TableStore.empty(b))
				return false;
			return op.equals("IS SAME") == (compare(kind, a, b) == 0);
		}
		if (TableStore.empty(raw) || TableStore.empty(otherRaw))
			return false;
		int cmp = compare(kind, raw, otherRaw);
		if (op.equals("IS SAME AS"))
			return cmp == 0;
		if (op.equals("IS DIFFERENT FROM"))
			return cmp != 0;
		if (op.equals("IS > FIELD"))
			return cmp > 0;
		if (op.equals("IS < FIELD"))
			return cmp < 0;
		if (op.equals("IS >= FIELD"))
			return cmp >= 0;
		if (op.equals("IS <= FIELD"))
			return cmp <= 0;
		if (op.equals("IS MORE THAN") || op.equals("IS LESS THAN")) {
			int n = Integer.parseInt(value(c, 0).trim());
			LocalDateTime t = date(raw), o = date(otherRaw);
			LocalDateTime before = shift(o, c.duration, -n), after = shift(o, c.duration, n);
			boolean more = op.equals("IS MORE THAN");
			if (c.timeRelative.equals("before"))
				return more ? t.isBefore(before) : !t.isBefore(before) && t.isBefore(o);
			if (c.timeRelative.equals("after"))
				return more ? t.isAfter(after) : !t.isAfter(after) && t.isAfter(o);
			return more ? t.isBefore(before) || t.isAfter(after) : !t.isBefore(before) && !t.isAfter(after);
		}
		throw new InstanceException("Operator " + op + " is not available on this instance");
	}

	private static LocalDateTime date(String s) throws InstanceException {
		LocalDateTime t = TableStore.parseDateTime(s);
		if (t == null)
			throw new InstanceException("Invalid date value: " + s);
		return t;
	}

	private static LocalDateTime shift(LocalDateTime t, String unit, int n) throws InstanceException {
		if (unit.equals("minutes"))
			return t.plusMinutes(n);
		if (unit.equals("hours"))
			return t.plusHours(n);
		if (unit.equals("days"))
			return t.plusDays(n);
		if (unit.equals("weeks"))
			return t.plusWeeks(n);
		if (unit.equals("months") || unit.equals("full months"))
			return t.plusMonths(n);
		if (unit.equals("quarters"))
			return t.plusMonths(3L * n);
		if (unit.equals("years"))
			return t.plusYears(n);
		throw new InstanceException("Unknown time unit: " + unit);
	}

	// [start, end) of a named period around now, weeks starting on Sunday.
	private LocalDateTime[] period(String duration) throws InstanceException {
		LocalDateTime today = fNow.toLocalDate().atStartOfDay();
		LocalDateTime week = today.minusDays(today.getDayOfWeek().getValue() % 7);
		LocalDateTime month = today.withDayOfMonth(1);
		LocalDateTime quarter = month.withMonth((month.getMonthValue() - 1) / 3 * 3 + 1);
		LocalDateTime year = month.withMonth(1);
		if (duration.equals("today"))
			return range(today, today.plusDays(1));
		if (duration.equals("yesterday"))
			return range(today.minusDays(1), today);
		if (duration.equals("tomorrow"))
			return range(today.plusDays(1), today.plusDays(2));
		if (duration.equals("this week"))
			return range(week, week.plusWeeks(1));
		if (duration.equals("last week"))
			return range(week.minusWeeks(1), week);
		if (duration.equals("next week"))
			return range(week.plusWeeks(1), week.plusWeeks(2));
		if (duration.equals("this month"))
			return range(month, month.plusMonths(1));
		if (duration.equals("last month"))
			return range(month.minusMonths(1), month);
		if (duration.equals("next month"))
			return range(month.plusMonths(1), month.plusMonths(2));
		if (duration.equals("this quarter"))
			return range(quarter, quarter.plusMonths(3));
		if (duration.equals("last quarter"))
			return range(quarter.minusMonths(3), quarter);
		if (duration.equals("next quarter"))
			return range(quarter.plusMonths(3), quarter.plusMonths(6));
		if (duration.equals("this year"))
			return range(year, year.plusYears(1));
		if (duration.equals("last year"))
			return range(year.minusYears(1), year);
		if (duration.equals("next year"))
			return range(year.plusYears(1), year.plusYears(2));
		if (duration.equals("this year to date"))
			return range(year, today.plusDays(1));
		if (duration.equals("last year to date"))
			return range(year.minusYears(1), today.plusDays(1).minusYears(1));
		if (duration.equals("this quarter to date"))
			return range(quarter, today.plusDays(1));
		if (duration.equals("last quarter to date"))
			return range(quarter.minusMonths(3), today.plusDays(1).minusMonths(3));
		throw new InstanceException("Unknown period: " + duration);
	}

	private static LocalDateTime[] range(LocalDateTime start, LocalDateTime end) {
		return new LocalDateTime[] {start, end};
	}
}
