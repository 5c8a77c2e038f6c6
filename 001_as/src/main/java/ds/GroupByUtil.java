/*
 * Decides whether two rows belong to the same group by checking each group-by column in turn and
 * stopping at the first difference. Before comparing, choice columns that sort by label are
 * replaced by their formatted labels and datetime columns by a UTC string, so values that display
 * or mean the same compare equal.
 */
package ds;

import java.text.ParseException;

public class GroupByUtil implements IConstants  {

    /**
     * Compare two rows based on the group by field values.
     */
    public static boolean sameGroupByValues(IRow thisRow, IRow otherRow, String[] groupByFields, boolean caseInsensitive) throws QueryException {        
        for (String column: groupByFields) {
            String thisValue = thisRow.getValue(column);
            String otherValue = otherRow.getValue(column);

            // Two nulls count as equal for this column, while exactly one null is a difference.
            if (thisValue != null || otherValue != null) {
                if (thisValue == null || otherValue == null) {
                    return false; // only one is null
                }

                // careful! sort of choice field by label gets funky!
                if (isTypeChoiceSortByLabel(thisRow, column)) {
                    // Compares the displayed label instead of the stored value when this row's
                    // choice field sorts by label.
                    thisValue = thisRow.getFormattedValue(column);
                }
                if (isTypeChoiceSortByLabel(otherRow, column)) {
                    otherValue = otherRow.getFormattedValue(column);
                }

                // careful! don't compare the datetime value directly; normalize it
                if (isTypeDatetime(thisRow, column)) {
                    // Parsing and reprinting in UTC makes two spellings of the same instant equal
                    // as strings; an unparseable value raises QueryException.
                    thisValue = normalizeDatetime(thisValue);
                }                
                if (isTypeDatetime(otherRow, column)) {
                    otherValue = normalizeDatetime(otherValue);
                }                

                if (caseInsensitive && !thisValue.equalsIgnoreCase(otherValue)) {
                    return false;
                }
                if (!caseInsensitive && !thisValue.equals(otherValue)) {
                    return false;
                }
            }
        }

        // Reached when every column matched, which includes the case where groupByFields is empty.
        return true;
    }



    
    private static boolean isTypeChoiceSortByLabel(IRow row, String column) throws QueryException {
        FieldDescriptor field = row.getTableDescriptor().getField(column);
        return field.getType().equals("choice") && 
                StringUtil.nullToBlank(field.getChoiceSortBy()).equals("label");
    }

    private static boolean isTypeDatetime(IRow row, String column) throws QueryException {
        FieldDescriptor field = row.getTableDescriptor().getField(column);
        return field.getType().equals("datetime");
    }

    // converts a datetime value to its normalized UTC string form
    private static String normalizeDatetime(String value) throws QueryException {
        // An empty datetime becomes an empty string without parsing, so two empty values still
        // compare equal.
        if (StringUtil.empty(value)) {
            return "";
        } else {
            try {
                return StringUtil.stringFromDateUTC(StringUtil.dateFromStringUTC(value));
            } catch (ParseException e) {
                throw new QueryException(e);
            }
        }
    }

}
