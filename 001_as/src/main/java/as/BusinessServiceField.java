/*
 * A data source function of type "business_service_field", loaded from an XML node or a JSON
 * object and written back to either form. Along with the filter and base table inherited from
 * AbstractBusinessService, it holds a field name, traverse, max levels, a condensed flag and a
 * list of CI class names. generateMatchingFilter places the field's values and CI classes in a
 * BusinessServiceFilter and returns a BELONGS_TO or NOT_BELONGS_TO predicate on the given field.
 * The generateMatchingOutputFilter overloads build conditions on output values. When the field is
 * not condensed and the action is drill_through, they match a value as one item of a ",
 * "-separated list.
 */
package as;

import ds.Condition;
import ds.ConditionList;
import ds.DataServerException;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.StringArray;
import ds.StringSet;
import ds.StringUtil;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BusinessServiceField extends AbstractBusinessService
	{
	private static final String ATTRIBUTE_FIELD_NAME = "field_name";
	private static final String ATTRIBUTE_TRAVERSE = "traverse";
	private static final String ATTRIBUTE_MAX_LEVELS = "max_levels";
	private static final String CI_CLASS_TAG = "ci_class";
	private static final String ATTRIBUTE_CLASS_NAME = "name";
	private static final String ATTRIBUTE_CONDENSED = "condensed";
		
	/**
	 * Created in both constructors before parsing, so later adds never meet null;
	 * setCiClasses(null) empties it rather than nulling it.
	 */
	private StringArray fCiClasses;
	private String fFieldName;
	private String fTraverse;
	/**
	 * Stays 0 when no max_levels is given; generateMatchingFilter passes it on only when positive.
	 */
	private int fMaxLevels;
	private boolean fCondensed;
	
//	----------------------------------------------------------------------------------------------------
	public BusinessServiceField(Node node) throws DataServerException
		{
		super(node);
		
		fCiClasses = new StringArray();
		
		/* First get the attributes */
		NamedNodeMap attributes = node.getAttributes();
		// Attributes are matched by name and unknown ones are ignored. A non-numeric max_levels
		// throws NumberFormatException. Boolean.valueOf gives true only for "true", ignoring case.
		for (int i = 0; i < attributes.getLength(); ++i)
			{
			Node attr = attributes.item(i);
			String attrName = attr.getNodeName();
			
			if (attrName.equals(ATTRIBUTE_FIELD_NAME))
				setFieldName(attr.getNodeValue());
			if (attrName.equals(ATTRIBUTE_TRAVERSE))
				setTraverse(attr.getNodeValue());
			if (attrName.equals(ATTRIBUTE_MAX_LEVELS))
				setMaxLevels(Integer.valueOf(attr.getNodeValue()));
			if (attrName.equals(ATTRIBUTE_CONDENSED))
				setCondensed(Boolean.valueOf(attr.getNodeValue()));
			}
		
		// CI classes come from child elements rather than attributes, so they are read after the
		// attribute loop.
		getCIClassesFromXML(node);
		}

//	----------------------------------------------------------------------------------------------------
	public BusinessServiceField(JSONObject json) throws JSONException, DataServerException
		{
		super(json);
		
		fCiClasses = new StringArray();
		
		/* First get the attributes */
		Iterator<String> attributes = json.keys();
		// Keys are checked in whatever order the JSONObject yields them. Each setting is
		// independent, so order does not matter.
		while (attributes.hasNext())
			{
			String attrName = attributes.next();
			if (attrName.equals(ATTRIBUTE_FIELD_NAME))
				setFieldName(json.getString(attrName));
			if (attrName.equals(ATTRIBUTE_TRAVERSE))
				setTraverse(json.getString(attrName));
			if (attrName.equals("ci_classes"))
				getCIClassesFromJSON(json);
			if (attrName.equals(ATTRIBUTE_MAX_LEVELS))
				setMaxLevels(json.getInt(attrName));
			if (attrName.equals(ATTRIBUTE_CONDENSED))
				setCondensed(json.getBoolean(attrName));
			
			}
		}

//	----------------------------------------------------------------------------------------------------
	@Override
	public JSONObject toJSON() throws DataServerException
		{
		JSONObject json = new JSONObject();
		try
			{
			json.put("type", "business_service_field");
			// nullToBlank keeps the keys present, because org.json drops a key that is put with a
			// null value.
			json.put(ATTRIBUTE_FIELD_NAME, StringUtil.nullToBlank(fFieldName));
			json.put(ATTRIBUTE_TRAVERSE, StringUtil.nullToBlank(fTraverse));
			if (fFilter != null) json.put("filter", fFilter.toJSON());
			json.put(ATTRIBUTE_MAX_LEVELS, fMaxLevels);
			json.put("base_table", StringUtil.nullToBlank(fBusinessServiceBaseTable));
			json.put(ATTRIBUTE_CONDENSED, fCondensed);
			
			addCIClassesToJSON(json);
			
			return json;
			}
		catch (JSONException e)
			{
			throw new DataServerException(e);
			}
		}
	
//	----------------------------------------------------------------------------------------------------
	@Override
	public Node getXMLNode(Document doc) throws DOMException
		{
		Element node = doc.createElement("data_source_function");
		node.setAttribute("type", "business_service_field");
		node.setAttribute(ATTRIBUTE_FIELD_NAME, fFieldName);
		node.setAttribute(ATTRIBUTE_TRAVERSE, fTraverse);
		node.setAttribute(ATTRIBUTE_MAX_LEVELS, String.valueOf(fMaxLevels));
		node.setAttribute("base_table", StringUtil.nullToBlank(fBusinessServiceBaseTable));
		node.setAttribute(ATTRIBUTE_CONDENSED, String.valueOf(fCondensed));
		
		// ci_class children are appended before the filter element.
		addCIClassesToXML(doc, node);
			
		if (fFilter != null)
			addFilterToXML(doc, node);
		
		return node;
		}
	
	
//	----------------------------------------------------------------------------------------------------
	protected void getCIClassesFromJSON(JSONObject json) throws JSONException
		{
		JSONArray classes = json.getJSONArray("ci_classes");
		
		for (int i = 0; i < classes.length(); ++i)
			fCiClasses.add(classes.getString(i));
		}
		
//	----------------------------------------------------------------------------------------------------
	protected void addCIClassesToJSON(JSONObject json) throws JSONException
		{
		// The ci_classes key is written only when the list is non-empty. Reading such JSON back
		// leaves the list empty.
		if (fCiClasses.size() > 0)
			{
			JSONArray classes = new JSONArray();
			for (String ciClass : fCiClasses)
				classes.put(ciClass);
				
			json.put("ci_classes", classes);
			}
		}
	
//	----------------------------------------------------------------------------------------------------
	protected void getCIClassesFromXML(Node node)
		{
		// Only children named ci_class count, and each contributes the value of its name
		// attribute. Text and other nodes are skipped.
		NodeList ciClasses = node.getChildNodes();
		for (int i = 0; i < ciClasses.getLength(); ++i)
			{
			Node ciClass = ciClasses.item(i);
			if (ciClass.getNodeName().equals(CI_CLASS_TAG))
				{
				Node attr = ciClass.getAttributes().getNamedItem(ATTRIBUTE_CLASS_NAME);
				fCiClasses.add(attr.getNodeValue());
				}
			}
		}
	
//	----------------------------------------------------------------------------------------------------
	protected void addCIClassesToXML(Document doc, Element node)
		{
		for (int i = 0; i < fCiClasses.size(); ++i)
			{
			Element ciClass = doc.createElement(CI_CLASS_TAG);
			ciClass.setAttribute(ATTRIBUTE_CLASS_NAME, fCiClasses.get(i));
			
			node.appendChild(ciClass);
			}
		}
	
//	----------------------------------------------------------------------------------------------------
	/*
	 * Builds a business service filter on the field's values (and CI classes, if any) and returns
	 * a condition matching fieldFullName against it.
	 */
	public Condition generateMatchingFilter(String fieldFullName, boolean array, String value, String[] valueArray, boolean exclude) throws JSONException,
			DataServerException
		{
		// Starts from the configured filter, which may be null, and adds the value condition to
		// it.
		Condition filter = getFilter();
		if (isCondensed())
			{
			/*
			 * Flatten. There are two cases: 1. Array: value is not used
			 * 2. Not array: valueArray is not used
			 */
			if (array)
				valueArray = flatten(valueArray);
			else
				{
				// Example with a single condensed value "a, b": it flattens to ["a", "b"], so
				// array is switched on and the array overload is used. A single item stays scalar.
				valueArray = flatten(value);
				if (valueArray.length > 1)
					array = true;
				}
			}
		if (array)
			filter = Condition.addCondition(filter, getFieldName(), valueArray, null, null, true, "varchar");
		else
			filter = Condition.addCondition(filter, getFieldName(), value, null, null, true, "varchar");
		
		StringArray ciClasses = getCiClasses();
		
		if (ciClasses.size() > 0)
			{
			// Limits matches to records whose sys_class_name is one of the configured classes.
			PredicateCondition ciClassPredicate = new PredicateCondition(
					"sys_class_name", Operator.IN, ciClasses.toArray());
			filter = Condition.addCondition(filter, ciClassPredicate, true);
			}
		
		String baseTable = getBusinessServiceBaseTable();
		
		// A filter built from empty JSON keeps its default max depth of 10 unless max levels is
		// positive. The base table is set only when it is non-empty.
		BusinessServiceFilter bsf = new BusinessServiceFilter(new JSONObject("{}"));
		
		if (!StringUtil.empty(baseTable))
			bsf.setBusinessServiceBaseTable(baseTable);
		
		bsf.setFilter(filter);
			
		if (getMaxLevels() > 0)
			bsf.setMaxDepth(getMaxLevels());
			
		// exclude switches the relation to NOT_BELONGS_TO, negating the match as a whole.
		Operator op = exclude ? ServiceNowOperator.NOT_BELONGS_TO : ServiceNowOperator.BELONGS_TO;
		return new PredicateCondition(fieldFullName, op, bsf);
		}

//	----------------------------------------------------------------------------------------------------
	public Condition generateMatchingOutputFilter(String fieldLabel, String value, boolean exclude, String action)
		{
		// This path ignores exclude and always produces a positive match.
		if (!isCondensed() && action.equals("drill_through"))
			return matchAgainstCondensed(fieldLabel, value);

		// An empty value matches an empty field, or a non-empty one when excluding.
		if (StringUtil.empty(value))
			return new PredicateCondition(fieldLabel, exclude ? Operator.IS_NOT_EMPTY : Operator.IS_EMPTY);
		return new PredicateCondition(fieldLabel, exclude ? Operator.NOT_EQ : Operator.EQ, value);
		}

//	----------------------------------------------------------------------------------------------------
	private Condition matchAgainstCondensed(String fieldLabel, String value)
		{
		// Example with value "b": it matches "b", "b, c", "a, b, c" and "a, b". An empty value
		// matches an empty field or a list whose first item is empty.
		ConditionList list = new ConditionList();
		if (StringUtil.empty(value))
			{
			list.add(new PredicateCondition(fieldLabel, Operator.IS_EMPTY));
			list.add(new PredicateCondition(fieldLabel, Operator.STARTS_WITH, ","));
			}
		else
			{
			list.add(new PredicateCondition(fieldLabel, Operator.EQ, value));
			list.add(new PredicateCondition(fieldLabel, Operator.STARTS_WITH, value + ","));
			list.add(new PredicateCondition(fieldLabel, Operator.CONTAINS, ", " + value + ","));
			list.add(new PredicateCondition(fieldLabel, Operator.ENDS_WITH, ", " + value));
			}
		return new LogicalCondition(ds.Operator.OR, list);
		}

//	----------------------------------------------------------------------------------------------------
	public Condition generateMatchingOutputFilter(String fieldLabel, String[] value, boolean exclude, String action)
		{
		if (!isCondensed() && action.equals("drill_through"))
			{
			// An empty array is replaced by one null element, so the loop runs once and returns a
			// condition rather than null.
			if (value.length == 0)
				value = new String[1];

			Condition condition = null;
			for (String val : value)
				{
				Condition term = matchAgainstCondensed(fieldLabel, val);
				// Terms are OR-chained from left to right, so a row matches if any of the values
				// appears in its list.
				condition = condition == null ? term : new LogicalCondition(condition, Operator.OR, term);
				}

			return condition;
			}

		// && binds tighter than ||, so this catches an empty array or a single empty element.
		if (value.length == 0 || value.length == 1 && StringUtil.empty(value[0]))
			return new PredicateCondition(fieldLabel, exclude ? Operator.IS_NOT_EMPTY : Operator.IS_EMPTY);
		// Example with ["", "x"]: the result is field IS_EMPTY OR field IN ["x"]. When excluding,
		// it is IS_NOT_EMPTY AND NOT_IN ["x"], which is the negation of the same test.
		if (StringUtil.hasEmpty(value))
			{
			PredicateCondition p = new PredicateCondition(fieldLabel, exclude ? Operator.IS_NOT_EMPTY : Operator.IS_EMPTY);
			PredicateCondition p2 = new PredicateCondition(fieldLabel, exclude ? Operator.NOT_IN : Operator.IN, StringUtil
					.removeEmpty(value));
			return new LogicalCondition(p, exclude ? ds.Operator.AND : ds.Operator.OR, p2);
			}
		return new PredicateCondition(fieldLabel, exclude ? Operator.NOT_IN : Operator.IN, value);
		}

//	----------------------------------------------------------------------------------------------------
	private String[] flatten(String[] valueArray)
		{
		// The set removes duplicates across all values, and the result is sorted. Example: ["b,
		// a", "a"] gives ["a", "b"].
		StringSet set = new StringSet();
		for (String value : valueArray)
			{
			String[] list = flatten(value);
			set.addAll(list);
			}
		StringArray array = new StringArray();
		array.addAll(set);
		Collections.sort(array);
		return array.toArray();
		}

//	----------------------------------------------------------------------------------------------------
	private String[] flatten(String value)
		{
		// Null gives a one-element array holding null, so a scalar caller keeps length 1 and is
		// not switched to array mode.
		if (value == null)
			return new String[1];
		String[] ret = StringUtil.splitCSV(value);
		// Items after the first lose one leading space, so text joined with ", " splits into bare
		// values.
		for (int i=1; i < ret.length; ++i)
			if (ret[i].startsWith(" "))
				ret[i] = ret[i].substring(1);
		
		return ret;
		}

//	----------------------------------------------------------------------------------------------------
	public void setFieldName(String fieldName)
		{
		this.fFieldName = fieldName;
		}
		
//	----------------------------------------------------------------------------------------------------
	public String getFieldName()
		{
		return fFieldName;
		}
	
//	----------------------------------------------------------------------------------------------------
	public void setTraverse(String traverse)
		{
		this.fTraverse = traverse;
		}
		
//	----------------------------------------------------------------------------------------------------
	public String getTraverse()
		{
		return fTraverse;
		}
	
//	----------------------------------------------------------------------------------------------------
	public void setMaxLevels(int maxLevels)
		{
		this.fMaxLevels = maxLevels;
		}
		
//	----------------------------------------------------------------------------------------------------
	public int getMaxLevels()
		{
		return fMaxLevels;
		}

//	----------------------------------------------------------------------------------------------------
	public void setCiClasses(StringArray ciClasses)
		{
		// Null clears the current list in place. A non-null list replaces the field and is then
		// shared with the caller.
		if (ciClasses == null)
			fCiClasses.clear();
		else
			this.fCiClasses = ciClasses;
		}

//	----------------------------------------------------------------------------------------------------
	public StringArray getCiClasses()
		{
		return fCiClasses;
		}
	
//	----------------------------------------------------------------------------------------------------
	public void setCondensed(boolean condensed)
		{
		fCondensed = condensed;
		}

//	----------------------------------------------------------------------------------------------------
	public boolean isCondensed()
		{
		return fCondensed;
		}
	}
