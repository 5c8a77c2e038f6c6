/*
 * Describes one import reference that failed to resolve, either a field or a whole table, with the
 * view label, data source and table it concerns; ViewImport fills these lists and reports from
 * them.
 */
package as;

// represents an error in referencing a field or table in the import
public class ViewImportValidationError
{
	public static final String VALIDATION_ERROR_TYPE_FIELD = "field";
	public static final String VALIDATION_ERROR_TYPE_TABLE = "table";
  	
	private String fViewLabel;
  private String fInputViewLabel;
  private String fType;
	private String fDataSourceName;
	private String fTableName;
	private String fFieldName;
	private String fFieldType;  // as_view_field, as_pivot_field, filter_field, drill_field
	
  /**
   * Field-type error; fieldType records where the name came from, such as filter_field or
   * drill_field.
   */
  ViewImportValidationError(String viewLabel, String dataSourceName, String tableName, String fieldName, String fieldType)
  {
  	fViewLabel = viewLabel;
  	fType = VALIDATION_ERROR_TYPE_FIELD;
  	fDataSourceName = dataSourceName;
  	fTableName = tableName;
  	fFieldName = fieldName;
  	fFieldType = fieldType;  	
  }

  /**
   * Table-type error; the field name and field type stay null.
   */
  public ViewImportValidationError(String viewLabel, String dataSourceName, String tableName)
  {
  	fViewLabel = viewLabel;
  	fType = VALIDATION_ERROR_TYPE_TABLE;
  	fDataSourceName = dataSourceName;
  	fTableName = tableName;
  }

	public String getType()
	{
		return fType;
	}
	
	public String getDataSourceName()
	{
		return fDataSourceName;
	}

	public String getTableName()
	{
		return fTableName;
	}

	public String getFieldName()
	{
		return fFieldName;
	}
	
	public String getFieldType()
	{
		return fFieldType;
	}
	
  public void setViewLabel(String viewLabel)
  {
      fViewLabel = viewLabel;
  }

  public String getViewLabel()
  {
      return fViewLabel;
  }
  
  public void setInputViewLabel(String inputViewLabel)
  {
      fInputViewLabel = inputViewLabel;
  }

  public String getInputViewLabel()
  {
      return fInputViewLabel;
  }
}
