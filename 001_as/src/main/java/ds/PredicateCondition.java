/*
 * Represents one field predicate of a query filter and renders it as database-specific SQL with
 * positional bind values. A condition is built directly, or parsed from an XML node or JSON
 * object, which it can also write back out. setFunction normalizes interval functions and turns a
 * top_of_ grouping into a BETWEEN range. At render time getValueArray rewrites the stored values
 * into concrete dates for relative-time operators, getValueTypeArray supplies one type per value,
 * and toSQLString emits a clause whose placeholders line up with those values by index. These
 * methods share the mutable operator and value list, so rewriting one affects the others.
 */
package ds;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PredicateCondition extends Condition implements IConstants {
	private String fFieldName;
	/**
	 * Qualified name used for field-name listing and serialization; getFieldFullName falls back to
	 * fFieldName when this is null.
	 */
	private String fFieldFullName;
	private String fTableAlias;
	/**
	 * Optional SQL expression handed to DBSQL along with the alias and name when the column text
	 * is built.
	 */
	private String fFieldExpression;

	/**
	 * Second operand field for operators that compare to another field; the relative-time
	 * constructor with an extra field name also sets it.
	 */
	private String fOtherFieldName;
	private String fOtherFieldFullName;
	private String fOtherFieldTableAlias;
	private String fOtherFieldExpression;

	private Operator fOperator;

	/**
	 * Operands in bind order: entry i matches the i-th placeholder from bindvar and the i-th entry
	 * of getValueTypeArray.
	 */
	private StringArray fValueArray  = new StringArray();

	private Duration fDuration;
	private TimeRelative fTimeRelative;
	/**
	 * Interval function applied to the field; null means none, and setFunction maps no_grouping to
	 * null.
	 */
	private String fFunction;
	private String fFieldDatatype;
	private String fOtherFieldDatatype;

	/**
	 * Only stored and serialized here; setVariable stores null in place of empty input.
	 */
	private String fVariable;

	private DataSourceFunction fDataSourceFunction;

	/**
	 * Leaves every field unset; clone fills them directly afterwards.
	 */
	private PredicateCondition() {
	}

	/**
	 * Shorthand for an equality test against one value.
	 */
	public PredicateCondition(String fieldName, String value) {
		setFieldName(fieldName);
		setOperator(Operator.EQ);
		this.fValueArray.add(value);
	}


	/**
	 * Binds no values, which suits operators such as IS_NULL or IS_EMPTY that emit no placeholder.
	 */
	public PredicateCondition(String fieldName, Operator operator) {
		setFieldName(fieldName);
		setOperator(operator);
	}

	/**
	 * For field-comparison operators the value names the other field rather than a bound operand.
	 */
	public PredicateCondition(String fieldName, Operator operator, String value) {
		setFieldName(fieldName);
		setOperator(operator);
		if(operator.isCompareToAnotherField()) {
			setOtherFieldName(value);
		}
		else {
			this.fValueArray.add(value);
		}

		// ON and NOT_ON become BETWEEN ranges in toSQLString. A second value at the last second of
		// the same day closes the range, so value V gives the pair V and V 23:59:59.
		if(operator.equals(Operator.ON) || operator.equals(Operator.NOT_ON)) {
			// assume value is a date
			this.fValueArray.add(value + " 23:59:59");
		}
	}

	public PredicateCondition(String fieldName, Operator operator, Duration duration) {
		setFieldName(fieldName);
		setOperator(operator);
		setDuration(duration);
	}
	/**
	 * With a field-comparison operator, arg1 goes straight into fFunction, skipping setFunction's
	 * normalization, and arg2 names the other field. Otherwise both are values, such as the two
	 * bounds of BETWEEN.
	 */
	public PredicateCondition(String fieldName, Operator operator, String arg1, String arg2) {
		setFieldName(fieldName);
		setOperator(operator);
		if(operator.isCompareToAnotherField()) {
			fFunction = arg1;
			setOtherFieldName(arg2);
		}
		else {
			this.fValueArray.add(arg1);
			this.fValueArray.add(arg2);
		}
	}
	/**
	 * The integer is stored as text. For the databases that need it, getValueArray later converts
	 * it into a date using the duration and the time direction.
	 */
	public PredicateCondition(String fieldName, Operator operator, int value, Duration duration, TimeRelative timeRelative) {
		setFieldName(fieldName);
		setOperator(operator);
		this.fValueArray.add(String.valueOf(value));
		setDuration(duration);
		setTimeRelative(timeRelative);
	}
	/**
	 * Same as the relative-time form above, plus a second field, which is set whatever the
	 * operator.
	 */
	public PredicateCondition(String fieldName, Operator operator, int value, Duration duration, TimeRelative timeRelative, String otherFieldname) {
		setFieldName(fieldName);
		setOperator(operator);
		this.fValueArray.add(String.valueOf(value));
		setDuration(duration);
		setTimeRelative(timeRelative);
		setOtherFieldName(otherFieldname);
	}
	public PredicateCondition(String fieldName, Operator operator, int value, Duration duration) {
		setFieldName(fieldName);
		setOperator(operator);
		this.fValueArray.add(String.valueOf(value));
		setDuration(duration);
	}
	public PredicateCondition(String fieldName, Operator operator, String[] valueArray) {
		setFieldName(fieldName);
		setOperator(operator);
		setValueArray(valueArray);
	}
	public PredicateCondition(String fieldName, Operator operator, DataSourceFunction dataSourceFunction) {
		setFieldName(fieldName);
		setOperator(operator);
		setDataSourceFunction(dataSourceFunction);		
	}
	/**
	 * Reads attributes first, then child elements, and calls setFunction last, because a top_of_
	 * function needs both the operator and the first value already in place.
	 */
	public PredicateCondition(Node node) throws DataServerException {
        // Expected number of condition_value children, taken from the variables attribute. When
        // that attribute is absent this stays 0, so any condition_value child causes an exception.
        int numOfVars = 0;
        String function = null;

		NamedNodeMap attributes = node.getAttributes();

		for(int i=0; i < attributes.getLength(); i++) {
			Node attr = attributes.item(i);
			String attrName = attr.getNodeName();

			if(attrName.equals("operator")) {
				setOperator(new Operator(attr.getNodeValue()));
			}
			if (attrName.equals("field")) {
				setFieldName(attr.getNodeValue());
			}
			if (attrName.equals("other_field")) {
				setOtherFieldName(attr.getNodeValue());
			}
			if (attrName.equals("table_alias")) {
				setTableAlias(StringUtil.emptyToNull(attr.getNodeValue()));
			}
			if (attrName.equals("other_field_table_alias")) {
				setOtherFieldTableAlias(StringUtil.emptyToNull(attr.getNodeValue()));
			}			
			if (attrName.equals("duration")) {
				String duration = StringUtil.emptyToNull(attr.getNodeValue());
				if(duration != null) setDuration(new Duration(duration));
			}
			if (attrName.equals("time_relative")) {
				String timeRelative = StringUtil.emptyToNull(attr.getNodeValue());
				if(timeRelative != null) setTimeRelative(new TimeRelative(timeRelative));
			}
			if (attrName.equals("interval_function")) {
				function = StringUtil.emptyToNull(attr.getNodeValue());
			}
			if (attrName.equals("variable")) {
				setVariable(StringUtil.emptyToNull(attr.getNodeValue()));
			}
			if (attrName.equals("variables")) {
				// A non-numeric count makes Integer.parseInt throw NumberFormatException.
				numOfVars = Integer.parseInt(attr.getNodeValue());
			}
		}

        NodeList values = node.getChildNodes();
        int valueCount = 0;

		for(int i=0; i < values.getLength(); i++) {
			Node value = values.item(i);
			if (value.getNodeName().equals("condition_value")) {
                // Rejects extra values as soon as the count reaches the declared total, so with
                // variables=2 a third condition_value throws.
                if(valueCount >= numOfVars) {
					throw new DataServerException("Too many values in condition XML, expected " + numOfVars + " got " + valueCount);
				}
				// Each condition_value element is expected to carry a value attribute; the values
				// are appended in document order.
				Node attr = value.getAttributes().getNamedItem("value");
				this.fValueArray.add(attr.getNodeValue());
                valueCount++;
			}
			if(value.getNodeName().equals("data_source_function")) {
				DataSourceFunction dsf = DataSourceFunction.fromNode(value);
				setDataSourceFunction(dsf);
			}
		}
        // Together with the check above, this requires exactly the declared number of values.
        if(valueCount < numOfVars) {
            throw new DataServerException("Too few values in condition XML, expected " + numOfVars + " got " + valueCount);
        }
		setFunction(function);
	}

	/**
	 * Keys are visited in the JSON object's iteration order. interval_function is therefore held
	 * in a local and applied after the loop, once the operator and values are known. Unlike the
	 * XML form, no declared count is checked against the values array.
	 */
	public PredicateCondition(JSONObject json) throws JSONException, DataServerException {
		Iterator<String> attributes = json.keys();
		String function = null;
		while (attributes.hasNext()) {
			String attrName = attributes.next();
			if(attrName.equals("operator")) {
				setOperator(new Operator(json.getString(attrName)));
			}
			if (attrName.equals("field")) {
				setFieldName(json.getString(attrName));
			}
			if (attrName.equals("other_field")) {
				setOtherFieldName(json.getString(attrName));
			}
			if (attrName.equals("table_alias")) {
				setTableAlias(StringUtil.emptyToNull(json.getString(attrName)));
			}
			if (attrName.equals("other_field_table_alias")) {
				setOtherFieldTableAlias(StringUtil.emptyToNull(json.getString(attrName)));
			}			
			if (attrName.equals("duration")) {
				String duration = StringUtil.emptyToNull(json.getString(attrName));
				if(duration != null) setDuration(new Duration(duration));
			}
			if (attrName.equals("time_relative")) {
				String timeRelative = StringUtil.emptyToNull(json.getString(attrName));
				if(timeRelative != null) setTimeRelative(new TimeRelative(timeRelative));
			}
			if (attrName.equals("interval_function")) {
				function = StringUtil.emptyToNull(json.getString(attrName));
			}
			if(attrName.equals("data_source_function")) {
				setDataSourceFunction(DataSourceFunction.fromJSON(json.getJSONObject("data_source_function")));
			}
			if (attrName.equals("variable")) {
				setVariable(StringUtil.emptyToNull(json.getString(attrName)));
			}
			if(attrName.equals("values")) {
				JSONArray values = json.getJSONArray(attrName);
				for(int i=0; i < values.length(); i++) {
					String value = values.getString(i);
					this.fValueArray.add(value);
				}
			}
		}
		setFunction(function);
	}

	public void setFieldName(String fieldName) {
		fFieldName = fieldName;
	}
	public String getFieldName(){
		return fFieldName;
	}
	
	public void setFieldFullName(String fieldFullName) {
		this.fFieldFullName = fieldFullName;
	}
	public String getFieldFullName() {
		// Falls back to the short name, so callers get a non-null name whenever fFieldName is set.
		if(fFieldFullName != null) return fFieldFullName;
		return fFieldName;
	}	
	void setTableAlias(String tableAlias) {
		fTableAlias = tableAlias;		
	}
	String getTableAlias() {
		return fTableAlias;
	}
	
	public void setFieldExpression(String fieldExpression) {
		this.fFieldExpression = fieldExpression;
	}
	public String getFieldExpression() {
		return fFieldExpression;
	}
	
	public void setOtherFieldExpression(String otherFieldExpression) {
		this.fOtherFieldExpression = otherFieldExpression;
	}
	public String getOtherFieldExpression() {
		return fOtherFieldExpression;
	}

	public void setOtherFieldName(String otherFieldName) {
		fOtherFieldName = otherFieldName;
	}
	public String getOtherFieldName() {
		return fOtherFieldName;
	}
	public void setOtherFieldFullName(String otherFieldFullName) {
		this.fOtherFieldFullName = otherFieldFullName;
	}
	public String getOtherFieldFullName() {
		if(fOtherFieldFullName != null) return fOtherFieldFullName;
		return fOtherFieldName;
	}	
	public void setOtherFieldTableAlias(String otherFieldTableAlias) {
		this.fOtherFieldTableAlias =  otherFieldTableAlias;
	}
	public String getOtherFieldTableAlias() {
		return fOtherFieldTableAlias;
	}	
	
	
	public void setOperator(Operator operator) {
		this.fOperator = operator;
	}
	public Operator getOperator() {
		return fOperator;
	}
	public void setDuration(Duration duration) {
		this.fDuration = duration;
	}
	public Duration getDuration() {
		return fDuration;
	}
	public void setTimeRelative(TimeRelative timeRelative) {
		fTimeRelative = timeRelative;
	}
	public TimeRelative getTimeRelative() {
		return fTimeRelative;
	}
	/**
	 * Normalizes the interval function. A top_of_ function on a value comparison is not stored: EQ
	 * becomes BETWEEN and NOT_EQ becomes NOT_BETWEEN. The first value is parsed as the range
	 * start, and CalendarUtil supplies the end, which is appended as a second value. Any other
	 * operator with top_of_ throws. fOperator must already be set, and for top_of_ the first value
	 * too.
	 */
	public void setFunction(String function) throws QueryException {
		if (function == null || function.equals("no_grouping")) {
			fFunction = null;
		}
		else if (function.startsWith("top_of_") && !fOperator.isCompareToAnotherField()){
			if(!fOperator.equals(Operator.EQ) && !fOperator.equals(Operator.NOT_EQ)) {
				throw new QueryException("Filter condition on " + function + " must be used with equals or not equals",null);
			}
			// top_of operators must have only 1 value passed in
			// we need to convert to a between clause
			// get the date that the value represents
			Date begin;
			if(fOperator.equals(Operator.EQ)) {
				fOperator = Operator.BETWEEN;
			}
			else {
				fOperator = Operator.NOT_BETWEEN;
			}
			try {
				// A parse failure is reported as a QueryException that names the offending value.
				begin = StringUtil.dateFromString(fValueArray.get(0));
			} catch (ParseException e) {
				throw new QueryException(MessageFormat.format("The value \"{0}\" is not valid for the date grouping. A proper date in format YYYY-MM-DD is expected", fValueArray.get(0)),null);
			}
			// determine the end date using the function 
			// (we assume the input included is an exact date)
			String end = CalendarUtil.getEndDate(begin, function);
			
			// add the end date
			this.fValueArray.add(end);
		}
		else {
			// Any other function is kept as given, including a top_of_ one when comparing to
			// another field.
			fFunction = function;
		}
	}
	public String getFunction(){
		return fFunction;
	}
	public void setDataSourceFunction(DataSourceFunction dataSourceFunction) {
		fDataSourceFunction = dataSourceFunction;
	}
	public DataSourceFunction getDataSourceFunction() {
		return fDataSourceFunction;
	}	
	public void setVariable(String variable) {
		// Stores null for any input that StringUtil.empty reports as empty.
		this.fVariable = StringUtil.empty(variable) ? null : variable;
	}
	public String getVariable() {
		return this.fVariable;
	}
	
	public void setFieldDatatype(String datatype) {
		fFieldDatatype = datatype;
	}
	public String getFieldDatatype() {
		return fFieldDatatype;
	}
	
	public void setOtherFieldDatatype(String otherFieldDatatype) {
		fOtherFieldDatatype = otherFieldDatatype;
	}
	public String getOtherFieldDatatype() {
		return fOtherFieldDatatype;
	}	

	/**
	 * Replaces the current values rather than appending to them.
	 */
	public void setValueArray(String[] valueArray) {
		this.fValueArray.clear();
		this.fValueArray.addAll(valueArray);
	}

	@Override
	public String[] getValueArray(String rdbms, TimeZone dataSourceTimeZone) {
		if(this.fOperator.equals(Operator.DURING) || this.fOperator.equals(Operator.NOT_DURING)) {
			this.fValueArray.clear();
			this.fValueArray.add(new CalendarUtil(dataSourceTimeZone).getDurationBeginDate(fDuration));
			this.fValueArray.add(new CalendarUtil(dataSourceTimeZone).getDurationEndDate(fDuration));			
		}
		else if(this.fOperator.equals(Operator.BEFORE)) {
			this.fValueArray.clear();
			this.fValueArray.add(new CalendarUtil(dataSourceTimeZone).getDurationBeginDate(fDuration));
		}
		else if(this.fOperator.equals(Operator.AFTER)) {
			this.fValueArray.clear();
			this.fValueArray.add(new CalendarUtil(dataSourceTimeZone).getDurationEndDate(fDuration));
		}

		// A whole-months DURING_LAST with a single count, such as 3, becomes two dates bounding
		// that many full months. A list that already holds two values is left as is.
		if(this.fOperator.equals(Operator.DURING_LAST) && this.fDuration.equals(Duration.FULL_MONTHS) ) {
			if(this.fValueArray.size() == 1) {
				String count = this.fValueArray.get(0);
				this.fValueArray.clear();
				this.fValueArray.add(new CalendarUtil(dataSourceTimeZone).getDuringLastFullBegin(count, fDuration));
				this.fValueArray.add(new CalendarUtil(dataSourceTimeZone).getDuringLastFullEnd(count, fDuration));
			}			
		}
		else if((rdbms.equals("data_direct_cloud") || rdbms.equals("postgresql")) && (this.fOperator.equals(Operator.DURING_LAST) || this.fOperator.equals(Operator.DURING_NEXT))) {
			String count = this.fValueArray.get(0);
			this.fValueArray.clear();
			if(this.fOperator.equals(Operator.DURING_LAST)) {
				this.fValueArray.add(new CalendarUtil().getDuringLastBeginDateLocalTime(count, fDuration));
			}
			else {
				this.fValueArray.add(new CalendarUtil().getDuringNextEndDateLocalTime(count, fDuration));
			}		
		}
		
		// EARLIER_THAN and LATER_THAN likewise become one date, computed from the count, the
		// duration and whether the time relative is AGO. fTimeRelative must be set for these
		// operators.
		if((rdbms.equals("data_direct_cloud") || rdbms.equals("postgresql")) && (this.fOperator.equals(Operator.EARLIER_THAN) || this.fOperator.equals(Operator.LATER_THAN))) {
			String count = this.fValueArray.get(0);
			this.fValueArray.clear();
			this.fValueArray.add(new CalendarUtil().getEarlierThanDateLocalTime(fTimeRelative.equals(TimeRelative.AGO), count, fDuration));
		}
		// do we need to escape?
		if(this.fOperator.equals(Operator.CONTAINS) || this.fOperator.equals(Operator.NOT_CONTAINS) || this.fOperator.equals(Operator.STARTS_WITH) || this.fOperator.equals(Operator.ENDS_WITH)) {
			// Only the four LIKE-based operators have wildcards escaped in their operands.
			return getLIKEEscapedValueArray(rdbms);
		}
		else {
			return fValueArray.toArray();
		}
	}

	@Override
	public String[] getValueTypeArray(String rdbms) {
		String type = null;
		if (this.fFieldDatatype != null) {
			// special case for date and datetime
			type = this.fFieldDatatype;
			if (this.fFieldDatatype.equals("datetime")) {
				// A datetime field under a non-date interval function is bound as a number or as
				// text; for example, an integer interval function binds as int. With no function
				// or a date function it stays datetime.
				if (this.fFunction != null && !DBSQL.isDateIntervalDateFunction(this.fFunction)) {

					if (DBSQL.isDateIntervalIntegerFunction(this.fFunction)) {
						type = "int";
					} else if (DBSQL.isDateIntervalNumericFunction(this.fFunction)) {
						type = "varchar";
					} else { // alphanumeric
						type = "varchar";
					}
				}
				else {
					type = "datetime";
				}
			}
		}

		// With a null field type, every entry is null.
		StringArray types = new StringArray();
		for(int i=0; i < this.fValueArray.size(); i++) {
			types.add(type);
		}
		// Outside these two databases the first value of these operators is still a raw count, not
		// a date, so it is bound as int whatever the field type. A whole-months during-last holds
		// dates instead, so it keeps the field type.
		if((this.fOperator.equals(Operator.DURING_LAST) || this.fOperator.equals(Operator.DURING_NEXT) || this.fOperator.equals(Operator.EARLIER_THAN) || this.fOperator.equals(Operator.LATER_THAN)) && !rdbms.equals("data_direct_cloud") && !rdbms.equals("postgresql")
				&& !(this.fOperator.equals(Operator.DURING_LAST) && Duration.FULL_MONTHS.equals(this.fDuration))) {
			types.set(0, "int");
		}
		return types.toArray();
	}

	@Override
	public StringArray getFieldNameArray() {
		StringArray array = new StringArray();
		array.add(getFieldFullName());
		String otherField = getOtherFieldFullName();
		if(otherField != null) {
			array.add(otherField);
		}
		return array;
	}

	/**
	 * Escapes the LIKE wildcards '%' and '_' in the values for databases whose LIKE clauses use an escape character.
	 * @return the values, escaped where the database supports it
	 */
	private String[] getLIKEEscapedValueArray(String rdbms) {

		// For databases outside this list the values are returned unescaped.
		if(!(rdbms.equals("mysql")   || rdbms.equals("postgresql") ||
			 rdbms.equals("oracle")  || rdbms.equals("mssql")   ||
			 rdbms.equals("db2")     || rdbms.equals("sqlite")   || rdbms.equals("informix") ||
			 rdbms.startsWith("cdata_"))) {
			return fValueArray.toArray();
		}
		
		// Escapes each element of the returned array in place.
		String[] operands = fValueArray.toArray();
		for(int i = 0; i < operands.length; i++) {
			operands[i] = escapeForLIKE(operands[i]);
		}
		return operands;
	}

	private String escapeForLIKE(String value) {
		if(StringUtil.empty(value)) return value;
		// Backslashes are doubled first so that the escapes added next are not doubled themselves:
		// 50%_a\b becomes 50\%\_a\\b.
		value = value.replace("\\", "\\\\");
		value = value.replace("%", "\\%");
		value = value.replace("_", "\\_");
		return value;
	}  

	@Override
	public String toSQLString(DBSQL dbsql) {
		// A null data type counts as not varchar.
		boolean varchar = StringUtil.nullToBlank(this.fFieldDatatype).equals("varchar");
		// on case-sensitive databases, varchar values are compared in lower case
		boolean forceCaseInsensitive =  dbsql.caseSensitive() && varchar;


		if (fOperator.isCompareToAnotherField()) {
			return dbsql.createFieldComparison(this, forceCaseInsensitive);
		}
		String column;
		// An interval function wraps the column in the date expression DBSQL builds from the
		// alias, name, expression and function.
		if (DBSQL.isDateIntervalFunction(fFunction)) {
			column = dbsql.createDateFunction(fTableAlias, fFieldName, fFieldExpression, fFunction);
		}
		else {
			column = getFieldSQLExpression(dbsql);
		}

		if (fOperator.equals(Operator.BETWEEN)) {
			if (forceCaseInsensitive) 
				return lower(dbsql, column) + " BETWEEN " + lower(dbsql, bindvar(dbsql, 0)) + " AND " + lower(dbsql, bindvar(dbsql, 1));
			else
				return column + " BETWEEN " + bindvar(dbsql, 0) + " AND " + bindvar(dbsql, 1);
		} 
		else if (fOperator.equals(Operator.NOT_BETWEEN)) {
			if (forceCaseInsensitive) 
				return lower(dbsql, column) + " NOT BETWEEN " + lower(dbsql, bindvar(dbsql, 0)) + " AND " + lower(dbsql, bindvar(dbsql, 1));
			else
				return column + " NOT BETWEEN " + bindvar(dbsql, 0) + " AND " + bindvar(dbsql, 1);
		} 
		else if (fOperator.equals(Operator.IN) || fOperator.equals(Operator.NOT_IN)) {
			// One placeholder per stored value, comma separated: three values give column IN
			// (?,?,?).
			String s = column;
			if(fOperator.equals(Operator.NOT_IN)) s += " NOT";
			s += " IN (";
			for (int i = 0; i < this.fValueArray.size(); i++) {
				s += i == 0 ? "" : ",";
				s += bindvar(dbsql, i);
			}
			s += ")";
			return s;
		} 
		else if (fOperator.equals(Operator.IS_NULL)) {
			return column + " IS NULL";
		} 
		else if (fOperator.equals(Operator.IS_NOT_NULL)) {
			return column + " IS NOT NULL";
		} 
		else if (fOperator.equals(Operator.IS_EMPTY)) {
			// Oracle stores empty strings as NULL, so a null test suffices there. On PostgreSQL, a
			// non-varchar column cannot be compared with an empty string literal.
			if(dbsql.oracle()) {
				return column + " IS NULL";
			}
			if(dbsql.postgresql() && !varchar) {
				return column + " IS NULL";
			}
			return "(" + column + " = '' OR " + column + " IS NULL)";
		} 
		else if (fOperator.equals(Operator.IS_NOT_EMPTY)) {
			if(dbsql.oracle()) {
				return column + " IS NOT NULL";
			}
			if(dbsql.postgresql() && !varchar) {
				return column + " IS NOT NULL";
			}
			if(dbsql.msaccess()) {
				return column + " <> ''";
			}
			return column + " != ''";
		} 
		else {
			// A database branch returns only when the operator is one of the four pattern
			// operators; otherwise control falls through to the checks after this chain. Each
			// database gets its own string concatenation, and some add an ESCAPE clause naming the
			// backslash used by getLIKEEscapedValueArray.
			if(dbsql.msaccess()) {
				// Access concatenates strings with &.
				if (fOperator.equals(Operator.STARTS_WITH)) 
					return column + " LIKE ? & '%'";
				else if (fOperator.equals(Operator.ENDS_WITH)) 
					return column + " LIKE '%' & ?";
				else if (fOperator.equals(Operator.CONTAINS)) 
					return column + " LIKE '%' & ? & '%'";
				else if(fOperator.equals(Operator.NOT_CONTAINS)) 
					return column + " NOT LIKE '%' & ? & '%'";
			}
			else if(dbsql.mssql()) {
				if (fOperator.equals(Operator.STARTS_WITH)) 
					return column + " LIKE ? + '%' ESCAPE '\\'";
				else if (fOperator.equals(Operator.ENDS_WITH)) 
					return column + " LIKE '%' + ? ESCAPE '\\'";
				else if (fOperator.equals(Operator.CONTAINS)) 
					return column + " LIKE '%' + ? + '%' ESCAPE '\\'";
				else if(fOperator.equals(Operator.NOT_CONTAINS)) 
					return column + " NOT LIKE '%' + ? + '%' ESCAPE '\\'";

			}
			else if(dbsql.postgresql()) {
				// Both sides are cast to VARCHAR and lower-cased, so these matches ignore case and
				// also accept non-text columns.
				if (fOperator.equals(Operator.STARTS_WITH)) 
					return "LOWER(CAST(" + column + " AS VARCHAR)) LIKE LOWER(CAST(? AS VARCHAR)) || '%'";
				else if (fOperator.equals(Operator.ENDS_WITH)) 
					return "LOWER(CAST(" + column + " AS VARCHAR)) LIKE '%' || LOWER(CAST(? AS VARCHAR))";
				else if (fOperator.equals(Operator.CONTAINS)) 
					return "LOWER(CAST(" + column + " AS VARCHAR)) LIKE '%' || LOWER(CAST(? AS VARCHAR)) || '%'";
				else if(fOperator.equals(Operator.NOT_CONTAINS)) 
					return "LOWER(CAST(" + column + " AS VARCHAR)) NOT LIKE '%' || LOWER(CAST(? AS VARCHAR)) || '%'";

			}
			else if(dbsql.cirro() || dbsql.dataDirectCloud()) {
				// These branches go through bindvar, so on Cirro the value is inlined as an
				// escaped literal rather than a placeholder.
				if (fOperator.equals(Operator.STARTS_WITH)) 
					return column + " LIKE " + bindvar(dbsql, 0) + " || '%'";
				else if (fOperator.equals(Operator.ENDS_WITH)) 
					return column + " LIKE '%' || " + bindvar(dbsql, 0);
				else if (fOperator.equals(Operator.CONTAINS)) 
					return column + " LIKE '%' || " + bindvar(dbsql, 0) + " || '%'";
				else if(fOperator.equals(Operator.NOT_CONTAINS)) 
					return column + " NOT LIKE '%' || " + bindvar(dbsql, 0) + " || '%'";
			}
			else if(dbsql.sqlite()) {
				if (fOperator.equals(Operator.STARTS_WITH)) 
					return column + " LIKE " + bindvar(dbsql, 0) + " || '%' ESCAPE '\\'";
				else if (fOperator.equals(Operator.ENDS_WITH)) 
					return column + " LIKE '%' || " + bindvar(dbsql, 0) + "  ESCAPE '\\'";
				else if (fOperator.equals(Operator.CONTAINS)) 
					return column + " LIKE '%' || " + bindvar(dbsql, 0) + " || '%' ESCAPE '\\'";
				else if(fOperator.equals(Operator.NOT_CONTAINS)) 
					return column + " NOT LIKE '%' || " + bindvar(dbsql, 0) + " || '%' ESCAPE '\\'";
			}
			else if(dbsql.oracle()) {
				// Both sides are lower-cased, making the match case-insensitive; CONCAT is nested
				// because Oracle's CONCAT takes exactly two arguments.
				if (fOperator.equals(Operator.STARTS_WITH)) 
					return "LOWER(" + column + ") LIKE LOWER(CONCAT(?,'%')) ESCAPE '\\'";
				else if (fOperator.equals(Operator.ENDS_WITH)) 
					return "LOWER(" + column + ") LIKE LOWER(CONCAT('%',?)) ESCAPE '\\'";
				else if (fOperator.equals(Operator.CONTAINS)) 
					return "LOWER(" + column + ") LIKE LOWER(CONCAT(CONCAT('%',?),'%')) ESCAPE '\\'";
				else if(fOperator.equals(Operator.NOT_CONTAINS)) 
					return "LOWER(" + column + ") NOT LIKE LOWER(CONCAT(CONCAT('%',?),'%')) ESCAPE '\\'";
			}
			else if(dbsql.informix()) {
				if (fOperator.equals(Operator.STARTS_WITH)) 
					return "LOWER(" + column + ") LIKE LOWER(CONCAT(?,'%')) ESCAPE '\\'";
				else if (fOperator.equals(Operator.ENDS_WITH)) 
					return "LOWER(" + column + ") LIKE LOWER(CONCAT('%',?)) ESCAPE '\\'";
				else if (fOperator.equals(Operator.CONTAINS)) 
					return "LOWER(" + column + ") LIKE LOWER(CONCAT(CONCAT('%',?),'%')) ESCAPE '\\'";
				else if(fOperator.equals(Operator.NOT_CONTAINS)) 
					return "LOWER(" + column + ") NOT LIKE LOWER(CONCAT(CONCAT('%',?),'%')) ESCAPE '\\'";
			}
			else if(dbsql.db2()) {
				if (fOperator.equals(Operator.STARTS_WITH)) 
					return column + " LIKE CONCAT(?,'%') ESCAPE '\\'";
				else if (fOperator.equals(Operator.ENDS_WITH)) 
					return column + " LIKE CONCAT('%',?) ESCAPE '\\'";
				else if (fOperator.equals(Operator.CONTAINS)) 
					return column + " LIKE CONCAT(CONCAT('%',?),'%') ESCAPE '\\'";
				else if(fOperator.equals(Operator.NOT_CONTAINS)) 
					return column + " NOT LIKE CONCAT(CONCAT('%',?),'%') ESCAPE '\\'";
			}
			else {
				if (fOperator.equals(Operator.STARTS_WITH)) 
					return column + " LIKE CONCAT(?,'%')";
				else if (fOperator.equals(Operator.ENDS_WITH)) 
					return column + " LIKE CONCAT('%',?)";
				else if (fOperator.equals(Operator.CONTAINS)) 
					return column + " LIKE CONCAT(CONCAT('%',?),'%')";
				else if(fOperator.equals(Operator.NOT_CONTAINS)) 
					return column + " NOT LIKE CONCAT(CONCAT('%',?),'%')";
			}

			// ON uses the day range built by the three-argument constructor.
			if (fOperator.equals(Operator.ON)) {
				return column + " BETWEEN " + bindvar(dbsql, 0) + " AND " + bindvar(dbsql, 1);
			}
			else if (fOperator.equals(Operator.NOT_ON)) {
				return column + " NOT BETWEEN " + bindvar(dbsql, 0) + " AND " + bindvar(dbsql, 1);
			}
			else if (fOperator.equals(Operator.DURING)) {
				// Half-open range with the begin inclusive and the end exclusive; NOT_DURING is
				// its exact complement.
				return "(" + column + " >= " + bindvar(dbsql, 0) + " AND " + column + " < " + bindvar(dbsql, 1) + ")";
			}
			else if (fOperator.equals(Operator.NOT_DURING)) {
				return "(" + column + " < " + bindvar(dbsql, 0) + " OR " + column + " >= " + bindvar(dbsql, 1) + ")";
			}
			else if (fOperator.equals(Operator.BEFORE)) {
				return column + " < " + bindvar(dbsql, 0);
			}
			else if (fOperator.equals(Operator.AFTER)) {
				return column + " > " + bindvar(dbsql, 0);
			}
			else if (fOperator.equals(Operator.DURING_LAST)) {
				// Whole-month windows use the two dates that getValueArray computed. Other
				// durations go to DBSQL, or to a TIMESTAMPDIFF form on Cirro.
				if(this.fDuration.equals(Duration.FULL_MONTHS)) {
					return column + " BETWEEN " + bindvar(dbsql, 0) + " AND " + bindvar(dbsql, 1);
				}
				else {
					if(dbsql.cirro()) {
						return createDuringLastCirro(dbsql, column, fDuration);
					}
					else {
						return column + dbsql.createDuringLast(fDuration);
					}
				}
			}
			else if (fOperator.equals(Operator.DURING_NEXT)) {
				if(dbsql.cirro()) {
					return createDuringNextCirro(dbsql, column, fDuration);
				}
				else {
					return column + dbsql.createDuringNext(fDuration);
				}
			}			
			else if (fOperator.equals(Operator.EARLIER_THAN) || fOperator.equals(Operator.LATER_THAN)) {
				return column + dbsql.createEarlierThan(this);
			}
			else if(dbsql.msaccess() && fOperator.equals(Operator.NOT_EQ)) {
				return column + " <> ?";
			}
			else {
				// Case-insensitive comparison lowers both the column and the placeholder, and only
				// for plain comparison operators.
				if (forceCaseInsensitive && (fOperator.equals(Operator.EQ) || fOperator.equals(Operator.NOT_EQ) || fOperator.equals(Operator.GT) || fOperator.equals(Operator.LT) || fOperator.equals(Operator.GE) || fOperator.equals(Operator.LE) || fOperator.equals(Operator.IS_DIFFERENT_FROM))) 
					return lower(dbsql, column) + " " + fOperator.toSQLString() + " " + lower(dbsql, bindvar(dbsql, 0));
				else
					return column + " " + fOperator.toSQLString() + " " + bindvar(dbsql, 0);
			}
		}

	}
	/**
	 * On PostgreSQL the cast to TEXT lets LOWER accept non-text arguments.
	 */
	private String lower(DBSQL dbsql, String arg) {
		if (dbsql.postgresql())
			return "LOWER(CAST(" + arg + " AS TEXT))";
		else
			return "LOWER(" + arg + ")" ;
	}

	/**
	 * Both expression getters let DBSQL combine the alias, the name and the stored expression into
	 * the column text.
	 */
	public String getFieldSQLExpression(DBSQL dbsql) {
		return dbsql.getFieldSQLExpression(fTableAlias,fFieldName,fFieldExpression);
	}
	public String getOtherFieldSQLExpression(DBSQL dbsql) {
		return dbsql.getFieldSQLExpression(fOtherFieldTableAlias,fOtherFieldName,fOtherFieldExpression);
	}

	/**
	 * Builds a JDBC escape TIMESTAMPDIFF from the column to now, in the unit given by the
	 * duration, using days when none matches. The result must be below the count in value 0, so
	 * DAYS with 7 keeps rows less than 7 days old.
	 */
	public String createDuringLastCirro(DBSQL dbsql, String column, Duration duration) {
		String unit = "SQL_TSI_DAY";
		if (duration.equals(Duration.HOURS))
			unit = "SQL_TSI_HOUR";
		if (duration.equals(Duration.DAYS))
			unit = "SQL_TSI_DAY";
		if (duration.equals(Duration.WEEKS))
			unit = "SQL_TSI_WEEK";
		if (duration.equals(Duration.MONTHS))
			unit = "SQL_TSI_MONTH";
		if (duration.equals(Duration.YEARS))
			unit = "SQL_TSI_YEAR";
		return "{fn TIMESTAMPDIFF(" + unit + ", " + column + ", CURRENT_TIMESTAMP)} < " + bindvar(dbsql, 0);		
	}
	/**
	 * Same as createDuringLastCirro with the timestamps swapped, measuring from now to the column.
	 */
	public String createDuringNextCirro(DBSQL dbsql, String column, Duration duration) {
		String unit = "SQL_TSI_DAY";
		if (duration.equals(Duration.HOURS))
			unit = "SQL_TSI_HOUR";
		if (duration.equals(Duration.DAYS))
			unit = "SQL_TSI_DAY";
		if (duration.equals(Duration.WEEKS))
			unit = "SQL_TSI_WEEK";
		if (duration.equals(Duration.MONTHS))
			unit = "SQL_TSI_MONTH";
		if (duration.equals(Duration.YEARS))
			unit = "SQL_TSI_YEAR";
		return "{fn TIMESTAMPDIFF(" + unit + ", CURRENT_TIMESTAMP, " + column + ")} < " + bindvar(dbsql, 0);		
	}

	/**
	 * Returns the SQL for the index-th value: a bare ? by default, or one wrapped in the cast the
	 * database needs to read the bound string as the field's type. Checks run in order, so the
	 * Informix duration cast takes precedence over the others.
	 */
	private String bindvar(DBSQL dbsql, int index) {
		// special case for informix duration
		if(dbsql.informix() && this.fFieldDatatype != null && this.fFieldDatatype.equals("duration")) {
			return "CAST(? AS INTERVAL SECOND(9) to SECOND)";
		}
		// special case for informix string date
		if(dbsql.informix() && this.fFieldDatatype != null && this.fFieldDatatype.equals("datetime") && (this.fFunction == null || DBSQL.isDateIntervalDateFunction(this.fFunction))) {
			// Picks the date pattern by value length. A 10-character YYYY-MM-DD value takes the
			// date-only pattern; a value longer than 11 characters uses the pattern that includes
			// the time.
			String actualValue = getValueArray(dbsql.getRdbms())[index];
			if(actualValue != null && actualValue.length() > 11) {
				return "TO_DATE(?, '%Y-%m-%d %H:%M:%S')";
			}
			else {
				return "TO_DATE(?, '%Y-%m-%d')";
			}
		}
		// special case for postgresql string date
		if(dbsql.postgresql() && this.fFieldDatatype != null && this.fFieldDatatype.equals("datetime") && (this.fFunction == null || DBSQL.isDateIntervalDateFunction(this.fFunction))) {
			return "CAST(? AS TIMESTAMP)";
		}
		// SQLITE does not convert for intervals like datetime strings do
		if((dbsql.sqlite() || dbsql.postgresql()) && this.fFieldDatatype != null && this.fFieldDatatype.equals("datetime") && (DBSQL.isDateIntervalNumericFunction(this.fFunction))) {
			return "CAST(? AS NUMERIC)";
		}
		if((dbsql.sqlite() || dbsql.postgresql()) && this.fFieldDatatype != null && isNumeric(this.fFieldDatatype)) {
			return "CAST(? AS NUMERIC)";
		}
		// Cirro gets the value inlined as an escaped SQL literal instead of a placeholder.
		if(dbsql.cirro()) {
			return StringUtil.escapeSQLLiteral(getValueArray(dbsql.getRdbms())[index]);
		}
		return "?";
	}

	@Override
	public Node getXMLNode(Document doc) throws DOMException {
		Element cond, value;

		cond = doc.createElement("condition");
		cond.setAttribute("type", "predicate");
		cond.setAttribute("operator", fOperator.toSQLString());
		cond.setAttribute("field", fFieldName);
		// Written through the getter, so it falls back to the short name. Neither parsing
		// constructor reads full names, expressions or data types back.
		cond.setAttribute("field_full_name", getFieldFullName());
		cond.setAttribute("field_data_type", getFieldDatatype());
		cond.setAttribute("table_alias", StringUtil.nullToBlank(fTableAlias));
		cond.setAttribute("field_expression", StringUtil.nullToBlank(fFieldExpression));
		if(fOtherFieldName != null) {
			cond.setAttribute("other_field", fOtherFieldName);
			cond.setAttribute("other_field_full_name", StringUtil.nullToBlank(getOtherFieldFullName()));
			cond.setAttribute("other_field_data_type", StringUtil.nullToBlank(getOtherFieldDatatype()));
			cond.setAttribute("other_field_table_alias", StringUtil.nullToBlank(fOtherFieldTableAlias));
			cond.setAttribute("other_field_expression", StringUtil.nullToBlank(fOtherFieldExpression));
		}
		cond.setAttribute("duration", fDuration == null ? "":fDuration.toString());
		cond.setAttribute("time_relative", fTimeRelative == null ? "":fTimeRelative.toString());
		cond.setAttribute("interval_function", StringUtil.nullToBlank(fFunction));
		cond.setAttribute("variable", StringUtil.nullToBlank(fVariable));

		int numOfVars = fValueArray.size();
		cond.setAttribute("variables", String.valueOf(numOfVars));

		for(int i =0 ; i < numOfVars; i++) {
			value = doc.createElement("condition_value");
			value.setAttribute("value", fValueArray.get(i));
			cond.appendChild(value);
		}
		if(this.fDataSourceFunction != null) {
			cond.appendChild(this.fDataSourceFunction.getXMLNode(doc));
		}
		return cond;
	}

	@Override
	public JSONObject toJSON() throws DataServerException{
		JSONObject json = new JSONObject();
		try {
			json.put("type", "predicate");
			json.put("operator", fOperator.toSQLString());
			json.put("field", fFieldName);
			json.put("field_full_name", StringUtil.nullToBlank(fFieldFullName));
			json.put("table_alias", StringUtil.nullToBlank(fTableAlias));
			json.put("field_expression", StringUtil.nullToBlank(fFieldExpression));
			json.put("field_data_type", StringUtil.nullToBlank(fFieldDatatype));

			if(this.fOtherFieldName != null) {
				json.put("other_field", fOtherFieldName);
				json.put("other_field_full_name", StringUtil.nullToBlank(fOtherFieldFullName));
				json.put("other_field_table_alias", StringUtil.nullToBlank(fOtherFieldTableAlias));
				json.put("other_field_expression", StringUtil.nullToBlank(fOtherFieldExpression));
				json.put("other_field_data_type", StringUtil.nullToBlank(fOtherFieldDatatype));

			}
			json.put("duration", fDuration == null ? "":fDuration.toString());
			json.put("time_relative", fTimeRelative == null ? "":fTimeRelative.toString());
			json.put("interval_function", StringUtil.nullToBlank(fFunction));
			json.put("variable", StringUtil.nullToBlank(fVariable));

			// Written alongside the values, but the JSON constructor does not read it.
			json.put("variables", fValueArray.size());

			JSONArray values = new JSONArray();
			for(int i =0 ; i < fValueArray.size(); i++) {
				values.put(fValueArray.get(i));
			}
			json.put("values", values);
			if(this.fDataSourceFunction != null) {
				json.put("data_source_function", this.fDataSourceFunction.toJSON());
			}
		}
		catch(JSONException e) {
			// Any JSON failure is rethrown wrapped in DataServerException.
			throw new DataServerException(e);
		}
		return json;
	}

	/**
	 * Only decimal and int count as numeric for the SQLite and PostgreSQL casts in bindvar.
	 */
	private boolean isNumeric(String type) {
		return type.equals("decimal") || type.equals("int");
	}

	@Override
	public PredicateCondition clone() {
		PredicateCondition copy = new PredicateCondition();
		copy.fFieldName = fFieldName;
		copy.fFieldFullName = fFieldFullName;
		copy.fTableAlias = fTableAlias;
		copy.fFieldExpression = fFieldExpression;

		copy.fOtherFieldName = fOtherFieldName;
		copy.fOtherFieldFullName = fOtherFieldFullName;
		copy.fOtherFieldTableAlias = fOtherFieldTableAlias;
		copy.fOtherFieldExpression = fOtherFieldExpression;

		copy.fOperator = fOperator;
		copy.fValueArray = fValueArray.clone();

		copy.fDuration = fDuration;
		copy.fTimeRelative = fTimeRelative;
		copy.fFunction = fFunction;
		copy.fVariable = fVariable;
		copy.fFieldDatatype = fFieldDatatype;
		copy.fOtherFieldDatatype = fOtherFieldDatatype;

		copy.fDataSourceFunction = fDataSourceFunction != null ? fDataSourceFunction.clone() : null;
		return copy;
	}
}
