package as;

import ds.ChoiceDescriptor;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.ServiceNowDataAccess;
import ds.TableDescriptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON field metadata for a table. Password-like ds_user fields are hidden from non-admins,
 * and ServiceNow configuration-item flags are added unless turned off.
 */
public class TableFieldMetaData implements IConstants, IAppConstants {

    private static final String FIELD_METADATA_HIDE = "hide";
    private static final String FIELD_METADATA_SERVICENOW_CI = "servicenow_ci";
    
    private boolean fNoServiceNowCIs;
    
    public TableFieldMetaData() {    }
    
    /**
     * Returns the metadata of the fields of a table, following reference fields
     * up to dotwalkMax levels.
     * 
     * @param table
     * @param dotwalkMax
     * @throws DataServerException
     * @throws JSONException
     */
    public JSONArray tableFieldsMetaData(TableDescriptor table, int dotwalkMax) throws DataServerException, JSONException {
        // The walk starts at level 0. With dotwalkMax 2, fields one and two reference hops away
        // are nested, and references at the second hop carry no field_list. dotwalkMax 0 gives a
        // flat list.
        JSONArray tableMetaData = new JSONArray();	
	tableFieldsMetaData0(table, tableMetaData, 0, dotwalkMax);
	return tableMetaData;
    }

    /**
     * recursive function called for each table
     * 
     * @param table
     * @param tableMetaData
     * @param level -- current dot walk level, limited by dotwalkMax
     * @param dotwalkMax
     * @throws JSONException
     * @throws DataServerException 
     */
    private void tableFieldsMetaData0(TableDescriptor table, JSONArray tableMetaData, int level, int dotwalkMax) throws JSONException, DataServerException {
        for (FieldDescriptor field: table.getSortedFieldList()) {
            if (fieldIsRestricted(field)) {
                continue;
            }
            JSONObject fieldMetaData = fieldMetaData(field);
            // There is no cycle check, so a reference loop is walked until dotwalkMax. A missing
            // or stub target table leaves the field without field_list.
            if (field.getType().equals("reference") && level < dotwalkMax) {
                TableDescriptor referenceTable = getTargetTableDescriptorIgnoreError(field);
                if (referenceTable != null) {
                    JSONArray referenceFields = new JSONArray();
                    tableFieldsMetaData0(referenceTable, referenceFields, level + 1, dotwalkMax);
                    fieldMetaData.put("field_list", referenceFields);
                }
            }
            tableMetaData.put(fieldMetaData);
        }
    }

    /*
     * A field is restricted if the current user is not a system admin and the field is a password,
     * salt or service password field of the ds_user table.
     */
    private boolean fieldIsRestricted(FieldDescriptor field) throws DataServerException {
        if (DataServer.isSystemAdmin()) {
            return false;
        }
        if (field.getTable().getName().equals("ds_user")) {
            if (field.getName().equals("password") || field.getName().equals("salt") || field.getName().equals("service_password")) {
                return true;
            }
        }
        return false;
    }

    /**
     * This function retrieves the target table of a reference field. It returns null if the target is
     * a ServiceNow stub table or if the table can't be retrieved.
     * 
     */
    private TableDescriptor getTargetTableDescriptorIgnoreError(FieldDescriptor field) {
        // Any DataServerException, including one from the stub check, yields null.
        TableDescriptor targetTable = null;
        try {
            if (isServiceNowReferenceToStubTable(field)) {
                return null;
            }
            targetTable = field.getTargetTableDescriptor();
        } catch (DataServerException e) {
            // ignore
        }
        return targetTable;
    }
    
    private IRow getTargetTableStub(FieldDescriptor field) throws DataServerException {
        DataSourceDescriptor dsd = field.getTable().getDataSourceDescriptor();
        if (dsd != null && dsd.isServiceNow()) {
            return getStub(dsd.getId(), field.getTarget());
        }
        return null;
    }

    private boolean isServiceNowReferenceToStubTable(FieldDescriptor field) throws DataServerException {
        DataSourceDescriptor dsd = field.getTable().getDataSourceDescriptor();
        boolean serviceNow = dsd != null && dsd.isServiceNow();
        return serviceNow && isStub(dsd.getId(), field.getTarget());
    }

    /**
     * This functions returns true for a servicenow field that refers to an extended field, i.e. that starts with
     * the prefix "ref_".
     * 
     */
    private boolean isServiceNowExtendedFieldsField(FieldDescriptor field) throws DataServerException {
        return isServiceNowField(field) && field.getName().startsWith("ref_");
    }
    
    /**
     * This function returns true for ServiceNow fields.
     * 
     */
    private boolean isServiceNowField(FieldDescriptor field) throws DataServerException {
        DataSourceDescriptor dsd = field.getTable().getDataSourceDescriptor();
        return dsd != null && dsd.isServiceNow();
    }
    
