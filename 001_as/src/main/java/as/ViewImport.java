/*
 * Imports a single view definition from an XML document into as_view and its child tables,
 * building on the base Import process through its overridable hooks. The static getViewImport
 * picks a subclass by which tags appear in the document. validate checks the field names used by
 * the filter, list fields, pivot fields and drill definitions against a table, collecting every
 * miss in fErrors before throwing one ViewImportValidationException. During import,
 * beforeCreatingARow strips the table tags from the as_view record. beforeInsert then rewrites the
 * view row (table, purpose, owner, replacement of an older view) and remaps calculation
 * references; the setters must be called before importData because these hooks read their fields.
 */
package as;

import ds.Condition;
import ds.DOMUtil;
import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.IRowArray;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.AbstractCollection;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Import View (Report) Definition
 */
public class ViewImport extends Import implements IConstants, IAppConstants
{
  /**
   * Child tags of the as_view record that name the view's table and its data source; the import
   * hook reads and removes them, while getTableName and getDataSourceName only read them.
   */
  private static final String VIEW_TABLE_NAME = "table_name";
  private static final String VIEW_TABLE_DATA_SOURCE_NAME = "table_data_source_name";
  private String fPurpose;
  private String fPublished;
  private boolean fDeleteBeforeInsert;
  private boolean fAllowDeleteByName;
  private String fUser;
  /**
   * Separates a setUser call, even setUser(null), from no call; beforeInsertView applies fUser
   * only when this is true and the importer is a system admin.
   */
  private boolean fUserWasExplicitlySet;
  private boolean fOrphan;
  private boolean fAllowShared;
  private boolean fRecordSourceId;
  /**
   * When set, this overrides the table named in the file; when null, the table is looked up from
   * fTableName and fDataSourceName.
   */
  private TableDescriptor fTable;
  private String fTableName;
  private String fDataSourceName;
  /**
   * When true, list and pivot field calculations keep the ids from the file at insert time;
   * calculated pivot columns are still remapped.
   */
  private boolean fDeferFixingCalculationReferences;
  /**
   * Filled only by validate, and null until validate has run.
   */
  private ViewImportValidationErrorList fErrors;
  /**
   * Computed once in the constructor: true only when the as_view row's type is "list".
   */
  private boolean fList;
  /**
   * With this on and a non-list view, a missing as_view_field name is not a validation error; that
   * field is deleted after import instead.
   */
  private boolean fSkipBadListFieldsForNonListView;
  /**
   * Unique id of the as_view row prepared by beforeInsertView; null until that hook has run.
   */
  private String fCreatedViewId;

  public ViewImport(Document doc)
  {
    super(doc);
    // Reads the view row at once; if the document has zero or several as_view elements, the
    // exception is swallowed and the view counts as not a list.
    this.checkIfViewIsList();
  }
  
  @Override
  public void importData() throws DataServerException
  {
    // Pruning reads getObjectsCreated, so it must follow the base import; list views keep all
    // fields because validate already rejects missing ones.
    super.importData();
    
    if (!this.isList() && this.isSkipBadListFieldsForNonListView() && !(this instanceof CompositeViewImport)) // not done for composite views
    {
      this.deleteBadListFields();
    }
  }

  /**
   * Create appropriate ViewImport subclass based on the type of import document
   */
  public static ViewImport getViewImport(Document doc) throws DataServerException
  {
    NodeList list;

    // Tags are checked in a fixed order and the first match wins; getElementsByTagName searches
    // the whole tree, so a document with both scorecard_view and mashup_view yields a
    // ScorecardViewImport.
    list = doc.getElementsByTagName("scorecard_group_view");

    if (list.getLength() > 0)
      return new ScorecardGroupImport(doc);

    list = doc.getElementsByTagName("scorecard_view");

    if (list.getLength() > 0)
      return new ScorecardViewImport(doc);

    list = doc.getElementsByTagName("slicer_view");

    if (list.getLength() > 0)
      return new SlicerImport(doc);

    // Unlike the other tags, composite_view counts only as a direct child of the data element.
    if (isCompositeView(doc))
      return new CompositeViewImport(doc);

    list = doc.getElementsByTagName("mashup_view");

    if (list.getLength() > 0)
      return new MashupViewImport(doc);

    return new ViewImport(doc);
  }

