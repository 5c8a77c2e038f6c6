/*
 * Defines the abstract base for filter-condition trees, whose leaves are PredicateCondition and
 * whose inner nodes are LogicalCondition. Subclasses supply the SQL, value, XML and JSON forms,
 * and the static parsers build a tree by dispatching on the "type" attribute. The static add
 * helpers AND new predicates onto an existing tree and can instead push the AND down into the
 * branches of a deep OR. The find and remove helpers walk the tree recursively, and several
 * helpers change operand lists in place rather than copying them.
 */
package ds;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class  Condition  implements IConstants {

	public static final String ATTRIBUTE_TYPE ="type";
	public static final String ATTRIBUTE_OPERATOR ="operator";
	public static final String ATTRIBUTE_LOGICAL_OPERAND_COUNT = "operand_count";
	public static final String ATTRIBUTE_FIELD = "field";
	public static final String ATTRIBUTE_OTHER_FIELD = "other_field";
	public static final String ATTRIBUTE_FIELD_FULL_NAME = "field_full_name";
	public static final String ATTRIBUTE_OTHER_FIELD_FULL_NAME = "other_field_full_name";
	public static final String ATTRIBUTE_FIELD_DATA_TYPE = "field_data_type";
	public static final String ATTRIBUTE_OTHER_FIELD_DATA_TYPE = "other_field_data_type";
	public static final String ATTRIBUTE_TABLE_ALIAS = "table_alias";
	public static final String ATTRIBUTE_OTHER_FIELD_TABLE_ALIAS = "other_field_table_alias";
	public static final String ATTRIBUTE_FIELD_EXPRESSION = "field_expression";
	public static final String ATTRIBUTE_OTHER_FIELD_EXPRESSION = "other_field_expression";
	public static final String ATTRIBUTE_DURATION = "duration";
	public static final String ATTRIBUTE_TIME_RELATIVE = "time_relative";
	public static final String ATTRIBUTE_FUNCTION = "interval_function";
	public static final String ATTRIBUTE_VARIABLE = "variable";
	public static final String TYPE_PREDICATE = "predicate";
	public static final String TYPE_LOGICAL = "logical";
	public static final String ATTRIBUTE_VARIABLES = "variables";
	public static final String ATTRIBUTE_VALUE = "value";
	public static final String ATTRIBUTE_VALUES = "values";
	public static final String ATTRIBUTE_OPERANDS = "operands";
	public static final String ATTRIBUTE_DATA_SOURCE_FUNCTION = "data_source_function";
	
	public abstract String toSQLString(DBSQL sql);
	
	/**
	 * Passes a null time zone, so callers without a zone get the subclass's default handling of
	 * that case.
	 */
	public String[] getValueArray(String rdbms) {
		return getValueArray(rdbms, null);
	}
	public abstract String[] getValueArray(String rdbms, TimeZone timeZone);
	public abstract String[] getValueTypeArray(String rdbms);
	public abstract StringArray getFieldNameArray();
	
	public abstract Node getXMLNode(Document doc) throws DOMException;
	/**
	 * Builds a fresh empty DOM document, sets the subclass node as its root and serializes it,
	 * wrapping any DOMException in DataServerException.
	 */
	public String toXMLString() throws DataServerException {
		try {
			Document doc = DOMUtil.createEmptyDocument();
			doc.appendChild(getXMLNode(doc));
			return DOMUtil.documentToString(doc);
		} catch (DOMException e) {
			throw new DataServerException(e);
		}
	}
	
	public abstract JSONObject toJSON() throws DataServerException;
	
	public int getDepth() {
		return Condition.getDepth(this);
	}
	
	/**
	 * A predicate counts as 1, and a logical node counts as 1 plus the deepest operand; for
	 * example AND(p, OR(q, r)) gives OR depth 2 and AND depth 3. Any condition that is not a
	 * predicate is cast to LogicalCondition.
	 */
	public static int getDepth(Condition condition) {
		if (condition instanceof PredicateCondition) 
			return 1;
		LogicalCondition lcondition = (LogicalCondition)condition;
		int depth = 0;
		for (Condition c : lcondition.getOperands()) {
			int d = getDepth(c);
			if (d > depth) {
				depth = d;
			}
		}
		return depth + 1;
	}
	
	/**
	 * Encodes the text as UTF-8, parses it and builds the tree from the first element named
	 * "condition" anywhere in the document.
	 */
	public static Condition fromXMLString(String xmlString) throws DataServerException {
		try {
			Document doc = DOMUtil.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
			NodeList list = doc.getElementsByTagName("condition");
			Node node = list.item(0);
			return Condition.fromNode(node);
		} catch (UnsupportedEncodingException e) {
			throw new DataServerException(e);
		}
	}
	
	/**
	 * Only "predicate" and "logical" are accepted; any other type raises DataServerException.
	 */
	public static Condition fromNode(Node node) throws DataServerException {
		NamedNodeMap attributes = node.getAttributes();
		Node attr = attributes.getNamedItem(Condition.ATTRIBUTE_TYPE);
		String type = attr.getNodeValue();
		if (type.equals(Condition.TYPE_PREDICATE)) {
			return new PredicateCondition(node);
		} else if (type.equals(Condition.TYPE_LOGICAL)) {
			return new LogicalCondition(node);
		} else {
			throw new DataServerException("Unknown condition type " + type);
		}
	}
	
	/*
	 * Fluent methods for adding predicates
	 */
	
	// Add predicate using single value
	public static Condition addCondition(Condition condition, String keyField, String keyValue, String intervalFunction, String variable, boolean limitDepth, String type) throws QueryException {
		
		// An empty value becomes IS_EMPTY for varchar fields and IS_NULL otherwise. Interval
		// "no_grouping" trims the value to its date and uses ON, and any other interval function
		// is attached to an equality predicate. The variable is set on every branch.
		PredicateCondition predicate;
		if (StringUtil.empty(keyValue)) {
			predicate = new PredicateCondition(keyField, type.equals("varchar") ? Operator.IS_EMPTY : Operator.IS_NULL);
		} else {
			if (StringUtil.nullToBlank(intervalFunction).equals("no_grouping")) {
				keyValue = StringUtil.dateOnly(keyValue);
				predicate = new PredicateCondition(keyField, Operator.ON, keyValue);
			} else {
				predicate = new PredicateCondition(keyField, keyValue);
				if (!StringUtil.empty(intervalFunction))
					predicate.setFunction(intervalFunction);
			}
		}
		predicate.setVariable(variable);
		return addCondition(condition, predicate, limitDepth);
	}
	
	// Add predicate for bin value
	public static Condition addBinCondition(Condition condition, String keyField, String keyValue) throws QueryException {
		// Binning yields one or two predicates, and each is ANDed on separately with depth
		// limiting on.
		ConditionList list = Binning.binCondition(keyField, keyValue);
		condition = addCondition(condition, list.get(0), true);
		if (list.size() == 2) {
			condition = addCondition(condition, list.get(1), true);
		}
		return condition;
	}
	
	// Add condition 
	public static Condition addCondition(Condition condition, Condition term, boolean limitDepth) {
		// With no existing condition the term itself becomes the whole condition, unwrapped.
		if (condition == null)
			return term;
		// When the existing condition is an OR deeper than 2, the term is ANDed into each operand
		// in place so the OR stays on top. For example, OR(AND(a,b), c) plus t becomes
		// OR(AND(AND(a,b),t), AND(c,t)). The caller's tree is changed, and the same term instance
		// is shared by every branch.
		if (limitDepth && (condition instanceof LogicalCondition)) {
			LogicalCondition lcondition = (LogicalCondition)condition;
			if (lcondition.getOperator().equals(Operator.OR) && lcondition.getDepth() > 2) {
				ConditionList operands = lcondition.getOperands();
				for (int i = 0; i < operands.size(); i++) {
					Condition operand = operands.get(i);
					LogicalCondition n = new LogicalCondition(operand, Operator.AND, term);
					operands.set(i, n);
				}
				return condition;
			}
		}
		if (limitDepth && (term instanceof LogicalCondition)) { 
			LogicalCondition lterm = (LogicalCondition)term;	
			if (lterm.getOperator().equals(Operator.OR) && lterm.getDepth() > 2) {
				// The deep OR term is cloned before its operands are replaced, so the caller's
				// term is left unchanged; the existing condition instance is shared into each
				// branch.
				lterm = lterm.clone();
				ConditionList operands = lterm.getOperands();
				for (int i = 0; i < operands.size(); i++) {
					Condition operand = operands.get(i);
					LogicalCondition n = new LogicalCondition(operand, Operator.AND, condition);
					operands.set(i, n);
				}
				return lterm;
			}
		}
		
		// Otherwise the result is a new two-operand AND node.
		return new LogicalCondition(condition, Operator.AND, term);
	}
	
	/**
	 * Builds one term from several values and then adds it as above: an empty array means an
	 * IS_EMPTY or IS_NULL test, and with no interval function the values become a single equality
	 * or an IN list.
	 */
	public static Condition addCondition(Condition condition, String keyField, String []keyValue, String intervalFunction, String variable,  boolean limitDepth, String type) throws QueryException {
		
		Condition term = null;
		boolean varchar = type.equals("varchar");
		if (keyValue.length == 0) {
			PredicateCondition p = new PredicateCondition(keyField, varchar ? Operator.IS_EMPTY : Operator.IS_NULL);
			p.setVariable(variable);
			term = p;
		} else if (StringUtil.empty(intervalFunction))  {
			// If any value is empty, the null or empty test is kept, and when there are several
			// values it is ORed with an IN over the non-empty ones; for example ["", "a"] gives
			// IS_NULL OR IN(a).
			if (StringUtil.hasEmpty(keyValue)) {
				PredicateCondition p = new PredicateCondition(keyField, varchar ? Operator.IS_EMPTY : Operator.IS_NULL);
				p.setVariable(variable);
				term = p;
				if (keyValue.length > 1) {
					p = new PredicateCondition(keyField, Operator.IN, StringUtil.removeEmpty(keyValue));
					p.setVariable(variable);
					term = new LogicalCondition(term, Operator.OR, p);
				}
			} else {
				PredicateCondition p = (keyValue.length == 1) ? new PredicateCondition(keyField,  keyValue[0]) : new PredicateCondition(keyField, Operator.IN, keyValue);
				p.setVariable(variable);
				term = p;
			}
		} else { 
			// With an interval function each value gets its own predicate, chained into
			// left-nested ORs; three values give OR(OR(p0,p1),p2).
			for (int i = 0; i < keyValue.length; i++) {
				PredicateCondition p;
				if (StringUtil.empty(keyValue[i])) {
					p = new PredicateCondition(keyField, varchar ? Operator.IS_EMPTY : Operator.IS_NULL);
					p.setVariable(variable);
				} else {
					p = new PredicateCondition(keyField, keyValue[i]);
					p.setFunction(intervalFunction);
					p.setVariable(variable);
				}
				if (i == 0) {
					term = p;
				} else {
					term = new LogicalCondition(term, Operator.OR, p);
				}
			}
		}
		return addCondition(condition, term, limitDepth);
	}
	
	public static Condition addBinCondition(Condition condition, String keyField, String []keyValue, String type) throws QueryException {
		
		Condition term = null;
		boolean varchar = type.equals("varchar");
		// Each non-empty value is binned, and a two-part bin is joined as AND(second, first); the
		// per-value terms are then ORed from the left.
		for (int i = 0; i < keyValue.length; i++) {
			Condition p;
			if (StringUtil.empty(keyValue[i])) {
				p = new PredicateCondition(keyField, varchar ? Operator.IS_EMPTY : Operator.IS_NULL);
			} else {
				ConditionList list = Binning.binCondition(keyField, keyValue[i]);
				p = list.get(0);
				if (list.size() == 2) {
					p = new LogicalCondition(list.get(1), Operator.AND, p);
				}
			}
			if (i == 0) {
				term = p;
			} else {
				term = new LogicalCondition(term, Operator.OR, p);
			}
		}
		return addCondition(condition, term, true);
	}
	
	public static ConditionList findPredicatesByFieldName(Condition condition, String fieldName) {
		ConditionList list = new ConditionList();
		findPredicatesByFieldName(list, condition, fieldName);
		return list;
	}
	
	/**
	 * Depth-first walk that appends each predicate whose field or other field matches, treating a
	 * null other field as blank, so results follow tree order.
	 */
	public static void findPredicatesByFieldName(ConditionList list, Condition condition, String fieldName) {
		if (condition instanceof LogicalCondition) {
			for (Condition operand : ((LogicalCondition)condition).getOperands()) {
				findPredicatesByFieldName(list, operand, fieldName);
			}
		} else if (condition instanceof PredicateCondition) {
			PredicateCondition predicate = (PredicateCondition)condition;
			if (predicate.getFieldName().equals(fieldName) || 
			    StringUtil.nullToBlank(predicate.getOtherFieldName()).equals(fieldName)) {
				list.add(condition);
			}
		}
	}
	
	/**
	 * Matches by identity, not equality, and edits operand lists in place.
	 */
	public static Condition removePredicateFromCondition(Condition condition, PredicateCondition predicate) {
		if (condition instanceof PredicateCondition) {
			if (condition == predicate) {
				return null;
			} else {
				return condition;
			}
		} else if (condition instanceof LogicalCondition) {
			ConditionList operands = ((LogicalCondition)condition).getOperands();
			// Iterating backwards keeps the indices still to be visited valid after a removal.
			for (int i = operands.size() - 1; i >= 0; i--) {
				Condition updated = removePredicateFromCondition(operands.get(i), predicate);
				if (updated == null) {
					operands.remove(i);
				} else {
					operands.set(i, updated);
				}
			}
			// A logical node left with no operands disappears, and one left with a single operand
			// is replaced by that operand.
			if (operands.size() == 0) {
				return null;
			} else if (operands.size() == 1) {
				return operands.get(0);
			} else {
				return condition;
			}
		} else {
			return condition;
		}
	}
	
	/**
	 * A missing "type" key makes getString throw, which is wrapped. An unknown type returns null
	 * here, whereas fromNode throws for the same case.
	 */
	public static Condition fromJSON(JSONObject json) throws DataServerException {
		try {
			String type = json.getString(Condition.ATTRIBUTE_TYPE);
			if (type == null) {
				return null;
			} else if (type.equals(TYPE_PREDICATE)) {
				return new PredicateCondition(json);
			} else if (type.equals(TYPE_LOGICAL)) {
				return new LogicalCondition(json);
			} else {
				return null;
			}
			
		} catch (JSONException e) {
			throw new DataServerException(e);
		}
	}
	
	/**
	 * Dispatches to the subclass clone; any other subclass yields null.
	 */
	public Condition clone() {
		if (this instanceof PredicateCondition) {
			return ((PredicateCondition)this).clone();
		} else if (this instanceof LogicalCondition) {
			return ((LogicalCondition)this).clone();
		} 
		return null;		
	}
	
	/**
	 * Uses the JSON text, and any failure in toJSON yields an empty string instead of an
	 * exception.
	 */
	public String toString() {
		try {
			return toJSON().toString();
		} catch (Exception e) {
			return "";
		}
	}

	
}
