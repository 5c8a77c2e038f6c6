/*
 * Holds one record's field values as strings keyed by field name, together with optional display
 * overrides, per-field formatters and attached metadata. It hands insert, update and delete to
 * static Query methods. Writes pass through validateFieldName and then put, which records the
 * field name only while change tracking is on, and getUpdateFieldList exposes those names. Reads
 * look first in the stored values and then through the table descriptor's "fullName" metadata; a
 * name with a dot goes to dotWalk, which queries the referenced table and caches the result
 * without marking it changed. fromDOM loads values from XML and turns reference values into ids
 * through adjustReference.
 */
package ds;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Row implements IRow, IConstants {
    /**
     * Drives field-name validation, reference lookups and the field order used by compareTo.
     */
    private TableDescriptor fTable;
    private SelectList fSelectList;
    /**
     * Raw values keyed by table field name, select-list alias or dotted name; dotWalk also caches
     * its results here.
     */
    protected StringHashMap fFieldValues;
    /**
     * Display overrides that take precedence over the raw value in getDisplayValue and as the
     * input to getFormattedValue.
     */
    private StringHashMap fFieldFormattedValues;
    /**
     * When false, setters accept any field name; makeCopy switches it off while it copies.
     */
    private boolean fFieldNameValidation;
    private boolean fTrackChanges;
    /**
     * Filled by put only while fFieldTrackChanges is on; emptied by clear.
     */
    private StringArray fChangedFields;
    /**
     * Created lazily by the first setFormatter call with a non-null formatter; stays null until
     * then.
     */
    private HashMap<String, Formatter> fFormatters;
    /**
     * Supplies fallback formatters when the row has none of its own for a field.
     */
    private RowSet fRowSet;
    private StringHashMap fAttachedMetaData;
    private HashMap<String, StringHashMap> fFieldAttachedMetaData;

    /**
     * Only stored and returned by this class.
     */
    private boolean fsuppressUpdateTime;

    /**
     * Tracking starts off, so values loaded before setTrackChanges(true) are not reported by
     * getUpdateFieldList.
     */
    public Row (TableDescriptor td) {
        fTable = td;
        fFieldValues = new StringHashMap();
        fFieldFormattedValues = new StringHashMap();
        fChangedFields = new StringArray();
        fFieldNameValidation = true;
        fTrackChanges = false;
    }

    public void setSelectList (SelectList selectList) {
        fSelectList = selectList;
    }

    public SelectList getSelectList () {
        return fSelectList;
    }

    @Override
    public void setValue (String fieldName, String value) throws QueryException {
        validateFieldName(fieldName);
        put(fieldName, value, true);
    }

    /**
     * A null value is ignored, so any override already stored for the field is kept.
     */
    public void setFormattedValue(String fieldName, String value) {
        if (value != null) {
            fFieldFormattedValues.put(fieldName, value);
        }
    }

    public void copyValue (String fieldName, IRow row) throws QueryException {
        copyValue(fieldName, row, fieldName);
    }

    /**
     * Copies the source's fieldName2 into this row's fieldName; the stored formatted value is
     * copied only when the source is a Row, and a null one leaves this row's override as it is.
     */
    public void copyValue (String fieldName, IRow row, String fieldName2) throws QueryException {
        if (row instanceof Row) {
            setFormattedValue(fieldName, ((Row)row).getStoredFormattedValue(fieldName2));
        }
        setValue(fieldName, row.getValue(fieldName2));
    }


    /**
     * Unlike getFormattedValue, no formatter or HTML escaping is applied here; an override stored
     * for the field wins over the raw value.
     */
    public String getDisplayValue (String fieldName) throws QueryException {
        if (fFieldFormattedValues.containsKey(fieldName)) {
            return fFieldFormattedValues.get(fieldName);
        } else {
            return getValue(fieldName);
        }
    }


/**
 * Only the value and the override are dropped; the change list, formatters and metadata are left
 * untouched.
 */
public void resetValue(String fieldName) {
fFieldValues.remove(fieldName);
fFieldFormattedValues.remove(fieldName);
}


    @Override
    public String getFormattedValue (String fieldName) throws QueryException {
        return getFormattedValue(fieldName, false);
    }

    @Override
    public String getFormattedHTMLValue (String fieldName) throws QueryException {
        return getFormattedValue(fieldName, true);
    }

    /**
     * The input is the override if one exists, otherwise getValue; the formatter chain then
     * receives this row, null becomes blank, and escaping comes last. Example: a null value with
     * no formatter gives "". Escaping is switched off whenever the field's formatter is a
     * HyperlinkFormatter.
     */
    public String getFormattedValue (String fieldName, boolean escapeHTML) throws QueryException {
        String value = getValue(fieldName);
        if (fFieldFormattedValues.containsKey(fieldName)) {
            value = fFieldFormattedValues.get(fieldName);
        }
        Formatter format = getFormatter(fieldName);
        if (format != null) {
            if (format instanceof HyperlinkFormatter) {
                escapeHTML = false;
            }
            value = format.formatChain(value, this);
        }
        value = StringUtil.nullToBlank(value);
        return (escapeHTML) ? StringUtil.escapeHTML(value) : value;
    }

    @Override
    public String getValue (String fieldName) throws QueryException {
        if (fieldName.contains(".")) {
            return dotWalk(fieldName);
        }
        if (fFieldValues.containsKey(fieldName)) {
            return fFieldValues.get(fieldName);
        } else {
            String columnName = getColumnNameFromTableDescriptor(fieldName);
            if (columnName != null) {
                return fFieldValues.get(columnName);
            }
            return null;
        }
    }

    @Override
    public byte[] getBinaryValue (String fieldName) throws QueryException {
        String value = getValue(fieldName);
        if (value == null) {
            return null;
        } else {
            try {
                return StringUtil.base64ToByte(value);
            } catch (DataServerException e) {
                throw new QueryException(e);
            }
        }
    }

    @Override
    public boolean getBooleanValue (String fieldName) throws QueryException {
        return StringUtil.checkTrue(getValue(fieldName));
    }

    @Override
    public void setIntValue (String fieldName, int value) throws QueryException {
        validateFieldName(fieldName);
        put(fieldName, String.valueOf(value), true);
    }

    @Override
    public int getIntValue (String fieldName, int defaultValue) throws QueryException {
        String value = getValue(fieldName);
        if (StringUtil.empty(value)) {
            return defaultValue;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new QueryException(e);
            }
        }
    }

    @Override
    public void setBooleanValue (String fieldName, boolean value) throws QueryException {
        // Stores the strings "true"/"false" through the validated setValue path.
        setValue(fieldName, (value) ? "true" : "false");
    }

    @Override
    public void setBinaryValue (String fieldName, byte[] data) throws QueryException {
        validateFieldName(fieldName);
        try {
            put(fieldName, StringUtil.byteToBase64(data), true);
        } catch (DataServerException e) {
            throw new QueryException(e);
        }
    }

    @Override
    public String getUniqueId () {
        return fFieldValues.get("ds_id");
    }

    @Override
    public TableDescriptor getTableDescriptor () throws QueryException {
        return fTable;
    }

    public void setTableDescriptor (TableDescriptor table) {
        fTable = table;
    }

    @Override
    public void clear () {
        fFieldValues.clear();
        fFieldFormattedValues.clear();
        fChangedFields.clear();
        fTrackChanges = false;
    }

    /**
     * Example "dept.name": a cached or select-list value is returned first; otherwise "dept" must
     * be a reference field with a stored id, the target table is queried by its primary key, and
     * "name" is read from the hit. A missing field, a non-reference field, no id or no matching
     * row each give null without caching.
     */
    protected String dotWalk (String fieldName) throws QueryException {
        if (fFieldValues.containsKey(fieldName)) {
            return fFieldValues.get(fieldName);
        }
        if (fSelectList != null) {
            SelectListItem item = fSelectList.findByName(fieldName);
            if (item != null) {
                return fFieldValues.get(item.getAlias());
            }
        }
        String[] fieldNames = fieldName.split("\\.");
        FieldDescriptor fd = fTable.getField(fieldNames[0]);
        if (fd == null) {
            return null;
        }
        if (!fd.isReferenceField()) {
            return null;
        }
        String id = fFieldValues.get(fieldNames[0]);
        if (id == null) {
            return null;
        }
        Query query = new Query(fd.getTarget(), fTable.getDataSource());
        try {
            String primaryKey = fd.getTargetTablePrimaryKey().getName();
            query.addCondition(primaryKey, id);
            query.query();
            if (!query.next()) {
                return null;
            }
            // The remainder after the first segment and its dot is the name read from the target
            // row.
            String value = query.getValue(fieldName.substring(fieldNames[0].length()+1));
            // update=false caches the derived value without adding it to the change list, so it is
            // not written back by update.
            put(fieldName, value, false);
            return value;
        } catch (DataServerException e) {
            DataServer.logError(e, "unexpected error during dot walk");
            throw new QueryException(e);
        } finally {
            query.close();
        }
    }

    /**
     * Every stored value goes through here, so this is the only place where changed fields are
     * recorded.
     */
    private void put (String fieldName, String value, boolean update) {
        fFieldValues.put(fieldName, value);
        if (fTrackChanges && update) {
            fChangedFields.add(fieldName);
        }
    }

    private void validateFieldName (String fieldName) throws QueryException {
        if (!fFieldNameValidation) {
            return;
        }
        if (!hasFieldName(fieldName)) {
            String msg = "field " + fieldName + " does not exist in " + fTable.getName();
            DataServer.log("Query error: " + msg);
            throw new QueryException(msg);
        }
    }

    /**
     * Checks only table fields and select-list aliases, not the stored values or "fullName"
     * metadata, so a name readable through getValue can still fail validation.
     */
    public boolean hasFieldName (String fieldName) {
        if (fTable.getField(fieldName) != null) {
            return true;
        }
        if (fSelectList != null) {
            if (fSelectList.findByAlias(fieldName) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getFieldList () {
        return fFieldValues.keySet().toArray(new String[0]);
    }

    @Override
    public String[] getFieldListWithoutDotWalk () {
        StringArray array = new StringArray();
        for (String fieldName : fFieldValues.keySet()) {
            if (!fieldName.contains(".")) {
                array.add(fieldName);
            }
        }
        return array.toArray();
    }

    @Override
    public boolean hasField (String fieldName) {
        return fFieldValues.containsKey(fieldName);
    }

    public void setFieldNameValidation (boolean validate) {
        fFieldNameValidation = validate;
    }

    public Row makeCopy () throws QueryException {
        return makeCopy(true);
    }

    /**
     * Validation is off during the copy so alias and dotted keys carry over. Tracking is switched
     * on only after the loop, so copied values are not reported as changes. Formatter objects are
     * shared, not cloned. Names that come only from the RowSet yield null from fFormatters, which
     * setFormatter treats as a removal, and the copy gets no RowSet, change list or metadata.
     */
    public Row makeCopy (boolean copyFormatters) throws QueryException {
        Row newRow = new Row(getTableDescriptor());
        newRow.setSelectList(getSelectList());
        newRow.setFieldNameValidation(false);
        for (String field : getFieldList()) {
            newRow.setValue(field, fFieldValues.get(field));
            newRow.setFormattedValue(field, fFieldFormattedValues.get(field));
        }
        // Turning tracking on here means only later edits to the copy appear in its update list.
        newRow.setTrackChanges(true);
        if (copyFormatters && fFormatters != null) {
            String[] fields = getFormatterFieldList();
            for (String field : fields) {
                newRow.setFormatter(field, fFormatters.get(field));
            }
        }
        newRow.setFieldNameValidation(true);
        return newRow;
    }

    @Override
    public void setTrackChanges (boolean trackChanges) {
        fTrackChanges = trackChanges;
    }

    @Override
    public String[] getUpdateFieldList() {
        return fChangedFields.toArray();
    }

    @Override
    public void update () throws QueryException {
        Query.update(this);
    }

    @Override
    public void delete () throws QueryException {
        Query.delete(this);
    }

    @Override
    public void insert () throws QueryException {
        Query.insert(this, false, false);
    }

    /**
     * Same as insert but passes true as Query.insert's first flag.
     */
    public void insertWithDsId () throws QueryException {
        Query.insert(this, true, false);
    }

    /**
     * A null node is a no-op. Attributes are validated and throw for unknown names, while child
     * elements whose name is not a table field are skipped silently, and aliases are not accepted
     * there. Attributes are read first, so a child element with the same name overwrites the
     * attribute's value. Empty strings are stored as null.
     */
    public void fromDOM (Node node) throws QueryException {
        if (node == null) {
            return;
        }
        boolean systemTable = fTable.isSystemTable();
        // attributes are field values
        NamedNodeMap attributes = node.getAttributes();
        for (int i=0; i<attributes.getLength(); i++) {
            Node attr = attributes.item(i);
            String fieldName = attr.getNodeName();
            validateFieldName(fieldName);
            String value = attr.getNodeValue();
            // do not adjust UUID references in system tables
            if (!systemTable || !StringUtil.isUUID(value)) {
                value = adjustReference(fTable, fieldName, value);
            }
            setValue(fieldName, StringUtil.emptyToNull(value));
        }
        NodeList children = node.getChildNodes();
        for (int i=0; i<children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String fieldName = child.getNodeName();
            // only "children" that are a valid field name are supported
            if (fTable.getField(fieldName) != null) {
                String value = DOMUtil.getNodeText(child);
                // do not adjust UUID references in system tables
                if (!systemTable || !StringUtil.isUUID(value)) {
                    value = adjustReference(fTable, fieldName, value);
                }
                setValue(fieldName, StringUtil.emptyToNull(value));
            }
        }
    }

    /**
     * For reference fields, returns the id of the first target row matched, trying the primary
     * key, then the use-as-label field, then a "name" field if the target has one; if none match,
     * the input comes back unchanged. Example: "Sales" matching no key but a row named "Sales"
     * becomes that row's unique id. Empty values and non-reference fields are returned as is.
     */
    protected static String adjustReference (TableDescriptor td, String fieldName, String value) throws QueryException {
        if (StringUtil.empty(value)) {
            return value;
        }
        FieldDescriptor fd = td.getField(fieldName);
        if (fd != null && fd.isReferenceField()) {
            try {
                // first try with the table's primary key
                String id = lookupReferenceId(fd.getTarget(), fd.getTargetTablePrimaryKey().getName(), value);
                if (id != null) {
                    return id;
                }

                // second try with the use as label field
                FieldDescriptor useAsLabelField = fd.getTargetTableUseAsLabel();
                if (useAsLabelField != null) {
                    id = lookupReferenceId(fd.getTarget(), useAsLabelField.getName(), value);
                    if (id != null) {
                        return id;
                    }
                }

                // third try with name field, if exists
                TableDescriptor target = fd.getTargetTableDescriptor();
                if (target.getField("name") != null) {
                    id = lookupReferenceId(fd.getTarget(), "name", value);
                }

                if (id == null) {
                    return value; // return value, wasn't able to adjust the reference field
                } else {
                    return id; // return id
                }
            } catch (DataServerException e) {
                throw new QueryException(e);
            }
        }
        return value;
    }

    /**
     * Returns the unique id of the first row whose keyField equals value, or null if there is
     * none; the query is closed even on failure.
     */
    protected static String lookupReferenceId (String tableName, String keyField, String value) throws QueryException {
        Query q = new Query(tableName);
        q.addCondition(keyField, value);
        try {
            q.query();
            if (!q.next()) {
                return null;
            }
            return q.getUniqueId();
        } finally {
            q.close();
        }
    }

    /**
     * Builds both map levels on first use; a repeated key for the same field overwrites the
     * earlier value.
     */
    public void putFieldAttachedMetaData (String fieldName, String key, String value) {
        if (fFieldAttachedMetaData == null) {
            fFieldAttachedMetaData = new HashMap<String, StringHashMap>();
        }
        StringHashMap map = fFieldAttachedMetaData.get(fieldName);
        if (map == null) {
            map = new StringHashMap();
            fFieldAttachedMetaData.put(fieldName, map);
        }
        map.put(key, value);
    }

    public String getFieldAttachedMetaData (String fieldName, String key) {
        if (fFieldAttachedMetaData == null) {
            return null;
        }
        StringHashMap map = fFieldAttachedMetaData.get(fieldName);
        if (map == null) {
            return null;
        }
        return map.get(key);
    }

    public boolean hasFieldMetaData (String fieldName) {
        return (fFieldAttachedMetaData != null) && (fFieldAttachedMetaData.get(fieldName) != null);
    }

    /**
     * Returns a JSON snapshot of the field's metadata, or null if none was ever put for it.
     */
    public JSONObject getFieldAttachedMetaData (String fieldName) throws JSONException {
        if (!hasFieldMetaData(fieldName)) {
            return null;
        } else {
        JSONObject json = new JSONObject();
        StringHashMap map = fFieldAttachedMetaData.get(fieldName);
        for (String key : map.keySet()) {
            json.put(key, map.get(key));
        }
        return json;
        }
    }

    public void setFormatter(String fieldName, Formatter formatter) {
        setFormatter(fieldName, formatter, false);
    }

    /**
     * A null formatter removes the field's entry, and returns early if no map exists yet. With add
     * set, the existing formatter is chained onto the new one so both run through formatChain;
     * without it, the old one is replaced.
     */
    public void setFormatter (String fieldName, Formatter formatter, boolean add) {
        if ((fFormatters == null) && (formatter == null)) {
            return;
        }
        if (fFormatters == null) {
            fFormatters = new HashMap<String, Formatter>();
        }
        if (formatter == null) {
            fFormatters.remove(fieldName);
        } else {
            Formatter existingFormatter = fFormatters.get(fieldName);
            if ((existingFormatter != null) && add) {
                formatter.addChainedFormatter(existingFormatter);
            }
            fFormatters.put(fieldName, formatter);
        }
    }

    /**
     * The row's own formatter takes precedence over the RowSet's for the same field.
     */
    public Formatter getFormatter (String fieldName) {
        Formatter formatter = null;
        if (fFormatters != null) {
            formatter = fFormatters.get(fieldName);
        }
        if ((formatter == null) && (fRowSet != null)) {
            formatter = fRowSet.getFormatter(fieldName);
        }
        return formatter;
    }

    /**
     * Names from the row's own map and from the RowSet are merged into one StringSet.
     */
    public String[] getFormatterFieldList () {
        StringSet set = new StringSet();
        if (fFormatters != null) {
            for (String key : fFormatters.keySet()) {
                set.add(key);
            }
        }
        if (fRowSet != null) {
            for (String key : fRowSet.getFormatterFieldList()) {
                set.add(key);
            }
        }
        return set.toArray();
    }

    public void setRowSet (RowSet rowSet) {
        fRowSet = rowSet;
    }

    public RowSet getRowSet () {
        return fRowSet;
    }

    @Override
    public IRow getRow () throws QueryException {
        return makeCopy();
    }

    /**
     * Compares in table field order, using each field's "sort_direction" and "interval_function"
     * meta data. The first nonzero difference decides. Any exception is logged and yields 0.
     */
    @Override
    public int compareTo(IRow otherRow) {
        try {
            int diff = 0;
            FieldDescriptorArray fields = fTable.getFieldList();
            for (FieldDescriptor field : fields) {
                String sortDirection = field.getAttachedMetaData("sort_direction");
                String intervalFunction = field.getAttachedMetaData("interval_function");
                // A null data type is passed, so the type comes from each field's descriptor in
                // this row's table.
                diff = RowComparator.compareBasedOnField(this, otherRow, field.getName(),
                        sortDirection, intervalFunction, null);
                if (diff == 0) {
                    continue;
                } else {
                    return diff;
                }
            }
            return 0;
        } catch (Exception e) {
            DataServer.logDebug(e.getMessage() + ": this row " + this + " otherRow " + otherRow);
            return 0;
        }
    }

// TableDescriptor fields don't contain referenced tables, so a name like
// 'reftablename.fieldname' may not directly match a column name.
// To get the proper column name, we look it up in the TableDescriptor
// via the "fullName" meta data of its fields.
    private String getColumnNameFromTableDescriptor(String fieldName) {
        // Linear scan over all table fields on each lookup; the first field whose fullName matches
        // wins.
        FieldDescriptorArray fields = fTable.getFieldList();
        for (FieldDescriptor field : fields) {
            String fullName = field.getAttachedMetaData("fullName");
            if ((fullName != null) && fullName.equals(fieldName)) {
                return field.getName();
            }
        }
        return null;
    }
    
    /**
     * Goes through validation, so it throws unless the table or select list has a "user" field.
     */
    public void setUserValue() throws QueryException {
        setValue("user", DataServer.getUserDsId());
    }

    public void putAttachedMetaData(String key, String value) {
        if (fAttachedMetaData == null) {
            fAttachedMetaData = new StringHashMap();
        }
        fAttachedMetaData.put(key, value);
    }

    public String getAttachedMetaData(String key) {
        if (fAttachedMetaData == null) {
            return null;
        } else {
            return fAttachedMetaData.get(key);
        }
    }

    /**
     * Returns a JSON snapshot with one key per stored entry, or null if no metadata was ever put.
     */
    public JSONObject getAttachedMetaData() throws JSONException {
        if (fAttachedMetaData == null) {
            return null;
        } else {
            JSONObject json = new JSONObject();
            String[] keys = fAttachedMetaData.keySet().toArray(new String[0]);
            for (String key : keys) {
                json.put(key, fAttachedMetaData.get(key));
            }
            return json;
        }
    }

    @Override
    public String toString() {
        // Fields whose getValue throws are skipped. Dotted keys are already stored, so dotWalk
        // returns the cached value without a query.
        StringBuffer result = new StringBuffer();
        for (String field : getFieldList()) {
            try {
                result.append(field + "=" + getValue(field) + "; ");
            } catch (QueryException e) {
                continue;
            }
        }
        return result.toString();
    }

    /**
     * Sums the character lengths of all stored values and skips nulls. Example: {a="xy", b=null}
     * gives 2.
     */
    public int getRowDataLength() throws QueryException {
        int dataLength = 0;
        // calculate amount of data in the row
        for (String field : getFieldList()) {
            String value = getValue(field);
            if (value != null) {
                dataLength += value.length();
            }
        }
        return dataLength;
    }

    /**
     * The raw override with no formatter applied, used by copyValue to carry overrides between
     * rows.
     */
    private String getStoredFormattedValue(String fieldName) {
        return fFieldFormattedValues.get(fieldName);
    }

    @Override
    public void setSuppressUpdateTime(boolean suppressUpdateTime) {
        fsuppressUpdateTime = suppressUpdateTime;

    }

    @Override
    public boolean getSuppressUpdateTime() {
        return fsuppressUpdateTime;
    }

	/**
	 * A Row is returned as the same object, a Query is converted through its getRow, and any other
	 * IRow throws.
	 */
	public static Row rowFromIRow(IRow row) throws QueryException {
		if (row instanceof Row) {
			return (Row)row;
		} else if (row instanceof Query) {
			return (Row)row.getRow();
		} else {
			throw new QueryException("Can't convert IRow to Row");
		}

	}
}
