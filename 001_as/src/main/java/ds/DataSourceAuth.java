package ds;

import java.text.MessageFormat;

public class DataSourceAuth implements IConstants {
    
    public static final String NO_DATA_SOURCE_SSO =
            "No data-source authentication is available for data source \"{0}\"";

    /**
     * get IDataSourceAuth instance for a given DataSourceDescriptor
     * @param dsd
     * @return the authentication for the data source
     */
    public IDataSourceAuth getAuth(DataSourceDescriptor dsd) throws DataServerException {
        
        // A servicenow source with auth needs no SSO row.
        if ( dsd.getType().equals("servicenow") && dsd.isAuth() ) {
            return new ServiceNowAuth(dsd);
        } else if (dsd.isAuth()) {
            IRow sso = getDataSourceSSO(dsd);
            
            if ( null != sso ) {
                return new DataSourceSSOAuth(sso, dsd);
            }
        }
        
        // Reached when auth is off or no SSO row exists. The null user message falls back to this
        // text.
        throw new DataServerException(MessageFormat.format(
                                            NO_DATA_SOURCE_SSO, dsd.getName()), null);
    }
    
    /**
     * 
     * @param dsd
     * @return the sso
     */
    public static IRow getDataSourceSSO(DataSourceDescriptor dsd) throws QueryException {
        return getDataSourceSSO(dsd.getId());
    }
    
    /**
     * get the sso information for given data source
     * @param dataSourceId - data source from which to find sso
     * @return sso information or null if no sso
     */
    public static IRow getDataSourceSSO(String dataSourceId) throws QueryException {
        Query query = new Query("ds_data_source_sso");
        
        try {
            query.addCondition("data_source", dataSourceId);
            query.query();
            // Only the first matching row is returned. Null means the source has no SSO.
            return query.next() ? query.getRow() : null;
        } finally {
            query.close();
        }
    }
    
    /**
     * delete data source sso for given data source
     * @param dataSourceId - data source from which to delete sso
     */
    public static void deleteDataSourceSSO(String dataSourceId) throws QueryException {
        IRow row = getDataSourceSSO(dataSourceId);
        // Deleting for a source without SSO does nothing.
        if ( row != null )
            row.delete();
    }
}
