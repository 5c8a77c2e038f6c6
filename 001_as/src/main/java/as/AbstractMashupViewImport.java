/*
 * Imports a composite view from an XML document in which one top-level element holds the outer
 * view and each input_view child of the first data element holds a nested view, which may itself
 * be composite. validate() visits every input view, recursing into nested composites with the same
 * rename maps, skip sets and list-field flag, and gathers every missing-table and missing-field
 * error before throwing once. importData() imports the outer view, then each input view, merging
 * each import's old-to-new id map into one collective map. It then registers the inputs on the
 * outer view and rewrites field, pivot sort and coloring rule references through that map, so each
 * step depends on ids produced by the steps before it. For simple input views, data source and
 * table names are passed through the optional rename maps before their table descriptors are
 * looked up.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract base class that contains common logic for views 
 * that contain other views (input views)
 */

public abstract class AbstractMashupViewImport extends ViewImport implements IConstants, IAppConstants {
	
	/**
	 * Set only by importMashupView; registerMashupInputs and the three fix methods read it, so
	 * importMashupView must run before them.
	 */
	private IRow fMashupViewRow;
	/**
	 * Rows of the input views in document order, rebuilt by each importInputViews call and later
	 * registered on the outer view.
	 */
	private ArrayList<IRow> fMashupInputViewRows;
	/**
	 * Keeps the whole multi-part document, while the inherited fDoc is replaced by the outer
	 * view's document during import.
	 */
	private Document fMultiPartDoc;
	private String fOldMashupViewId;
	private String fNewMashupViewId;
	/**
	 * Null until super.importData() completes in importMashupView, so getReferenceMap falls back
	 * to the superclass map during that import.
	 */
	private StringHashMap fCollectiveReferenceMap;
	private StringHashMap fDataSourceMap;
	private HashMap<String,StringHashMap> fTableNameMap;
	private HashMap<String, StringSet> fSkipValidationTableNames;
	/**
	 * Recreated by each validate() call and still null before the first one, so
	 * getValidationErrors returns null until validation has run.
	 */
	private ViewImportValidationErrorList fCollectiveErrors;
	private boolean fSkipBadListFieldsForNonListView;
	
	public abstract String getAbstractMashupViewTag();
	public abstract String getPurposeForInputView();
	
	public AbstractMashupViewImport(Document doc) {
		super(doc);
		fMultiPartDoc = doc;
	}
	
	@Override
	public String getViewId() throws DataServerException {
		return getMashupViewRow().getUniqueId();
	}
		
	@Override
	public String getViewLabel() throws DataServerException {
		return getMashupViewRow().getValue("label");
	}
	
	@Override
	public String getViewUserId() throws DataServerException {
		return getMashupViewRow().getValue("user");
	}
	
	/**
	 * Builds a fresh row from the outer view's element on every call, independent of
	 * fMashupViewRow, so labels can be read before or without an import.
	 */
	private Row getMashupViewRow() throws DataServerException {
		Node node = getTopLevelElement(fMultiPartDoc, getAbstractMashupViewTag());
		Document doc = elementToDocument((Element)node, fExportDate);
		ViewImport imp = new ViewImport(doc);
		Row mashupRow = imp.getViewRow();
		return mashupRow;
	}
	
	/**
	 * Validates every input view before failing, so one exception reports all missing tables and
	 * fields together. Nested mashups are validated recursively with the same data source map,
	 * table name map, skip set and list-field flag.
	 */
	public void validate() throws DataServerException {
		fCollectiveErrors = new ViewImportValidationErrorList();
		ArrayList<Element> list = getInputViewNodes();
		for (int i=0; i<list.size(); i++) {
			validateInputView(list.get(i));
		}
		// Only reached after all input views have been visited, so one exception carries every
		// collected error.
		if (fCollectiveErrors.size() > 0) {
			throw new ViewImportValidationException(validationErrorMessage(), null);
		}
	}
	
	private String validationErrorMessage() throws QueryException, DataServerException {
		StringBuilder message = new StringBuilder();
		String viewLabel = getMashupViewRow().getValue("label");
		message.append("Can't import view definitions for \"" + viewLabel + "\". ");
		message.append("The definition includes one or more references to tables or fields that do not exist:");
		for (ViewImportValidationError error : fCollectiveErrors) {
			// Errors typed "field" name the field, table and data source; any other type is
			// reported as a missing table.
			if (error.getType().equals("field")) {
				message.append(" Field \"" + error.getFieldName() + "\" in table \"" 
						+ error.getTableName() + "\" in data source \"" + error.getDataSourceName() + "\".");
			} else {
				message.append(" Table \"" + error.getTableName() + "\" in data source \"" 
						+ error.getDataSourceName() + "\".");
			}
		}
		return message.toString();
	}
	
