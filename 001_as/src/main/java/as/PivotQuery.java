package as;

import ds.ChoiceList;
import ds.DataServer;
import ds.DataServerException;
import ds.DecimalFormatter;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IConstants;
import ds.IRow;
import ds.OrderByList;
import ds.Preference;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.UserSession;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;

/**
 * The class responsible for executing a view query, and providing the results to callers that
 * render the output. This class has knowledge of all the internal processing details, and
 * aggregates all results. Callers are insulated from knowing any details.
 */
public class PivotQuery implements IAppConstants, IConstants {
  
  private HttpServletRequest fRequest; // needed for parameter queries
  private View fView;
  private IPivotQueryQuery fPivotQueryQuery;
  private RowSet fPivotRows; // contents of as_pivot_field rows for this view
  private RowSet fNonHiddenPivotRows;  // same as pivotRows except with hidden fields removed
  private StringArray fPivotFieldId; // contains ds_id of a pivot field, or some special string,
                                     // one for each output column
  private TableDescriptor fTable;    // returned from query, transformed, coded
  private RowSet fQueryRowSet; // current page, returned from query, transformed, coded
  private String fWarning;
  private int fLimit; // limit appropriate to this view
  private boolean fExportData; // if true: the View is exported data, not on screen
                               // otherwise the View is rendered in full on screen display 
  private boolean fNoData; // if true: do not retrieve any rows; only perform
                           // security permission check if needed
  private boolean fIgnoreCompanySeparation;
  private int fRowCount; // count of rows in page 1
  private boolean fAllDataPoints; // include all rows and columns, even if not part of default
                           // table query
  private Boolean fLimitReached; // true iff the query or the applied limits truncated the rows
  private boolean fHasOutputFilter; // true iff filter is present on this view
  private boolean fTruncatedBeforeSorted; // true iff query -> trunc -> sort
  private boolean fAllValuesDisplayAsNormal; // true iff every Value is displayed as 'normal'
  private boolean fAnyCalculatedValues; // true iff there is at least one calculated value
  private boolean fAnyHiddenValues; // true iff there is at least one hidden value
  private boolean fAnyHiddenNeededForCalculation;
  private boolean fSortByValueHere;
  
  // when hidden fields are present, the pages are also processed with them present,
  // so that output filters will work on them, and without them present, so that totals and
  // displays will work
  
  private boolean fShadowProcessing;
  private TableDescriptor fShadowTableDescriptor;
  private TableDescriptor fCopyOfCalculatedValueTableDescriptor;
  private StringArray fShadowPivotFieldId;
  private RowSet fShadowPivotRows;

  private StringHashMap fAverageCountColumns; // keyed on ds_pivot_field.ds_id, value is field_id
                                      // of count paired with this pivot field
                                      // for an Average Value item, for use in averaging subtotals 
                                      // and grand totals
  private StringHashMap fAverageCounts; // keyed on "rowTuple,colTuple,pivot_field_id"
                                        // collects count values for all average subtotal
                                        // or grand total cells
  private PivotQueryTransform fTransform;

  private FieldDescriptor fPageLevelFieldDescriptor; 
  private PivotRowSetBook fPages;
  private boolean fHasAnimationAllPage;
  private boolean fSuppressAnimationAllPage;
  private boolean fForceGrandTotals;

  private boolean fSupressTotals;

  private ChoiceList fChartColumnChoiceList;
  private String fChartColumnChoiceSortBy;

  /**
   * Plain integers, without grouping separators.
   */
  private static String INTEGER_FORMAT = "#0";

  /**
   * Max number of columns we'll display. Note that fields and column are not identical.
   */
  public static final int MAX_PIVOT_COLUMN_COUNT = Integer.parseInt(DataServer.getProperty(
          "as.max_pivot_column_count", "255"));
  /**
   * As above, but for charts.
   */
  public static final int MAX_CHART_COLUMN_COUNT = Integer.parseInt(DataServer.getProperty(
          "as.max_chart_column_count", "120"));



  /**
   * Constructs a PivotQuery for this view.
   */
  public PivotQuery(View view, HttpServletRequest request) throws QueryException {
    fView = view;
    fRequest = request;
    // Both fields share the same row set until hidden values are removed in getQueryRowSet.
    fNonHiddenPivotRows = fPivotRows = view.getPivot().getAggregateRows();
  }
  
  /**
   * Returns the table descriptor for the result, running the query first if needed.
   *
   * @return the table descriptor for the result.
   */
  public TableDescriptor getTableDescriptor() throws DataServerException, JSONException {
    // fTable stays null until the query has run.
    if (fTable == null)
      getQueryRowSet();
    return fTable;
  }