    /**
     * This function returns true for the sys_id field of a ServiceNow CI (Configuration Item) record
     * type.
     */
    private boolean isServiceNowCI(FieldDescriptor field) throws DataServerException {
        return field.getName().equals("sys_id") && isServiceNowField(field) && ServiceNowDataAccess.isCITable(field.getTable());
    }

    private boolean isServiceNowCI(TableDescriptor targetTable) throws DataServerException {
        DataSourceDescriptor dsd = targetTable.getDataSourceDescriptor();
        if (dsd != null && dsd.isServiceNow()) {
            return ServiceNowDataAccess.isCITable(targetTable);
        }
        return false;
    }
    
    private boolean isStub(String dataSourceId, String tableName) throws QueryException {
        IRow stub = getStub(dataSourceId, tableName);
        return stub != null;
    }

    private IRow getStub(String dataSourceId, String tableName) throws QueryException {
        Query query = new Query("ds_table");
        try {
            query.addCondition("data_source", dataSourceId);
            query.addCondition("name", tableName);
            query.query();
            // Only the first row matching data source and name is examined, and it counts only if
            // its stub flag is set.
            if (query.next() && query.getBooleanValue("stub")) {
                return query;
            } else {
                return null;
            }
        } finally {
            query.close();
        }
    }
  
    /**
     * Returns a JSONObject containing metadata of the field descriptor.
     * 
     */
    private JSONObject fieldMetaData(FieldDescriptor field) throws JSONException, DataServerException {
        JSONObject metaData = new JSONObject();
        metaData.put("ds_id", field.getId());
        metaData.put("name", field.getName());
        metaData.put("type", field.getType());
        metaData.put("label", field.getLabel());
        if (field.getType().equals("choice")) {
            JSONArray choices = new JSONArray();
            for (ChoiceDescriptor choice: field.getSortedChoiceList()) {
                JSONObject c = new JSONObject();
                c.put("name", choice.getName());
                c.put("label", choice.getLabel());
                choices.put(c);
            }
            metaData.put("choice_list", choices);
        }
        // Written for every field unless disabled. For reference fields it may be overwritten
        // below with the target table's or stub's CI status.
        if (!isNoServiceNowCIs()) {
            metaData.put(FIELD_METADATA_SERVICENOW_CI, isServiceNowCI(field));
        }
        if (field.getType().equals("reference")) {
            // True only for ServiceNow reference fields whose name starts with "ref_". Every other
            // reference field gets false.
            metaData.put(FIELD_METADATA_HIDE, isServiceNowExtendedFieldsField(field));
            TableDescriptor targetTable = getTargetTableDescriptorIgnoreError(field);
            if (targetTable != null) {
                if (!isNoServiceNowCIs()) {
                    metaData.put(FIELD_METADATA_SERVICENOW_CI, isServiceNowCI(targetTable));
                }
                String targetFieldType;
                // The target type comes from the target's use-as-label field, resolving a
                // reference to its data type. Otherwise it comes from the referenced target field.
                // targetFieldType is omitted when neither is known.
                FieldDescriptor useAsLabelField = targetTable.getUseAsLabel();
                if (useAsLabelField != null) {
                    targetFieldType = useAsLabelField.getType();
                    if (targetFieldType.equals("reference")) {
                        targetFieldType = useAsLabelField.getTargetFieldDataType();
                    }
                    metaData.put("targetTableUseAsLabel", useAsLabelField.getName());
                } else {
                    FieldDescriptor targetField = targetTable.getField(field.getTargetField());
                    targetFieldType = targetField == null ? null : targetField.getType();
                }
                if (targetFieldType != null) {
                    metaData.put("targetFieldType", targetFieldType);
                }
            } else if (!isNoServiceNowCIs()) {
                // With no readable target table, the CI status comes from the target's stub row. A
                // non-ServiceNow source or a missing stub gives false.
                IRow row = getTargetTableStub(field);
                metaData.put(FIELD_METADATA_SERVICENOW_CI, row != null && ServiceNowDataAccess.isCITable(row));
            }
        }
        return metaData;
    }

    /**
     * Sets a flag indicating whether the ServiceNow CI (Configuration Item) flag should be left out
     * of the field metadata.
     * @param noServiceNowCIs
     */
    public void setNoServiceNowCIs(boolean noServiceNowCIs) {
	fNoServiceNowCIs = noServiceNowCIs;
    }
    
    /**
     * Returns true if the ServiceNow CI flag should be left out of the field metadata.
     * @return
     */
    public boolean isNoServiceNowCIs() {
	return fNoServiceNowCIs;
    }


}
