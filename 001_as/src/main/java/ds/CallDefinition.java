package ds;

/**
 * Definition of a Call
 */
public class CallDefinition implements IConstants 
{
  /**
   * Output parameters are stored as fields of this table, so the output column names, their types
   * and the select list all follow the table's field order.
   */
  private TableDescriptor fTable;    // Table descriptor representing the output
  private String fName;              // Name of call
  private CallParameterList fCallParameterList = new CallParameterList();

  public CallDefinition()
  {
    fTable = new TableDescriptor();
  }

  public void addOutputParameter(String name)
  {
    // Output parameters given without a type default to varchar.
    addOutputParameter(name, "varchar");
  }

  public void addOutputParameter(String name, String type)
  {
    FieldDescriptor field = new FieldDescriptor();
    field.setTable(fTable);
    field.setName(name);
    field.setType(type);
    fTable.addField(field);
  }

  public TableDescriptor getTableDescriptor()
  {
    return fTable;
  }

  public String[] getOutputColumnNames()
  {
    StringArray names = new StringArray();
    for (FieldDescriptor field : fTable.getFieldList()) {
      names.add(field.getName());
    }
    return names.toArray();
  }

  public String[] getOutputColumnTypes()
  {
    StringArray types = new StringArray();
    for (FieldDescriptor field : fTable.getFieldList()) {
      types.add(field.getType());
    }
    return types.toArray();
  }

  /**
   * Add a parameter to the CALL definition
   * @param name of parameter
   */
  public void addParameter(String name)
  {
    fCallParameterList.addParameter(name);
  }

  public CallParameterList getCallParameterList()
  {
    return fCallParameterList;
  }

  public SelectList getSelectList()
  {
    SelectList list = new SelectList();
    // Each output field becomes an item whose name, column name and alias are all the field name.
    for (FieldDescriptor field: fTable.getFieldList()) {
      SelectListItem item = new SelectListItem();
      item.setName(field.getName());
      item.setColumnName(field.getName());
      item.setAlias(field.getName());
      item.copyFromFieldDescriptor(field);
      list.add(item);
    }
    return list;
  }

  /**
   * Set name of stored procedure.
   * @param name should not contain schema and or database name
   */
  public void setName(String name)
  {
    // The table gets the same name, so the call name and table name never differ.
    fName = name;
    fTable.setName(name);
  }

  /**
   * Get name of stored procedure
   * @return name of stored procedure
   */
  public String getName()
  {
    return fName;
  }
}