   /**
   * This routine does the work. From the database it retrieves the queried rows. It then
   * transforms them (for ROWS,COLUMNS, DATA, nulls flagged for row and col totals//subtotals,
   * applies transforms for hierarchies and displays). It then paginates each page of results for
   * the Page area of the view.
   *
   * @return the row set of the first page.
   */
  public RowSet getQueryRowSet() throws DataServerException, JSONException {

    // Results are computed once. Later calls return the cached first page and ignore any setter
    // changes.
    if (fQueryRowSet != null)
      return fQueryRowSet;
    
    // The check uses the pivot rows only, so it runs before any query is built.
    if (empty())
      throw new QueryException("No fields selected. Please select fields for this view", null);

    // -- first, buildQuery table descriptor and base query
    
    fPivotQueryQuery = PivotQueryQuery.getPivotQueryQuery(fView);

    // Forced grand totals make the query produce total data even when the view options do not
    // request it.
    if (isForceGrandTotals())
      fPivotQueryQuery.setAnyTotal(true);

    // Parameter values must be set before buildQuery, which uses them.
    setParameterValues(); // before query built

    // set before query is built
    fPivotQueryQuery.setAllDataPoints(fAllDataPoints);

    fPivotQueryQuery.buildQuery();

    fPivotFieldId = fPivotQueryQuery.getPivotFieldId();
    fAllValuesDisplayAsNormal = fPivotQueryQuery.isAllValuesDisplayAsNormal();
    fAnyCalculatedValues = fPivotQueryQuery.isAnyCalculatedValues();
    fAverageCountColumns = fPivotQueryQuery.getAverageCountColumns();
    fAnyHiddenValues = fPivotQueryQuery.isAnyHiddenValues();
    fAnyHiddenNeededForCalculation = fPivotQueryQuery.isAnyHiddenNeededForCalculation();
    fTable = fPivotQueryQuery.getTableDescriptor();

    // The transform works without the page-level field. Pagination splits rows by that field
    // instead.
    TableDescriptor table = hasPageLevel() ? tableDescriptorWithoutPageLevel(fTable) : fTable;

    // set up evaluation of sorting by value. If the values field is calculated, the view is a
    // mashup view or there are column area fields, the sort is done here instead of in the query.

    boolean sortByValue = false;
    boolean alreadySortedByValue = false;

    // only try column sorts if they are possible. In particular, they aren't possible
    // if the values field is displayed in the rows.

    if (columnSortPossible() && PivotSort.isSortEntireColumn(fView)) {

      sortByValue = true;

      // The value sort is pushed into the query only for a non-mashup view whose sorted value is
      // not calculated and that has no column-area fields. In every other case it is done in
      // memory, as fSortByValueHere.
      if (!(fView instanceof MashupView) && !isSortValueFieldCalculated()
              && (fPivotQueryQuery.getColumnAreaSize() == 0)) {

        alreadySortedByValue = true;
        fPivotQueryQuery.sortByValue();
      }
    }

    fSortByValueHere = sortByValue && !alreadySortedByValue;
    fHasOutputFilter = fView.getOutputFilter() != null;

    fPivotQueryQuery.setExportData(fExportData);
    fPivotQueryQuery.setHasOutputFilter(fHasOutputFilter);
    fPivotQueryQuery.setSortByValueHere(fSortByValueHere);
    fPivotQueryQuery.setNoData(fNoData);
    fPivotQueryQuery.setIgnoreCompanySeparation(isIgnoreCompanySeparation());

    // Retrieve all the rows for the MDD.
    
    RowSet queryRowSet = fPivotQueryQuery.executeQuery();
    fLimit = fPivotQueryQuery.getLimit();
    fWarning = fPivotQueryQuery.getQueryWarning(); // fill in warning after row retrieval
    fLimitReached = fPivotQueryQuery.isLimitReached();
    
    // Emptiness is taken from the raw query result, before missing categories or calculated rows
    // are added. Every later step tests this original state.
    boolean resultSetEmpty = queryRowSet.size() == 0;

    // The choice list and sort order are read from the query's own descriptor, which later steps
    // replace.
    saveQueryColumnChoiceList(queryRowSet); // ChartColumn choices must be saved before QueryRowSet
                                            // modified

    if (!sortByValue)
      new PivotAddMissingCategories(queryRowSet).process();

    PivotQueryCalculateValues pivotQueryCalculateValues = null;

    if (fAnyCalculatedValues) {

      // This calculates the calculated values over the whole query row set.

      pivotQueryCalculateValues = new PivotQueryCalculateValues(fView, queryRowSet);
      pivotQueryCalculateValues.calculate();
      fPivotFieldId = pivotQueryCalculateValues.getPivotFieldIdList();
      
      // The calculated-value id list starts with the page-level field, which fPivotFieldId never
      // holds.
      if (hasPageLevel())
        fPivotFieldId.remove(0);

      TableDescriptor modified = queryRowSet.getTableDescriptor();
      // This copy keeps the calculated-value fields together with any hidden ones, because it is
      // taken before those are removed.
      fCopyOfCalculatedValueTableDescriptor = modified.copyWithFields();
      table = hasPageLevel() ? tableDescriptorWithoutPageLevel(modified) : modified;
    }

    // handle hidden fields.

    if (fAnyHiddenValues) {

      // Check for shadow pivot processing first. We want to prepare QueryRowSet for using
      // fShadowPivotFieldId.

      if (!resultSetEmpty && (fHasOutputFilter
          || fAnyHiddenNeededForCalculation && (fView.isViewTypePivot() || isForceGrandTotals()))) {

        fShadowProcessing = true;
        fShadowTableDescriptor = table.copyWithFields();
        fShadowPivotFieldId = fPivotFieldId.clone();
        fShadowPivotRows = fPivotRows;
      }

      // Second, remove hidden fields from query rows.

      TableDescriptor modified = queryRowSet.getTableDescriptor();
      FieldDescriptorArray fields = modified.getFieldList();

      for (int i = 0; i < fields.size(); i++) {

        boolean hidden = StringUtil.checkTrue(fields.get(i).getAttachedMetaData("hide"));

        if (hidden) {
          fields.remove(i);
          // The page-level field is in the descriptor's fields but not in fPivotFieldId, so the
          // index shifts down by one. For example, with a page level, a hidden field at index 3
          // removes pivot id 2.
          fPivotFieldId.remove(hasPageLevel() ? i - 1 : i); // manage page level, too. page level
                                                            // field is in fields but not in
                                                            // fPivotFieldId
          i--;
        }
      }

      table = hasPageLevel() ? tableDescriptorWithoutPageLevel(modified) : modified;
      fNonHiddenPivotRows = getPivotRowsWithHiddenRemoved();
    }
    
    if (!resultSetEmpty && !alreadySortedByValue && fPivotQueryQuery.needToSortChoices()) {
      OrderByList orderBy = fPivotQueryQuery.getOrderByList();
      queryRowSet.sort(orderBy);
    }

    fTransform = new PivotQueryTransform(fView, this, table);

    fPages = new PivotRowSetBook();
    fPages.setSuppressAnimationAllPage(isSuppressAnimationAllPage());
    fPages.paginate(fView, this, fTransform, queryRowSet, fView.getOutputFilter());
    fPageLevelFieldDescriptor = fPages.getPageLevelFieldDescriptor();
    fHasAnimationAllPage = fPages.hasAnimationAllPage();

    // -- Process all pages. PivotRowSetBook holds the row sets, one per page; if there is no
    // page level, then there is only one page.

    for (int i = 0; i < fPages.size(); i++) {
      
      RowSet pageRows = fPages.getPage(i);
      RowSet untransformedPageRows = pageRows;
      RowSet shadowPageRows = null;

      PivotQueryTransform transform = fPages.getTransform(i);
      PivotQueryTransform shadowTransform = null;

      transform.setQueryRowSet(pageRows);

      // Counts are captured from the untransformed rows, keyed by row and column area tuple. The
      // map is rebuilt for each page, so the totals computed in this pass see only this page's
      // counts.
      if (anyTotalOfAverage()) // do this before the transform
        saveAverageCounts(transform, pageRows, pageRows.getTableDescriptor());

      if (transform.isTransformNeeded())
        pageRows = transform.transform();

      if (fShadowProcessing) {

        // The shadow transform reads pivot field ids through this object, so fPivotFieldId is
        // swapped to the shadow list for the shadow pass and restored right after it. Any code
        // that throws between the swap and the restore leaves the shadow ids in place.
        StringArray temp = fPivotFieldId;
        fPivotFieldId = fShadowPivotFieldId;
        shadowTransform = new PivotQueryTransform(fView, this, fShadowTableDescriptor);

        // the shadow transform works on the untransformed page rows

        shadowTransform.setQueryRowSet(untransformedPageRows);

        if (shadowTransform.isTransformNeeded())
          shadowPageRows = shadowTransform.transform();
        else {
          // With no transform needed, the shadow rows are a copy under the shadow descriptor,
          // which still includes the hidden fields.
          shadowPageRows = pageRows.makeCopy(fShadowTableDescriptor);
          shadowPageRows.copyFormattersFromRowSet(pageRows);
        }

        fPivotFieldId = temp;
      }

      // The transform can replace the descriptor, so fTable follows each page in turn.
      fTable = pageRows.getTableDescriptor(); // it may have changed after the transform

       // for mashup views, remove empty columns.
       
      if (fView instanceof MashupView && !fShadowProcessing)
        new PivotRemoveEmptyColumns(transform, pageRows, fTable, fNonHiddenPivotRows, fView, this)
          .process();
      
      // Top N is applied before totals unless rows are sorted or filtered here. In that case,
      // cutting first would keep the wrong rows, so it happens after the filter instead.
      if (!fSortByValueHere && !fHasOutputFilter)
        applyTopN(pageRows);

      int rowCount = pageRows.size();

      // fRowCount reports page 0 only, but applyLimit and applyTopN overwrite it whenever they
      // truncate.
      if (i == 0)
        fRowCount = rowCount;

      // -- Now we process various things for the page.
      
      PivotQueryCalculateColumns calculatedColumns = null;
      
      if (!resultSetEmpty) {
        
        calculatedColumns = new PivotQueryCalculateColumns(transform, pageRows, fTable,
                fNonHiddenPivotRows, fView, this);
        calculatedColumns.process();
        
        if (fShadowProcessing) {
          PivotQueryCalculateColumns shadowCalculatedColumns =
                  new PivotQueryCalculateColumns(shadowTransform, shadowPageRows,
                                                 shadowPageRows.getTableDescriptor(),
                                                 fShadowPivotRows, fView, this);
          shadowCalculatedColumns.process();
        }
      }

      // -- Now we process column total rows and row total columns.

      if (!isSupressTotals() && !resultSetEmpty && getValueAreaSize() > 0
              && (fView.isViewTypePivot() || isForceGrandTotals())) {

        // Column totals, and the calculated-value and calculated-column totals built on them, are
        // produced only when every row is present and unfiltered. Row totals are still produced.
        if (!fLimitReached && !fHasOutputFilter) {

          PivotQueryColumnTotals columnTotals = new PivotQueryColumnTotals(transform, pageRows,
                  fTable, fNonHiddenPivotRows, fView, this);
          // Column subtotals are turned off whenever sorting by value or drawing a chart.
          boolean disableColumnSubtotals =
                  sortByValue || fView.isViewTypeChart();
          columnTotals.process(disableColumnSubtotals);

          PivotQueryColumnTotals shadowColumnTotals = null;

          if (fShadowProcessing) {

            shadowColumnTotals = new PivotQueryColumnTotals(shadowTransform, shadowPageRows,
                    shadowPageRows.getTableDescriptor(), fShadowPivotRows, fView, this);
            shadowColumnTotals.process(disableColumnSubtotals);
          }

          if (fAnyCalculatedValues)
            pivotQueryCalculateValues.calculateColumnTotals(columnTotals, shadowColumnTotals);

          // calculatedColumns is non-null here because this block runs only for a non-empty
          // result.
          calculatedColumns.processColumnTotals();
        }

        PivotQueryRowTotals rowTotals = new PivotQueryRowTotals(transform, pageRows, fTable,
                fNonHiddenPivotRows, fView, this);
        rowTotals.process();
        calculatedColumns.removeSubtotalsForCalculatedColumns(); // remove any invalid subtotals

        PivotQueryRowTotals shadowRowTotals = null;
        
        if (fShadowProcessing) {

          shadowRowTotals = new PivotQueryRowTotals(shadowTransform, shadowPageRows,
                  shadowPageRows.getTableDescriptor(), fShadowPivotRows, fView, this);
          shadowRowTotals.process();
        }

        if (fAnyCalculatedValues)
          pivotQueryCalculateValues.calculateRowTotals(rowTotals, shadowRowTotals);
      }

      // -- Now we have a page of data; apply display-as processing and sorting.

      if (!resultSetEmpty) {
        
        boolean needToSort = false;

        // Sort preparation runs before display-as. When a re-sort follows, the first display-as
        // pass skips running totals in a column, because they depend on row order. The pass after
        // the sort computes only those running totals.
        if (!alreadySortedByValue) {
          PivotSort sort = new PivotSort(transform, pageRows, fTable, fNonHiddenPivotRows, fView,
                  this);
          if (sort.prepare())
            needToSort = true;
        }

        // The shadow rows get the same display-as and re-sort sequence as the page rows, so a
        // later output filter on the shadow rows sees matching values.
        if (fShadowProcessing) {

          PivotQueryDisplayAs shadowDisplayAs = new PivotQueryDisplayAs(shadowTransform,
                  shadowPageRows, shadowPageRows.getTableDescriptor(), fShadowPivotRows, fView,
                  this);

          if (needToSort)
            shadowDisplayAs.setSkipRunningTotalInColumn(true);

          shadowDisplayAs.process();
        }

        PivotQueryDisplayAs displayAs = new PivotQueryDisplayAs(transform, pageRows, fTable,
                fNonHiddenPivotRows, fView, this);

        if (needToSort)
          displayAs.setSkipRunningTotalInColumn(true);

        displayAs.process();

        // -- Now we have to re-sort.
        if (needToSort) {
          
          if (fShadowProcessing) {

            PivotSort shadowSort = new PivotSort(shadowTransform, shadowPageRows,
                    shadowPageRows.getTableDescriptor(), fShadowPivotRows, fView, this);

            if (shadowSort.prepare())
              shadowPageRows = shadowSort.process();

            PivotQueryDisplayAs shadowDisplayAs2 = new PivotQueryDisplayAs(shadowTransform,
                    shadowPageRows, shadowPageRows.getTableDescriptor(), fShadowPivotRows, fView,
                    this);

            shadowDisplayAs2.setOnlyRunningTotalInColumn(true);
            shadowDisplayAs2.process();
          }

          PivotSort sort = new PivotSort(transform, pageRows, fTable, fNonHiddenPivotRows, fView,
                  this);
          
          if (sort.prepare())
            pageRows = sort.process();

          PivotQueryDisplayAs displayAs2 = new PivotQueryDisplayAs(transform, pageRows, fTable,
                  fNonHiddenPivotRows, fView, this);

          displayAs2.setOnlyRunningTotalInColumn(true);
          displayAs2.process();
        }
      }

      // -- Apply output filter if applicable

      if (!resultSetEmpty && fHasOutputFilter) {

        if (fShadowProcessing) {
          // Filter conditions are evaluated on the shadow rows, which still hold the hidden
          // fields, and the matching rows are taken from pageRows.
          pageRows = new PivotOutputFilter(shadowTransform, shadowPageRows,
                  shadowPageRows.getTableDescriptor(), fShadowPivotRows, fView, this)
            .process(pageRows);
        }
        else {
          pageRows = new PivotOutputFilter(transform, pageRows, fTable, fNonHiddenPivotRows, fView,
                  this).process();
        }

        rowCount = pageRows.size();

        if (i == 0)
          fRowCount = rowCount;
      }

      if (!resultSetEmpty && fView.isViewTypePivot())
      {
        PivotQueryColoring coloring = new PivotQueryColoring(transform, pageRows, fTable,
                fNonHiddenPivotRows, fView, this);

        coloring.process();
      }

      // limiting the number of rows must be done after sorting.

      if (fSortByValueHere || fHasOutputFilter) {

        // The rows were already cut by the query limit before this sort ran, so the rows shown may
        // not be the true top rows by value.
        if (fSortByValueHere && fLimitReached && i == 0)
          fTruncatedBeforeSorted = true;

        applyLimit(pageRows);
        applyTopN(pageRows);
      }

      fPages.setPage(i, pageRows, rowCount); // save this processed page row set into
                                      // the RowSetBook

      // ...and process the next page
    }
    
    // Empty pages are removed only when there is more than one page, and at least one page always
    // remains. Walking backwards keeps the indexes of the pages not yet visited stable.
    if (!resultSetEmpty && fHasOutputFilter && fPages.size() > 1) {

      // if all rows of a page are filtered, then remove the page. Run through the list in reverse
      // to be safe in handling multiple sequential empty pages.

      for (int i = fPages.size() - 1; i >= 0; i--) {
        if (fPages.getPage(i).size() == 0 && fPages.size() > 1)
          fPages.remove(i);
      }
    }

    // The result is page 0, and fTable and fTransform are pointed at it. Methods that read them
    // describe page 0, not the last page processed.
    RowSet page0 = fPages.getPage(0);
    fTable = page0.getTableDescriptor();
    fTransform = fPages.getTransform(0);  // later method calls need this
    fQueryRowSet = page0;
    return page0;
  }

  
  // Sets the actual values of the query's formal parameters from the request parameters.

