package ds;

import as.ViewDataAccess;

public class DataAccess implements IConstants {

  public DataAccess() {
  }

  public IDataAccess getDataAccess(TableDescriptor td) throws DataServerException {
    // Determine what type of data access this is
    String dataSourceId = td.getDataSource();
        
    // A table with no data source id always goes to the local system database over JDBC.
    if ( dataSourceId != null ) {

      DataSourceDescriptor dataSource = td.getDataSourceDescriptor();
      return getNonSystemDataAccess(dataSource, td);

    } else {
      // this is the default JDBC data access to the local system database
      return new JDBCDataAccess(td); 
    }
  }
    
  /**
   * Instantiate the appropriate data-access object for the specified data source and table
   */
  public IDataAccess getNonSystemDataAccess(DataSourceDescriptor dataSource, TableDescriptor td) throws DataServerException {

      String type = dataSource.getType();
      
      // Types are checked before the RDBMS. A null type falls through to the RDBMS branch.
      if ( type != null && type.equals("php") ) {
          
          return new PHPDataAccess(td);
          
      } else if ( type != null && type.equals("servicenow") ) {
          
          return new ServiceNowDataAccess(td);
          
      } else if ( type != null && type.equals("google_cloud_sql") ) {
          
          return new GoogleAgentSQLDataAccess(td);
          
      } else if ( type != null && type.equals("view") ) {
          
          return new ViewDataAccess(td);
          
      } else {

        // See which driver should be used to communicate with this data source
        boolean informix = StringUtil.nullToBlank(dataSource.getRdbms()).equals("informix");
        // The cdata_ prefix matters only for agent-serviced sources. A direct cdata source gets
        // plain JDBCDataAccess.
        boolean cdata = StringUtil.nullToBlank(dataSource.getRdbms()).startsWith("cdata_");
        
        
        // only use an Agent when the data source is agent-serviced
        if ( dataSource.isAgentServiced() ) {
          
          // Use a Agent to access the database
          if ( informix ) {
              
              return new InformixAgentSQLDataAccess(td);
              
          } else if ( cdata ) {
              
              return new CDATAAgentSQLDataAccess(td);
              
          } else {
              
              return new AgentSQLDataAccess(td);
          }

        } else {
          
          // Use Direct JDBC access to the database
          if ( informix ) {
              
              return new InformixJDBCDataAccess(td); 

          } else {

              return new JDBCDataAccess(td); 
          }
        }
      }
  }

}