	private void validateInputView(Element inputView) throws DataServerException {
		Document doc = elementToDocument(inputView, fExportDate);
		ViewImport imp = ViewImport.getViewImport(doc);
		if (imp instanceof AbstractMashupViewImport) {
			((AbstractMashupViewImport) imp).setDataSourceMap(getDataSourceMap());
			((AbstractMashupViewImport) imp).setTableNameMap(getTableNameMap());
			((AbstractMashupViewImport) imp).setSkipValidationTableNames(getSkipValidationTableNames());
			((AbstractMashupViewImport) imp).setSkipBadListFieldsForNonListView(isSkipBadListFieldsForNonListView());
			try {
				((AbstractMashupViewImport) imp).validate();
			} catch (ViewImportValidationException e) {
				// A nested composite's errors are relabelled: its view label becomes the input
				// view label and this outer view's label replaces it, so the report names the top
				// view and the child that failed.
				for (ViewImportValidationError error : imp.getValidationErrors()) {
					error.setInputViewLabel(error.getViewLabel());
					error.setViewLabel(getMashupViewRow().getValue("label"));
					fCollectiveErrors.add(error);
				}
			}
		} else {
			String tableName = imp.getTableName();
			String dataSourceName = translateDataSourceName(imp.getDataSourceName());
			// The table map is keyed by the already translated data source name, so its entries
			// must use the new data source names.
			tableName = translateTableName(dataSourceName, tableName);
			if (isSkipValidation(dataSourceName, tableName)) {
				return;
			}
			TableDescriptor td = null;
			// Any exception from the lookup becomes a single table-level error, and field
			// validation of that input view is skipped.
			try {
				td = DataServer.getTableDescriptorByDataSourceName(tableName, dataSourceName);
			} catch (Exception e) {
				ViewImportValidationError error = new ViewImportValidationError(getMashupViewRow().getValue("label"),
						dataSourceName, tableName);
				error.setInputViewLabel(imp.getViewRow().getValue("label"));
				fCollectiveErrors.add(error);
				return;
			}
			try {
				imp.setSkipBadListFieldsForNonListView(isSkipBadListFieldsForNonListView());
				imp.validate(td);
			} catch (ViewImportValidationException e) {
				for (ViewImportValidationError error : imp.getValidationErrors()) {
					error.setInputViewLabel(error.getViewLabel());
					error.setViewLabel(getMashupViewRow().getValue("label"));
					fCollectiveErrors.add(error);
				}
			}
		}
	}

	@Override
	public void importData() throws DataServerException {
		// importMashupView creates the collective map that importInputViews fills, and
		// registration and reference fixing need both the outer row and the complete map.
		importMashupView(true);
		importInputViews();
		registerMashupInputs();
		fixMashupFieldReferences();
		fixMashupPivotSortReferences();
		fixMashupColoringRulesReferences();
	}

	protected void importMashupView(boolean deferFixingCalcuationReferences) throws DataServerException {
		Node node = getTopLevelElement(fMultiPartDoc, getAbstractMashupViewTag());
		Document doc = elementToDocument((Element)node, fExportDate);
		// Pointing fDoc at the outer view's document makes super.importData() import only the
		// outer view, not the input views.
		fDoc = doc;
		fMashupViewRow = getViewRow();
		setDeferFixingCalculationReferences(deferFixingCalcuationReferences);
		// Forces getReferenceMap to return the superclass map while super.importData() runs.
		fCollectiveReferenceMap = null;
		super.importData();
		// Without id reuse the outer view gets a new id; it is recorded here so
		// registerMashupInputs can give the outer row that id.
		if (isDoNotReuseId()) {
			fOldMashupViewId = fMashupViewRow.getUniqueId();
			fNewMashupViewId = super.getReferenceMap().get(fOldMashupViewId);
		}
		// The collective map starts from the outer view's id mappings and grows as each input view
		// is imported.
		fCollectiveReferenceMap = super.getReferenceMap().clone();
	}

	@Override
	public StringHashMap getReferenceMap() {
		if (fCollectiveReferenceMap == null) {
			return super.getReferenceMap();
		}
		return fCollectiveReferenceMap;
	}

	@Override
	public ViewImportValidationErrorList getValidationErrors() {
		return fCollectiveErrors;
	}

