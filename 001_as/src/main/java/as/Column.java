/*
 * Plain holder for the description of one column: its field id, name, label, type, field, size,
 * scale, and its choice list with the sort setting. A column is built empty and filled through
 * setters, or copied from another column. toString renders it as a single line.
 */
package as;

import ds.ChoiceList;
import ds.IConstants;

/**
 * This class contains column information from various data objects.
 */
public class Column implements IAppConstants, IConstants {

    protected String fFieldId;
    protected String fName;
    protected String fColumnLabel;
    protected String fType;
    protected String fField;
    /**
     * Size and scale stay 0 on a column built with the no-argument constructor until they are set.
     */
    protected int fSize;
    protected int fScale;
    protected ChoiceList fChoiceList;
    protected String fChoiceSortBy;

    public Column() {
    }

    /**
     * Copies the member variables from the supplied column to another column(fields).
     */
    public Column(Column column) {
        // Copying goes through the setters, which only assign references, so the choice list
        // object is shared with the source column rather than duplicated.
        setFieldId(column.getFieldId());
        setName(column.getName());
        setColumnLabel(column.getColumnLabel());
        setType(column.getType());
        setField(column.getField());
        setSize(column.getSize());
        setScale(column.getScale());
        setChoiceList(column.getChoiceList());
        setChoiceSortBy(column.getChoiceSortBy());
    }

    public void setFieldId(String id) {
        fFieldId = id;
    }

    public String getFieldId() {
        return fFieldId;
    }

    public void setName(String name) {
        fName = name;
    }

    public String getName() {
        return fName;
    }

    public void setColumnLabel(String label) {
        fColumnLabel = label;
    }

    public String getColumnLabel() {
        return fColumnLabel;
    }

    public void setType(String type) {
        fType = type;
    }

    public String getType() {
        return fType;
    }

    public void setField(String field) {
        fField = field;
    }

    public String getField()
    {
        return fField;
    }

    public void setSize(int size) {
        fSize = size;
    }

    public int getSize() {
        return fSize;
    }

    public void setScale(int scale) {
        fScale = scale;
    }

    public int getScale() {
        return fScale;
    }

    public void setChoiceList(ChoiceList choiceList) {
        fChoiceList = choiceList;
    }

    public ChoiceList getChoiceList() {
        return fChoiceList;
    }

    public void setChoiceSortBy(String choiceSortBy) {
        fChoiceSortBy = choiceSortBy;
    }

    public String getChoiceSortBy() {
        return fChoiceSortBy;
    }

    /**
     * Field id, name, size and scale are always printed, even when the id or name is null. Label,
     * type, field and sort setting appear only when non-null, and the choice list only when it has
     * entries. For example, field id f1, name amount, type decimal, size 10 and scale 2 give
     * FieldId: f1, Name: amount, Type: decimal, Size: 10, Scale: 2.
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("FieldId: " + fFieldId);
        s.append(", Name: " + fName);
        if (fColumnLabel != null) {
            s.append(", ColumnLabel: " + fColumnLabel);
        }
        if (fType != null) {
            s.append(", Type: " + fType);
        }
        if (fField != null) {
            s.append(", Field: " + fField);
        }
        s.append(", Size: " + fSize);
        s.append(", Scale: " + fScale);
        if (fChoiceList != null && fChoiceList.size() > 0) {
            s.append(", ChoiceList: " + fChoiceList);
        }
        if (fChoiceSortBy != null) {
            s.append(", ChoiceSortBy: " + fChoiceSortBy);
        }
        return s.toString();
    }

}
