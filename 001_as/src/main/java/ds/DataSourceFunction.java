/*
 * Base for data source functions, which are business service fields and filters that can be
 * written as JSON or as an XML element and rebuilt from either by their type attribute. The static
 * factories switch on that type to pick one of the two concrete subclasses, and clone and toString
 * both go through toJSON.
 */
package ds;

import as.BusinessServiceField;
import as.BusinessServiceFilter;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DataSourceFunction implements IConstants {
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String TYPE_BUSINESS_SERVICE_FIELD = "business_service_field";
	public static final String TYPE_BUSINESS_SERVICE_FILTER = "business_service_filter";
	public static final String DATA_SOURCE_FUNCTION_TAG = "data_source_function";

	public abstract JSONObject toJSON() throws DataServerException;
	
	/**
	 * Returns null for an unrecognized type rather than throwing; a missing type key makes
	 * getString throw JSONException, which is wrapped in DataServerException.
	 */
	public static DataSourceFunction fromJSON(JSONObject json) throws DataServerException {
		try {
			String type = json.getString(ATTRIBUTE_TYPE);
			if(type == null) return null;
			if(type.equals(TYPE_BUSINESS_SERVICE_FIELD)) return new BusinessServiceField(json);
			else if(type.equals(TYPE_BUSINESS_SERVICE_FILTER)) return new BusinessServiceFilter(json);
		} catch (JSONException e) {
			throw new DataServerException(e);
		} 
		return null;
	}
	
	public abstract Node getXMLNode(Document doc) throws DOMException;
	
	public String toXMLString() throws DataServerException {
		try {
			Document doc = DOMUtil.createEmptyDocument();
			doc.appendChild(getXMLNode(doc));
			return DOMUtil.documentToString(doc);
		} catch (DOMException e) {
			throw new DataServerException(e);
		}
	}
	
	/**
	 * Placeholder element with an empty type; passing it to fromXMLString throws, since an empty
	 * type matches neither subclass.
	 */
	public static String emptyXMLString() {
		return "<" + DATA_SOURCE_FUNCTION_TAG + " "+ATTRIBUTE_TYPE+"=\"\"/>";
	}
	
	/**
	 * Builds from the first data_source_function element found in the UTF-8 text.
	 */
	public static DataSourceFunction fromXMLString(String xmlString) throws DataServerException {
		try {
			Document doc = DOMUtil.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
			NodeList list = doc.getElementsByTagName(DataSourceFunction.DATA_SOURCE_FUNCTION_TAG);
			Node node = list.item(0);
			return fromNode(node);
		} catch (UnsupportedEncodingException e) {
			throw new DataServerException(e);
		} 
	}

	/**
	 * Unlike fromJSON, an unknown type here throws DataServerException rather than returning null.
	 */
	protected static DataSourceFunction fromNode(Node node) throws DataServerException {
		NamedNodeMap attributes = node.getAttributes();
		Node attr = attributes.getNamedItem(ATTRIBUTE_TYPE);
		String type = attr.getNodeValue();
		if(type.equals(TYPE_BUSINESS_SERVICE_FIELD)) return new BusinessServiceField(node);
		else if(type.equals(TYPE_BUSINESS_SERVICE_FILTER)) return new BusinessServiceFilter(node);
		else throw new DataServerException("Unknown data source function type " + type);
	}
	
	@Override
	public DataSourceFunction clone() {
		DataSourceFunction dsf = null;
		try {
			dsf = fromJSON(this.toJSON());
		} catch (DataServerException e) {
		}
		return dsf;
	}
	
	@Override
	public String toString() {
		String st = "";
		try {
			st = toJSON().toString();
		} catch (DataServerException e) {
		}
		return st;
	}
	
}
