/*
 * Builds a structured description of a SELECT over one base table: a select list, a FROM list of
 * joins, a WHERE condition tree, ORDER BY items, a row limit and optional grouping.
 * setTableDescriptor must come first, because it seeds the select list with every base-table field
 * and creates the FROM list with alias t0. Dot-walked names such as "a.b" are resolved by walking
 * reference fields, adding one joined table per distinct path prefix (t1, t2, ...). The first
 * addGroupBy or addGroupExpression call turns the query into an aggregate query: the select list
 * and FROM list are rebuilt, and each grouped or aggregated item is mirrored as a field of a
 * shallow copy of the table descriptor, which getTableDescriptor then returns. preprocessCondition
 * later binds each predicate's fields to table aliases, expressions and datatypes.
 */
package ds;

import java.text.MessageFormat;
import java.util.HashSet;

public class QueryDefinition implements IConstants {
  private static final String UNIQUE_COLUMN_NAME_PREFIX = "ds_col";
  private static final String UNIQUE_TABLE_ALIAS_PREFIX = "t";
  /**
   * Alias of the base table; joins use the same prefix with the FROM-list size, so the first join
   * becomes "t1".
   */
  private static final String FIRST_TABLE_ALIAS = UNIQUE_TABLE_ALIAS_PREFIX + "0";
  /**
   * MessageFormat pattern where {0} is the field name and {1} is the table label.
   */
  private static final String FIELD_DOES_NOT_EXIST = "Field \"{0}\" does not exist in table \"{1}\"";
  private OrderByList fOrderBy;
  private SelectList fSelectList;
  private FromList fFromList;
  private Condition fCondition;
  /**
   * Copy of the condition taken by preprocessCondition before its predicates are rewritten in
   * place.
   */
  private Condition fSavedCondition;
  private TableDescriptor fTable;
  private boolean fGroupByQuery;
  private boolean fAllDataPoints;
  /**
   * Created on the first switch to an aggregate query; it receives one field per grouped or
   * aggregated select item.
   */
  private TableDescriptor fGroupByTableDescriptor;
  private int fLimit;

  public QueryDefinition() {
    fOrderBy = new OrderByList();
    // fSelectList and fFromList stay null until setTableDescriptor or a field or group call
    // creates them.
    setLimit(-1);
  }

  public void setTableDescriptor(TableDescriptor table) throws QueryException {
    fTable = table;
    // An empty field list leaves the select list and FROM list null; addField creates them later.
    createSelectListFromTableDescriptor();
  }

  public TableDescriptor getTableDescriptor() throws QueryException {
    // For aggregate queries the result columns are the grouped and aggregated items, not the base
    // table's fields.
    if (fGroupByQuery) {
      return fGroupByTableDescriptor;
    }
    return fTable;
  }

  public TableDescriptor getUnderlyingTableDescriptor() throws QueryException {
    return fTable;
  }

  public TableDescriptor getGroupByTableDescriptor() throws QueryException {
    if (fGroupByQuery) {
      return fGroupByTableDescriptor;
    }
    throw new QueryException("getGroupByTableDescriptor and the query is not an aggregate query");
  }

  /**
   * Adds a simple condition (FIELD = VALUE AND...) by chaining AND conditions.
   */
  public void addCondition(String keyField, String keyValue) throws QueryException {
    fCondition = Condition.addCondition(fCondition, keyField, keyValue, null, null, false, "varchar");
  }

  public void addCondition(Condition condition) {
    if (condition == null) {
      return;
    }
    // The first condition becomes the root, and each later one wraps the current root in a new AND
    // node, so the tree grows left-deep: ((c1 AND c2) AND c3).
    if (fCondition == null) {
      fCondition = condition;
    } else {
      fCondition = new LogicalCondition(fCondition, Operator.AND, condition);
    }
  }

  public void mergeCondition(Condition condition) {
    fCondition = Condition.addCondition(fCondition, condition, true);
  }

  public void setCondition(Condition condition) {
    fCondition = condition;
  }

  public Condition getCondition() {
    return fCondition;
  }

