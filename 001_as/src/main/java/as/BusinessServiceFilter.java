/*
 * A data source function of type "business_service_filter" that holds a max depth alongside the
 * filter and base table inherited from AbstractBusinessService. It is read from an XML node or a
 * JSON object and written to both forms. The depth starts at 10, and only a max_depth attribute or
 * key overrides it. BusinessServiceField builds one from empty JSON and sets its depth only from a
 * positive max levels.
 */
package as;

import ds.DataServerException;
import ds.StringUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BusinessServiceFilter extends AbstractBusinessService
	{
	private static final String ATTRIBUTE_MAX_DEPTH = "max_depth";
	// The default max_depth of business service filter if not specified
	private static final int DEFAULT_MAX_DEPTH = 10;
	
	/**
	 * Always has a value: the default is assigned in both constructors before any override.
	 */
	private int fMaxDepth;

//	----------------------------------------------------------------------------------------------------
	public BusinessServiceFilter(Node node) throws DataServerException
		{
		super(node);
		
		// The default is set before the attribute loop so that a max_depth attribute, if present,
		// replaces it.
		fMaxDepth = DEFAULT_MAX_DEPTH;
		
		/* First get the attributes */
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); ++i)
			{
			Node attr = attributes.item(i);
			String attrName = attr.getNodeName();
			
			// A non-numeric max_depth throws NumberFormatException out of the constructor.
			if (attrName.equals(ATTRIBUTE_MAX_DEPTH))
				setMaxDepth(Integer.valueOf(attr.getNodeValue()));
			}
		}
	
//	----------------------------------------------------------------------------------------------------
	public BusinessServiceFilter(JSONObject json) throws JSONException, DataServerException
		{
		super(json);
		
		fMaxDepth = DEFAULT_MAX_DEPTH;
		
		Iterator<String> attributes = json.keys();
		while (attributes.hasNext())
			{
			String attrName = attributes.next();
			if (attrName.equals(ATTRIBUTE_MAX_DEPTH))
				setMaxDepth(json.getInt(attrName));
			}
		}

//	----------------------------------------------------------------------------------------------------
	@Override
	public JSONObject toJSON() throws DataServerException
		{
		JSONObject json = new JSONObject();
		try
			{
			json.put("type", "business_service_filter");
			if (fFilter != null) json.put("filter", fFilter.toJSON());
			// max_depth is always written, even when it is the default, so a round trip keeps the
			// depth explicit.
			json.put(ATTRIBUTE_MAX_DEPTH, fMaxDepth);
			json.put("base_table", StringUtil.nullToBlank(fBusinessServiceBaseTable));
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
		node.setAttribute("type", "business_service_filter");
		node.setAttribute(ATTRIBUTE_MAX_DEPTH, String.valueOf(fMaxDepth));
		node.setAttribute("base_table", StringUtil.nullToBlank(fBusinessServiceBaseTable));
		
			
		// The filter element is added only when a filter is set.
		if (fFilter != null)
			addFilterToXML(doc, node);
		
		return node;
		}
	
//	----------------------------------------------------------------------------------------------------
	public void setMaxDepth(int maxDepth)
		{
		this.fMaxDepth = maxDepth;
		}
		
//	----------------------------------------------------------------------------------------------------
	public int getMaxDepth()
		{
		return fMaxDepth;
		}
	}
