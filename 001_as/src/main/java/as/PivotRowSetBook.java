/*
 * Splits a pivot query's sorted result rows into pages, one for each run of equal values in the
 * first field, which is the page level. For each page it stores the rowset, transform, row count,
 * value and label in parallel lists that share one index. paginate is the entry point. With no
 * page level or no rows, it stores the whole rowset as one page. Otherwise it may first add an "--
 * ALL --" page that regroups every row without the page level. It then applies any page-level
 * output filter and walks the rows, starting a new page at each value change. add and remove keep
 * the lists aligned.
 */
package as;

import ds.AggregateOptions;
import ds.Condition;
import ds.ConditionEvaluator;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.OrderByList;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.SelectList;
import ds.SelectListItem;
import ds.StringArray;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;

import org.json.JSONException;

public class PivotRowSetBook  implements IAppConstants, IConstants {		
	static private final String ANIMATION_ALL_PAGE_VALUE = "-- ALL --";
	static private final String ANIMATION_ALL_PAGE_LABEL = "-- ALL --";
	/**
	 * fPages, fTransforms, fRowCounts, fValues and fLabels are parallel: entry i of each describes
	 * page i, so they must only change together through add and remove.
	 */
	private ArrayList<RowSet> fPages = new ArrayList<RowSet>();
	private ArrayList<PivotQueryTransform> fTransforms = new ArrayList<PivotQueryTransform>(); 
	private StringArray fValues;
	private StringArray fLabels;
	/**
	 * Each count is taken from page.size() when the page is added; setPage can later overwrite it
	 * with any count the caller passes.
	 */
	private ArrayList<Integer> fRowCounts = new ArrayList<Integer>();
	/**
	 * Taken from field 0 of the query rowset by paginate or setEmptyBook; it stays null when the
	 * query has no page level.
	 */
	private FieldDescriptor fPageLevelFieldDescriptor;
	/**
	 * True only while an "-- ALL --" page sits at index 0; it is cleared again when that page is
	 * discarded.
	 */
	private boolean fHasAnimationAllPage;
	private boolean fSuppressAnimationAllPage;
	
	public PivotRowSetBook() {
		fValues = new StringArray();
		fLabels = new StringArray();
	}
	/*
	 * Paginate "pages" by the "page level" field
	 */
	public void paginate(View view, PivotQuery pivotQuery, PivotQueryTransform transform, RowSet queryRowSet, Condition outputFilter) throws QueryException, JSONException {
		// No page level, or no rows: the whole rowset becomes a single page with a blank value and
		// label.
		if (!pivotQuery.hasPageLevel() || (queryRowSet.size() == 0)) {
			setEmptyBook(pivotQuery, transform, queryRowSet);
		} else {
			String value = null, label = null;
			RowSet page = null;
			boolean start = true;
			PivotQueryTransform pageTransform = null;
			TableDescriptor table = queryRowSet.getTableDescriptor();
			// The first field is the page level field descriptor
			fPageLevelFieldDescriptor = table.getField(0);
			String pageLevelFieldName = fPageLevelFieldDescriptor.getName();
			TableDescriptor pageTableDescriptor = pivotQuery.tableDescriptorWithoutPageLevel(table);
			
			// The filter is only built here; it is applied after the all page is made, so the all
			// page covers unfiltered rows. The all page is made only when the option is on, not
			// suppressed, the query limit wasn't reached, there is no output filter, and no value
			// aggregate is count distinct, median or percentile.
			Condition animationFieldFilter = getPageLevelOutputFilter(outputFilter);
			// See if there is an "animation all data points" page
			if (hasAllPage(view) && !isSuppressAnimationAllPage() && !pivotQuery.wasLimitReached() && !pivotQuery.hasOutputFilter() &&
					!viewHasAggregateThatCantBeSummed(view)) {
				// With calculated values, group the rows first and then calculate the values again
				if (pivotQuery.isAnyCalculatedValues() && !pivotQuery.isAllDataPoints()) {
					// The table descriptor includes the calculated values
					TableDescriptor copyOfTable = pivotQuery.getCopyOfCalculatedValueTableDescriptor();
					// The copy keeps the calculated-value fields so redoCalculatedValues can strip
					// them and recompute them over the regrouped rows; the plain page descriptor
					// is swapped back in afterwards.
					page = queryRowSet.makeCopyWithFormatters(pivotQuery.tableDescriptorWithoutPageLevel(copyOfTable));
					page = groupByWithoutPageLevel(pivotQuery, page);
					redoCalculatedValues(page, copyOfTable, view);
					page.setTableDescriptor(pageTableDescriptor);
				} else {			
					page = queryRowSet.makeCopyWithFormatters(pageTableDescriptor);
					// No group by when all data points are requested
					if (!pivotQuery.isAllDataPoints())
						page = groupByWithoutPageLevel(pivotQuery, page);
				}
				// The all page is added first, so when present it is always page 0.
				pageTransform = new PivotQueryTransform(view, pivotQuery, pageTableDescriptor);
				add(page, pageTransform, ANIMATION_ALL_PAGE_VALUE, ANIMATION_ALL_PAGE_LABEL);
				fHasAnimationAllPage = true;
			}
			// If an animation field filter is specified, filter the entire query rowset here
			if (animationFieldFilter != null) {
				// filterInPlace changes the caller's rowset; when no rows remain, that empty
				// rowset is added through setEmptyBook and paging stops.
				ConditionEvaluator evaluator = new ConditionEvaluator(animationFieldFilter, view.getTimeZoneObject());
				evaluator.filterInPlace(queryRowSet);
				if (queryRowSet.size() == 0) {
					setEmptyBook(pivotQuery, transform, queryRowSet);
					return;
				}
			}
			// The sorted query rowset is broken into pages by value change.
			for (int i = 0; i < queryRowSet.size(); i++) {
				IRow row = queryRowSet.getRow(i);
				// The raw value decides page breaks and becomes the page value; the formatted
				// value becomes the page label.
				String pageValue = row.getValue(pageLevelFieldName);
				String pageLabel = row.getFormattedValue(pageLevelFieldName);
				// Pages break only where the value changes, so rows must already be sorted by the
				// page level; "East", "EAST", "West" gives two pages, of 2 and 1 rows.
				if (start || !valueIsSame(value, pageValue)) {
					// The first row has no finished page to flush; later breaks flush the page
					// just completed.
					if (!start)
						add(page, pageTransform, value, label);
					// Create a new page. Need to use a new rowset object here otherwise vector is the same
					page = new RowSet(pageTableDescriptor);
					page.copyFormattersFromRow((Row) row);
					pageTransform = new PivotQueryTransform(view, pivotQuery, pageTableDescriptor);
					value = pageValue;
					label = pageLabel;
					start = false;
				}
				page.add(row);
			}
			// The loop runs at least once because an empty rowset returned earlier, so page is
			// never null here.
			add(page, pageTransform, value, label);
			// If there is only an animation all page and one other page, discard the animation all page
			if (fHasAnimationAllPage && size() == 2) {
				remove(0);
				fHasAnimationAllPage = false;
			}
		}
	}
	