  public void addOrderBy(String field, String function, String aggregate, String direction,
      String label) throws QueryException {
    SelectListItem item = null;

    if (fSelectList != null) {
      // The match must agree on name, function, aggregate and label, so that the ORDER BY reuses
      // that item's alias, expression and join.
      item = fSelectList.findByNameFunctionAggregateAndLabel(field, function, aggregate, label);
    }

    // When both are given, the function is used and the aggregate is ignored.
    String functionOrAggregate = function != null ? function : aggregate;

    // A dot-walked field needs a join, and that join exists only once the field has been added to
    // the select list.
    if (field.contains(".")) {
      if (item == null) {
        throw new QueryException("You must add the field " + field
            + " to the query before adding it to ORDER BY");
      }
      fOrderBy.addItem(field, item.getColumnName(), item.getTableAlias(), functionOrAggregate,
          direction, item.getAlias(), item.getExpression());
    } else {
      // not dot-walked - get it fully qualified from table descriptor
      String alias = item == null ? field : item.getAlias();
      String expression = item == null ? getFieldExpression(field) : item.getExpression();
      // Plain fields are always sorted on the base table alias. Without a matching select item,
      // the field name itself serves as the alias and the expression comes from the descriptor.
      fOrderBy.addItem(field, field, FIRST_TABLE_ALIAS, functionOrAggregate, direction, alias,
          expression);
    }

    if (fGroupByQuery) {
      // In aggregate queries the direction is also stored on the matching group-by descriptor
      // fields.
      putSortOrderInTableDescriptor(field, function, aggregate, direction);
    }
  }

  /**
   * Gets the field expression from the underlying table descriptor.
   */
  private String getFieldExpression(String fieldName) throws QueryException {
    if (fTable == null) {
      // Returns null when no table descriptor has been set yet.
      return null; // being called before the table descriptor was set
    }
    // Goes through getTableDescriptor, so in an aggregate query the lookup uses the group-by
    // descriptor rather than the base table.
    FieldDescriptor fd = getTableDescriptor().getField(fieldName);
    if (fd == null) {
      throw new QueryException(MessageFormat.format(
          "Field \"{0}\" not found in the table descriptor", fieldName));
    }
    return fd.getExpression();
  }

  /**
   * Used for aggregated queries.
   */
  private void putSortOrderInTableDescriptor(String field, String function, String aggregate,
      String direction) throws QueryException {
    // Matches on the fullName metadata, which holds the original dotted name, because the
    // descriptor field name is the ds_colN alias. A null function or aggregate matches any value,
    // and every matching field receives the direction.
    for (FieldDescriptor fd : fGroupByTableDescriptor.getFieldList()) {
      if (fd.getAttachedMetaData("fullName").equals(field)) {
        if (function == null || StringUtil.nullToBlank(fd.getAttachedMetaData("interval_function"))
            .equals(function)) {
          if (aggregate == null || StringUtil.nullToBlank(fd.getAttachedMetaData("aggregate"))
              .equals(aggregate)) {
            try {
              fd.putAttachedMetaData("sort_direction", direction);
            } catch (DataServerException e) {
              throw new QueryException(e);
            }
          }
        }
      }
    }
  }

  public SelectListItem addField(String field, String label) throws QueryException {
    // Creates the select list and FROM list if they do not exist yet.
    setSelectListQuery();
    SelectListItem item = new SelectListItem();
    item.setName(field);
    fSelectList.add(item);
    // Resolution runs after the item has been added. A dot-walked item at index 2 therefore gets
    // alias "ds_col3", since the list size is already 3.
    processSelectListItem(item);
    if (label != null) {
      // Set after resolution so it overrides the label built from the path; a null label keeps the
      // generated one.
      item.setLabel(label);
    }
    return item;
  }

  public void setFieldLabel(String fieldName, String label) throws QueryException {
    SelectListItem item = fSelectList.findByName(fieldName);
    if (item == null) {
      throw new QueryException("Error setting field \"" + fieldName
          + "\". The field is not found.", null);
    }
    item.setLabel(label);
  }

