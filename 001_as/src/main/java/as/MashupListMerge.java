/*
 * Combines the rows of several input queries into one output row set by joining them on shared
 * column labels. The constructor picks the mode from the mashup type string, and the caller
 * invokes mergeRows once per input, starting with index 0 and rising. Each call joins against the
 * labels that all earlier inputs contributed, which are kept in fAccumulatedLabelSet, so the call
 * order decides the join keys. Matching rows have their non-key fields copied into the existing
 * output rows. Unmatched input rows are appended only in "merge_add_non_matching" mode.
 */
package as;

import ds.Formatter;
import ds.HyperlinkFormatter;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowArray;
import ds.RowArrayMap;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

public class MashupListMerge implements IAppConstants, IConstants {
    
    /**
     * True only for "merge_add_non_matching"; input rows with no match are then appended as new
     * output rows.
     */
    private boolean fAddNonMatching;
    /**
     * True only for "merge_skip_non_matching"; once the output is empty after the first input,
     * later inputs add nothing.
     */
    private boolean fSkipNonMatching;
    /**
     * Labels of every input seen so far; each call intersects its own labels with this set to form
     * the join key.
     */
    private StringSet fAccumulatedLabelSet;
    
    public MashupListMerge(String mashupType) {
        fAddNonMatching = mashupType.equals("merge_add_non_matching");
        fSkipNonMatching = mashupType.equals("merge_skip_non_matching");
        fAccumulatedLabelSet = new StringSet();
    }
    
    public void mergeRows(int index /* index of input query */, RowSet outputRows, ListColumnArray outputColumnArray, RowSet inputRows, ListColumnArray inputColumnArray, TableDescriptor outputTD) throws QueryException {
        StringSet inputLabelSet = getLabelSet(inputColumnArray);
        // An empty input, or an empty output in skip mode after the first input, adds no rows, but
        // its labels still join the key set so that later inputs can match on them.
        if ((inputRows.size() == 0) || ((index > 0) && fSkipNonMatching && (outputRows.size() == 0))) {
            fAccumulatedLabelSet.addAll(inputLabelSet);
            return;
        }
        StringHashMap mapFields = mapFields(inputColumnArray, outputColumnArray);
        String[] key = intersect(inputLabelSet, fAccumulatedLabelSet);
        // The first input is always appended whole. Add-non-matching mode also appends whole when
        // the output is empty or no label is shared. The other modes join, and with an empty key
        // their rows are dropped.
        if ((index != 0) && (((outputRows.size() != 0) && (key.length != 0)) || !fAddNonMatching)) {
            if (key.length > 0) {
                // The same labels can map to different field names on each side, so the key is
                // translated separately for the output and the input columns.
                String[] outputKey = translateKeyToAliases(key, outputColumnArray);
                // Hashes the output rows by their key tuple. For example, with key [Name], every
                // output row with Name "Ann" lands under one tuple, and the input row with Name
                // "Ann" updates all of them.
                RowArrayMap map = new RowArrayMap();
                for (IRow outputRow: outputRows) {
                    String keyTuple = getKeyTuple(outputRow, outputKey);
                    map.add(keyTuple, outputRow);
                }
                String[] inputKey = translateKeyToAliases(key, inputColumnArray);
                // Key fields already hold equal values on both sides, so mergeOutputRow skips
                // them.
                StringSet commonFields = new StringSet(inputKey);
                for (IRow inputRow: inputRows) {
                    String keyTuple = getKeyTuple(inputRow, inputKey);
                    RowArray matchingOutputRows = map.get(keyTuple);
                    if (matchingOutputRows != null) {
                        for (Row outputRow: matchingOutputRows) {
                            mergeOutputRow(outputRow, inputRow, mapFields, commonFields);
                        }
                    } else if (fAddNonMatching) {
                        addNewOutputRow(outputRows, outputColumnArray, outputTD, mapFields, inputRow, true);
                    }
                }
            }
        } else {
            for (IRow inputRow: inputRows) {
                // Hyperlink formatters are kept only for rows from the first input.
                addNewOutputRow(outputRows, outputColumnArray, outputTD, mapFields, inputRow, (index > 0) ? true : false);
            }
        }
        fAccumulatedLabelSet.addAll(inputLabelSet);
    }
    
