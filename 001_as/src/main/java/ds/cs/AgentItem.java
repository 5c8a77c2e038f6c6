package ds.cs;

import ds.StringUtil;

import java.util.Date;

/**
 * Base for items exchanged with an agent. Carries the data source id, the request id and the
 * creation time used to compute age.
 */
public abstract class AgentItem {

    // Data source id.
    protected String fDataSourceId;

    // Creation date.
    private Date fDate = new Date();

    // Request ID.
    protected String fRequestId;

    /**
     * Gets the data source id for this data source.
     * 
     * @return The data source id for this data source.
     */
    public String getDataSourceId() {
        return fDataSourceId;
    }

    /**
     * Sets the data source id for this data source.
     * 
     * @param dataSourceId The data source id for this data source.
     */
    public void setDataSourceId(String dataSourceId) {
        fDataSourceId = dataSourceId;
    }

    /**
     * Gets the age of the data in seconds.
     * 
     */
    public int getAgeInSeconds() {
        // Whole seconds since construction, truncated. For example, 2,999 ms gives 2.
        return (int) ((new Date().getTime() - fDate.getTime()) / 1000);
    }

    /**
     * Gets the Request ID.
     * 
     * @return The Request ID.
     */
    public String getRequestId() {
        // Generated on first read when unset, so later reads return the same id.
        if (fRequestId == null) {
            fRequestId = StringUtil.genUUID();
        }
        return fRequestId;
    }

    /**
     * Sets the Request ID.
     * 
     */
    public void setRequestId(String requestId) {
        fRequestId = requestId;
    }

}