  public void addGroupBy(String fieldName, String function, String label, String variable,
      Binning binning, boolean fillMissingCategories, DataSourceFunction dataSourceFunction)
      throws QueryException {
    // Only the first call switches modes, and that call drops every item already in the select
    // list.
    setGroupByQuery();

    SelectListItem item = addFieldToGroupBySelectList(fieldName, label, function, null, null,
        variable, binning, fillMissingCategories);

    // Date interval functions replace the field's own type: string-producing ones with varchar,
    // integer-producing ones with int. Any other function keeps the original type.
    if (DBSQL.isDateIntervalStringFunction(function)) {
      item.setType("varchar");
    }
    if (DBSQL.isDateIntervalIntegerFunction(function)) {
      item.setType("int");
    }
    
    item.setDataSourceFunction(dataSourceFunction);

    // Must come last, because it mirrors the most recently added select item.
    addFieldToGroupByTableDescriptor();
  }

  public void addGroupExpression(String fieldName, String aggregate,
      AggregateOptions aggregateOptions, String label, String variable) throws QueryException {
    setGroupByQuery();

    SelectListItem item = addFieldToGroupBySelectList(fieldName, label, null, aggregate,
        aggregateOptions, variable, null, false);

    // averages, medians and continuous percentiles of integers return a decimal
    String type = item.getType();
    // Counts are int whatever the counted field's type is.
    if (isCount(aggregate)) {
      type = "int";
    }
    // The test uses the field's original type, not the value of type set just above. For example,
    // an int field with "average" becomes decimal. aggregate must be non-null for int fields, and
    // a percentile needs non-null options.
    if (item.getType().equals("int") && (aggregate.equals("average")
        || aggregate.equals("median")
        || (aggregate.equals("percentile")
        && aggregateOptions.getType().equals("continuous")))) {
      type = "decimal";
    }
    
    // the age of a datetime is a duration
    if (item.getType().equals("datetime") && AggregateFunction.isAgeFunction(aggregate)) {
      type = "duration";
    }
    
    item.setType(type);

    addFieldToGroupByTableDescriptor();
  }

  public static boolean isCount(String aggregate) {
    // Null gives false; only these three exact strings count.
    return aggregate != null && (aggregate.equals("count distinct values")
        || aggregate.equals("count non-empty values")
        || aggregate.equals("count rows"));
  }

  private void addFieldToGroupByTableDescriptor() throws QueryException {
    // Always reads the last select item, so it must run right after that item is added.
    SelectListItem item = fSelectList.get(fSelectList.size() - 1);
    FieldDescriptor field = new FieldDescriptor();
    field.setId(item.getId());
    field.setLabel(item.getLabel());
    // The descriptor field is named by the unique alias, while the original dotted name is kept in
    // the fullName metadata used by putSortOrderInTableDescriptor.
    field.setName(item.getAlias());
    field.setType(item.getType());
    try {
      field.putAttachedMetaData("fullName", item.getName());
      field.putAttachedMetaData("interval_function", item.getFunction());
      field.putAttachedMetaData("aggregate", item.getAggregate());
      field.putAttachedMetaData("aggregate_options", item.getAggregateOptionsAsString());
      field.putAttachedMetaData("tableFieldType", item.getTableFieldType());
      field.putAttachedMetaData("fill_missing_categories", item.isFillMissingCategories() ? "true"
          : "false");
    } catch (DataServerException e) {
      throw new QueryException(e);
    }
    // for choice fields, put in the choices of the original field
    if (field.getType().equals("choice")) {
      // Resolves the source field, dot-walking if needed, so that the grouped field carries the
      // same choices and choice ordering.
      FieldDescriptor fd = getFieldDescriptor(item.getName());
      field.setChoiceList(fd.getChoiceList());
      field.setChoiceSortBy(fd.getChoiceSortBy());
    }
    field.setTable(fGroupByTableDescriptor);
    fGroupByTableDescriptor.addField(field);
  }

  private SelectListItem addFieldToGroupBySelectList(String fieldName, String label,
      String function, String aggregate, AggregateOptions aggregateOptions, String variable,
      Binning binning, boolean fillMissingCategories) throws QueryException {
    SelectListItem item = addField(fieldName, label);
    // Overrides the alias with the item's index. The first item after the switch to grouping gets
    // "ds_col0".
    item.setAlias(UNIQUE_COLUMN_NAME_PREFIX + (fSelectList.size() - 1));
    item.setFunction(function);
    item.setAggregate(aggregate);
    item.setAggregateOptions(aggregateOptions);
    item.setVariable(variable);
    item.setBinning(binning);
    item.setFillMissingCategories(fillMissingCategories);
    return item;
  }