	protected void importInputViews() throws DataServerException {
		fMashupInputViewRows = new ArrayList<IRow>();
		ArrayList<Element> list = getInputViewNodes();
		for (int i=0; i < list.size(); i++) {
			importInputView(list.get(i));
		}
	}

	private ArrayList<Element> getInputViewNodes() {
		ArrayList<Element> nodes = new ArrayList<Element>();
		Node data = fMultiPartDoc.getElementsByTagName("data").item(0);
		NodeList list = data.getChildNodes();
		for (int i=0; i<list.getLength(); i++) {
			Node node = list.item(i);
			// Only direct children named input_view are taken; deeper ones belong to nested
			// composites and are reached through their own import.
			if (node.getNodeName().equals("input_view")) {
				nodes.add((Element)node);
			}
		}
		return nodes;
	}

	private void importInputView(Element inputView) throws DataServerException {
		
		// determine whether it needs to be handled as a mashup or a simple view
		Document doc = elementToDocument(inputView, fExportDate);
		ViewImport imp = ViewImport.getViewImport(doc);
		// For a nested composite, the row registered on this view is its outer view row, not an
		// inner input.
		IRow inputViewRow = (imp instanceof AbstractMashupViewImport) ? ((AbstractMashupViewImport)imp).getMashupViewRow() : imp.getViewRow();
		fMashupInputViewRows.add(inputViewRow);
	
		// Now handle import data
		//
		imp.setDoNotReuseId(isDoNotReuseId());
		imp.setPublished(getPublished()); // internal & referenced views of a published view become published views
		imp.setPurpose(getPurposeForInputView());
		imp.setOrphan(isOrphan());
		if (isUserExplicitlySet()) {
			imp.setUser(getUser());
		}
		// Orphan imports skip table resolution; nested composites receive only the rename maps
		// here, since the skip set is used only during validation.
		if (!isOrphan()) {
			if (imp instanceof AbstractMashupViewImport) {
				((AbstractMashupViewImport)imp).setDataSourceMap(getDataSourceMap());
				((AbstractMashupViewImport)imp).setTableNameMap(getTableNameMap());
			} else {
				// translate data source and table names, if applicable
				String tableName = imp.getTableName();
				String dataSourceName = translateDataSourceName(imp.getDataSourceName());
				tableName = translateTableName(dataSourceName, tableName);
				// Unlike validate(), nothing is caught here, so a missing table stops the whole
				// import.
				TableDescriptor td = DataServer.getTableDescriptorByDataSourceName(tableName, dataSourceName);
				imp.setTable(td);
			}
		}
		imp.setSkipBadListFieldsForNonListView(isSkipBadListFieldsForNonListView());
		imp.importData();
		if (isDoNotReuseId()) {
			// Replaces the row's ds_id with the newly assigned id so that registration links the
			// outer view to the imported copy.
			inputViewRow.setValue("ds_id", imp.getReferenceMap().get(inputViewRow.getUniqueId()));
		}
		fCollectiveReferenceMap.putAll(imp.getReferenceMap());
	}
	
	protected void registerMashupInputs() throws DataServerException {
		// fNewMashupViewId is only set when ids are not reused, so the outer row keeps its id
		// otherwise.
		if (isDoNotReuseId()) {
			fMashupViewRow.setValue("ds_id", fNewMashupViewId);
		}
		MashupView mashup = new MashupView(fMashupViewRow);
		for (IRow input : fMashupInputViewRows) {
			mashup.registerInputView(new View(input));
		}
	}

	private void fixMashupFieldReferences() throws QueryException {
		MashupView mashup = new MashupView(fMashupViewRow);
		// Field ids of the outer view are remapped using mappings from the outer view and all
		// input views together.
		mashup.fixPivotFieldIdsAfterCopy(fCollectiveReferenceMap);
		mashup.fixListFieldIdsAfterCopy(fCollectiveReferenceMap);
	}
	
	private void fixMashupPivotSortReferences() throws QueryException {
		MashupView mashup = new MashupView(fMashupViewRow);
		mashup.fixPivotSortAfterCopy(fCollectiveReferenceMap);
	}
	
	private void fixMashupColoringRulesReferences() throws QueryException {
		MashupView mashup = new MashupView(fMashupViewRow);
		mashup.fixColoringRulesAfterCopy(fCollectiveReferenceMap);
	}
	
	// DATA SOURCE AND TABLE NAME ISSUES >>>
		/**
		 * Maps input view data source name to new name it needs to be renamed to
		 */
		public void setDataSourceMap(StringHashMap dataSourceMap) {
			fDataSourceMap = dataSourceMap;
		}
		
		public StringHashMap getDataSourceMap() {
			return fDataSourceMap;
		}
		
