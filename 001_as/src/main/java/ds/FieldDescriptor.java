package ds;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Use this class to create, update, read, or print a field descriptor. 
 * Field descriptors describe a single column within a database table 
 * (or form). The normal way to obtain a field descriptor is to call the 
 * <code>getField</code> method of a <code>TableDescriptor</code> object.
 * <p>
 * Field descriptors have the following attributes:
 * <p>
 * id - unique identifier assigned when the field is created.
 * <p>
 * table - the table descriptor this field belongs to. Setting the table
 * by id is not supported.
 * <p>
 * name - the name of the field.
 * <p>
 * type - the field type, for example varchar (the default), int, decimal,
 * choice or reference.
 * <p>
 * size - the size of this field. Setting the type to reference sets the
 * size to 32, and setting it to choice sets the size to 256.
 * <p>
 * target - target table. The field type must be "reference" for the
 * target to be used.
 * <p>
 * target field - the field that will be treated as the primary key in the
 * target table. It can be omitted, in which case the field in the target
 * table marked as the primary key will be used.
 * <p>
 * default - default value of the field.
 * <p>
 * use_as_label - if set to true, then this field will be used as the 
 * label of this table.
 * <p>
 * is primary key - whether the field should be used as the primary key of
 * the table.
 * <p>
 * has unique key - whether the column has a unique key.
 * <p>
 * choices - for field type of choice, this is the list of choices
 * that will be offered.
 * <p>
 * choice_sort_by - indicates how to sort the choice list for display
 * to the user. It defaults to "name".
 * <p>
 * expression - optional sql expression that can be used for calculated
 * fields. Fields with an expression are not insertable.
 */
public class FieldDescriptor extends Descriptor implements Comparable<FieldDescriptor>, IConstants {
    private static final int DEFAULT_NUMERIC_SIZE = 32;
    private static final int DEFAULT_DECIMAL_SCALE = 16;

    private TableDescriptor fTable;
    private int fOrder;
    private String fName;
    private String fType;
    private String fLabel;
    private int fSize;
    private int fScale;
    private String fTarget;
    private String fTargetField;
    private String fDefault;
    private String fUseAsLabel;
    private String fIsPrimaryKey;
    private String fHasUniqueKey;
    private String fHasKey;
    private String fDrillDown;
    private String fDrillUp;
    private String fHierarchy;
    private String fChoiceSortBy;
    private ChoiceList fChoiceList;
    private ChoiceList fSortedChoiceList; // cached list for performance
    private String fExpression;
    private StringHashMap fAttachedMetaData;
    private boolean fDisallowAttachedMetaData;

    @Override
    String getTableName() {
        return "ds_field";
    }

    public FieldDescriptor() {
        setType("varchar");
        fChoiceList = new ChoiceList();
        fChoiceSortBy = "name"; // default is to sort by name
        fAttachedMetaData = new StringHashMap();
        fDisallowAttachedMetaData = false;
    }

    public FieldDescriptor(Node node, TableDescriptor td) throws DataServerException {
        this();
        fTable = td;
        fromDOM(node);
        setOrder(td.getFieldList().size() + 1);
    }

    public FieldDescriptor(Query q, TableDescriptor td) throws DataServerException {
        this();
        fTable = td;
        String[] fields = q.getFieldList();
        for (String name : fields) {
            setAttribute(name, q.getValue(name));
        }

        // get choice list if this is a choice field 
        if (fType.equals("choice")) {
            Query ch = new Query("ds_choice");
            try {
                ch.addCondition("field", getId());
                ch.addOrderBy("order");
                ch.query();
                ch.setFieldNameValidation(false);
                while (ch.next()) {
                    ChoiceDescriptor cd = new ChoiceDescriptor(ch, this);
                    addChoice(cd);
                }
            } finally {
                ch.close();
            }
        }

        // prevent attaching meta data to dictionary copy of field
        fDisallowAttachedMetaData = true;
    }

    /**
     * Construct the field descriptor from the DOM
     *
     * @param node the DOM node
     * @throws DataServerException if a problem occurs
     */
    @Override
    public void fromDOM(Node node) throws DataServerException {
        if (node == null)
            return;
        super.fromDOM(node);

        // read choices 
        NodeList choices = node.getChildNodes();
        for (int j = 0; j < choices.getLength(); j++) {
            Node choice = choices.item(j);
            if (choice.getNodeName().equals("choice")) {
                ChoiceDescriptor choiceDescriptor = new ChoiceDescriptor(choice, this);
                addChoice(choiceDescriptor);
            }
        }
    }

    public void setTable(String tableId) {
        // setting the table by id is not supported
    }

    public void setTable(TableDescriptor table) {
        fTable = table;
    }