  private static boolean isCompositeView(Document doc)
  {
    return getTopLevelElement(doc, "composite_view") != null;
  }

  protected static Node getTopLevelElement(Document doc, String elementName)
  {
    // Only direct element children of the first data element are examined, so a matching element
    // nested deeper is not found.
    Node data = DOMUtil.getFirstChildElement(doc, "data");
    NodeList children = data.getChildNodes();

    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);

      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        if (child.getNodeName().equals(elementName))
          return child;
      }
    }

    return null;
  }

  /**
   * Get the view_ds_id (if known) in the import file
   */
  public String getViewId() throws DataServerException
  {
    // Each of these getters reparses the as_view element into a fresh Row, so none of them caches
    // a result.
    Row row = this.getViewRow();

    return row.getUniqueId();
  }

  /**
   * Get the (untranslated) view label in the import file
   */
  public String getViewLabel() throws DataServerException
  {
    Row row = this.getViewRow();

    return row.getValue("label");
  }

  /**
   * Get the view user_id in the import file (not necessarily the current user)
   */
  public String getViewUserId() throws DataServerException
  {
    Row row = this.getViewRow();
    
    return row.getValue("user");
  }

  /**
   * Get the view_row in the import file
   */
  public Row getViewRow() throws QueryException,DataServerException
  {
    Node node = this.getViewRowNode();
    // The Row is typed by the system descriptor for as_view, and fromDOM fills its values from the
    // element.
    Row row = new Row(DataServer.getSystemTableDescriptor("as_view"));
    
    row.fromDOM(node);    

    return row;
  }

  /**
   * Validate the fields in the import file versus fields in the table 
   * @throws DataServerException if there are any errors in the file
   */
  public void validate(TableDescriptor td) throws DataServerException
  {
    // The list is replaced on each call, so repeated validation does not accumulate old errors.
    fErrors  = new ViewImportValidationErrorList();

    String filter = this.getViewRow().getValue("filter");
    
    validateFilter(td, filter);

    // Every data element in the document is scanned, not only the first.
    NodeList list = fDoc.getElementsByTagName("data");
    
    for (int i=0; i<list.getLength(); i++)
      validate(td, list.item(i));

    // Errors are collected before failing, so a single exception reports every missing field.
    if (fErrors.size() > 0)
      throw new ViewImportValidationException(this.validationErrorMessage(), null);
  }

  private void validateFilter(TableDescriptor td, String filter) throws DataServerException
  {
    if (StringUtil.empty(filter))
      return;
    
    // A null condition from the parser means no field names are checked.
    Condition condition = Condition.fromXMLString(filter);

    if (condition != null) {
	    StringArray fieldNames = condition.getFieldNameArray();
	    this.validateFieldNames(td, fieldNames, "filter_field");
    }
  }

  private void validateFieldNames(TableDescriptor td, AbstractCollection<String> fieldNames, String fieldType) throws QueryException, DataServerException
  {
    // Each name that does not resolve adds one error tagged with fieldType; the view label is
    // reread from the document for every error.
    for (String fieldName: fieldNames) {
	    FieldDescriptor fd = this.lookupFieldDescriptor(td, fieldName);
	    
	    if (fd == null) {
	    	fErrors.add(new ViewImportValidationError(
	    			this.getViewRow().getValue("label"),
	    			td.getDataSourceDescriptor().getName(),
	    			td.getName(),
	    			fieldName,
	    			fieldType));
	    }
    }
  }

  private String validationErrorMessage() throws QueryException,DataServerException
  {
    // Example: two errors on table "orders" for view "Sales" give: Can't import view definitions
    // for "Sales". The definition includes 2 references to fields that do not exist: Table
    // "orders", Field "a". Table "orders", Field "b".
    StringBuilder message = new StringBuilder();
    String viewLabel = this.getViewRow().getValue("label");

    message.append("Can't import view definitions for \"" + viewLabel + "\". ");

    if (fErrors.size() == 1)
      message.append("The definition includes a reference to a field that does not exist:");      
    else
      message.append("The definition includes " + fErrors.size() + " references to fields that do not exist:");      

    for (ViewImportValidationError error: fErrors)
    {
      message.append(" Table \"" + error.getTableName() + "\", Field \"" + error.getFieldName() + "\".");
    }

    return message.toString();
  }

  private void validate(TableDescriptor td, Node node) throws DataServerException
  {
    NodeList records = node.getChildNodes();

    for (int i=0; i<records.getLength(); i++)
    {
      Node record = records.item(i);
    
      // Only element children are records; text such as whitespace between them is skipped.
      if (record.getNodeType() == Node.ELEMENT_NODE)
      {
        String tableName = record.getNodeName();

        validate(td, record, tableName);
      }
    }
  }

  private void validate(TableDescriptor td, Node record, String tableName) throws DataServerException
  {
    boolean viewField = tableName.equals("as_view_field");
    boolean pivotField = tableName.equals("as_pivot_field");

    // Only as_view_field and as_pivot_field records are checked; every other record type passes.
    if (viewField || pivotField)
    {
      Row row = new Row(DataServer.getSystemTableDescriptor(tableName));

      row.fromDOM(record);

      // Only pivot fields of type table_field are checked against the table.
      if (pivotField && !row.getValue("type").equals("table_field"))
        return;

      if (viewField && ListColumn.isCalculated(row))
        return;

      String fieldName = row.getValue(viewField ? "name" : "name");
      
      FieldDescriptor fd = this.lookupFieldDescriptor(td, fieldName);
      
      // A missing pivot field is always an error; a missing list field is an error unless the view
      // is not a list and skipping is on, in which case deleteBadListFields removes it after
      // import.
      if (fd == null && (pivotField || this.isList() || !this.isSkipBadListFieldsForNonListView()))
        fErrors.add(new ViewImportValidationError(this.getViewRow().getValue("label"), td.getDataSourceDescriptor().getName(), td.getName(), fieldName, tableName));

      if (pivotField)
      {
	      try
	      {
		      // Field names in the pivot field's drill definition are checked too; malformed JSON
		      // aborts validation with a DataServerException instead of adding an error.
		      DrillList drillList = new DrillList(row);
		      StringSet drillFieldNames = drillList.getAllFieldNames();
	        
		      this.validateFieldNames(td, drillFieldNames, "drill_field");
	      }
	      catch (JSONException e)
	      {
	        throw new DataServerException(e);
	      }
      }
    }
  }

  private FieldDescriptor lookupFieldDescriptor(TableDescriptor td, String fieldName)
  {  
    try  // a missing field yields null
    {
      return td.getFieldDotWalk(fieldName);
    }
    catch (DataServerException e)
    {
      return null;
    }
  }	
  
  public ViewImportValidationErrorList getValidationErrors()
  {
    return fErrors;
  }

  @Override
  protected void beforeCreatingARow(Node record, String tableName) throws DataServerException
  {
    // Only the as_view record needs this preprocessing.
    if (tableName.equals("as_view"))
      this.beforeCreatingAViewRow(record);
  }

  private void beforeCreatingAViewRow(Node record) throws QueryException
  {
    // Both tags are removed even when fTable is set, so they are never part of the created row.
    fTableName = this.getAndRemoveTableName(record);
    fDataSourceName = this.getAndRemoveDataSourceName(record);

    // Names from the file are required only when no table was given via setTable; with fTable set,
    // fTableName becomes its name, which beforeInsertView may store in demo_view_table_name.
    if (fTable == null)
    {
      if (fTableName == null)
        throw new QueryException("Import View Error: Missing " + VIEW_TABLE_NAME + " tag in XML", null);

      if (fDataSourceName == null)
        throw new QueryException("Import View Error: Missing " + VIEW_TABLE_DATA_SOURCE_NAME + " tag in XML", null);
    }
    else
      fTableName = fTable.getName();
  }

  @Override
  protected void beforeInsert(Node record, Row row, String tableName, String sourceDsId) throws DataServerException
  {
    // Dispatch by record table; rows of other tables are inserted unchanged.
    if (tableName.equals("as_view"))
      this.beforeInsertView(record, row, sourceDsId);

    if (tableName.equals("as_view_field"))
      this.beforeInsertListField(record, row, sourceDsId);

    if (tableName.equals("as_pivot_field"))
      this.beforeInsertPivotField(record, row, sourceDsId);

    if (tableName.equals("as_pivot_calculated_column"))
      this.beforeInsertCalculatedColumn(record, row, sourceDsId);
  }

  private void beforeInsertListField(Node record, Row row, String sourceDsId) throws DataServerException
  {
    // Rewrites ids only when the import assigns new ids and remapping is not deferred: the
    // calculation JSON is parsed, its list field ids are replaced using the base import's
    // reference map, and the result is written back. A null calculation leaves the row as it is.
    if (this.isDoNotReuseId() && !fDeferFixingCalculationReferences)
    {
      String calculation = row.getValue("calculation");

      if (calculation == null)
        return;

      StringHashMap map = this.getReferenceMap();
      Expression expression;
      
      try
      {
        expression = Expression.fromJSONString(calculation);
      }
      catch (JSONException e)
      {
        throw new QueryException(e);
      }
      
      expression.substituteListFieldIds(map);

      calculation = expression.toJSONString();

      row.setValue("calculation", calculation);
    }
  }

  private void beforeInsertPivotField(Node record, Row row, String sourceDsId) throws DataServerException
  {
    // Same steps as for list fields, but pivot field ids are the ones replaced.
    if (this.isDoNotReuseId() && !fDeferFixingCalculationReferences)
    {
      String calculation = row.getValue("calculation");

      if (calculation == null)
        return;

      StringHashMap map = this.getReferenceMap();
      Expression expression;

      try
      {
        expression = Expression.fromJSONString(calculation);
      }
      catch (JSONException e)
      {
        throw new QueryException(e);
      }

      expression.substitutePivotFieldIds(map);

      calculation = expression.toJSONString();

      row.setValue("calculation", calculation);
    }
  }

  private void beforeInsertCalculatedColumn(Node record, Row row, String sourceDsId) throws DataServerException
  {
    // Unlike the field hooks, this ignores fDeferFixingCalculationReferences.
    if (this.isDoNotReuseId())
    {
      StringHashMap map = this.getReferenceMap();

      PivotQueryCalculateColumns.updatePivotFieldReferences(row, map, false);
    }
  }

  private void beforeInsertView(Node record, Row row, String sourceDsId) throws DataServerException
  {
    // table
    
    if (fOrphan || ((View.isAbstractMashupView(row)) && !View.isSlicer(row)))
    {
      row.setValue("table", null);
      row.setValue("demo_view_table_name", fTableName);
    }
    else if (fTable == null)
    {
      // Resolved by name within the named data source, from the values beforeCreatingAViewRow
      // captured for this record.
      TableDescriptor viewTable = DataServer.getTableDescriptorByDataSourceName(fTableName, fDataSourceName);
      
      row.setValue("table", viewTable.getId());
    }
    else
      row.setValue("table", fTable.getId());
    
    // Usage counter starts at zero for the imported view.
    row.setValue("get_data_counter", "0");

    // purpose -- if the import process specified a purpose then this overrides any purpose
    // contained in the file 
    
    if (fPurpose != null)
      row.setValue("purpose", fPurpose);
    else
      row.setValue("purpose", "user_view");

    // parent
   
    row.setValue("parent", null);

    // user - if system admin has set user in the import process then this overrides any 
    // user in the file
    
    if (DataServer.isSystemAdmin() && fUserWasExplicitlySet)
    {
      row.setValue("user",  fUser);
    }
    else if (row.getValue("user") == null && fAllowShared)
    {
      // keep as a shared view
    }
    else
    {
      // Otherwise the importer owns the view and both role lists are cleared, so the file's roles
      // grant no access.
      row.setValue("user", DataServer.getUserDsId());
      row.setValue("read_roles", null);
      row.setValue("write_roles", null);
    }

    // published
    
    if (fPublished != null)
      row.setValue("published", fPublished);
   
    // auth data source

    row.setValue("auth_data_source", null);

    // if the deleteBeforeInsert flag is on, delete the existing view with the same id,
    // or, if there is none and deleting by name is allowed, the views with the same name
    // and purpose
    
    if (fDeleteBeforeInsert)
    {
      String id = row.getValue("ds_id");
      IRow oldView = null;
      
      if (id != null)
      {
       	oldView = Query.querySingleRow("as_view", id);
       
        if (oldView != null)
        {
        	View.deleteWithChildren(oldView, false);
        }
      }
      
      // Name-based deletion runs when the row has no id or no stored view has it; fPurpose is
      // passed as is and may be null.
      if (oldView == null && fAllowDeleteByName)
      {
        View.deleteWithChildrenByName(row.getValue("name"), DataServer.isSystemAdmin(), fPurpose);
      }
    }

    // The file's ds_id is kept as import_source_id only when recording is enabled.
    row.setValue("import_source_id", fRecordSourceId ? sourceDsId : null); 

    row.setValue("source_id", null); 
    
    // getCreatedView returns this value, so it stays null until an as_view row reaches this hook.
    fCreatedViewId = row.getUniqueId();
  }

  private String getAndRemoveTableName(Node record)
  {
    String tableName = null;
    Node tableNameNode = DOMUtil.findChild(record, VIEW_TABLE_NAME);
    
    if (tableNameNode != null)
    {
      tableName = DOMUtil.getNodeText(tableNameNode);
      // Once the tag is removed, a second call on the same record returns null.
      record.removeChild(tableNameNode);
    }

    return tableName;
  }

  private String getAndRemoveDataSourceName(Node record)
  {
    String dataSourceName = null;
    Node tableDataSourceNameNode = DOMUtil.findChild(record, VIEW_TABLE_DATA_SOURCE_NAME);

    if (tableDataSourceNameNode != null)
    {
      dataSourceName = DOMUtil.getNodeText(tableDataSourceNameNode);
      record.removeChild(tableDataSourceNameNode);
    }

    return dataSourceName;
  }

  /**
   * Get the table name in the import file.
   */
  public String getTableName() throws QueryException
  {
    Node node = this.getViewRowNode();
    // Reads without removing, so it can be called before import.
    Node tableNameNode = DOMUtil.findChild(node, VIEW_TABLE_NAME);

    if (tableNameNode != null)
    {
      return DOMUtil.getNodeText(tableNameNode);
    }
    
    return null;
  }

  /**
   * Get the table data source name in the import file.
   */
  public String getDataSourceName() throws QueryException
  {
    Node node = this.getViewRowNode();
    Node tableDataSourceNameNode = DOMUtil.findChild(node, VIEW_TABLE_DATA_SOURCE_NAME);

    if (tableDataSourceNameNode != null)
    {
      return DOMUtil.getNodeText(tableDataSourceNameNode);
    }
    
    return null;
  }

  private Node getViewRowNode() throws QueryException
  {
    // Exactly one as_view element is required anywhere in the document; zero or several raise
    // QueryException.
    NodeList list = fDoc.getElementsByTagName("as_view");

    if (list.getLength() == 0)
      throw new QueryException("Can't import view definition. The file contains no view definition.", null);

    if (list.getLength() > 1)
      throw new QueryException("Error. The file contains multiple view definitions.", null);

    return list.item(0);
  }

  public void setPurpose(String purpose)
  {
    fPurpose = purpose;
  }

  public String getPurpose()
  {
    return fPurpose;
  }

  public void setPublished(String published)
  {
    fPublished = published;
  }

  public String getPublished()
  {
    return fPublished;
  }

  public void setDeleteBeforeInsert(boolean deleteBeforeInsert)
  {
    fDeleteBeforeInsert = deleteBeforeInsert;
  }

  public boolean isDeleteBeforeInsert()
  {
    return fDeleteBeforeInsert;
  }
  
  public void setUser(String user)
  {
    fUser = user;
    fUserWasExplicitlySet = true;
  }

  protected boolean isUserExplicitlySet()
  {
    return fUserWasExplicitlySet;
  }
  
  public String getUser()
  {
    return fUser;
  }

  /**
   * Set orphan flag.  An orphan view is a view with no source table.
   * Such a view is imported with no table and demo_view_table_name set.
   */
  public void setOrphan(boolean orphan)
  {
    fOrphan = orphan;
  }

  public boolean isOrphan()
  {
    return fOrphan;
  }

  /**
   * Set the table for the view.  This overrides any table name and data source name in the file.
   */
  public void setTable(TableDescriptor table)
  {
    fTable = table;
  }

  public TableDescriptor getTable()
  {
    return fTable;
  }

  /**
   * Set allowShared flag.  If true, then a view that has a null user is allowed to remain shared.
   * Otherwise, any view being imported is made the property of the user doing the import,
   * unless a system administrator has explicitly set the user.
   * 
   * @param allowShared flag
   */
  public void setAllowShared(boolean allowShared)
  {
    fAllowShared = allowShared;
  }

  public boolean isAllowShared()
  {
    return fAllowShared;
  }
  
  public void setRecordSourceId(boolean recordSourceId)
  {
    fRecordSourceId = recordSourceId;
  }

  public boolean isRecordSourceId()
  {
    return fRecordSourceId;
  }

  public void setAllowDeleteByName(boolean allowDeleteByName)
  {
    fAllowDeleteByName = allowDeleteByName;
  }

  public boolean isAllowDeleteByName()
  {
    return fAllowDeleteByName;
  }

  public void setDeferFixingCalculationReferences(boolean deferFixingCalculationReferences)
  {
    fDeferFixingCalculationReferences = deferFixingCalculationReferences;
  }

  public boolean isDeferFixingCalculationReferences()
  {
    return fDeferFixingCalculationReferences;
  }
  
  public static Document elementToDocument(Element viewContainer, String exportDate) throws DataServerException
  {
    Document doc = DOMUtil.createEmptyDocument();
    
    // clone the view container into the new document and use it as the "data" root element

    Element importedNode = (Element) doc.importNode(viewContainer, true);
    
    // The deep copy of the container is renamed to data so getTopLevelElement and the data scans
    // treat it as the document root; it also gets an export_date attribute.
    doc.renameNode(importedNode, null, "data");
    importedNode.setAttribute("export_date", exportDate);
    doc.appendChild(importedNode);
    
    return doc;
  }
  
  private void checkIfViewIsList()
  {
    try
    {
      fList = this.getViewRow().getValue("type").equals("list");
    }
    catch (DataServerException e)
    {
      fList = false;
    }
  }
  
  private void deleteBadListFields() throws QueryException
  {
    // Only created as_view_field rows whose name fails to resolve against fTable are deleted; all
    // other created objects stay.
    IRowArray objectsCreated = getObjectsCreated();
    
    for (IRow obj: objectsCreated)
    {
      if (obj.getTableDescriptor().getName().equals("as_view_field"))
      {
        String fieldName = obj.getValue("name");

        try
        {
          fTable.getFieldDotWalk(fieldName);
        }
        catch (DataServerException e)
        {
          obj.delete();
        }
      }
    }
    
  }

  public String getCreatedView()
  {
    return fCreatedViewId;
  }
  
  private boolean isList()
  {
    return fList;
  }

  public void setSkipBadListFieldsForNonListView(boolean skipBadListFieldsForNonListView)
  {
    fSkipBadListFieldsForNonListView = skipBadListFieldsForNonListView;
  }
  
  public boolean isSkipBadListFieldsForNonListView()
  {
    return fSkipBadListFieldsForNonListView;
  }
  
}
