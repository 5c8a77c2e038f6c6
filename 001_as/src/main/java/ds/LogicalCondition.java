/*
 * Represents an AND or OR node in a condition tree, holding one operator and an ordered list of
 * operand conditions. It can be built from two operands, an operand list, an XML node or JSON, and
 * rendered back to SQL text, value and type arrays, XML and JSON. The two-operand constructor and
 * addOperand flatten any operand that uses the same operator, so (a AND b) AND c holds three
 * operands. Every rendering walks the operands in the same order, so SQL fragments and value
 * arrays stay aligned. The static and/or factories collapse empty and single-operand lists.
 */
package ds;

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

public class LogicalCondition extends Condition implements IConstants {
	private Operator fOperator;
	private ConditionList fOperands = new ConditionList();

	
	private LogicalCondition () {}
	
	
	/**
	 * Example: new LogicalCondition(new LogicalCondition(a, OR, b), OR, c) stores [a, b, c], while
	 * using AND as the outer operator stores [(a OR b), c]. Operators are compared with equals.
	 */
	public LogicalCondition(Condition left, Operator operator, Condition right) {
		if (left instanceof LogicalCondition && ((LogicalCondition)left).getOperator().equals(operator)) {
			fOperands.addAll(((LogicalCondition)left).getOperands());
		} else {
			fOperands.add(left);
		}
		if (right instanceof LogicalCondition && ((LogicalCondition)right).getOperator().equals(operator)) {
			fOperands.addAll(((LogicalCondition)right).getOperands());
		} else {
			fOperands.add(right);
		}
		setOperator(operator);
	}

	
	/**
	 * Adds the operands as given, without flattening.
	 */
	public LogicalCondition(Operator operator, ConditionList operands) {
		setOperator(operator);
		fOperands.addAll(operands);
	}

	
	public void addOperand(Condition operand) {
		if (operand instanceof LogicalCondition && ((LogicalCondition)operand).getOperator().equals(fOperator)) {
			fOperands.addAll(((LogicalCondition)operand).getOperands());
		} else {
			fOperands.add(operand);
		}
	}

	
	/**
	 * The operator comes from the "operator" attribute; without that attribute fOperator stays
	 * null. Only child nodes named "condition" become operands, so text and whitespace nodes are
	 * ignored.
	 */
	public LogicalCondition(Node node) throws DataServerException {
		NamedNodeMap attributes = node.getAttributes();
		
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attr = attributes.item(i);
			String attrName = attr.getNodeName();
			if (attrName.equals("operator")) {
				setOperator(new Operator(attr.getNodeValue()));				
			}
		}
		