  private void setParameterValues() throws QueryException {

    StringSet formalParameters = fPivotQueryQuery.getFormalParameters();

    for (String name : formalParameters) {
      // Without a request, no actual parameters are set.
      if (fRequest == null) {
        continue;
      }
      String value = StringUtil.getRequestParameterCaseInsensitive(fRequest, name);
      // Absent request parameters leave the query's own value for that name.
      if (value != null)
        fPivotQueryQuery.setActualParameter(name, value);
    }
  }

  /**
   * Constructs a TableDescriptor that is a copy of the passed-in table, except that it does not
   * contain the first field (which represents the page-level field).
   *
   * @param table the table that is to be copied.
   * @return a table descrptor which has all the previous fields except the first field.
   */
  protected TableDescriptor tableDescriptorWithoutPageLevel(TableDescriptor table) {
    // The shallow copy carries table-level settings, and fields are added from index 1, dropping
    // field 0.
    TableDescriptor pageTD = table.copyShallow();
    for (int i = 1; i < table.getFieldCount(); i++)
      pageTD.addField(table.getField(i));
    return pageTD;
  }

  private boolean isSortValueFieldCalculated() throws QueryException {

    IRow pivotSort = fView.getPivotSort();
    String valueField = pivotSort.getValue("value_field");
    IRow row = fPivotRows.findRow("ds_id", valueField);

    // The sorted value field is assumed to be among this view's pivot rows.
    return row.getValue("type").equals("calculated");
  }

