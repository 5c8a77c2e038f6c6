package ds;

import org.json.JSONException;

/**
 * A select list item is a single item in a SELECT clause in SQL.
 * It is either a field name, possibly with a table alias, for example,
 * foo_table.foo_field, or a function applied to a field name. The
 * first expression evaluates to a single field, while the second
 * expression evaluates to multiple fields. In Google Analytics, fields
 * and metrics are both represented as fields.
 */
public class SelectListItem implements IConstants
{


    /** The name in the column header or the name used in filtering */
    private String fName;

    /**
     * The individual field descriptors do not have information about fields
     * that come from joined data sources or Union Data Consolidator
     */
    private String fTableAlias;
    /**
     * Actual column name when the data source is in an RDB, as opposed to the display name kept in
     * fName.
     */
    private String fColumnName;
    private String fAlias;

    /**
     * Field id (for example, construct_dim) in Facebook Ads, in ServiceNow this is the field name
     */
    private String fId;

    /**
     * The field type in terms of data source data type
     */
    private String fType;

    /**
     * The field type in terms of RDB data type
     */
    private String fTableFieldType;

    /**
     * The field label (in terms of Facebook, usually the same as the field id, in ServiceNow this is the user-friendly name of the field
     */
    private String fLabel;

    /**
     * The field size
     */
    private int fSize;

    /**
     * The field scale
     */
    private int fScale;

    /**
     * Choices for the field values (if the field values have been enumerated in the meta data)
     */
    private ChoiceList fChoiceList;

    /**
     * How the choices are sorted
     */
    private String fChoiceSortBy;

    /**
     * The target of the field (i/o means input and output, not applicable to Facebook Ads or ServiceNow)
     */
    private String fTarget;

    /**
     * Is the field hidden/visible?
     */
    private boolean fHidden;

    /**
     * The name of a function applied to the field (for example, date)
     */
    private String fFunction;

    /**
     * The name of an aggregate function applied to the field (for example, SUM)
     */
    private String fAggregate;

    /**
     * Aggregate options that can be set on aggregates
     */
    private AggregateOptions fAggregateOptions;

    /**
     * Printed by toString as a ".variable" suffix after the name.
     */
    private String fVariable;

    private Binning fBinning;
    private boolean fFillMissingCategories;
    private DataSourceFunction fDataSourceFunction;

    /**
     * Copied from the field descriptor and printed by toString in square brackets after the name.
     */
    private String fExpression;

    /**
     * Copy relevant information from a field descriptor.
     * @param field A field descriptor
     */
    public void copyFromFieldDescriptor(FieldDescriptor field)
    {
        // Name, alias, table alias, column name, hidden flag, function and aggregate are not
        // touched here, so values set earlier survive the copy.
        setId(field.getId());
        setType(field.getType());
        setTableFieldType(field.getType());
        setLabel(field.getLabel());
        setSize(field.getSize());
        setScale(field.getScale());
        setTarget(field.getTarget());

        ChoiceList choiceList = field.getChoiceList();
        // When the descriptor has no choice list, any existing list and sort order on this item
        // are kept rather than cleared. The sort order is only taken together with a list.
        if (choiceList != null) {
            setChoiceList(choiceList.makeACopy());
            setChoiceSortBy(field.getChoiceSortBy());
        }
        
        // Unlike the choice list, the expression is always overwritten, even with null.
        setExpression(field.getExpression());

    }

    /**
     * Set the alias for the field, used in several contexts but not necessarily everywhere
     * @param alias The alias for the field
     */
    public void setAlias(String alias)
    {
        fAlias = alias;
    }

    /**
     * Get the alias for the field
     * @return The alias for the field
     */
    public String getAlias()
    {
        return fAlias;
    }

    /**
     * Set the actual field column name when the data source is in an RDB
     * @param columnName
     */
    public void setColumnName(String columnName)
    {
        fColumnName = columnName;
    }