  private void setGroupByQuery() throws QueryException {
    // already set?
    if (fGroupByQuery) {
      return;
    }

    fGroupByQuery = true;
    // Requires setTableDescriptor to have been called, since it copies fTable.
    fGroupByTableDescriptor = fTable.copyShallow();
    // Nulling the list makes setSelectListQuery build a fresh select list and FROM list, which
    // drops the base-table fields and any earlier joins.
    fSelectList = null;
    setSelectListQuery();
  }

  public void setLimit(int limit) {
    fLimit = limit;
  }

  public int getLimit() {
    return fLimit;
  }

  private void createSelectListFromTableDescriptor() throws QueryException {
    FieldDescriptorArray fields = fTable.getFieldList();
    if (fields.size() == 0) {
      return;
    }

    setSelectListQuery();

    for (FieldDescriptor field : fields) {
      SelectListItem item = new SelectListItem();
      item.setName(field.getName());
      fSelectList.add(item);
      processSelectListItem(item);
    }
  }

  private void setSelectListQuery() throws QueryException {
    // The FROM list is created only together with the select list, so fFromList is null until
    // then.
    if (fSelectList != null) {
      return;
    }
    fSelectList = new SelectList();
    initFromList();
  }

  private void processSelectListItem(SelectListItem item) throws QueryException {
    // is the field name dot-walked?
    String fieldName = item.getName();
    // An exact field match wins, even for a name that contains dots.
    FieldDescriptor field = fTable.getField(fieldName);
    if (field != null) {
      item.setTableAlias(FIRST_TABLE_ALIAS);
      item.setColumnName(fieldName);
      item.setAlias(fieldName);
      // Plain fields use their own name as both column and alias, on table t0.
      item.copyFromFieldDescriptor(field);
      return;
    }

    // not a real field and no dots either. don't know what to do
    if (!fieldName.contains(".")) {
      // A name with no dots that is not a field of the table cannot be resolved.
      throw new QueryException(MessageFormat.format(FIELD_DOES_NOT_EXIST, fieldName,
          fTable.getLabel()), null);
    }

    // dot-notation - walk the fields/tables
    String[] chunks = fieldName.split("\\.");

    String name = chunks[0];
    field = fTable.getField(name);
    if (field == null) {
      throw new QueryException(MessageFormat.format(FIELD_DOES_NOT_EXIST, name, fTable.getLabel()),
          null);
    }
    String label = field.getLabel();

    // The walk starts at the base entry t0, and each step moves from to the join for the path
    // prefix resolved so far.
    FromListItem from = fFromList.get(0); // going one level deep every iteration;
    for (int i = 1; i < chunks.length; i++) {
      if (field == null) {
        throw new QueryException("Field " + fieldName + " is not valid for table \""
            + fTable.getName() + "\"", null);
      }

      // the name is going to be the next field from the chunk
      name = chunks[i];

      // target table info
      TableDescriptor td;
      String primaryKey;
      try {
        td = field.getTargetTableDescriptor();
        // The join links the current reference field to the primary key of its target table.
        primaryKey = field.getTargetTablePrimaryKey().getName();
      } catch (DataServerException e) {
        throw new QueryException("Could not resolve field name \"" + fieldName + "\" in table \""
            + fTable.getName() + "\"", null);
      }

      // find out which from list item we should use for this join
      from = getFromListItem(chunks, i, td.getName(), from.getAlias(), field.getName(), primaryKey);

      // get the field
      field = td.getField(name);

      // An unknown segment name in the target table stops the walk with an error naming that
      // table.
      if (field == null) {
        throw new QueryException(MessageFormat.format(FIELD_DOES_NOT_EXIST, name, td.getLabel()),
            null);
      }

      // skip over the automatic stuff in the label
      if (!name.equals("label")) {
        // The label gathers the labels along the path. Walking "a.b" with labels "A" and "B" gives
        // "A B"; any segment named "label" adds nothing.
        label = label + " " + field.getLabel();
      }
    }

    // Uses the current list size, which already includes this item.
    String alias = UNIQUE_COLUMN_NAME_PREFIX + fSelectList.size();
    // The column belongs to the last joined table in the path, not to the base table.
    item.setTableAlias(from.getAlias());
    item.setAlias(alias);
    item.setColumnName(name);
    item.copyFromFieldDescriptor(field);
    item.setLabel(label);
  }

