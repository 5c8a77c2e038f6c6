/*
 * Reads a business service definition from either an XML node or a JSON object into two fields, a
 * filter condition and a base table name, and can write the filter back into XML. The XML
 * constructor takes the base table from the node's attributes and the filter from a condition
 * element inside a filter child. The JSON constructor takes both from the object's keys.
 * addFilterToXML expects fFilter to have been set by one of these paths or by setFilter.
 */
package as;

import ds.Condition;
import ds.DOMUtil;
import ds.DataServerException;
import ds.DataSourceFunction;
import ds.StringUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

// class for XML serialization and deserialization of business service objects
// This is an abstract class, to be extended by the concrete business service objects

public abstract class AbstractBusinessService extends DataSourceFunction {

    protected static final String       ATTRIBUTE_CI_CLASSES        = "ci_classes";
    protected static final String       ATTRIBUTE_FILTER            = "filter";
    protected static final String       ATTRIBUTE_BASE_TABLE        = "base_table";

    protected static final String       FILTER_TAG                  = "filter";

    protected Condition                 fFilter;
    protected String                    fBusinessServiceBaseTable;

    /**
     * Every attribute is scanned but only base_table is kept; other attributes are ignored here,
     * and the filter comes from child elements instead.
     */
    public AbstractBusinessService(Node node) throws DataServerException {
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attr = attributes.item(i);
            String attrName = attr.getNodeName();
            if (attrName.equals(ATTRIBUTE_BASE_TABLE)) {
                setBusinessServiceBaseTable(attr.getNodeValue());
            }
        }

        getFilterFromXML(node);
    }
    
    /**
     * Only the keys "filter" and "base_table" are read. The filter is built by Condition.fromJSON,
     * and the base table is passed through StringUtil.emptyToNull before it is stored.
     */
    public AbstractBusinessService(JSONObject json) throws DataServerException, JSONException {
        Iterator<String> attributes = json.keys();

        while (attributes.hasNext()) {
            String attrName = attributes.next();
            if (attrName.equals(ATTRIBUTE_FILTER)) {
                setFilter(Condition.fromJSON(json.getJSONObject(attrName)));
            }
            if (attrName.equals(ATTRIBUTE_BASE_TABLE)) {
                setBusinessServiceBaseTable(StringUtil.emptyToNull(json.getString(attrName)));
            }
        }
    }

    /**
     * fFilter is left as it was when the node has no filter child, or the filter child has no
     * condition element.
     */
    protected void getFilterFromXML(Node node) throws DataServerException {
        Node filter = DOMUtil.getFirstChildElement(node, FILTER_TAG);
        if (filter != null) {
            Node condition = DOMUtil.getFirstChildElement(filter, "condition");
            if (condition != null) {
                fFilter = Condition.fromNode(condition);
            }
        }
    }
    
    /**
     * Appends a filter element to node and places fFilter's XML inside it. fFilter must be
     * non-null here, or the getXMLNode call throws a NullPointerException.
     */
    protected void addFilterToXML(Document doc, Element node) {
        Element filter = doc.createElement(ATTRIBUTE_FILTER);
        node.appendChild(filter);
        Node bsf = fFilter.getXMLNode(doc);
        filter.appendChild(bsf);
    }

    public void setFilter(Condition filter) {
        fFilter = filter;
    }

    public Condition getFilter() {
        return fFilter;
    }

    public void setBusinessServiceBaseTable(String businessServiceBaseTable) {
        fBusinessServiceBaseTable = businessServiceBaseTable;
    }

    public String getBusinessServiceBaseTable() {
        return fBusinessServiceBaseTable;
    }
}