    /**
     * Get the actual field column name when the data source is in an RDB
     * @return The column name
     */
    public String getColumnName()
    {
        return fColumnName;
    }

    /**
     * Set the table alias for this field, if known (for example, when the field comes from
     * a joined data source or from the DC schema)
     * @param tableName The table name of this field
     */
    public void setTableAlias(String tableName)
    {
        fTableAlias = tableName;
    }

    /**
     * Get the table name of this field, if known (for example, when the field comes from
     * a joined data source or from the DC schema)
     * @return The table name this field
     */
    public String getTableAlias()
    {
        return fTableAlias;
    }

    /**
     * Set the name of this field (a name used in Facebook Ads or ServiceNow)
     * @param name The name of this field
     */
    public void setName(String name)
    {
        fName = name;
    }

    /**
     * Get the name of this field
     * @return The name of this field
     */
    public String getName()
    {
        return fName;
    }

    /**
     * Set the field id (for example, construct_dim in Facebook Ads, or the
     * field name in ServiceNow)
     * @param id The id for this field
     */
    public void setId(String id)
    {
        fId = id;
    }

    /**
     * Get the field id (for example, construct_dim in Facebook Ads, or the
     * field name in ServiceNow)
     * @return The id for this field
     */
    public String getId()
    {
        return fId;
    }

    /**
     * Set the data type of this field from the point of view of the data source
     * @param type The data type of this field
     */
    public void setType(String type)
    {
        fType = type;
    }

    /**
     * Get the data type of this field from the point of view of the data source
     * @return The data type of this field
     */
    public String getType()
    {
        return fType;
    }

    /**
     * Set the datatype of this field from the point of view of the data source
     * @param tableFieldType The datatype of this field from the point of view of the data source
     */
    public void setTableFieldType(String tableFieldType)
    {
        fTableFieldType = tableFieldType;
    }

    /**
     * Get the datatype of this field from the point of view of the data source
     * @return The datatype of this field from the point of view of the data source
     */
    public String getTableFieldType()
    {
        return fTableFieldType;
    }

    /**
     * Set the label of this field in Facebook Ads or ServiceNow
     * @param label The Facebook Ads or ServiceNow label of this field
     */
    public void setLabel(String label)
    {
        fLabel = label;
    }

    /**
     * Get the label of this field in Facebook Ads or ServiceNow
     * @return The Facebook Ads or ServiceNow label of this field
     */
    public String getLabel()
    {
        return fLabel;
    }

    /**
     * Set the size of this field
     * @param size The size of this field
     */
    public void setSize(int size)
    {
        fSize = size;
    }

    /**
     * Get the size of this field
     * @return The size of this field
     */
    public int getSize()
    {
        return fSize;
    }

    /**
     * Set the scale of this field
     * @param scale The scale of this field
     */
    public void setScale(int scale)
    {
        fScale = scale;
    }

    /**
     * Get the scale of this field
     * @return The scale of this field
     */
    public int getScale()
    {
        return fScale;
    }

    /**
     * Set the target of this field
     * @param target The target of this field
     */
    public void setTarget(String target)
    {
        fTarget = target;
    }

    /**
     * Get the target of this field
     * @return The target of this field
     */
    public String getTarget()
    {
        return fTarget;
    }

    /**
     * Set the hidden/visible flag for this field
     * @param hidden The hidden/visible flag for this field
     */
    public void setHidden(boolean hidden)
    {
        fHidden = hidden;
    }

    /**
     * Is this select list item hidden?
     * @return The hidden/visible flag for this field
     */
    public boolean isHidden()
    {
        return fHidden;
    }

    /**
     * Set the function applicable to this field (for example, DATE)
     * @param function The name of the function
     */
    public void setFunction(String function)
    {
        fFunction = function;
    }

    /**
     * Get the function name or null
     * @return The function name or null
     */
    public String getFunction()
    {
        return fFunction;
    }

