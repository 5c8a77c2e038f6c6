package servicenow;

// Stands in for a ServiceNow instance's tables and data dictionary (sys_db_object, sys_dictionary,
// sys_choice and the rows of each table), loaded from a small XML file.

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class TableStore {

	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String SYS_DB_OBJECT = "sys_db_object";
	static final String CLASS_FIELD = "sys_class_name";
	static final String REF_PREFIX = "ref_";

	static class Field {
		String name;
		String label;
		String type;
		String maxLength;
		String referenceTable;
		boolean display;
		String defaultViewPosition;
		List<String[]> choices = new ArrayList<String[]>(); // name, label
	}

	static class Table {
		String name;
		LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>(); // own fields only
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>(); // rows whose class is this table
	}

	private final LinkedHashMap<String, Table> fTables = new LinkedHashMap<String, Table>();
	private final ZoneId fZone;

	TableStore(InputStream xml, ZoneId zone) throws IOException {
		fZone = zone;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
			NodeList tables = doc.getElementsByTagName("table");
			for (int i = 0; i < tables.getLength(); i++) {
				Element t = (Element) tables.item(i);
				Table table = new Table();
				table.name = t.getAttribute("name");
				for (Element f : children(t, "field")) {
					Field field = new Field();
					field.name = f.getAttribute("name");
					field.label = f.getAttribute("label");
					field.type = f.getAttribute("type");
					field.maxLength = f.getAttribute("max_length");
					field.referenceTable = f.getAttribute("reference_table");
					field.display = "true".equals(f.getAttribute("display"));
					field.defaultViewPosition = f.getAttribute("default_view_position");
					for (Element c : children(f, "choice"))
						field.choices.add(new String[] {c.getAttribute("name"), c.getAttribute("label")});
					table.fields.put(field.name, field);
				}
				for (Element r : children(t, "row")) {
					Map<String, String> row = new LinkedHashMap<String, String>();
					NamedNodeMap attributes = r.getAttributes();
					for (int j = 0; j < attributes.getLength(); j++)
						row.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
					table.rows.add(row);
				}
				fTables.put(table.name, table);
			}
		} catch (Exception e) {
			throw new IOException("cannot read table store: " + e.getMessage(), e);
		}
		// every row of a table with a class field carries its own table as its class
		for (Table table : fTables.values()) {
			if (field(table, CLASS_FIELD) != null)
				for (Map<String, String> row : table.rows)
					row.put(CLASS_FIELD, table.name);
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				list.add((Element) n);
		return list;
	}

	ZoneId getZone() {
		return fZone;
	}

	Table table(String name) {
		return fTables.get(name);
	}

	// The tables the instance lists: one per sys_db_object row that has a table here.
	List<Map<String, String>> tableObjects() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : fTables.get(SYS_DB_OBJECT).rows)
			if (fTables.containsKey(row.get("name")))
				list.add(row);
		return list;
	}

	private Map<String, String> tableObject(String name) {
		for (Map<String, String> row : fTables.get(SYS_DB_OBJECT).rows)
			if (name.equals(row.get("name")))
				return row;
		return null;
	}

	String tableLabel(String name) {
		Map<String, String> object = tableObject(name);
		return (object == null) ? name : object.get("label");
	}

	String tableAttribute(String name, String attribute) {
		Map<String, String> object = tableObject(name);
		return (object == null) ? null : object.get(attribute);
	}

	Table superTable(Table table) {
		Map<String, String> object = tableObject(table.name);
		if (object == null || empty(object.get("super_class")))
			return null;
		for (Map<String, String> row : fTables.get(SYS_DB_OBJECT).rows)
			if (object.get("super_class").equals(row.get("sys_id")))
				return fTables.get(row.get("name"));
		return null;
	}

	// The root of the table's extension chain, or "" for a table that extends nothing.
	String absoluteBase(Table table) {
		Table base = table;
		while (superTable(base) != null)
			base = superTable(base);
		return (base == table) ? "" : base.name;
	}

	boolean extendsOrIs(Table table, Table ancestor) {
		for (Table t = table; t != null; t = superTable(t))
			if (t == ancestor)
				return true;
		return false;
	}

	List<Table> tableAndExtensions(Table table) {
		List<Table> list = new ArrayList<Table>();
		for (Table t : fTables.values())
			if (extendsOrIs(t, table))
				list.add(t);
		return list;
	}

	// Fields of the table, inherited ones first.
	List<Field> fields(Table table) {
		LinkedHashMap<String, Field> all = new LinkedHashMap<String, Field>();
		List<Table> chain = new ArrayList<Table>();
		for (Table t = table; t != null; t = superTable(t))
			chain.add(0, t);
		for (Table t : chain)
			all.putAll(t.fields);
		return new ArrayList<Field>(all.values());
	}

	// A field of the table (own or inherited), or "ref_<table>" for a table that extends it.
	Field field(Table table, String name) {
		for (Table t = table; t != null; t = superTable(t))
			if (t.fields.containsKey(name))
				return t.fields.get(name);
		if (name.startsWith(REF_PREFIX)) {
			Table extension = fTables.get(name.substring(REF_PREFIX.length()));
			if (extension != null && extension != table && extendsOrIs(extension, table)) {
				Field f = new Field();
				f.name = name;
				f.label = tableLabel(extension.name);
				f.type = "reference";
				f.maxLength = "32";
				f.referenceTable = extension.name;
				return f;
			}
		}
		return null;
	}

	// Choices of a field; the class field lists the table and the tables extending it.
	List<String[]> choices(Table table, Field field) {
		if (!field.name.equals(CLASS_FIELD) || !field.choices.isEmpty())
			return field.choices;
		List<String[]> list = new ArrayList<String[]>();
		for (Table t : tableAndExtensions(table))
			list.add(new String[] {t.name, tableLabel(t.name)});
		return list;
	}

	// Rows of the table and of the tables extending it.
	List<Map<String, String>> scan(Table table) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Table t : tableAndExtensions(table))
			rows.addAll(t.rows);
		return rows;
	}

	Map<String, String> findBySysId(Table table, String sysId) {
		if (empty(sysId))
			return null;
		for (Map<String, String> row : scan(table))
			if (sysId.equals(row.get("sys_id")))
				return row;
		return null;
	}

	// The chain of fields named by a dot-walked path such as caller_id.department.name.
	Field[] fieldChain(Table table, String path) throws InstanceException {
		String[] parts = path.split("\\.", -1);
		Field[] chain = new Field[parts.length];
		Table current = table;
		for (int i = 0; i < parts.length; i++) {
			Field f = (current == null) ? null : field(current, parts[i]);
			if (f == null)
				throw new InstanceException("Invalid field name '" + path + "' for table " + table.name);
			if (i < parts.length - 1) {
				if (!f.type.equals("reference"))
					throw new InstanceException("Field '" + parts[i] + "' of table " + current.name + " is not a reference, cannot dot-walk '" + path + "'");
				current = fTables.get(f.referenceTable);
			}
			chain[i] = f;
		}
		return chain;
	}

	Table tableOfLast(Table table, Field[] chain) {
		Table current = table;
		for (int i = 0; i < chain.length - 1; i++)
			current = fTables.get(chain[i].referenceTable);
		return current;
	}

	// Raw value at the end of a dot-walk; "" where a reference is empty or dangling.
	String raw(Table table, Map<String, String> row, Field[] chain) {
		Table current = table;
		for (int i = 0; i < chain.length; i++) {
			String value = value(row, chain[i]);
			if (i == chain.length - 1)
				return value;
			current = fTables.get(chain[i].referenceTable);
			row = findBySysId(current, value);
			if (row == null)
				return "";
		}
		return "";
	}

	String value(Map<String, String> row, Field field) {
		if (field.name.startsWith(REF_PREFIX) && !row.containsKey(field.name)) {
			Table own = fTables.get(row.get(CLASS_FIELD));
			Table extension = fTables.get(field.referenceTable);
			return (own != null && extension != null && extendsOrIs(own, extension)) ? row.get("sys_id") : "";
		}
		String value = row.get(field.name);
		return (value == null) ? "" : value;
	}

	// The value the instance shows for a raw value, or null where it shows the raw value itself.
	String display(Table table, Field field, String raw) {
		if (empty(raw))
			return null;
		if (field.type.equals("reference")) {
			Table target = fTables.get(field.referenceTable);
			Map<String, String> row = (target == null) ? null : findBySysId(target, raw);
			if (row == null)
				return null;
			Field label = displayField(target);
			return (label == null) ? null : value(row, label);
		}
		if (field.type.equals("choice")) {
			for (String[] choice : choices(table, field))
				if (choice[0].equals(raw))
					return choice[1];
			return null;
		}
		if (kind(field).equals("datetime"))
			return toLocal(raw);
		return null;
	}

	// The field shown for a record of the table: its display field, else name, else number.
	Field displayField(Table table) {
		for (Field f : fields(table))
			if (f.display)
				return f;
		if (field(table, "name") != null)
			return field(table, "name");
		return field(table, "number");
	}

	String toLocal(String utc) {
		LocalDateTime t = parseDateTime(utc);
		if (t == null)
			return null;
		return t.atZone(ZoneOffset.UTC).withZoneSameInstant(fZone).toLocalDateTime().format(DATE_TIME);
	}

	// "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null if neither
	static LocalDateTime parseDateTime(String s) {
		if (s == null)
			return null;
		s = s.trim();
		try {
			if (s.length() == 10)
				return LocalDateTime.parse(s + " 00:00:00", DATE_TIME);
			return LocalDateTime.parse(s, DATE_TIME);
		} catch (RuntimeException e) {
			return null;
		}
	}

	// How values of a field compare and aggregate: datetime, duration, number, boolean or string.
	static String kind(Field field) {
		String type = field.type;
		if (type.equals("glide_date_time") || type.equals("glide_date") || type.equals("due_date") || type.equals("schedule_date_time"))
			return "datetime";
		if (type.equals("glide_duration") || type.equals("timer"))
			return "duration";
		if (type.equals("integer") || type.equals("decimal") || type.equals("float") || type.equals("currency") || type.equals("longint"))
			return "number";
		if (type.equals("boolean"))
			return "boolean";
		return "string";
	}

	// Adds a row, or replaces the row whose key field has the same value.
	synchronized void insertOrReplace(String tableName, String keyField, Map<String, String> row) {
		Table table = fTables.get(tableName);
		for (int i = 0; i < table.rows.size(); i++) {
			if (row.get(keyField).equals(table.rows.get(i).get(keyField))) {
				row.put("sys_id", table.rows.get(i).get("sys_id"));
				table.rows.set(i, row);
				return;
			}
		}
		table.rows.add(row);
	}

	static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