  /**
   * Gets the field descriptor for a normal field name or a dot-walked field name.
   */
  public FieldDescriptor getFieldDescriptor(String fieldName) throws QueryException {
    FieldDescriptor field = fTable.getField(fieldName);
    if (field != null) { // try for normal, non-dotwalked field
      return field;
    }

    // Unlike processSelectListItem, this walk only reads descriptors and never adds joins.
    if (!fieldName.contains(".")) {
      throw new QueryException("Field " + fieldName + " does not exist in " + fTable.getName());
    }

    // dot-notation - walk the fields (and the tables if neccessary)
    String[] chunks = fieldName.split("\\.");

    // first one needs to be in this table, else the rest don't make sense
    String name = chunks[0];
    field = fTable.getField(name);

    // we'll be iterating through the chunks minus the first, so start from 1, not 0
    for (int i = 1; i < chunks.length; i++) {
      // says field is not in this table
      if (field == null) {
        throw new QueryException("Field " + fieldName + " is not valid for " + fTable.getName());
      }
      // get the target table
      TableDescriptor td;
      try {
        td = field.getTargetTableDescriptor();
      } catch (DataServerException e) {
        throw new QueryException(e);
      }
      // get the field in the iterated table
      field = td.getField(chunks[i]);
    }
    // Returns the descriptor of the last segment. A missing last segment gives null instead of an
    // exception.
    return field;
  }

  private FromListItem getFromListItem(String[] chunks, int index, String tableName,
      String leftTableAlias, String leftForeignKey, String primaryKey) {
    // The key is the path up to but excluding index. For chunks {a,b,c} and index 2 the key is
    // "a.b", so "a.b.c" and "a.b.d" share one join.
    String key = chunks[0];
    for (int i = 1; i < index; i++) {
      key = key + "." + chunks[i];
    }
    FromListItem item = fFromList.find(key);
    if (item != null) {
      return item;
    }
    item = new FromListItem();
    item.setDotNotationPrefix(key);
    item.setTableName(tableName);
    // Alias comes from the current FROM-list size, so the first join is "t1".
    item.setAlias(UNIQUE_TABLE_ALIAS_PREFIX + fFromList.size());
    item.setLeftTableAlias(leftTableAlias);
    item.setLeftForeignKey(leftForeignKey);
    item.setPrimaryKey(primaryKey);
    fFromList.add(item);
    return item;
  }

  private void initFromList() {
    fFromList = new FromList();
    FromListItem item = new FromListItem();
    // The base entry has an empty prefix, which keeps it apart from every join key.
    item.setDotNotationPrefix("");
    item.setTableName(fTable.getName());
    item.setAlias(FIRST_TABLE_ALIAS);
    fFromList.add(item);
  }

  public boolean isGroupByQuery() {
    return fGroupByQuery;
  }

  public OrderByList getOrderByList() {
    return fOrderBy;
  }

  protected void setOrderByList(OrderByList orderBy) {
    fOrderBy = orderBy;
  }

  public String[] getGroupByFieldList() {
    StringArray groupBy = new StringArray();

    // Items without an aggregate are the grouping keys; this list and the alias and function lists
    // follow select-list order.
    for (int i = 0; i < fSelectList.size(); i++) {
      SelectListItem item = fSelectList.get(i);
      if (item.getAggregate() == null) {
        groupBy.add(item.getColumnName());
      }
    }

    return groupBy.toArray();
  }

  public String[] getGroupByAliasList() {
    StringArray groupBy = new StringArray();

    for (int i = 0; i < fSelectList.size(); i++) {
      SelectListItem item = fSelectList.get(i);
      if (item.getAggregate() == null) {
        // use the alias in the group-by list
        groupBy.add(item.getAlias());
      }
    }

    return groupBy.toArray();
  }

  public String[] getGroupByFunctionList() {
    // Returns the same list as getFunctionList.
    return getFunctionList();
  }

  public String[] getFunctionList() {
    StringArray functionList = new StringArray();

    for (int i = 0; i < fSelectList.size(); i++) {
      SelectListItem item = fSelectList.get(i);
      if (item.getAggregate() == null) {
        functionList.add(item.getFunction());
      }
    }

    return functionList.toArray();
  }