  public String getPreferenceWidth(PivotColumn column, String defaultValue)
          throws DataServerException {

    String id = column.getFieldId();
    boolean calculatedColumn = column.isCalculatedColumn();
    boolean total = column.isSubtotalColumn() || column.isGrandTotalColumn();
    String tableFieldId = column.getTableFieldId();

    return getPreferenceWidth(defaultValue, id, calculatedColumn, total, tableFieldId);
  }

  public String getPreferenceWidth(FieldDescriptor field, String defaultValue)
          throws DataServerException {

    String id = field.getId(); // as_pivot_field.ds_id
    boolean calculated = StringUtil.checkTrue(
            field.getAttachedMetaData("calculated_column"));
    boolean total = StringUtil.checkTrue(
            field.getAttachedMetaData("subtotal_column"))
            || StringUtil.checkTrue(field.getAttachedMetaData("grand_total_column"));
    String fieldId = field.getAttachedMetaData("table_field_id");

    return getPreferenceWidth(defaultValue, id, calculated, total, fieldId);
  }

  private String getPreferenceWidth(String defaultValue, String id, boolean calculatedColumn,
          boolean total, String tableFieldId) throws QueryException, DataServerException {

    // The row is looked up among the calculated columns or the pivot fields, depending on
    // the type of the column.

    IRow row;

    // Width comes from the field row first: "total_pixel_width" for total columns, else
    // "pixel_width". Then it comes from the user's pivot field preference, then from the table
    // field's preference.
    if (calculatedColumn) {
      RowSet calculatedColumns = fView.getPivot().getCalculatedColumns();
      row = calculatedColumns.findRow("ds_id", id);
    }
    else
      row = fPivotRows.findRow("ds_id", id);

    Preference pref = new Preference();
    String width = null;

    if (!empty()) {
      if (row != null)
        width = row.getValue(total ? "total_pixel_width" : "pixel_width");

      if (width == null) {
        UserSession session = DataServer.getUserSession();
        if (session != null && session.getUser() != null) {
          width = pref.getUserPreference("as_pivot_field", id, total ? "total pixel width"
                  : "pixel width", null);
          if (width == null && tableFieldId != null) {
            width = pref.getUserPreference("ds_field", tableFieldId, "pixel width", null);
            // A width found on the table field is stored as the pivot field's "pixel width"
            // preference.
            if (width != null)
              pref.setUserPreference("as_pivot_field", id, "pixel width", width);
          }
        }
      }
    } else
      width = pref.getUserPreference("ds_field", id, "pixel width", defaultValue);

    if (width == null)
      return defaultValue;

    return width;
  }