		/**
		 * Returns the name unchanged when there is no map or no entry for it.
		 */
		private String translateDataSourceName(String dataSourceName) {
			if (fDataSourceMap == null) {
				return dataSourceName;
			}
			String value = fDataSourceMap.get(dataSourceName);
			if (value == null) {
				return dataSourceName;
			}
			return value;
		}
		
		/**
		 * Each entry is a CSV pair of the untranslated table name and the translated data source
		 * name; nested composites receive only the data source map.
		 */
		public StringSet getTableInfo() throws DataServerException {
			StringSet tableInfo = new StringSet();
			ArrayList<Element> list = getInputViewNodes();
			for (int i=0; i<list.size(); i++) {
				Document doc = elementToDocument(list.get(i), fExportDate);
				ViewImport imp = ViewImport.getViewImport(doc);
				if (imp instanceof AbstractMashupViewImport) {
					((AbstractMashupViewImport) imp).setDataSourceMap(getDataSourceMap());
					tableInfo.addAll(((AbstractMashupViewImport) imp).getTableInfo());
				} else {
					tableInfo.add(StringUtil.joinCSV(new String[] { imp.getTableName(), 
							translateDataSourceName(imp.getDataSourceName()) }));
				}
			}
			return tableInfo;
		}

		/**
		 * This maps input view data source names to table name maps 
		 * containing new names that each such table needs to be renamed to<br>
		 * NOTE: this structure represent TABLE REALIASING, ALONG WITH REDIRECTING 
		 * to ANOTHER DATA SOURCE (on top of realiasing SAME-DATA-SOURCE TABLE names)!!! 
		 */
		public void setTableNameMap(HashMap<String, StringHashMap> map) {
			fTableNameMap = map;
		}

		/**
		 * @return A <data source name> to <table name map> mapping. A table name 
		 * map is a <table name> to <new table name> mapping; it is to be applied 
		 * to the data source whose name is key to the table name map.
		 */
		private HashMap<String, StringHashMap> getTableNameMap() {
			return fTableNameMap;
		}

		/**
		 * Creates the outer map on first use and replaces any table map already stored for that
		 * data source.
		 */
		public void setTableNameMap(String dataSourceName, StringHashMap tableNameMap) {
			if (fTableNameMap == null) {
				fTableNameMap = new HashMap<String, StringHashMap>();
			}
			fTableNameMap.put(dataSourceName, tableNameMap);
		}
		
		/**
		 * With map {"Sales" -> {"orders" -> "orders2"}}, ("Sales", "orders") gives "orders2" and
		 * ("Sales", "items") gives "items".
		 */
		private String translateTableName(String dataSourceName, String tableName) {
	        if (fTableNameMap == null) {
	            return tableName;
	        }
	        StringHashMap map = fTableNameMap.get(dataSourceName);
	        if (map == null) {
	            return tableName;
	        }
	        String value = map.get(tableName);
	        if (value == null) {
	            return tableName;
	        }
	        return value;
	    }
		
		/**
		 * A table is skipped only if its name is in the set stored under its data source; a
		 * missing map or set means validate.
		 */
		private boolean isSkipValidation(String dataSourceName, String tableName) {
			if (fSkipValidationTableNames == null) {
				return false;
			}
			StringSet set = fSkipValidationTableNames.get(dataSourceName);
			if (set == null) {
				return false;
			}
			return set.contains(tableName);
		}
		
		public void setSkipValidationTableNames(HashMap<String,StringSet> map) {
			fSkipValidationTableNames = map;
		}
		
		private HashMap<String,StringSet> getSkipValidationTableNames() {
			return fSkipValidationTableNames;
		}
		
		/**
		 * Creates the outer map on first use and replaces any set already stored for that data
		 * source.
		 */
		public void setSkipValidationTableNames(String dataSourceName, StringSet tableNameSet) {
			if (fSkipValidationTableNames == null) {
				fSkipValidationTableNames = new HashMap<String,StringSet>();
			}
			fSkipValidationTableNames.put(dataSourceName, tableNameSet);
		}
	// <<< DATA SOURCE AND TABLE NAME ISSUES
		
	/**
	 * With this setting, list fields breaking view requirements will be skipped for non-list views
	 */
	@Override
	public void setSkipBadListFieldsForNonListView(boolean skipBadListFieldsForNonListView) {
		fSkipBadListFieldsForNonListView = skipBadListFieldsForNonListView;
	}
	
	@Override
	public boolean isSkipBadListFieldsForNonListView() {
		return fSkipBadListFieldsForNonListView;
	}
}