  public String[] getGroupByExpressionList() {
    StringArray expressionList = new StringArray();

    for (int i = 0; i < fSelectList.size(); i++) {
      SelectListItem item = fSelectList.get(i);
      // Items with an aggregate are the aggregated expressions, in select-list order, matching
      // getGroupByExpressionAggregateList.
      if (item.getAggregate() != null) {
        expressionList.add(item.getColumnName());
      }
    }

    return expressionList.toArray();
  }

  public String[] getGroupByExpressionFullNameList() {
    StringArray expressionList = new StringArray();

    for (int i = 0; i < fSelectList.size(); i++) {
      SelectListItem item = fSelectList.get(i);
      if (item.getAggregate() != null) {
        expressionList.add(item.getName());
      }
    }

    return expressionList.toArray();
  }

  public String[] getGroupByExpressionAggregateList() {
    StringArray aggregate = new StringArray();

    for (int i = 0; i < fSelectList.size(); i++) {
      SelectListItem item = fSelectList.get(i);
      if (item.getAggregate() != null) {
        aggregate.add(item.getAggregate());
      }
    }
    return aggregate.toArray();
  }

  public SelectList getSelectList() {
    return fSelectList;
  }

  protected void setSelectList(SelectList selectList) {
    fSelectList = selectList;
  }

  public FromList getFromList() {
    return fFromList;
  }

  /**
   * Examines the criteria to set up all needed field informtion. This goes deep into the criteria.
   */
  public void preprocessCondition() throws QueryException {
    if (fCondition == null) {
      return;
    }
    
    // save condition here
    setSavedCondition(fCondition.clone());

    preprocessCondition(fCondition);
  }

  protected void preprocessCondition(Condition condition) throws QueryException {
    // Tracks rewritten predicates so that none is preprocessed twice in one pass; a second pass
    // would see the already shortened name.
    HashSet<PredicateCondition> processed = new HashSet<PredicateCondition>();
    preprocessCondition(condition, processed);
  }

  private void preprocessCondition(Condition condition, HashSet<PredicateCondition> processed)
      throws QueryException {
    // Logical nodes are only walked; their operands are processed recursively.
    if (condition instanceof LogicalCondition) {
      LogicalCondition lc = (LogicalCondition) condition;
      ConditionList operands = lc.getOperands();
      for (int i = 0; i < operands.size(); i++) {
        preprocessCondition(operands.get(i), processed);
      }
      return;
    }

    try {
      // Condition kinds other than logical and predicate are left untouched.
      if (!(condition instanceof PredicateCondition)) {
        // don't know what to do
        return;
      }

      PredicateCondition pc = (PredicateCondition) condition;

      if (!processed.contains(pc)) {
        preprocessPredicate(pc);
        processed.add(pc);
      }
    } catch (DataServerException e) {
      throw new QueryException(e);
    }
  }

  private void preprocessPredicate(PredicateCondition pc) throws QueryException,
      DataServerException {
    // the left side field
    String fieldName = pc.getFieldName();
    if (fieldName.contains(".")) {
      // already in the select list?
      SelectListItem item = getListItemForPredicateField(fieldName, pc.getFunction());
      pc.setTableAlias(item.getTableAlias());
      pc.setFieldName(item.getColumnName());
      pc.setFieldExpression(item.getExpression());
      pc.setFieldFullName(fieldName);
      String type = item.getTableFieldType();
      // For non-system tables, a reference datatype is replaced by the type found at the end of
      // the reference chain.
      if (!fTable.isSystemTable() && type.equals("reference")) {
        type = getFieldUltimateDatatype(fTable.getFieldDotWalk(fieldName));
        pc.setFieldDatatype(type);
      } else {
        pc.setFieldDatatype(type);
      }
    } else {
      // Plain fields always use t0; if the field is not in the base table, the datatype becomes
      // null and no expression is set.
      pc.setTableAlias(FIRST_TABLE_ALIAS);
      FieldDescriptor field = fTable.getField(fieldName);
      pc.setFieldDatatype(getFieldUltimateDatatype(field));
      if (field != null) {
        pc.setFieldExpression(field.getExpression());
      }
    }

    // the right side field
    String otherFieldName = pc.getOtherFieldName();
    if (otherFieldName != null) {
      if (otherFieldName.contains(".")) {
        // The right-side field is matched without an interval function.
        SelectListItem item = getListItemForPredicateField(otherFieldName);
        pc.setOtherFieldTableAlias(item.getTableAlias());
        pc.setOtherFieldName(item.getColumnName());
        pc.setOtherFieldExpression(item.getExpression());
        pc.setOtherFieldFullName(otherFieldName);
        String type = item.getTableFieldType();
        if (!fTable.isSystemTable() && type.equals("reference")) {
          type = getFieldUltimateDatatype(fTable.getFieldDotWalk(otherFieldName));
          pc.setOtherFieldDatatype(type);
        } else {
          pc.setOtherFieldDatatype(type);
        }
      } else {
        pc.setOtherFieldTableAlias(FIRST_TABLE_ALIAS);
        FieldDescriptor field = fTable.getField(otherFieldName);
        String otherFieldDatatype = getFieldUltimateDatatype(field);
        pc.setOtherFieldDatatype(otherFieldDatatype);
        if (field != null) {
          pc.setOtherFieldExpression(field.getExpression());
        }
      }
    }
  }