  /**
   * @return true if there is a page level, false otherwise.
   */
  public boolean hasPageLevel() throws QueryException {
    // This requires getQueryRowSet to have built the query first.
    return fPivotQueryQuery.hasPageLevel();
  }

  public boolean hasAnimationAllPage() {
    return fHasAnimationAllPage;
  }

  public PivotRowSetBook getPivotRowSetBook() {
    return fPages;
  }

  /**
   * Returns whether this view has only a values field.
   *
   * @return a boolean indicating if the view has only a values field.
   */
  public boolean empty() throws QueryException {
    int len = fPivotRows.size();
    boolean pageLevel = fView.getPivot().hasPageLevel();
    // A view is empty when it has at most the values field, plus the page field if present. For
    // example, a page level with 2 pivot rows counts as empty.
    return len <= (pageLevel ? 2 : 1);
  }

  /*
   * Returns the pivot field's DsId for a given column index.
   *
   * @param column the index of the column that is to be fetched.
   * @return a String containing the pivot field's DataServer ID for the field.
   */
  public String getPivotFieldId(int column) {
    return fPivotFieldId.get(column);
  }

  /*
   * Returns the number of addition column heading rows necessitated by the query (only numeric
   * values).
   *
   * @return the number of addition column heading rows.
   */
  public int numberOfAdditionalColumnHeadingRows() throws QueryException {
    return numberOfAdditionalColumnHeadingRows(fTransform);
  }

