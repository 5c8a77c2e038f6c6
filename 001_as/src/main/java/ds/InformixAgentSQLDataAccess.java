/*
 * Adapts agent SQL access to Informix: boolean columns are reported as choice columns with f and t
 * choices, and columns typed duration in the query's select list are returned as whole seconds
 * through InformixJDBCDataAccess.translateDuration. The select-list types are captured in
 * prepareSelect, which must run before getColumnStringValue.
 */
package ds;

//----------------------------------------------------------------------------

public class InformixAgentSQLDataAccess extends AgentSQLDataAccess implements IDataAccess {
  private String[] fQueryDefinitionFieldType;

  public InformixAgentSQLDataAccess(TableDescriptor table) {
    super(table);
  }

  @Override
  public void prepareSelect(QueryDefinition queryDefinition) throws QueryException {
    super.prepareSelect(queryDefinition);
    fQueryDefinitionFieldType = queryDefinition.getSelectList().getTypeArray();
  }

  //--------------------------------------------------------------------------

  @Override
  public String getColumnType(int idx) throws QueryException {
    String type = super.getColumnType(idx);
    if (type.equals("boolean"))
      type = "choice";
    return type;
  }
  
  //--------------------------------------------------------------------------

  @Override
  public ChoiceList getColumnChoiceList(int idx) throws QueryException {
    // Ignores idx and returns a new f/t list for any column.
    return InformixJDBCDataAccess.getBooleanChoiceList();
  }
  
  //--------------------------------------------------------------------------

  @Override
  public String getColumnStringValue(int idx) throws QueryException {
    String value = super.getColumnStringValue(idx);
    // idx starts at 1, so column 1 reads type entry 0.
    String type = fQueryDefinitionFieldType[idx-1];
    if (type.equals("duration"))
      value = InformixJDBCDataAccess.translateDuration(value);
    return value;
  }
}

//----------------------------------------------------------------------------
