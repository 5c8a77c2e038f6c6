/*
 * Holds one business-service value parsed from an XML node. The node's text becomes the value,
 * while attributes give a display value, a comma-separated list of business-service sys ids, a
 * reference sys id and a not-found flag. All parsing happens in the constructor; the setters only
 * overwrite single fields afterwards. When the query is not grouped and the node is flagged not
 * found, the value is cleared to null, so rows later receive no value for it; grouped queries keep
 * the node text.
 */
package ds;

import org.w3c.dom.Node;

public class ServiceNowBusinessServiceValue
{

    /**
     * Names of the node attributes the constructor reads.
     */
    private static final String NOT_FOUND_ATTRIBUTE = "not_found";
    private static final String REF_SYS_ID_ATTRIBUTE = "ref_sys_id";
    private static final String BUSINESS_SERVICE_SYS_ID_ATTRIBUTE = "business_service_sys_id";

    private String fValue;
    private String fDisplayValue;
    /**
     * Stays null when the node has no such attribute; otherwise it is built from the comma-split
     * list, for example "a,b" giving entries a and b.
     */
    private StringSet fBusinessServiceSysId;
    private String fRefSysId;
    private boolean fNotFound;

    public ServiceNowBusinessServiceValue(Node bsf, boolean groupByQuery)
    {
        fValue = bsf.getTextContent();
        fDisplayValue = DOMUtil.getAttributeValue(bsf, "display_value");
        String businessServiceSysId = DOMUtil.getAttributeValue(bsf, BUSINESS_SERVICE_SYS_ID_ATTRIBUTE);
        if (businessServiceSysId != null) {
            fBusinessServiceSysId = new StringSet(StringUtil.splitCSV(businessServiceSysId));
        }
        fRefSysId = DOMUtil.getAttributeValue(bsf, REF_SYS_ID_ATTRIBUTE);
        // The flag comes from the attribute text through checkTrue.
        fNotFound = StringUtil.checkTrue(DOMUtil.getAttributeValue(bsf, NOT_FOUND_ATTRIBUTE));
        // Only non-grouped queries drop the text of a not-found value; grouped queries keep it.
        if (!groupByQuery && fNotFound) {
            fValue = null;
        }
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value)
    {
        this.fValue = value;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return fValue;
    }

    /**
     * @param displayValue the displayValue to set
     */
    public void setDisplayValue(String displayValue)
    {
        this.fDisplayValue = displayValue;
    }

    /**
     * @return the displayValue
     */
    public String getDisplayValue()
    {
        return fDisplayValue;
    }

    /**
     * @param businessServiceSysid the businessServiceSysid to set
     */
    public void setBusinessServiceSysId(StringSet businessServiceSysid)
    {
        fBusinessServiceSysId = businessServiceSysid;
    }

    /**
     * @return the businessServiceSysid
     */
    public StringSet getBusinessServiceSysId()
    {
        return fBusinessServiceSysId;
    }

    /**
     * @param refSysId the refSysId to set
     */
    public void setRefSysId(String refSysId)
    {
        fRefSysId = refSysId;
    }

    /**
     * @return the refSysId
     */
    public String getRefSysId()
    {
        return fRefSysId;
    }

    /**
     * @param notFound the notFound to set
     */
    public void setNotFound(boolean notFound)
    {
        fNotFound = notFound;
    }

    /**
     * @return the notFound
     */
    public boolean isNotFound()
    {
        return fNotFound;
    }

    public String toString()
    {
        // Text for logging and debugging only; no field is parsed back from it.
        return "fValue=" + fValue + ", fDisplayValue=" + fDisplayValue + ", fRefSysId=" + fRefSysId + ", fBusinessServiceSysId" + fBusinessServiceSysId + ", fNotFound=" + fNotFound;
    }


}
