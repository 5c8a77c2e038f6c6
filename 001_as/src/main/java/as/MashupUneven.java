package as;

import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowMap;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;

/*
 * This class provides support for uneven mashups, where uneven means that an input table
 * does not have the same number of category fields as the output table.
 */
public class MashupUneven implements IConstants, IAppConstants {
    
    private boolean fUnevenProcessing;
    private int fNumberOfInputs;
    
    // For each input table, its rows indexed by their common category field values
    private ArrayList<RowMap> fInputViewCommonCategoryFieldIndex;
    
    // The merged common category field index
    private RowMap fMergedCommonCategoryFieldIndex;
    
    // The common category fields for each input table
    private ArrayList<StringArray> fInputViewCommonCategoryFieldNames;
    
    // The category fields for each input table (superset of common category fields)
    private ArrayList<StringArray> fInputViewCategoryFieldNames;
    
    // The category fields for output table
    private FieldDescriptorArray fOutputCategoryFields;
    
    private MashupPivotQueryQuery fMashupQuery;
    
    public MashupUneven(MashupPivotQueryQuery mashupQuery, TableDescriptor outputTD, ArrayList<TableDescriptor> inputTDArray, 
            ArrayList<RowSet> inputRowsArray, ArrayList<StringHashMap> mapFieldsArray) 
        throws QueryException {
        fMashupQuery = mashupQuery;
        // Input rows and field maps are read by the same index, so all three lists must be in the
        // same order and of the same length.
        fNumberOfInputs = inputTDArray.size();
        fUnevenProcessing = testUnevenMashup(outputTD, inputTDArray);
        if (!fUnevenProcessing) {
            // When the mashup is even, nothing is indexed and addMissingCategoryValues must not be
            // called.
            return;
        }
        calcCommonCategoryFields(outputTD, inputTDArray);
        // Index each row from each input table set, based on common category fields
        if (!indexRowSets(inputRowsArray)) {
            fUnevenProcessing = false;
            return;
        }
        if (!createCommonIndex(outputTD, mapFieldsArray)) {
            fUnevenProcessing = false;
        }
    }
    
    /*
     * Add missing category values to a row of the output table.
     * The input row's common category field values form the key into the merged index; every
     * output category field that the input does not map to gets its value from the merged
     * index entry for that key.
     */
    public void addMissingCategoryValues(int inputIndex, IRow inputRow, Row outputRow, 
            StringHashMap mapFields) 
        throws QueryException {
        StringArray names = fInputViewCommonCategoryFieldNames.get(inputIndex);
        // The key is built the same way as the merged index keys, from this input's common
        // category fields.
        String key = getTuple(inputRow, names);
        for (int i = 0; i < fOutputCategoryFields.size(); i++) {
            FieldDescriptor outputField = fOutputCategoryFields.get(i);
            // Output fields this input maps directly are already filled.
            if (mapFields.containsValue(outputField.getName())) {
                continue; // Skip over fields that have been processed
            }
            String outputFieldName = outputField.getName();
            outputRow.copyValue(outputFieldName, fMergedCommonCategoryFieldIndex.get(key));
        }
    }
    
    public boolean isUnevenProcessingApplicable() {
        return fUnevenProcessing;
    }
    
    /*
     * Return true if any input table has a different number of category fields than the output table
     */
    private boolean testUnevenMashup(TableDescriptor outputTD, ArrayList<TableDescriptor> inputTDArray) {
        int outputCategoryFieldCount = getCategoryFieldCount(outputTD);
        for (TableDescriptor inputTD: inputTDArray) {
            if (getCategoryFieldCount(inputTD) != outputCategoryFieldCount) {
                return true;
            }
        }
        return false;
    }

    private int getCategoryFieldCount(TableDescriptor table) {
        int count = 0;
        for (FieldDescriptor field: table.getFieldList()) {
            String area = PivotQueryQuery.getFieldArea(field);
            // Every field outside the value area counts, column-area fields included.
            if (area.equals("value")) {
                continue;
            }
            count++;
        }
        return count;
    }
    
    /*
     * Merge input field tuple indexes together into a single merged index for the target table
     */
    private boolean createCommonIndex(TableDescriptor outputTD, ArrayList<StringHashMap> mapFieldsArray) 
        throws QueryException {
        // Get all tuples encountered across all sources
        StringSet allTuples = new StringSet();
        // The merged index covers every tuple seen in any input, not only tuples shared by all
        // inputs.
        for (int i = 0; i < fInputViewCommonCategoryFieldIndex.size(); i++) {
            allTuples.addAll(fInputViewCommonCategoryFieldIndex.get(i).keySet());
        }
        // Make an index entry for each tuple
        fMergedCommonCategoryFieldIndex = new RowMap();
        for (String key: allTuples) {            
            Row row = new Row(outputTD);
            for (int inputIndex = 0; inputIndex < fNumberOfInputs; inputIndex++) {
                StringHashMap mapFields = mapFieldsArray.get(inputIndex);
                StringArray inputFieldNames = fInputViewCategoryFieldNames.get(inputIndex);
                for (String inputFieldName: inputFieldNames) {
                    String outputFieldName = mapFields.get(inputFieldName);
                    // Some input views may not have the tuple
                    IRow inputRow = fInputViewCommonCategoryFieldIndex.get(inputIndex).get(key);
                    if (inputRow == null) {
                        continue;
                    }
                    // The first input that supplies a field sets its value; a later input with a
                    // different value for the same tuple fails the whole merge.
                    if (row.hasField(outputFieldName)) {
                        String formerValue = row.getValue(outputFieldName);
                        String value = inputRow.getValue(inputFieldName);
                        if (StringUtil.compareStrings(formerValue, value) != 0) {
                            return false; // Failed integrity test
                        }
                    } else {
                        row.copyValue(outputFieldName, inputRow, inputFieldName);
                    }
                }
            }
            fMergedCommonCategoryFieldIndex.put(key, row);
        }
        return true;
    }
    
