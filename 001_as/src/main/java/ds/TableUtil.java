/*
 * Builds database-safe table and column names by removing characters such as angle brackets,
 * quotes, slashes and dots, capping lengths and adding numeric suffixes. Table names are made
 * unique by checking existing ds_table rows across all tenants. Column names are checked only
 * against fields already in the given descriptor.
 */
package ds;

public class TableUtil implements IConstants
{
  private final static int  MAX_DATABASE_TABLE_NAME_LENGTH = 64;
  public final static int   MAX_TABLE_COLUMN_NAME_LENGTH   = 64;

  /**
   * Tries the cleaned name first, then base_001, base_002 and so on while a clashing ds_table row
   * exists. For example, if "Sales" and "Sales_001" are both taken, the result is "Sales_002". An
   * input that cleans to nothing starts from "table".
   */
  public static String uniqueTableName(String tableName) throws QueryException
  {
    String baseName = stripIllegalNameCharacters(tableName);
    if (baseName.length() == 0)
      baseName = "table";
    // Cutting to 59 characters leaves five of the 64 free for the "_NNN" suffix added below.
    if (baseName.length() > MAX_DATABASE_TABLE_NAME_LENGTH - 5)
      baseName = baseName.substring(0, MAX_DATABASE_TABLE_NAME_LENGTH - 5).trim();
    tableName = baseName;
    // The old suffix is stripped only after tableName is set, so an input like "Sales_004" is
    // tried as it stands first. Only on a clash is it renumbered from "Sales_001".
    baseName = stripOldSuffix(baseName);
    int number = 0;
    while (exists(tableName))
    {
      number++;
      tableName = baseName + "_" + String.format("%03d", new Object[]{number});
    }
    return tableName;
  }

  /*
   * Removes a trailing "_NNN" numeric suffix from the name, if present.
   */
  public static String stripOldSuffix(String baseName)
  {
    if (baseName.length() > 4)
    {
      String last4 = baseName.substring(baseName.length() - 4);
      if (last4.charAt(0) == '_')
        if (Character.isDigit(last4.charAt(1)) && Character.isDigit(last4.charAt(2)) && Character.isDigit(last4.charAt(3)))
          baseName = baseName.substring(0, baseName.length() - 4).trim();
    }
    return baseName;
  }

  private static boolean exists(String tableName) throws QueryException
  {
    Query query = new Query("ds_table");
    try
    {
      query.addCondition("name", tableName);
      // Only rows with no data source, or whose data source has explore set to true, count as
      // clashes. Tenant separation is overridden, so a name held by any tenant blocks reuse.
      query.addCondition(new LogicalCondition(new PredicateCondition("data_source", Operator.IS_NULL), Operator.OR, new PredicateCondition("data_source.explore", Operator.EQ, "true")));
      query.setOverrideTenantSeparation(true);
      query.query();
      if (!query.next())
        return false;
      return true;
    }
    finally
    {
      query.close();
    }
  }

  @SuppressWarnings("nls")
  public static String stripIllegalNameCharacters(String tableName)
  {
    tableName = StringUtil.replaceAll(tableName, "<", "");
    tableName = StringUtil.replaceAll(tableName, ">", "");
    tableName = StringUtil.replaceAll(tableName, "\"", "");
    tableName = StringUtil.replaceAll(tableName, "'", "");
    tableName = StringUtil.replaceAll(tableName, "/", "");
    tableName = StringUtil.replaceAll(tableName, "\\", "");
    tableName = StringUtil.replaceAll(tableName, ".", "");
    return tableName.trim();
  }

  public static String makeValidAndUniqueColumnName(String name, int index, TableDescriptor td)
  {
    String fieldName = makeValidColumnName(name, index);
    // Column names are capped at the same 59-character limit used for table names.
    if (fieldName.length() > MAX_DATABASE_TABLE_NAME_LENGTH - 5)
      fieldName = fieldName.substring(0, MAX_DATABASE_TABLE_NAME_LENGTH - 5).trim();
    // A case-insensitive clash gets the 1-based index appended once; for example, "Name" at index
    // 2 becomes "Name_3". The suffixed name is not checked again.
    if (td.getFieldIgnoreCase(fieldName) != null)
      fieldName = fieldName + "_" + String.valueOf(index + 1);
    return fieldName;
  }

  public static String makeValidColumnName(String name, int index)
  {
    String fieldName = stripIllegalNameCharacters(name);
    // A leading "ds_" is dropped once. A name left empty becomes "column_N" with N equal to index
    // + 1, so index 0 gives "column_1".
    if (fieldName.startsWith("ds_"))
      fieldName = fieldName.substring("ds_".length());
    fieldName = StringUtil.trimTrailingSpaces(fieldName);
    if (fieldName.length() == 0)
      fieldName = "column" + "_" + String.valueOf(index + 1);
    return fieldName;
  }

}