    private void addNewOutputRow(RowSet outputRows, ListColumnArray outputColumnArray, TableDescriptor outputTD, StringHashMap mapFields, IRow inputRow, boolean excludeHyperlinkFormatters) throws QueryException {
        Row newRow = MashupListQuery.makeOutputRow(outputTD, inputRow, mapFields, outputColumnArray, excludeHyperlinkFormatters, true);
        outputRows.add(newRow);
    }
    
    /**
     * Copies each mapped field except the key fields. Formatters go with the values, except
     * hyperlink formatters, which are never carried into a merged row.
     */
    private void mergeOutputRow(Row outputRow, IRow inputRow, StringHashMap mapFields, StringSet commonFields) throws QueryException {
        for (String inputFieldName: mapFields.keySet()) {
            if (commonFields.contains(inputFieldName)) {
                continue;
            }
            String outputFieldName = mapFields.get(inputFieldName);
            outputRow.copyValue(outputFieldName, inputRow, inputFieldName);
            if (inputRow instanceof Row) {
                Formatter formatter = ((Row) inputRow).getFormatter(inputFieldName);
                if ((formatter != null) && !(formatter instanceof HyperlinkFormatter)) {
                    outputRow.setFormatter(outputFieldName, formatter);
                }
            }
        }
    }
    
    /**
     * Maps each visible input field to the output field with the same label. Every such label is
     * expected to exist in the output column array.
     */
    private StringHashMap mapFields(ListColumnArray inputColumnArray, ListColumnArray outputColumnArray) {
        StringHashMap map = new StringHashMap();
        for (ListColumn inputColumn: inputColumnArray) {
            // Columns that are hidden and have no field id take no part in mapping or keys.
            if (inputColumn.isHidden() && (inputColumn.getFieldId() == null)) {
                continue;
            }
            String label = inputColumn.getColumnLabel();
            ListColumn outputColumn = outputColumnArray.findColumnByLabel(label);
            map.put(inputColumn.getField(), outputColumn.getField());
        }
        return map;
    }
    
    private StringSet getLabelSet(ListColumnArray columnArray) {
        StringSet labels = new StringSet();
        for (ListColumn column: columnArray) {
            if (column.isHidden() && (column.getFieldId() == null)) {
                continue;
            }
            labels.add(column.getColumnLabel());
        }
        return labels;
    }
    
    /**
     * Compares labels ignoring case and keeps the spelling from set1, which is the input label
     * set.
     */
    private String[] intersect(StringSet set1, StringSet set2) {
        StringSet common = new StringSet();
        for (String s1: set1) {
            for (String s2: set2) {
                if (s1.equalsIgnoreCase(s2)) {
                    common.add(s1);
                }
            }
        }
        return common.toArray();
    }
    
    private String[] translateKeyToAliases(String[] key, ListColumnArray columnArray) {
        String[] aliases = new String[key.length];
        for (int i=0; i<key.length; i++) {
            aliases[i] = aliasFromLabel(columnArray, key[i]);
        }
        return aliases;
    }
    
    /**
     * Reads the key fields in order and joins them with StringUtil.joinCSV into one string that
     * serves as the hash key.
     */
    private String getKeyTuple(IRow row, String[] key) throws QueryException {
        String[] tuple = new String[key.length];
        for (int i=0; i<key.length; i++) {
            tuple[i] = row.getValue(key[i]);
        }
        return StringUtil.joinCSV(tuple);
    }
    
    private String aliasFromLabel(ListColumnArray columnArray, String label) {
        return columnArray.findColumnByLabel(label).getField();
    }
}
