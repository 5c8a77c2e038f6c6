package as;

import ds.ChoiceFormatter;
import ds.Condition;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.DataSourceFunction;
import ds.DateTimeFormatter;
import ds.DecimalFormatter;
import ds.DurationFormatter;
import ds.Formatter;
import ds.HyperlinkFormatter;
import ds.IConstants;
import ds.IRow;
import ds.Operator;
import ds.PredicateCondition;
import ds.Preference;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.SelectList;
import ds.SelectListItem;
import ds.StringArray;
import ds.StringSet;
import ds.StringUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

//Runs the query behind a list view, applying the view's fields, filter, sort, limits and formatters.
public class ListQuery implements IListQuery, IConstants, IAppConstants
	{
	//Maximum number of cells to query on a regular list. Can be overridden with a property.
	//List data cells = number of rows * number of columns.
	//MAX_LIST_DATA_CELLS (1500)*(12 columns) = 18000
	protected static final int MAX_LIST_DATA_CELLS = Integer.parseInt(DataServer.getProperty("as.max_list_data_cells", "18000")); 
	//When exporting we allow more list data cells.
	protected static final int MAX_LIST_EXPORT_DATA_CELLS = Integer.parseInt(DataServer.getProperty("as.max_list_export_data_cells", "360000"));
	//For CSV streaming export we allow much larger data sets.
	private static final int MAX_LIST_STREAMING_EXPORT_DATA_CELLS = Integer.parseInt(DataServer.getProperty("as.max_list_streaming_export_data_cells", "5000000"));
	private static final String DATA_SOURCE_URL_UNAVAILABLE = "Error in list hyperlink: a ${ds_data_source_url} is not available for this view. Instead you'll need to enter the URL of your data source directly.";
	public static final String CALCULATED_ALIAS_PREFIX = "as_calc_"; //The prefix on all calculated field aliases, e.g. as_calc_10
	private static final String FORMATTER_VIEW_TYPE = "view_type";
	
	private View fView;
	private RowSet fRowSet;
	private Query fQuery;
	private ViewParameters fViewParameters;
	private HashMap<String, Formatter> fHyperlinkFormatters; //Formatters that will be applied to the output and can affect the field values in the query
	private boolean fExportData;
	private String fUserPreferenceSortField;
	private String fUserPreferenceSortAscending;
	private boolean fNeedToSort;
	private boolean fHighLimitRequested;
	private int fLimit; //The effective limit on the query
	private boolean fLimitReached;
	private int fTopNLimit; //The topN limit, applied after any order by, 0 if there's no topN limit
	private boolean fTopN; //Are we actually topN limited on this list
	private ListColumnArray fListColumnArray;
	private String fCheckForTags;
	private boolean fCheckForTagsAll;
	private boolean fCheckRowLevelRoles;
	private boolean fNoData;
	private boolean fIgnoreCompanySeparation;

	private ListQuery(View view) throws QueryException
		{
		fView = view;
		fViewParameters = new ViewParameters();
		fHyperlinkFormatters = new HashMap<String, Formatter>();
		}
	
	/**
	 * Mashup views get their own implementation. Every other view uses this class.
	 */
	public static IListQuery getListQuery(View view) throws QueryException
		{
		if (view instanceof MashupView)
			return new MashupListQuery((MashupView)view);
		return new ListQuery(view);
		}
	
	public StringSet getFormalParameters() throws QueryException
		{
		return fView.getFormalParameters();
		}
	
	public void setActualParameter(String name, String value)
		{
		fViewParameters.put(name, value);
		}
	
	public void setExportData(boolean exportData)
		{
		fExportData = exportData;
		}

	public void prepare() throws DataServerException
		{
		fQuery = new Query(fView.getViewTableDescriptor());
		applyViewToQuery(fQuery);
		StringSet fieldsNeededForHyperlink = new StringSet();
		if (!fExportData) //Hyperlinks are not used on exports
			createHyperlinkFormatters(fQuery, fieldsNeededForHyperlink, fHyperlinkFormatters);
		// Hyperlink formatters are created first, because they add fields to the query and record
		// the names that must survive this pruning.
		removeUnwantedFieldsFromSelectList(fQuery, fieldsNeededForHyperlink);
		//Get the topN limit. Return value is 0 if there's no limit.
		fTopNLimit = StringUtil.intFromString(fView.getViewRow().getValue("list_top_n"));
		}
	
	public ListColumnArray getListColumnArray() throws DataServerException 
		{
		// The array is built once and reused, so it reflects the select list as it was at the
		// first call after prepare.
		if (fListColumnArray != null)
			return fListColumnArray;
		fListColumnArray = new ListColumnArray();

		SelectList selectList = fQuery.getSelectList();
		RowSet viewFields = fView.getViewFields();
		for (IRow viewField : viewFields)
			{
			ListColumn listColumn = new ListColumn();
			listColumn.setName(viewField.getValue("name")); //The table field name
			listColumn.setColumnLabel(viewField.getValue("label")); //The label of the view field
			listColumn.setHide(viewField.getValue("hide"));
			listColumn.setFieldId(viewField.getUniqueId());
			listColumn.setPixelWidth(viewField.getValue("pixel_width"));
			listColumn.setCalculation(viewField.getValue("calculation"));
			listColumn.setDataSourceFunction(viewField.getValue("data_source_function"));
			listColumn.setSortOrder(viewField.getValue("sort_order"));
			listColumn.setSortDirection(viewField.getValue("sort_direction"));
			listColumn.setHyperlink(viewField.getValue("hyperlink"));
			listColumn.setFormat(viewField.getValue("format"));
			// No matching item means the view field is calculated, and its values are filled in
			// after the query.
			SelectListItem item = selectList.findByNameAndLabel(viewField.getValue("name"), viewField.getValue("label"));
			if (item != null)
				{
				listColumn.setTableFieldId(item.getId());
				listColumn.setField(item.getAlias()); //This is the field that's output in the query. In the case of a calculated field we'll generate an unique alias
				listColumn.setType(item.getType());
				listColumn.setDBColumnName(item.getColumnName());
				listColumn.setSize(item.getSize());
				listColumn.setScale(item.getScale());
				listColumn.setChoiceList(item.getChoiceList());
				listColumn.setChoiceSortBy(item.getChoiceSortBy());
				}
			else
				{
				listColumn.setField(calculatedFieldAlias(viewField));
				String type = new CalculatedListField(viewField, fView.getViewTableDescriptor()).calculatedFieldDataType();
				listColumn.setCalculatedColumnType(type);
				}
			fListColumnArray.add(listColumn);
			}
		//A hidden field might be used by an output filter, so the ListColumnArray needs to include everything in the select list
		addHiddenSelectListItemsToListColumnArray(selectList);
		return fListColumnArray;
		}
	
	public void setUserPreferenceSort(String sortField, String ascending) throws QueryException
		{
		fUserPreferenceSortField = sortField;
		fUserPreferenceSortAscending = ascending;
		}

	public void mergeCondition(PredicateCondition condition) throws QueryException
		{
		fQuery.mergeCondition(condition);
		}
	
	public RowSet execute() throws DataServerException, JSONException
		{
		String timezone = null;
		if (fQuery.getTableDescriptor().getDataSourceDescriptor() != null)
			timezone = fQuery.getTableDescriptor().getDataSourceDescriptor().getTimeZone();
		// Building the column array here also fixes the visible column count that setQueryLimit
		// uses.
		ListQueryCalculateFields calculateFields = new ListQueryCalculateFields(getListColumnArray(), timezone);
		applyViewSortToQuery(fView.getViewFields(), fQuery);
		// fNeedToSort is set by applyViewSortToQuery, so the sort must be applied before the limit
		// is chosen.
		setQueryLimit(fQuery, false);
		try
			{
			fQuery.setNoData(fNoData);
			fQuery.setOverrideCompanySeparation(isIgnoreCompanySeparation());
        	fQuery.query();
        	setFormatters(fQuery);
            setHyperlinkFormatters(fQuery, fHyperlinkFormatters);
            
			fRowSet = fQuery.getRowSet();
			// A full result set suggests there may be more rows. applyLimit can also set this when
			// rows are truncated later.
			fLimitReached = fRowSet.size() == fQuery.getLimit();
			if (calculateFields.isAnyCalculatedFields())
				calculateFields.calculate(fRowSet, fHyperlinkFormatters);
			
			if (fView.getOutputFilter() != null)
				{
				ListOutputFilter outputFilter = new ListOutputFilter(fView, getListColumnArray());
				outputFilter.process(fRowSet);
				}

			// This sort runs after calculated fields and the output filter, because the sort
			// column may only exist once calculation has run.
			if (fNeedToSort)
				{
				if (fUserPreferenceSortField != null)
					{
					ListColumn column = getListColumnArray().findColumnByViewFieldId(fUserPreferenceSortField);
					// A preference pointing at a view field that no longer has a column leaves the
					// rows unsorted.
					if (column != null)
						fRowSet.sort(column.getField(), StringUtil.checkTrue(fUserPreferenceSortAscending) ? "ascending" : "descending", column.getType());
					}
				else
					fRowSet.sort(getListColumnArray().getOrderByList()); //Some calculated sorts
				}
        	if (!View.isMashupInputView(fView.getViewRow()) && fRowSet.size() > 0)
        		new ListQueryColoring(fRowSet, getListColumnArray(), fView).process();
        	// With a high limit requested, the caller gets every row the query returned, up to the
        	// larger query limit, not just fLimit rows.
        	if (!isHighLimitRequested())
        		applyLimit(fRowSet);
        	return fRowSet;
			}
		finally
			{
			// The query is closed on both the normal and the exception path.
			fQuery.close();
			}
		}
	
    public void executeAndStream(HttpServletResponse response, String encoding) throws DataServerException, UnsupportedEncodingException, IOException
		{
		applyViewSortToQuery(fView.getViewFields(), fQuery);
		setQueryLimit(fQuery, true); //Use very large streaming limit
		try
			{
			fQuery.query();
			setFormatters(fQuery);
			response.setContentType("text/csv");
			response.setCharacterEncoding(encoding);	
			String viewName = fView.getViewName();
			StringUtil.sendDownloadHeaders(response, StringUtil.cleanFileName(viewName) + ".csv");
			OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), encoding);
			AppCSVUtil csv = new AppCSVUtil(writer);
			ListColumnArray listColumnArray = getListColumnArray();
			
			ListOutputFilter outputFilter = null;
			if (fView.getOutputFilter() != null)
				{
				outputFilter = new ListOutputFilter(fView, listColumnArray);
				//Prepare the filter before the rows are streamed
				outputFilter.preProcess();
				}
			// The output filter was pre-processed above because rows are written as they are read,
			// not collected first.
			csv.exportQueryToCSV(fQuery, listColumnArray, outputFilter);
			}
		finally
			{
			fQuery.close();
			}
		}
	
	public boolean isTopN()
		{
		return fTopN;
		}
    
    public void setTopNLimit(int topNLimit)
		{
		fTopNLimit = topNLimit;
		}
	
	public int getTopNLimit()
		{
		return fTopNLimit;
		}
	
	public int getLimit()
		{
		return fLimit;
		}
	
	private void applyLimit(RowSet rows)
		{
		if (fLimit < rows.size())
			{
			rows.truncate(fLimit);
			fLimitReached = true;
			}
		}
	
	//This is for use with output filters. Add a hidden ListColumn to the ListColumnArray for all select list items not in the view.
	private void addHiddenSelectListItemsToListColumnArray(SelectList selectList)
		{
		for (SelectListItem item : selectList)
			if (!fListColumnArray.hasName(item.getName()))
				addHiddenSelectListItemsToListColumnArray(item);
		}
	
	private void addHiddenSelectListItemsToListColumnArray(SelectListItem item)
		{
		ListColumn listColumn = new ListColumn();
		listColumn.setName(item.getName());
		listColumn.setColumnLabel(item.getLabel());
		listColumn.setHide("true");
		listColumn.setTableFieldId(item.getId());
		listColumn.setField(item.getAlias());
		listColumn.setType(item.getType());
		listColumn.setDBColumnName(item.getColumnName());
		listColumn.setSize(item.getSize());
		listColumn.setScale(item.getScale());
		listColumn.setChoiceList(item.getChoiceList());
		listColumn.setChoiceSortBy(item.getChoiceSortBy());
		fListColumnArray.add(listColumn);
		}

	private void applyViewToQuery(Query query) throws DataServerException
		{
		RowSet viewFields = fView.getViewFields();
		applyViewFieldsToQuery(viewFields, query);
		applyViewFilterToQuery(fView.getFilter(), query);
		applyPreferencesToQuery(fView, query);
		fViewParameters.apply(fView.getViewParameters(), query);
		query.setObject("as_view", fView.getViewRow().getUniqueId(), fView.getViewRow().getValue("label")); //The base table of the view is the "as_view" object
		}

	private void setHyperlinkFormatters(Query query, HashMap<String, Formatter> hyperlinkFormatters)
		{
		Iterator set = hyperlinkFormatters.entrySet().iterator();
		while(set.hasNext())
			{
			Map.Entry<String, Formatter> pair = (Map.Entry<String, Formatter>)set.next();
			String key = pair.getKey();
			// Calculated aliases are not query columns. Their hyperlink formatters are used by
			// calculateFields.calculate instead.
			if (! key.startsWith(CALCULATED_ALIAS_PREFIX))
				query.setFormatter(pair.getKey(), pair.getValue(), true);
			}
		}

	private void setQueryLimit(Query query, boolean streaming) throws DataServerException
		{
		//The stream trumps all limits except the data source streaming limit.
		if (streaming)
			{
			DataSourceDescriptor dsd = query.getTableDescriptor().getDataSourceDescriptor();
			// A data source that can't stream falls back to the regular export or list limit, not
			// the streaming limit.
			streaming = dsd == null || dsd.canStreamData(); //If the data source can't stream data then we'll use the regular list export limit
			}
		int limit = fTopNLimit;
		// fTopN must be read from the topN limit before limit is replaced by the cell-based value
		// below.
		fTopN = limit > 0;
		int columnCount = countVisibleColumns(getListColumnArray());
		//If there's no explicit topN limit then set the limit based on the number of rows and columns
		if (limit == 0)
			{
			//If we have a regular limit set the number of rows based on that and the number of columns
			int maxCells;
			if (streaming)
				maxCells = MAX_LIST_STREAMING_EXPORT_DATA_CELLS;
			else if (isExportData())
				maxCells = MAX_LIST_EXPORT_DATA_CELLS;
			else
				maxCells = MAX_LIST_DATA_CELLS;
			// The cell budget is shared across the visible columns. countVisibleColumns never
			// returns 0, so the division is always defined.
			limit = columnCount <= 1 ? maxCells : maxCells/columnCount;
			}
		int highLimit = limit;

		//If rows are filtered or sorted after the query, or a high limit is requested, set the query's limit to the export max data cells.
		if (filteredInQuery() || hasOutputFilter() || fNeedToSort || isHighLimitRequested())
			highLimit = columnCount <= 1 ? MAX_LIST_EXPORT_DATA_CELLS : MAX_LIST_EXPORT_DATA_CELLS/columnCount;
		
		// The query fetches the larger of the two limits, but fLimit keeps the display limit, and
		// applyLimit later cuts the rows down to it. Example: a regular list with 12 visible
		// columns and an output filter gets limit 18000/12 = 1500 and highLimit 360000/12 = 30000.
		// The query reads up to 30000 rows, and 1500 are kept after filtering and sorting.
		query.setLimit(highLimit > limit ? highLimit : limit); //Apply the larger limit to Query
		fLimit = limit;
		}

	private int countVisibleColumns(ListColumnArray listColumnArray)
		{
		int count = 0;
		for (ListColumn column : listColumnArray)
			{
			if (! column.isHidden())
				count++;
			}
		// The count is at least 1, so callers can divide by it.
		return count == 0 ? 1 : count;
		}

	private void createHyperlinkFormatters(Query query, StringSet fieldsNeededForHyperlink, HashMap<String, Formatter> hyperlinkFormatters) 
			throws QueryException, DataServerException
		{
		SelectList selectList = query.getSelectList();
		RowSet viewFields = fView.getViewFields();
		for (IRow viewField : viewFields)
			{
			String hyperlink = viewField.getValue("hyperlink");
			if (hyperlink == null)
				continue;
			if (hyperlink.contains("${ds_data_source_url}"))
				{
				DataSourceDescriptor dsd = query.getTableDescriptor().getDataSourceDescriptor();
				// A hyperlink that uses ${ds_data_source_url} fails the whole prepare when the
				// data source has no redirect URL.
				if (dsd == null || dsd.getRedirectUrl() == null)
					throw new QueryException(DATA_SOURCE_URL_UNAVAILABLE, null);
				hyperlink = hyperlink.replace("${ds_data_source_url}", dsd.getRedirectUrl());
				}
			String fieldName = viewField.getValue("name");
			String fieldLabel = viewField.getValue("label");
			SelectListItem item = selectList.findByNameAndLabel(fieldName, fieldLabel);
			boolean calculated = item == null;
			// A view field with no matching select list item is calculated, and its formatter is
			// keyed by the generated alias.
			String alias = calculated ? calculatedFieldAlias(viewField) : item.getAlias();
			HyperlinkFormatter formatter = new HyperlinkFormatter(hyperlink);
			hyperlinkFormatters.put(alias, formatter);
			StringArray fieldVariableNames = formatter.getVariableFieldNames();
			fieldsNeededForHyperlink.addAll(fieldVariableNames);
			
			for (String name:fieldVariableNames)
				{
				item = selectList.findByName(name);
				if (item == null)
					{
					if (name.equals("this"))
						{
						// "this" means the field that carries the hyperlink. It is its calculated
						// alias or its own table field name.
						formatter.setThisFieldName(calculated ? alias : fieldName);
						// "this" and "label:" variables are not select list names, so they are
						// taken out of the set that keeps select list items visible.
						fieldsNeededForHyperlink.remove("this");
						}
					else if (name.startsWith("label:"))
						{
						String label = name.substring("label:".length());
						IRow viewField2 = findViewFieldByLabel(viewFields, label);
						if (ListColumn.isCalculated(viewField2))
							formatter.addLabelMapping(label, calculatedFieldAlias(viewField2));
						else
							formatter.addLabelMapping(label, viewField2.getValue("name"));
						fieldsNeededForHyperlink.remove(name);
						}
					else
						query.addField(name);
					}
				}
			}
		}

	private IRow findViewFieldByLabel(RowSet viewFields, String label) throws QueryException
		{
		for (IRow viewField:viewFields)
			{
			if (label.equals(viewField.getValue("label")))
				return viewField;
			}
		// A "label:" variable naming a label that no view field has is an error, not an empty
		// mapping.
		throw new QueryException("Bad hyperlink. Can't find a field with this label: " + label, null);
		}

	private void setFormatters(Query query) throws DataServerException
		{
		String globalDateFormat = new Preference().getUserPreference("datetime format", null);
		
		for (ListColumn column:getListColumnArray())
			{
			if (column.isHidden())
				continue;
			if (column.getType().equals("int"))
				query.setFormatter(column.getField(), getIntegerFormatter(column.getFormat()));
			else if (column.getType().equals("decimal"))
				query.setFormatter(column.getField(), getDecimalFormatter(column.getFormat()));
			else if (column.getType().equals("duration"))
				query.setFormatter(column.getField(), new DurationFormatter(column.getFormat()));
			else if (column.getType().equals("choice"))
				{
				if (!StringUtil.empty(column.getFormat()))
					{
					Formatter formatter = getTextFormatter(column.getFormat());
					// A choice format whose JSON has no type, or a type other than view_type,
					// leaves the column with no formatter at all.
					if (formatter != null)
						query.setFormatter(column.getField(), formatter);
					}
				else
					query.setFormatter(column.getField(), new ChoiceFormatter(column.getChoiceList()));
				}
			else if (column.getType().equals("datetime"))
				{
				// Without a user preference, datetimes are shown as for example 2020-01-31
				// 13:05:00.
				String dateFormat = globalDateFormat != null ? globalDateFormat : "yyyy-MM-dd HH:mm:ss";
				query.setFormatter(column.getField(), new DateTimeFormatter(dateFormat));
				}
			}
		}
	
	private Formatter getTextFormatter(String format) throws QueryException
		{
		try
			{
			//The format is a JSON object whose type selects the formatter
			JSONObject json = new JSONObject(format);
			if (!json.has("type"))
				return null;
			String type = json.getString("type");
			if (!type.equals(FORMATTER_VIEW_TYPE))
				return null;
			return new ViewTypeFormatter();
			}
		catch (JSONException e)
			{ throw new QueryException(e);}
			
		}

	public static Formatter getDecimalFormatter(String format) throws QueryException
		{
		// A format that isn't a custom number format falls back to two decimals with grouping, for
		// example 1,234.50.
		if (!CustomNumberFormatter.isNumberFormat(format))
			return new DecimalFormatter(DECIMAL_WITH_SEPARATORS_FORMAT);
		return CustomNumberFormatter.getFormatter(format);
		}
	
	public static Formatter getIntegerFormatter(String format) throws QueryException
		{
		// The integer fallback has no grouping, for example 1234.
		if (!CustomNumberFormatter.isNumberFormat(format))
			return new DecimalFormatter("#0");
		return CustomNumberFormatter.getFormatter(format);
		}
	
	private void applyPreferencesToQuery(View view, Query query) throws DataServerException
		{
		String viewName = view.getViewRow().getValue("name");
			{
			if (viewName.equals("as_data_sources"))
				{
				String hide = new Preference().getUserPreference("hide_demo", "false");
				if (StringUtil.checkTrue(hide))
					query.addCondition(new PredicateCondition("name", Operator.NOT_EQ, "ds_demo"));
				}
			}
		if (SystemViews.isListOfViews(viewName) || SystemViews.isListOfDashboards(viewName)
				|| viewName.equals("as_data_sources") || viewName.equals("as_tables"))
			{
			//These lists are checked by row level roles
			fCheckRowLevelRoles = true;
			// fCheckRowLevelRoles also raises the query limit in setQueryLimit.
			query.setCheckRowLevelRoles(true);
			}
		if (fCheckForTags != null)
			query.setCheckForTags(fCheckForTags, fCheckForTagsAll);
		}

	private void applyViewFilterToQuery(Condition filter, Query query)
		{
		query.addCondition(filter);
		}

	//The name of the field in the query is just the name, unless we need to create a unique alias, e.g. when we use a function in the select item.
	private void applyViewFieldsToQuery(RowSet viewFields, Query query) throws DataServerException
		{
		for (int i = 0; i < viewFields.size(); i++)
			{
			String fieldName = viewFields.getRow(i).getValue("name");
			String label = viewFields.getRow(i).getValue("label");
			String dataSourceFunction = viewFields.getRow(i).getValue("data_source_function");
			String calculation = viewFields.getRow(i).getValue("calculation");
			boolean variables = calculation != null && StringUtil.fieldNameVariables(fieldName);
			
			// Dotted names, variable fields and data source functions each need a select list item
			// of their own, even when the name repeats.
			if (fieldName.contains(".") || variables || dataSourceFunction != null) //These need their own select list item
				{
				SelectListItem item = query.getSelectList().findByNameAndLabel(fieldName, label);
				// A new item is added unless one with the same name and label already exists, so
				// the same field can appear twice with different labels.
				if (item == null || !item.getLabel().equals(label))
					item = query.addField(fieldName, label);
				if (variables)
					{
					ServiceNowVariable snv = new ServiceNowVariable(calculation);
					item.setFunction("snc_variable," + snv.getVariableName());
					// The loop index makes the alias unique when several view fields share a name.
					item.setAlias("variable_" + i);
					}
				if (dataSourceFunction != null)
					{
					JSONObject json;
					try { json = new JSONObject(dataSourceFunction); }
					catch (JSONException e) { throw new DataServerException(e); }
					DataSourceFunction dsf = DataSourceFunction.fromJSON(json);
					item.setDataSourceFunction(dsf);
					item.setAlias("data_source_function_" + i);
					}
				}
			else if (calculation == null && !StringUtil.empty(label)) //We'll let the label default to the table field name
				query.setFieldLabel(fieldName, label);
			}
		
		SelectList selectList = query.getSelectList();
		for(IRow viewField:viewFields)
			{
			String alias = viewField.getValue("alias");
			if (! StringUtil.empty(alias))
				{
				String name = viewField.getValue("name");
				String label = viewField.getValue("label");
				SelectListItem item = selectList.findByNameAndLabel(name, label);
				// A view field alias set here replaces the generated alias.
				item.setAlias(alias);
				}
			}
		}

	//Adds the view's sort to the query. Calculated fields and data source functions can't be sorted by the query, so they are sorted afterwards.
	private void applyViewSortToQuery(RowSet viewFields, Query query) throws DataServerException
		{
		// This is reset on every call, so a sort from an earlier execute does not carry over.
		fNeedToSort = false;
		if (fUserPreferenceSortField != null)
			{
			//Sort is by preference. No need to use the view sort values.
			IRow row = viewFields.findRow("ds_id", fUserPreferenceSortField);
			if (row != null)
				{
				if (row.getValue("calculation") == null && row.getValue("data_source_function") == null)
					query.addOrderBy(row.getValue("name"), StringUtil.checkTrue(fUserPreferenceSortAscending) ? "ascending" : "descending");
				else
					fNeedToSort = true;
				// The view's own sort is used only when the preference field is not found among
				// the view fields.
				return; //No other sorting required
				}
			}

		IRow[] items = new IRow[viewFields.size()]; //The view fields in sort_order
		for (int i = 0; i < viewFields.size(); i++)
			{
			String sortOrder = viewFields.getRow(i).getValue("sort_order");
			if (!StringUtil.empty(sortOrder))
				{
				// sort_order is 1-based. Values of 0 or less are skipped. When two fields share a
				// sort_order, the later field takes the slot. A value that is not a number throws
				// NumberFormatException.
				int order = Integer.parseInt(sortOrder) - 1;
				if (order < 0)
					continue;
				if (order < items.length) //Sort orders beyond the number of fields are ignored
					items[order] = viewFields.getRow(i);
				}
			}
		// Fields that can't be ordered in the query only set fNeedToSort. The in-memory sort then
		// uses the column array's order-by list.
		for (IRow row:items)
			if (row != null)
				{
				if (row.getValue("calculation") != null)
					fNeedToSort = true;
				else if (row.getValue("data_source_function") != null)
					fNeedToSort = true;
				else
					{
					String direction = row.getValue("sort_direction");
					if (StringUtil.empty(direction))
						direction = "ascending";
					query.addOrderBy(row.getValue("name"), direction);
					}
				}
		}

	private void removeUnwantedFieldsFromSelectList(Query query, StringSet fieldsNeededForHyperlink) throws DataServerException
		{
		RowSet viewFields = fView.getViewFields();
		SelectList selectList = query.getSelectList();
		// Every item is hidden first, then only view fields, hyperlink fields and ds_id are shown
		// again before the hidden ones are removed.
		for (SelectListItem item:selectList)
			item.setHidden(true);
		for (IRow viewField:viewFields)
			{
			String name = viewField.getValue("name");
			String label = viewField.getValue("label");
			SelectListItem item = selectList.findByNameAndLabel(name, label);
			if (item != null)
				item.setHidden(false);
			}
		for(String name:fieldsNeededForHyperlink)
			{
			SelectListItem item = selectList.findByName(name);
			item.setHidden(false);
			}
		//Will always need this
		SelectListItem item = selectList.findByName("ds_id");
		if (item != null)
			item.setHidden(false);
		selectList.removeHidden();
		// This is reached when no view field matched any select list item.
		if (selectList.size() == 0)
			throw new QueryException("The view has no fields. Please choose fields for the view.", null);
		}

	private boolean isExportData()
		{
		return fExportData;
		}

	private boolean filteredInQuery()
		{
		// Tag and row-level role checks are treated like post-query filtering when the query limit
		// is chosen.
		return fCheckForTags != null || fCheckRowLevelRoles;
		}

	//Output filters do very different things. Some might require the whole data set and therefore we increase the size of the query if we have a filter
	private boolean hasOutputFilter() throws QueryException 
		{
		return fView.getOutputFilter() != null;
		}
	
	private String calculatedFieldAlias(IRow viewField) throws QueryException
		{
		// The alias comes from display_order, for example display_order 10 gives as_calc_10. It is
		// unique only while display orders are unique.
		return CALCULATED_ALIAS_PREFIX + viewField.getValue("display_order");
		}
	
	public void setCheckForTags(String tags, boolean all)
		{
		fCheckForTags = tags;
		fCheckForTagsAll = all;
		}
		
	public boolean wasLimitReached()
		{
		return fLimitReached;
		}

	public void setHighLimitRequested(boolean highLimitRequested)
		{
		fHighLimitRequested = highLimitRequested;
		}

	public boolean isHighLimitRequested()
		{
		return fHighLimitRequested;
		}

	public void setNoData(boolean noData)
		{
		fNoData = noData;
		}

	public boolean isIgnoreCompanySeparation() throws QueryException
		{
		return fIgnoreCompanySeparation || fView.isIgnoreCompanySeparation();
		}
	
	public void setIgnoreCompanySeparation(boolean ignoreCompanySeparation)
		{
		fIgnoreCompanySeparation = ignoreCompanySeparation;
		}
	}