	/**
	 * Two nulls match and one null never does; non-null values compare ignoring case.
	 */
	private boolean valueIsSame(String value1, String value2) {
		if (value1 == null && value2 == null)
			return true;
		if (value1 == null || value2 == null)
			return false;
		return value1.equalsIgnoreCase(value2);
	}
	
	/**
	 * The rowset is stored as-is, and the page-level descriptor is still recorded so a label can
	 * be shown.
	 */
	private void setEmptyBook(PivotQuery pivotQuery, PivotQueryTransform transform, RowSet queryRowSet) throws QueryException {
		add(queryRowSet, transform, "", "");
		if (pivotQuery.hasPageLevel()) {
			// Set up the page level field here. There will be no rows, but we need the descriptor to get the label
			TableDescriptor table = queryRowSet.getTableDescriptor();
			fPageLevelFieldDescriptor = table.getField(0);
		}
	}
	
	private Condition getPageLevelOutputFilter(Condition condition) {
		String pageLevelFieldLabel = fPageLevelFieldDescriptor.getLabel();
		String pageLevelFieldName = fPageLevelFieldDescriptor.getName();
		String pageLevelFieldType = fPageLevelFieldDescriptor.getType();
		return new OutputFilterUtil().getPageLevelOutputFilter(condition, pageLevelFieldLabel, pageLevelFieldName, pageLevelFieldType);	
	}
	
	/**
	 * The page's descriptor is saved, the calculation runs against the copy that lists the
	 * calculated fields, and the saved descriptor is restored.
	 */
	private void redoCalculatedValues(RowSet page, TableDescriptor copyOfTable, View view) throws QueryException {	
		// Swap the calculated value table descriptor in, then restore the page table descriptor
		TableDescriptor pageTableDescriptor = page.getTableDescriptor();
		page.setTableDescriptor(copyOfTable);
		stripCalculatedValues(page);
		PivotQueryCalculateValues pivotQueryCalculateValues = new PivotQueryCalculateValues(view, page);
		pivotQueryCalculateValues.calculate();
		page.setTableDescriptor(pageTableDescriptor);
	}
	