  public int numberOfAdditionalColumnHeadingRows(PivotQueryTransform transform) throws
          QueryException {
    // Without a transform, or when none is needed, there are no extra heading rows.
    if (transform != null && transform.isTransformNeeded())
      return transform.numberOfAdditionalColumnHeadingRows();
    return 0;
  }

  public String additionalColumnHeadingLabel(int level, int ndx) throws QueryException {
    // This requires getQueryRowSet to have run, since fTransform is set there.
    return fTransform.additionalColumnHeadingLabel(level, ndx, false);
  }

  public String additionalColumnHeadingLabel(PivotQueryTransform transform,
          int level, int ndx) throws QueryException {
    return transform.additionalColumnHeadingLabel(level, ndx, false);
  }

  public String additionalColumnHeadingLabel(int level, int ndx, boolean unformatted)
          throws QueryException {
    return fTransform.additionalColumnHeadingLabel(level, ndx, unformatted);
  }

  public TableDescriptor getColumnAreaTableDescriptor() {
    return fTransform.getColumnAreaTableDescriptor();
  }

  public int getValueAreaSize() {
    return fTransform.getValueAreaSize();
  }

  public int getRowAreaSize() {
    return fTransform.getRowAreaSize();
  }

  /*
   * Returns the number of rows that resulted from the query (1 based).
   *
   * @return this number of rows in the query.
   */
  public int getRowCount() {
    return fRowCount;
  }

  private boolean anyTotalOfAverage() {
    return fAverageCountColumns != null;
  }

  // Saves the count values used for averaging subtotals and grand totals.
  private void saveAverageCounts(PivotQueryTransform transform, RowSet rows, TableDescriptor table)
          throws QueryException {
    fAverageCounts = new StringHashMap();
    for (int i = 0; i < rows.size(); i++) {
      IRow row = rows.getRow(i);
      String key = getRowColAreaTuple(transform, row, table);
      String[] avgPivotFieldIds = fAverageCountColumns.keySet().toArray(new String[0]);
      for (String avgId : avgPivotFieldIds) {
        String countFieldColumnName = fAverageCountColumns.get(avgId);
        // Keys look like the CSV tuple, a comma, then the pivot field id. For example, tuple
        // fields "East" and "Q1" with pivot id "p7" form the tuple followed by ",p7".
        fAverageCounts.put(key + "," + avgId, row.getValue(countFieldColumnName));
      }
    }
  }