  private SelectListItem getListItemForPredicateField(String fieldName) throws QueryException {
    return getListItemForPredicateField(fieldName, null);
  }

  private SelectListItem getListItemForPredicateField(String fieldName, String intervalFunction)
      throws QueryException {
    SelectListItem item = fSelectList.findByName(fieldName);
    // A name match alone is not enough; the item's function, with null treated as blank, must
    // equal the requested one.
    if (item == null
        || !StringUtil.nullToBlank(item.getFunction()).equals(
            StringUtil.nullToBlank(intervalFunction))) {
      item = new SelectListItem();
      item.setName(fieldName);
      processSelectListItem(item);
    }
    return item;
  }

  private String getFieldUltimateDatatype(FieldDescriptor field) throws QueryException {
    if (field == null) {
      return null;
    }
    // The walk stops after 10 hops, so the type returned may still be reference.
    int depth = 0; // just in case something went wrong
    // System tables keep reference fields as reference.
    if (!fTable.isSystemTable()) {
      while (field.getType().equals("reference") && depth < 10) {
        try {
          // get the primary key field
          field = field.getTargetTablePrimaryKey();
          depth++;
        } catch (DataServerException e) {
          throw new QueryException(e);
        }
      }
    }
    return field.getType();
  }

  public String getDefaultTableAlias() {
    return FIRST_TABLE_ALIAS;
  }

  public String getTableName() {
    return fTable.getName();
  }

  public void setAllDataPoints(boolean allDataPoints) {
    fAllDataPoints = allDataPoints;
  }

  public boolean isAllDataPoints() {
    return fAllDataPoints;
  }

  public void removeOrderBy() {
    fOrderBy.clear();
  }

  public Row getEmptyResultRow() throws QueryException {
    // Built on getTableDescriptor, so aggregate queries get the group-by columns.
    Row row = new Row(getTableDescriptor());
    row.setSelectList(getSelectList());
    return row;
  }

  public boolean hasBinning() {
    // Binning counts only for aggregate queries that are not all-data-points queries.
    if (!fGroupByQuery) {
      return false;
    }
    if (fAllDataPoints) {
      return false;
    }
    for (SelectListItem item : fSelectList) {
      if (item.getBinning() != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    String select = fSelectList != null ? fSelectList.toString() : "";
    // Renders a readable summary; the GROUP BY part is only a placeholder pointing at the select
    // list.
    String where = fCondition != null ? " WHERE " + fCondition.toSQLString(new DBSQL()) : "";
    String orderBy = fOrderBy != null && fOrderBy.size() > 0 ? " ORDER BY " + fOrderBy : "";

    return "SELECT " + select + " FROM " + getTableName() + where + orderBy
        + (fGroupByQuery ? " GROUP BY (see select list)" : "") + " LIMIT " + fLimit
        + (fAllDataPoints ? " ALL DATA POINTS" : "");
  }

  private void setSavedCondition(Condition savedCondition) {
    fSavedCondition = savedCondition;
  }

  public Condition getSavedCondition() {
    return fSavedCondition;
  }
  
}