    /**
     * Set the aggregate function on this field
     * @param aggregate The name of all aggregate function or null
     */
    public void setAggregate(String aggregate)
    {
        fAggregate = aggregate;
    }

    /**
     * Get the aggregate function on this field or null
     * @return The name of the aggregate function or null
     */
    public String getAggregate()
    {
        return fAggregate;
    }

    /**
     * Get aggregate options as an AggregateOptions object
     * @return
     */
    public AggregateOptions getAggregateOptions()
    {
        return fAggregateOptions;
    }

    /**
     * Get aggregate options as a stringified JSON object
     * @return
     */
    public String getAggregateOptionsAsString()
    {
        // Returns null, not the text "null", when no options are set.
        return fAggregateOptions == null ? null : fAggregateOptions.toString();
    }

    /**
     * Set aggregate options
     * @param aggregateOptions
     */
    public void setAggregateOptions(AggregateOptions aggregateOptions)
    {
        fAggregateOptions = aggregateOptions;
    }

    /**
     * An empty string clears the options. A JSON parse error is rethrown as QueryException, and
     * the previous options are then left unchanged, because the assignment never happens.
     */
    public void setAggregateOptions(String jsonString) throws QueryException
    {
        if (StringUtil.empty(jsonString)) {
            fAggregateOptions = null;
        } else {
            try {
                fAggregateOptions = new AggregateOptions(jsonString);
            } catch (JSONException e) {
                throw new QueryException(e);
            }
        }
    }

    /**
     * Set the variable printed by toString and returned by getVariable.
     */
    public void setVariable(String variable)
    {
        fVariable = variable;
    }

    /**
     * Get the variable that is used to replace the field value in 
     * index names for search data sources that use variables
     * @return
     */
    public String getVariable()
    {
        return fVariable;
    }

       /**
     * @param binning the binning to set
     */
    public void setBinning(Binning binning)
    {
        fBinning = binning;
    }

    /**
     * @return the binning
     */
    public Binning getBinning()
    {
        return fBinning;
    }

    public void setFillMissingCategories(boolean fillMissingCategories)
    {
        fFillMissingCategories = fillMissingCategories;
    }

    public boolean isFillMissingCategories()
    {
        return fFillMissingCategories;
    }

    /**
     * Stores the given list as is. copyFromFieldDescriptor passes a list obtained from makeACopy
     * instead.
     */
    public void setChoiceList(ChoiceList choiceList)
    {
        fChoiceList = choiceList;
    }

    public ChoiceList getChoiceList()
    {
        return fChoiceList;
    }

    public void setChoiceSortBy(String choiceSortBy)
    {
        fChoiceSortBy = choiceSortBy;
    }

    public String getChoiceSortBy()
    {
        return fChoiceSortBy;
    }

    public void setDataSourceFunction(DataSourceFunction dataSourceFunction)
    {
        fDataSourceFunction = dataSourceFunction;
    }

    public DataSourceFunction getDataSourceFunction()
    {
        return fDataSourceFunction;
    }

    public void setExpression(String expression)
    {
        fExpression = expression;
    }

    public String getExpression()
    {
        return fExpression;
    }

    /**
     * Joins function, aggregate and options, each followed by a space, then the name, ".variable"
     * and "[expression]". For example, function "date", aggregate "SUM", name "created", no
     * variable and no expression give "date SUM created".
     */
    public String toString()
    {
        StringBuilder a = new StringBuilder();
        a.append(StringUtil.empty(fFunction) ? "" : fFunction + " ");
        a.append(StringUtil.empty(fAggregate) ? "" : fAggregate + " ");
        a.append(fAggregateOptions == null ? "" : fAggregateOptions.toString() + " ");
        // The name is appended unconditionally, so a null name prints as "null".
        a.append(fName);
        a.append(StringUtil.empty(fVariable) ? "" : "." + fVariable);
        // Only null is skipped here, so an empty expression still prints "[]".
        if (fExpression != null) {
            a.append("[" + fExpression + "]");
        }
        return a.toString();
    }



}