  // Builds a CSV key from the row and column area values of a row.
  private String getRowColAreaTuple(PivotQueryTransform transform, IRow row, TableDescriptor table)
          throws QueryException {
    FieldDescriptorArray fields = table.getFieldList();
    // The first rowArea+columnArea fields of the descriptor are taken as the tuple.
    int tupleSize = transform.getRowAreaSize() + transform.getColumnAreaSize();
    String[] tuple = new String[tupleSize];
    for (int i = 0; i < tupleSize; i++) {
      String colName = fields.get(i).getName();
      // Null values become blank, so null and empty cells produce the same key.
      tuple[i] = StringUtil.nullToBlank(row.getFormattedValue(colName));
    }
    return StringUtil.joinCSV(tuple);
  }

  protected StringHashMap getAverageCounts() {
    return fAverageCounts;
  }

  // Determines if an attention statement should be issued because the query returned a
  // result set larger than what is actually being displayed.
  public boolean didTruncationOccur() throws QueryException {

    if (!wasLimitReached())
      return false;

    // Always if chart, since there is no top N.

    if (!fView.isViewTypePivot())
      return true;

    // Never if Top N

    boolean topN = StringUtil.intFromString(fView.getViewRow().getValue("pivot_top_n")) > 0;

    return !topN;
  }

  /*
   * Returns whether the number of rows that would be returned from the query exceeds the limit.
   *
   * @return true if the limit would be exceeded.
   */
  public boolean wasLimitReached() {
    return fLimitReached;
  }

  public int getLimit() {
    return fLimit;
  }
  
  public boolean hasOutputFilter() {
      return fHasOutputFilter;
  }

  public boolean wasTruncatedBeforeSorted() {
    return fTruncatedBeforeSorted;
  }

  /**
   * Helper method that indicates whether or not view sorting is possible.
   *
   * @return true if the value field is not displayed in the rows and every value field is normal
   */
  public boolean columnSortPossible() throws QueryException {
    return !fView.getPivot().isValuesFieldDisplayedInRowArea() && fAllValuesDisplayAsNormal;
  }

  public void setAllDataPoints(boolean allDataPoints) {
    fAllDataPoints = allDataPoints;
  }

  private RowSet getPivotRowsWithHiddenRemoved() throws QueryException {
    RowSet newRowSet = new RowSet(fPivotRows.getTableDescriptor());

    for (IRow row : fPivotRows) {
      // Every non-value row is kept, along with value rows that are not flagged hidden.
      if (!row.getValue("area").equals("value") || !StringUtil.checkTrue(row.getValue("hide")))
        newRowSet.add(row);
    }

    return newRowSet;
  }

  private void applyLimit(RowSet pageRows) {
    // For example, with fLimit 500 and 620 page rows, 500 rows are kept and fRowCount becomes 500.
    if (fLimit < pageRows.size()) {
      pageRows.truncate(fLimit);
      fRowCount = fLimit;
      fLimitReached = true;
    }
  }

  private void applyTopN(RowSet pageRows) throws QueryException {

    // Top N applies only to pivot views. For charts it is 0, so nothing is cut.
    int limit = fView.isViewTypePivot() ? StringUtil.intFromString(fView
            .getViewRow().getValue("pivot_top_n")) : 0;

    // A missing or non-positive "pivot_top_n" leaves the rows as they are.
    if (limit > 0 && limit < pageRows.size()) {
      pageRows.truncate(limit);
      fRowCount = limit;
      fLimitReached = true;
    }
  }

  public void setExportData(boolean exportData) {
    fExportData = exportData;
  }

  /**
   * Returns a text string with the query's warning text.
   */
  public String getQueryWarning() {
    return fWarning;
  }

  /**
   * Gets Column information for the view result set. This is a more useful class than working
   * directly with FieldDescriptor objects.
   *
   * @throws DataServerException, JSONException
   */
  public PivotQueryColumnArray getColumnArray() throws DataServerException, JSONException {
    return new PivotQueryColumnArray(getTableDescriptor(), fView.getPivot());
  }
  
  public PivotQueryColumnArray getPageColumnArray(int page) throws DataServerException, JSONException {
    return new PivotQueryColumnArray(fPages.getPage(page).getTableDescriptor(), fView.getPivot());
  }

  /**
   * PivotQueryColumnArray for all the Column Area columns in the View.
   *
   * @return PivotQueryColumnArray from the computed TableDescriptor
   * @throws DataServerException, JSONException
   */
  public PivotQueryColumnArray getColumnAreaColumnArray() throws DataServerException, JSONException {
    // null if there is no column area table descriptor.
    TableDescriptor td = getColumnAreaTableDescriptor();
    if (td == null) {
      return null;
    }
    return new PivotQueryColumnArray(td, fView.getPivot());
  }