	private void stripCalculatedValues(RowSet page) throws QueryException {
		TableDescriptor table = page.getTableDescriptor();
		// Walks backwards so removing field i doesn't shift the fields still to be visited; each
		// field flagged "calculated" is cleared in every row and dropped.
		for (int i = table.getFieldCount() - 1; i >= 0; i--) {
			FieldDescriptor field = table.getField(i);
			if (StringUtil.checkTrue(field.getAttachedMetaData("calculated"))) {
				page.resetValueAllRows(field.getName());
				try {
					table.removeField(i);
				} catch (DataServerException e) {
					throw new QueryException(e);
				}
			}
		}
	}
	
	/**
	 * Returns true when any value-area aggregate is count distinct, median or percentile; paginate
	 * then makes no all page.
	 */
	private boolean viewHasAggregateThatCantBeSummed(View view) throws QueryException {
		Pivot pivot = view.getPivot();
		for (IRow aggregateRow : pivot.getAggregateRowsForArea("value")) {
			String aggregate = aggregateRow.getValue("aggregate");
			if (aggregate.equals("count distinct values") || aggregate.equals("median") || aggregate.equals("percentile"))
				return true;
		}
		return false;
	}
	
	/**
	 * Assumes entry 0 of the query's order-by is the page-level sort. Builds a select list from
	 * each field's attached metadata, sorts and partially groups on it, then re-sorts by the
	 * remaining order-by entries.
	 */
	private RowSet groupByWithoutPageLevel(PivotQuery pivotQuery, RowSet rows) throws QueryException, JSONException {
		// Make a copy of the order by, removing the page level order by
		OrderByList orderByList = pivotQuery.getOrderByList().makeACopy();
		orderByList.remove(0);
		SelectList selectList = new SelectList();
		TableDescriptor queryRowSetTableDescriptor = rows.getTableDescriptor();
		for (FieldDescriptor outputField : queryRowSetTableDescriptor.getFieldList()) {
			SelectListItem item = new SelectListItem();
			item.setAlias(outputField.getName());
			item.setName(outputField.getAttachedMetaData("fullName"));
			item.setAggregate(outputField.getAttachedMetaData("aggregate"));
			String aggregateOptionsString = outputField.getAttachedMetaData("aggregate_options");
			if (!StringUtil.empty(aggregateOptionsString)) {
				AggregateOptions options = new AggregateOptions(aggregateOptionsString);
				item.setAggregateOptions(options);
			}
			item.setFunction(outputField.getAttachedMetaData("interval_function"));
			selectList.add(item);
		}
		rows.sortByGroupByFields(selectList);
		PivotGroupBy groupBy = new PivotGroupBy();
		groupBy.setPartiallyGroupedBy(true);
		// group returns a new rowset, so callers must use the returned value rather than the
		// rowset they passed in.
		rows = groupBy.group(rows, rows.getTableDescriptor(), pivotQuery.getAverageCountColumns());
		// Restore the sort order 
		rows.sort(orderByList);
		return rows;
	}
	
	public FieldDescriptor getPageLevelFieldDescriptor() {
		return fPageLevelFieldDescriptor;
	}
	
	public int size() {
		return fPages.size();
	}
	
	public RowSet getPage(int index) {
		return fPages.get(index);
	}

	public int getRowCount(int index) {
		return fRowCounts.get(index);
	}
	
	public PivotQueryTransform getTransform(int index) {
		return fTransforms.get(index);
	}
	
	public String getValue(int index) {
		return fValues.get(index);
	}
	
	public String getLabel(int index) {
		return fLabels.get(index);
	}
	
	public void add(RowSet page, PivotQueryTransform transform, String value, String label) {
		fPages.add(page);
		fTransforms.add(transform);
		fRowCounts.add(page.size());
		fValues.add(value);
		fLabels.add(label);
	}
	
	public void remove(int index) {
		fPages.remove(index);
		fTransforms.remove(index);
		fRowCounts.remove(index);
		fValues.remove(index);
		fLabels.remove(index);
	}
	
	/**
	 * Replaces only the page and its count; transform, value and label stay, and the replaced page
	 * is returned.
	 */
	public RowSet setPage(int index, RowSet page, int rowCount) {
		fRowCounts.set(index, rowCount);
	return fPages.set(index, page);
	}
	
	// Pivots keep the animation_all property in the pivot options, charts in the chart
	private boolean hasAllPage(View view) throws QueryException {
		if (view.isViewTypePivot())
			return StringUtil.checkTrue(view.getPivotOptions().getValue("animation_all"));
		else return StringUtil.checkTrue(view.getChart().getValue("animation_all"));
	}
	
	public boolean hasAnimationAllPage() {
		return fHasAnimationAllPage;
	}
	/*
	 * Lets the client suppress the "animation all" page
	 */
	public void setSuppressAnimationAllPage(boolean suppressAnimationAllPage) {
		fSuppressAnimationAllPage = suppressAnimationAllPage;
	}
	
	public boolean isSuppressAnimationAllPage() {
		return fSuppressAnimationAllPage;
	}
}