    public TableDescriptor getTable() {
        return fTable;
    }

    public void setName(String name) {
        fName = name;
    }

    public String getName() {
        return fName;
    }

    public void setType(String type) {
        if (type == null) {
            type = "varchar";
        }
        if (type.equals("reference")) {
            setSize(32);
        }
        if (type.equals("choice")) {
            setSize(256);
        }
        fType = type;
    }

    public String getType() {
        return fType;
    }

    public void setLabel(String label) {
        fLabel = label;
    }

    public String getLabel() {
        if (fLabel != null) {
            return fLabel;
        }
        return StringUtil.labelFromName(fName);
    }

    public void setSize(String s) {
        setSize(Integer.parseInt(s));
    }

    public void setSize(int size) {
        fSize = size;
    }

    public int getSize() {
        return fSize;
    }

    public void setNumericFieldDefaultSizeAndScale() {
        fSize = getNumericFieldDefaultSize(fType);
        fScale = getNumericFieldDefaultScale(fType);
    }

    public static int getNumericFieldDefaultSize(String type) {
        return DEFAULT_NUMERIC_SIZE;
    }

    public static int getNumericFieldDefaultScale(String type) {
        return type.equals("decimal") ? DEFAULT_DECIMAL_SCALE : 0;
    }

    public void setTarget(String target) {
        fTarget = target;
    }

    public String getTarget() {
        return fTarget;
    }

    public void setTargetField(String targetField) {
        fTargetField = targetField;
    }

    public String getTargetField() {
        return fTargetField;
    }

    public void setDefault(String defaultValue) {
        fDefault = defaultValue;
    }

    public String getDefault() {
        return fDefault;
    }

    public void setScale(String s) {
        setScale(Integer.parseInt(s));
    }

    public void setScale(int scale) {
        fScale = scale;
    }

    public int getScale() {
        return fScale;
    }

    public void addChoice(ChoiceDescriptor choice) {
        fChoiceList.add(choice);
        fSortedChoiceList = null; // reset cache
    }

    public void addChoice(String name, String label) {
        ChoiceDescriptor choice = new ChoiceDescriptor();
        choice.setName(name);
        choice.setLabel(label);
        choice.setField(this);
        choice.setOrder(String.valueOf(fChoiceList.size() + 1));
        fChoiceList.add(choice);
        fSortedChoiceList = null; // reset cache
    }

    /**
     * copies by value the supplied choice list
     *
     * @param choiceList
     */
    public void copyChoiceList(ChoiceList choiceList) {
        fChoiceList.clear();
        for (ChoiceDescriptor choice : choiceList) {
            addChoice(choice.getName(), choice.getLabel());
        }
        fSortedChoiceList = null; // reset cache
    }

    /**
     * sets by reference the supplied choice list
     *
     * @param choiceList
     */
    public void setChoiceList(ChoiceList choiceList) {
        fChoiceList = choiceList;
        fSortedChoiceList = null; // reset cache 
    }

    public ChoiceList getChoiceList() {
        return fChoiceList;
    }

    /**
     * Return choice list sorted according to value of fChoiceSortBy. The
     * sorted list is cached until the choice list changes.
     *
     * @return ChoiceList
     */
    public ChoiceList getSortedChoiceList() {
        if (fSortedChoiceList != null) {
            return fSortedChoiceList;
        }
        // make a copy, sort, and cache it
        fSortedChoiceList = fChoiceList.makeACopy();
        fSortedChoiceList.sortChoices(fChoiceSortBy, "ascending");
        return fSortedChoiceList;
    }

    public void clearChoiceList() {
        fChoiceList.clear();
        fSortedChoiceList = null; // reset cache
    }

    @Override
    public String toString() {
        return "Field " + "ds_id=" + getId()
                + "created=" + getCreated().toString()
                + "name=" + getName()
                + " expression=" + StringUtil.nullToBlank(getExpression())
                + " type=" + getType()
                + " label=" + getLabel()
                + " size=" + getSize()
                + " scale=" + getScale()
                + " target=" + (getTarget() == null ? "" : getTarget())
                + " default=" + getDefault()
                + "\n" + getChoiceList().toString();
    }

    public void setOrder(String order) {
        if (order == null) {
            setOrder(0);
        } else {
            setOrder(Integer.parseInt(order));
        }
    }

    public void setOrder(int order) {
        fOrder = order;
    }

    public int getOrder() {
        return fOrder;
    }