  /**
   * PivotQueryColumnArray for the Page Level Column.
   *
   * @return PivotQueryColumn representing the PageLevelField
   * @throws DataServerException, JSONException
   */
  public PivotColumn getPageLevelFieldColumn() throws DataServerException, JSONException {
    if (!hasPageLevel())
      throw new QueryException("Bad usage: there's no page-level field in this view");

    TableDescriptor td = new TableDescriptor();
    td.addField(fPageLevelFieldDescriptor);
    // A one-field descriptor yields a single column.
    PivotColumn pageLevel = new PivotQueryColumnArray(td, fView.getPivot()).get(0);
    IRow row = fView.getPivot().getPageField();
    pageLevel.setPivotFieldId(row.getUniqueId());
    pageLevel.setPivotFieldLabel(row.getValue("label"));
    pageLevel.setIntervalFunction(row.getValue("interval_function"));
    pageLevel.setBinned(StringUtil.checkTrue(row.getValue("binning")));
    pageLevel.setFillMissingCategories(StringUtil.checkTrue(row.getValue("fill_missing_categories")));
    // set name to be pivot_field name
    pageLevel.setName(row.getValue("name"));
    pageLevel.setArea("page");
    pageLevel.setVariable(row.getValue("variable"));
    pageLevel.setDataSourceFunction(row.getValue("data_source_function"));

    return pageLevel;
  }

  private void saveQueryColumnChoiceList(RowSet queryRowSet) throws QueryException {

    // Only charts with exactly one column-area field record choices. If several column fields are
    // choices, the last one wins.
    if (fView.getViewType().equals("chart") && fView.getPivot().getColumnAreaSize() == 1) {

      for (FieldDescriptor field : queryRowSet.getTableDescriptor().getFieldList()) {
        String area = StringUtil.nullToBlank(field.getAttachedMetaData("area"));
        if (area.equals("column") && field.getType().equals("choice")) {
          fChartColumnChoiceList = field.getChoiceList();
          fChartColumnChoiceSortBy = field.getChoiceSortBy();
        }
      }
    }
  }

  protected OrderByList getOrderByList() throws QueryException {
    return fPivotQueryQuery.getOrderByList();
  }

  public boolean isAllDataPoints() {
    return fAllDataPoints;
  }

  public StringHashMap getAverageCountColumns() {
    return fAverageCountColumns;
  }

  public void setSuppressAnimationAllPage(boolean suppressAnimationAllPage) {
    fSuppressAnimationAllPage = suppressAnimationAllPage;
  }

  public boolean isSuppressAnimationAllPage() {
    return fSuppressAnimationAllPage;
  }
  
  public boolean hasRowGrandTotals() throws QueryException {
    if (isForceGrandTotals())
      return true;
    
    IRow options = fView.getPivotOptions();
    
    // A missing options row is treated as totals on.
    if (options == null)    // never, but just in case
      return true;
    
    return options.getBooleanValue("row_totals");
  }
  

  public boolean hasColumnGrandTotals() throws QueryException {
    if (isForceGrandTotals())
      return true;
    
    IRow options = fView.getPivotOptions();
    
    if (options == null)    // never, but just in case
      return true;
    
    return options.getBooleanValue("column_totals");
  }

  public void setForceGrandTotals(boolean forceGrandTotals) {
    fForceGrandTotals = forceGrandTotals;
  }

  public boolean isForceGrandTotals() {
    return fForceGrandTotals;
  }

  public static DecimalFormatter getDecimalFormatter() throws QueryException {
    return new DecimalFormatter(DECIMAL_WITH_SEPARATORS_FORMAT);
  }

  public static DecimalFormatter getIntegerFormatter() throws QueryException {
    return new DecimalFormatter(INTEGER_FORMAT);
  }

  public static DecimalFormatter getIntegerWithSeparatorsFormatter() throws QueryException {
    return new DecimalFormatter(INTEGER_WITH_SEPARATORS_FORMAT);
  }

  public ChoiceList getChartColumnChoiceList() {
    return fChartColumnChoiceList;
  }

  public String getChartColumnChoiceSortBy() {
    return fChartColumnChoiceSortBy;
  }

  public boolean isAnyCalculatedValues() {
    return fAnyCalculatedValues;
  }

  public TableDescriptor getCopyOfCalculatedValueTableDescriptor() {
    return fCopyOfCalculatedValueTableDescriptor;
  }

  public FieldDescriptor getPageLevelFieldDescriptor() {
    return fPageLevelFieldDescriptor;
  }

  public void setSupressTotals(boolean supressTotals) {
    fSupressTotals = supressTotals;
  }

  public boolean isSupressTotals() {
    return fSupressTotals;
  }

  public void setNoData(boolean noData) {
    fNoData = noData;
  }

  public boolean isIgnoreCompanySeparation() throws QueryException {
    // Either this query's flag or the view's flag turns it on.
    return fIgnoreCompanySeparation || fView.isIgnoreCompanySeparation();
  }

  public void setIgnoreCompanySeparation(boolean ignoreCompanySeparation) {
    fIgnoreCompanySeparation = ignoreCompanySeparation;
  }
}