		NodeList values = node.getChildNodes();
		for (int i = 0; i < values.getLength(); i++) {
			Node cond = values.item(i);
	        if (cond.getNodeName().equals("condition")) {
	        	fOperands.add(Condition.fromNode(cond));
	        }
		}
	}

	
	/**
	 * Keys may come in any order. Each operand object is converted through fromJSON, with no
	 * flattening.
	 */
	public LogicalCondition(JSONObject json) throws JSONException, DataServerException {
		Iterator<String> attributes = json.keys();
		String attrName;
		while (attributes.hasNext()) {
			attrName = attributes.next();
			if (attrName.equals("operator")) {
				setOperator(new Operator(json.getString(attrName)));
			}
			if (attrName.equals("operands")) {
				JSONArray operands = json.getJSONArray(attrName);
				for (int i = 0; i < operands.length(); i++) {
					JSONObject operand = operands.getJSONObject(i);
					fOperands.add(fromJSON(operand));					
				}
			}
		}
	}

	
	private void setOperator(Operator operator) {
		fOperator = operator;
	}
	
	
	public Operator getOperator() {
		return fOperator;
	}
	
	
	public ConditionList getOperands() {
		return fOperands;
	}

	
	/**
	 * Joins operands with the operator's SQL text and wraps nested logical operands in parentheses
	 * to keep their grouping. Example: [a, (b OR c)] under AND gives "a AND (b OR c)". A single
	 * operand yields just that operand, and an empty list gives "".
	 */
	public String toSQLString(DBSQL dbsql) {
		String s = "";
		for (int i = 0; i < fOperands.size(); i++) {
			String operand = fOperands.get(i).toSQLString(dbsql);
			if (fOperands.get(i) instanceof LogicalCondition) {
				operand = "(" + operand + ")";
			}
			if (i > 0) {
				s += " " + fOperator.toSQLString() + " ";
			}
			s += operand;
		}
		return s;
	}
	
	
	/**
	 * Concatenates each operand's values in operand order, the same order in which toSQLString
	 * emits the operands.
	 */
	public String[] getValueArray(String rdbms, TimeZone dataSourceTimeZone) {
		StringArray array = new StringArray();
		for (int i = 0; i < fOperands.size(); i++) {
			array.addAll(fOperands.get(i).getValueArray(rdbms, dataSourceTimeZone));
		}
		return array.toArray();
	}
	

	public String[] getValueTypeArray(String rdbms) {
		StringArray array = new StringArray();
		for (int i = 0; i < fOperands.size(); i++) {
			array.addAll(fOperands.get(i).getValueTypeArray(rdbms));
		}
		return array.toArray();
	}

	
	public StringArray getFieldNameArray() {
		StringArray array = new StringArray();
		for (int i = 0; i < fOperands.size(); i++) {
			array.addAll(fOperands.get(i).getFieldNameArray());
		}
		return array;
	}
	

	/**
	 * Writes operand_count as an attribute, but the XML constructor does not read it and counts
	 * the child condition nodes instead.
	 */
	public Node getXMLNode(Document doc) throws DOMException {
		Element cond = doc.createElement("condition");
		cond.setAttribute("type", "logical");
		cond.setAttribute("operator", fOperator.toSQLString());
		cond.setAttribute("operand_count", String.valueOf(fOperands.size()));
		for (int i = 0; i < fOperands.size(); i++) {
			cond.appendChild(fOperands.get(i).getXMLNode(doc));
		}
		return cond;
	}

	public JSONObject toJSON() throws DataServerException {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "logical");
			json.put("operator", fOperator.toSQLString());
			JSONArray operandArray = new JSONArray();
			for (int i = 0; i < fOperands.size(); i++) {
				operandArray.put(fOperands.get(i).toJSON());
			}
			json.put("operands", operandArray);
			return json;
		} catch (JSONException e) {
			throw new DataServerException(e);
		}
	}

	
	/**
	 * Each operand is cloned, so changing the copy's operands leaves the original untouched, while
	 * the Operator reference is shared.
	 */
	public LogicalCondition clone () {
		LogicalCondition copy = new LogicalCondition ();
		copy.fOperator = fOperator;
		copy.fOperands = new ConditionList();
		for (Condition operand : fOperands) {
			copy.fOperands.add(operand.clone());
		}
		return copy;
	}
	
	
	// These are static functions, not constructors, because there's always a chance that a suggested 'and' or 'or'
	// will have just one operand. In those cases, just return that operand.
	//
	public static Condition and (ConditionList operands) {
		// An empty list yields null, which callers must handle. For two or more operands, the
		// given list itself becomes the operand list rather than a copy, so later changes to it
		// alter this condition, and nested AND operands are not flattened.
		int size = operands.size();
		if (size == 0) {
			return null;
		} else if (size == 1) {
			return operands.get(0);
		} else {
			LogicalCondition condition = new LogicalCondition();
			condition.fOperator = Operator.AND;
			condition.fOperands = operands;
			return condition;
		}
	}
	
	
	public static Condition or (ConditionList operands) {
		// Same rules as and: null when empty, the sole operand when there is one, and otherwise
		// the caller's list used directly with no flattening.
		int size = operands.size();
		if (size == 0) {
			return null;
		} else if (size == 1) {
			return operands.get(0);
		} else {
			LogicalCondition condition = new LogicalCondition();
			condition.fOperator = Operator.OR;
			condition.fOperands = operands;
			return condition;
		}
	}
	
}