    /**
     * Returns a copy of the field with an empty choice list. The attached
     * metadata is copied as well.
     *
     * @return a copy of the field with empty choice list
     */
    public FieldDescriptor copyShallow() throws DataServerException {
        // copy fields
        FieldDescriptor copy = new FieldDescriptor();
        copy.setId(getId());
        copy.setCreated(getCreated());
        copy.setTenant(getTenant());
        copy.fTable = fTable;
        copy.fOrder = fOrder;
        copy.fName = fName;
        copy.fType = fType;
        copy.fLabel = fLabel;
        copy.fSize = fSize;
        copy.fScale = fScale;
        copy.fTarget = fTarget;
        copy.fTargetField = fTargetField;
        copy.fDefault = fDefault;
        copy.fUseAsLabel = fUseAsLabel;
        copy.fIsPrimaryKey = fIsPrimaryKey;
        copy.fHasUniqueKey = fHasUniqueKey;
        copy.fHasKey = fHasKey;
        copy.fDrillDown = fDrillDown;
        copy.fDrillUp = fDrillUp;
        copy.fHierarchy = fHierarchy;
        copy.fChoiceSortBy = fChoiceSortBy;
        copy.fExpression = fExpression;
        copy.copyAttachedMetaData(this);
        return copy;
    }

    public FieldDescriptor copyWithChoiceList() throws DataServerException {
        FieldDescriptor fd = copyShallow();
        fd.copyChoiceList(fChoiceList);
        return fd;
    }

    private void copyAttachedMetaData(FieldDescriptor field) throws DataServerException {
        for (String key : field.fAttachedMetaData.keySet()) {
            putAttachedMetaData(key, field.getAttachedMetaData(key));
        }
    }

    public boolean isNumeric() {
        return isNumeric(fType);
    }

    public static boolean isNumeric(String type) {
        return type.equals("decimal") || type.equals("int");
    }

    public boolean isInteger() {
        return fType.equals("int");
    }

    public void putAttachedMetaData(String key, String value) throws DataServerException {
        if (fDisallowAttachedMetaData && !allowedKeys(key)) {
            throw new DataServerException("Attaching metadata to a dictionary field descriptor is not allowed. You should use a copy of the field descriptor instead");
        }
        fAttachedMetaData.put(key, value);
    }

    private boolean allowedKeys(String key) {
        return key.equals("dirty") || key.equals("choicelist_dirty");
    }

    public String getAttachedMetaData(String key) {
        return fAttachedMetaData.get(key);
    }

    public void removeAttachedMetaData(String key) {
        fAttachedMetaData.remove(key);
    }

    public void setUseAsLabel(String useAsLabel) {
        fUseAsLabel = useAsLabel;
    }

    public String getUseAsLabel() {
        return fUseAsLabel;
    }

    public boolean isUseAsLabel() {
        return StringUtil.checkTrue(fUseAsLabel);
    }

    public void setIsPrimaryKey(String isPrimaryKey) {
        fIsPrimaryKey = isPrimaryKey;
    }

    public String getIsPrimaryKey() {
        return fIsPrimaryKey;
    }

    public boolean isPrimaryKey() {
        return StringUtil.checkTrue(fIsPrimaryKey);
    }

    public void setHasUniqueKey(String hasUniqueKey) {
        fHasUniqueKey = hasUniqueKey;
    }

    public String getHasUniqueKey() {
        return fHasUniqueKey;
    }

    public TableDescriptor getTargetTableDescriptor() throws DataServerException {
        String dataSourceId = fTable.getDataSource();
        if (dataSourceId == null) {
            return DataServer.getSystemTableDescriptor(fTarget);
        }
        return DataServer.getTableDescriptor(dataSourceId, fTarget);
    }

    /**
     * Returns the primary key of the target table. If this field is
     * identified by the TargetField attribute, then that field is returned.
     * Otherwise looks for a field in the target table descriptor that has been
     * marked as the Primary field. If neither exists, will throw an exception.
     *
     * @return the target table field that is the primary key
     * @throws DataServerException if the field could not be found
     */
    public FieldDescriptor getTargetTablePrimaryKey() throws DataServerException {
        FieldDescriptor field = null;
        if (fTargetField != null) {
            field = getTargetTableDescriptor().getField(fTargetField);
            if (field == null) {
                throw new DataServerException("the target table for " + getName() + " does not have the target field " + fTargetField);
            }
        } else {
            // look for a field marked primary
            field = getTargetTableDescriptor().getPrimaryKey();
            if (field == null) {
                throw new DataServerException("the target table for " + getName() + " has no field marked primary key");
            }
        }
        return field;
    }

    /**
     * Returns the field descriptor of the target table that is marked as the
     * table label (the one with the attribute use_as_label set).
     *
     * @return the label target field or null
     *
     */
    public FieldDescriptor getTargetTableUseAsLabel() throws DataServerException {
        return getTargetTableDescriptor().getUseAsLabel();
    }