    /*
     * Create tuple indexes (key fields -> row) for each input table
     */
    private boolean indexRowSets(ArrayList<RowSet> inputRowsArray) 
        throws QueryException {
        fInputViewCommonCategoryFieldIndex = new ArrayList<RowMap>();
        for (int i = 0; i < inputRowsArray.size(); i++) {
            RowSet inputRows = inputRowsArray.get(i);
            RowMap map = indexRowSet(inputRows, i);
            if (map == null) {
                return false;
            }
            fInputViewCommonCategoryFieldIndex.add(map);
        }
        return true;
    }
    
    private RowMap indexRowSet(RowSet rows, int inputIndex) throws QueryException {
        StringArray commonFieldNames = fInputViewCommonCategoryFieldNames.get(inputIndex);
        StringArray fullFieldNames = fInputViewCategoryFieldNames.get(inputIndex);
        RowMap map = new RowMap();
        for (IRow row: rows) {
            String tuple = getTuple(row, commonFieldNames);
            if (map.containsKey(tuple)) {
                IRow formerRow = map.get(tuple);
                // Repeated common keys inside one input are allowed only when all of its category
                // fields are equal too.
                if (getTuple(formerRow, fullFieldNames).equals(getTuple(row, fullFieldNames))) {
                    continue; // tuple values for all input fields are equal
                } else {
                    return null; // Failed integrity test within the source table
                }
            } else {
                map.put(tuple, row);
            }
        }
        return map;
    }
    
    private String getTuple(IRow row, StringArray names) throws QueryException {
        String[] values = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            // Nulls become blanks and the joined string is lowercased; for example East with null
            // and EAST with a blank give the same key.
            values[i] = StringUtil.nullToBlank(row.getValue(names.get(i)));
        }
        return StringUtil.joinCSV(values).toLowerCase();
    }
    
    private void calcCommonCategoryFields(TableDescriptor outputTD, ArrayList<TableDescriptor> inputTDArray) {
        // Get the output category fields
        FieldDescriptorArray commonCategoryFields = new FieldDescriptorArray();
        fOutputCategoryFields = new FieldDescriptorArray();
        for (FieldDescriptor field: outputTD.getFieldList()) {
            String area = PivotQueryQuery.getFieldArea(field);
            if (area.equals("value")) {
                continue;
            }
            commonCategoryFields.add(field);
            // Column-area fields can be common fields, but they are left out of the output
            // category fields, so they are not filled and are not part of full tuples.
            if (!area.equals("column")) {
                fOutputCategoryFields.add(field);
            }
        }
        // Keep test-count for each potential category field
        int[] references = new int[commonCategoryFields.size()];
        for (int i = 0; i < references.length; i++) {
            references[i] = 0;
        }
        // Count the number of times the category field is a member of each input table (specifically 
        //  test if the target table is mapped to in any input table)
        for (TableDescriptor inputTD: inputTDArray) {
            for (FieldDescriptor inputField: inputTD.getFieldList()) {
                FieldDescriptor outputField = fMashupQuery.findFieldDescriptor(outputTD, inputField);
                for (int i = 0; i < commonCategoryFields.size(); i++) {
                    // Descriptors are compared by identity. An output field mapped by two fields
                    // of one input is counted twice, so it fails the test below.
                    if (outputField == commonCategoryFields.get(i)) {
                        references[i]++;
                    }
                }
            }
        }
        // Any remaining output field that does not exist in all tables is removed from list
        int inputCount = inputTDArray.size();
        // Runs backwards so a removal does not shift indexes that have not been visited yet.
        for (int i = references.length -1; i >= 0; i--) {
            // A field is common only if every input maps exactly one field to it.
            if (references[i] != inputCount) {
                commonCategoryFields.remove(i);
            }
        }
        // Find the common category fields for each input table mapped to the common category fields
        fInputViewCommonCategoryFieldNames = new ArrayList<StringArray>();
        for (TableDescriptor inputTD: inputTDArray) {
            StringArray names = new StringArray();
            // Names follow the order of the common fields, so tuples from different inputs line up
            // position by position; the first input field mapped to a common field is used.
            for (FieldDescriptor commonField: commonCategoryFields) {                
                for (FieldDescriptor inputField: inputTD.getFieldList()) {
                    FieldDescriptor outputField = fMashupQuery.findFieldDescriptor(outputTD, inputField);
                    if (outputField == commonField) {
                        names.add(inputField.getName());
                        break;
                    }
                }
            }
            fInputViewCommonCategoryFieldNames.add(names);
        }
        // Find the category fields for each input table mapped to category fields for output table
        fInputViewCategoryFieldNames = new ArrayList<StringArray>();
        for (TableDescriptor inputTD: inputTDArray) {
            StringArray names = new StringArray();
            // An input with no field mapped to an output category field leaves it out, so these
            // lists can differ in length between inputs.
            for (FieldDescriptor categoryField: fOutputCategoryFields) {                
                for (FieldDescriptor inputField: inputTD.getFieldList()) {
                    FieldDescriptor outputField = fMashupQuery.findFieldDescriptor(outputTD, inputField);
                    if (outputField == categoryField) {
                        names.add(inputField.getName());
                        break;
                    }
                }
            }
            fInputViewCategoryFieldNames.add(names);
        }        
    }
}
