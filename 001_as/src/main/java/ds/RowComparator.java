/*
 * Orders rows either by one field with a direction and an optional data type, or by each
 * OrderByItem in turn, where the first nonzero result decides. The static compareBasedOnField
 * holds the actual comparison and is also used by Row.compareTo. Any exception inside compare is
 * logged and treated as equal.
 */
package ds;

import java.text.ParseException;
import java.util.Comparator;

/**
 * Orders rows by one field or by an OrderByList. Any error during comparison is logged and yields
 * 0.
 */
public class RowComparator implements Comparator<IRow>, IConstants {
    private String fFieldName;
    private String fDirection;
    private String fType;
    private OrderByList fOrderBy;

    public RowComparator(String fieldName, String direction) {
        fFieldName = fieldName;
        fDirection = direction;
    }

    public RowComparator(String fieldName, String direction, String type) {
        fFieldName = fieldName;
        fDirection = direction;
        fType = type;
    }

    public RowComparator(OrderByList orderBy) {
        fOrderBy = orderBy;
    }

    @Override
    public int compare(IRow thisRow, IRow otherRow) {
        try {
            if (fOrderBy != null) {
                return compareBasedOnOrderByList(thisRow, otherRow);
            } else {
                return compareBasedOnField(thisRow, otherRow, fFieldName, fDirection, null, fType);
            }
        } catch (Exception e) {
            DataServer.logDebug(e.getMessage() + ": this row " + thisRow + " otherRow " + otherRow);
            return 0;
        }
    }

    /**
     * Each item's alias is the field name read from both rows.
     */
    private int compareBasedOnOrderByList(IRow thisRow, IRow otherRow) throws QueryException {
        for (OrderByItem item : fOrderBy) {
            String fieldName = item.getAlias();
            String direction = item.getDirection();
            String function = item.getFunction();
            String type = item.getType();
            int comp = compareBasedOnField(thisRow, otherRow, fieldName, direction, function, type);
            if (comp != 0) {
                return comp;
            }
        }
        return 0;
    }

    /**
     * The type comes from thisRow's field descriptor when there is one; otherwise dataType is
     * used, with null or "choice" treated as varchar, so compareChoiceFields is reached only with
     * a non-null descriptor.
     */
    public static int compareBasedOnField(IRow thisRow, IRow otherRow, String fieldName,
            String direction, String function, String dataType)
            throws QueryException {
        String thisValue = thisRow.getValue(fieldName);
        String otherValue = otherRow.getValue(fieldName);
        FieldDescriptor field = thisRow.getTableDescriptor().getField(fieldName);
        String type = (field != null) ? field.getType() : (((dataType == null) || "choice".equals(dataType)) ? "varchar"
                : dataType);
        // Ascending only when direction is null or exactly "ascending"; any other value, such as
        // "desc" or "ASC", reverses the order.
        boolean ascending = ((direction == null) || direction
                .equals("ascending"));
        int diff = 0;
        // A numeric interval function forces an integer comparison whatever the field's own type
        // is.
        if (type.equals("int") || type.equals("duration")
                || isNumericSortFunction(function)) {
            diff = StringUtil.compareIntegers(thisValue, otherValue);
        } else if (type.equals("decimal")) {
            diff = StringUtil.compareDecimals(thisValue, otherValue);
        } else if (type.equals("choice")) {
            diff = StringUtil.compareChoiceFields(thisValue, otherValue, field);
        } else if (type.equals("datetime") && dateFunction(function)) {
            try {
                diff = StringUtil.compareDates(thisValue, otherValue);
            } catch (ParseException e) {
                throw new QueryException(e);
            }
        } else {
            diff = StringUtil.compareStrings(thisValue, otherValue);
        }
        // Descending order negates the difference. Example: a diff of 3 becomes -3.
        return ascending ? diff : -1 * diff;
    }

    private static boolean dateFunction(String function) {
        if (StringUtil.empty(function)
                || function.equals("no_grouping")) {
            return true;
        } else {
            return DBSQL.isDateIntervalDateFunction(function);
        }
    }

    private static boolean isNumericSortFunction(String function) {
        return DBSQL.isDateIntervalNumericFunction(function);
    }
}