    public boolean isReferenceField() {
        return getType().equals("reference");
    }

    public String getTargetFullName() throws DataServerException {
        String s = fName + ".";
        TableDescriptor targetTable = getTargetTableDescriptor();
        // determine what field to use as a label; if no use-as-label field is set
        // and the table has a ds_id field, fall back to using the field named "label".
        FieldDescriptor targetLabel = targetTable.getUseAsLabel();
        if (targetLabel == null
                && targetTable.getField("ds_id") != null) {
            targetLabel = targetTable.getField("label");
        }
        if (targetLabel == null) {
            return fName;
        } else if (targetLabel.isReferenceField()) {
            s += targetLabel.getTargetFullName();
        } else {
            s += targetLabel.getName();
        }
        return s;
    }

    /**
     * Returns true if the field is a choice field and if the value matches one
     * of the choices.
     *
     * @param value
     * @return
     * @throws DataServerException if the field is not a choice field
     */
    public boolean validateChoice(String value) throws DataServerException {
        if (!fType.equals("choice")) {
            throw new DataServerException("not a choice field");
        }
        for (ChoiceDescriptor choice : fChoiceList) {
            if (choice.getName().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compare by label.
     *
     * @param otherField
     * @return
     */
    @Override
    public int compareTo(FieldDescriptor otherField) {
        return getLabel().compareTo(otherField.getLabel());
    }

    /**
     * Returns the type of the field in the target table. Throws an
     * exception if the field is not a reference field, and returns null if the
     * target table does not contain the corresponding field.
     *
     * @throws DataServerException
     */
    public String getTargetFieldDataType() throws DataServerException {
        if (!getType().equals("reference")) {
            throw new DataServerException("Not a reference field");
        }
        FieldDescriptor field = fTargetField != null
                ? getTargetTableDescriptor().getField(fTargetField)
                : getTargetTableDescriptor().getPrimaryKey();
        if (field == null) {
            return null;
        }
        return field.getType();
    }

    /**
     * Returns true if either the field has a unique key or a non-unique key.
     *
     * @return
     */
    public boolean hasAKey() {
        return StringUtil.checkTrue(fHasKey) || StringUtil.checkTrue(fHasUniqueKey);
    }

    public void setHasKey(String hasKey) {
        fHasKey = hasKey;
    }

    public String getHasKey() {
        return fHasKey;
    }

    public void setDrillDown(String drillDown) {
        fDrillDown = drillDown;
    }

    public String getDrillDown() {
        return fDrillDown;
    }

    public void setDrillUp(String drillUp) {
        fDrillUp = drillUp;
    }

    public String getDrillUp() {
        return fDrillUp;
    }

    public void setHierarchy(String hierarchy) {
        fHierarchy = hierarchy;
    }

    public String getHierarchy() {
        return fHierarchy;
    }

    public FieldDescriptor getDrillDownField() throws QueryException {
        if (fDrillDown == null) {
            return null;
        }
        FieldDescriptor drillDownField = getTable().getField(fDrillDown);
        return drillDownField;
    }

    public String getDrillDownFieldLabel() throws QueryException {
        if (fDrillDown == null) {
            return null;
        }
        FieldDescriptor drillDownField = getTable().getField(fDrillDown);
        return drillDownField.getLabel();
    }

    public FieldDescriptor getDrillUpField() throws QueryException {
        if (fDrillUp == null) {
            return null;
        }
        FieldDescriptor drillUpField = getTable().getField(fDrillUp);
        return drillUpField;
    }

    public String getDrillUpFieldLabel() throws QueryException {
        if (fDrillUp == null) {
            return null;
        }
        FieldDescriptor drillUpField = getTable().getField(fDrillUp);
        return drillUpField.getLabel();
    }

    public void setChoiceSortBy(String sortOrderBy) {
        fChoiceSortBy = sortOrderBy;
        fSortedChoiceList = null; // reset cache
    }

    public String getChoiceSortBy() {
        return fChoiceSortBy;
    }

    public static String getTypeLabel(String type) throws DataServerException {
        TableDescriptor field = DataServer.getSystemTableDescriptor("ds_field");
        FieldDescriptor fieldType = field.getField("type");
        ChoiceList choices = fieldType.getChoiceList();
        ChoiceDescriptor choice = choices.findByName(type);
        if (choice == null) {
            return type;
        } else {
            return choice.getLabel();
        }
    }

    public void setExpression(String expression) {
        fExpression = expression;
    }

    public String getExpression() {
        return fExpression;
    }

    /**
     * Returns true if the field is insertable. Fields that have an expression
     * are calculated and therefore not insertable.
     * @return
     */
    public boolean isInsertable() {
        return fExpression == null;
    }

}
