/*
 * Builds the JSON a chart viewer needs from the view's chart settings and the results of a pivot
 * query. getLiveData adds the chart row. When the pivot defines more than one chart row, it also
 * adds the chart sections, common properties, query data and column-area drill-down info.
 * getLiveQueryData runs the pivot query and handles either each animation page or the whole
 * rowset. For each one it reads subtitle and grand-total values, strips the trailing grand-total
 * columns and rows, then serializes columns and rows. Grand totals from the first rowset handled
 * are cached for getGrandTotals.
 */
package as;

import ds.ChoiceList;
import ds.DataServerException;
import ds.DecimalFormatter;
import ds.DurationFormatter;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IRow;
import ds.JSONUtil;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartLiveData extends AbstractPivotLiveData {

    /**
     * Used instead of chart data when the pivot has too few chart rows, except for charts whose
     * type is still need_to_choose.
     */
    private static final String PLEASE_CHOOSE_FIELDS = "Please choose fields for the chart using the View Fields dialog " +
            "in the sidebar on the left";
    
    // Chart
    private static final String JS_SORTED_BY_VALUE = "sorted_by_value";
    private static final String JS_SORT_BY_VALUE_FIELD_LABEL = "sort_by_value_field_label";
    private static final String JS_OHLC_POSSIBLE = "ohlc_possible";
    private static final String JS_OHLC_AVAILABLE = "ohlc_available";
    private static final String JS_INDEX_OF_VOLUME = "index_of_volume";
    private static final String JS_COLUMN_AREA_EMPTY = "column_area_empty";
    private static final String JS_THREE_D= "three_d";
    private static final String JS_XY_UNIQUE_ROW_FIELD = "xy_unique_row_field";

    
    /**
     * When true, the query is prepared with grand totals forced on, and totals for each visible
     * value field are cached in fGrandTotals even if the subtitle doesn't ask for them.
     */
    private boolean fGetGrandTotals;
    /**
     * Filled once, from the first rowset passed to processSubtitleAndGrandTotals, and keyed by
     * value field label. It is null until then. It stays empty if the limit was reached, all data
     * points were requested or that rowset had no rows.
     */
    private HashMap<String,Value> fGrandTotals;
    
    public ChartLiveData( View view,  boolean guest, String dataSourceURLParameter, HttpServletRequest request,
    		 boolean exportData, boolean getGrandTotals) throws QueryException {

        super(view, guest, dataSourceURLParameter, request, exportData);
        fGetGrandTotals=getGrandTotals;
        
    }

    public JSONObject getLiveData()
            throws JSONException, IOException, DataServerException, ParseException {
        JSONObject json = new JSONObject();
        IRow chart = fView.getChart();
        String chartType = chart.getValue("type");
        json.put("chart", JSONUtil.rowToJSON(chart, true));
        // Without enough chart rows only the chart row and a user message are returned
        if (fPivot.getChartRows().size() > 1) {
            addChartProperties(json);
            addCommonProperties(json, "chart");
            json.put(JS_COLUMN_AREA_EMPTY, fPivot.isChartColumnAreaEmpty());
            json.put(JS_THREE_D, fPivot.isCategoryOrTimelineChartThreeD());
            // Must run before addColumnAreaFieldDrillDownMetaData, which reads column-area columns
            // from the pivot query prepared here.
            getLiveQueryData(chart, json, chartType);
            
            addColumnAreaFieldDrillDownMetaData(json);
        } else {
            // A chart still marked need_to_choose gets no message, so its JSON holds only the
            // chart row.
            if (!chartType.equals("need_to_choose"))
                json.put("message", PLEASE_CHOOSE_FIELDS);
        }
        return json;
    }
    
   
    
    /**
     * Runs the pivot query and writes its rows into a page list when an animation page level
     * exists, or directly into json otherwise. For every rowset the order matters:
     * processSubtitleAndGrandTotals reads the totals before stripGrandTotals removes them, and
     * only then is the data serialized.
     */
    private void getLiveQueryData(IRow chart,
            JSONObject json, String chartType) throws DataServerException, JSONException,
            ParseException {
        String subtitle = fViewRow.getValue("subtitle");
        ViewSubtitle viewSubtitle = new ViewSubtitle(subtitle);
        // Grand totals are requested when the subtitle references one or the caller asked for
        // them.
        boolean forceGrandTotals= viewSubtitle.hasGrandTotals() || fGetGrandTotals;
        // All data points are only requested for xy and calendar charts with all_data_points set;
        // every other chart type passes false.
        preparePivotQuery((chartType.equals("xy") || chartType.equals("calendar")) 
        		&& chart.getBooleanValue("all_data_points"), forceGrandTotals);
        fPivotQuery.setNoData(isNoData());
        fPivotQuery.setIgnoreCompanySeparation(isIgnoreCompanySeparation());

        RowSet rowset = fPivotQuery.getQueryRowSet();
        fRowSet = rowset;
        boolean limitReached = fPivotQuery.wasLimitReached();
        boolean hasPageLevel = fPivotQuery.hasPageLevel();
        boolean allDataPoints = fPivotQuery.isAllDataPoints(); 
        if (hasPageLevel) {
            addAnimationFieldInformation(json);
            PivotColumn pageColumn = fPivotQuery.getPageLevelFieldColumn();
            PivotRowSetBook pages = fPivotQuery.getPivotRowSetBook();
    		JSONArray pageList = new JSONArray();
            JSONArray outputFilterMetaData= new JSONArray();
            new OutputFilterMetaData(fView,fPivotQuery,null,null).addAnimationField(outputFilterMetaData, pageColumn);
            for (int i = 0; i < pages.size(); i++) {
                JSONObject p = new JSONObject();
                p.put("value", pages.getValue(i));
                p.put("label", pages.getLabel(i));
                boolean limitReached0 = limitReached && (i == 0); // display for the first frame only
                
                PivotQueryColumnArray columns = fPivotQuery.getPageColumnArray(i);
                // fColumns holds the first frame's array. Because stripGrandTotals later removes
                // trailing grand-total columns from this same array, fColumns ends up without them
                // too.
                if (i==0) {
                	fColumns=columns;
                }
                
                // Later frames get limitReached0 false, so their subtitle totals are extracted
                // even when the query hit its limit. fGrandTotals is filled on the first call
                // only.
                processSubtitleAndGrandTotals(p,subtitle,viewSubtitle,pages.getPage(i), limitReached0, columns,allDataPoints);
                
                RowSet rows=pages.getPage(i);
                stripGrandTotals(rows, columns);
                
                addRowSetDataToJSON(p, chartType, rows , columns, limitReached0);
               
                pageList.put(p);
                // Metadata accumulates across frames. It starts from the animation field entry,
                // and each frame's metadata is merged into the result of the previous step.
                outputFilterMetaData=new OutputFilterMetaData(fView,fPivotQuery,columns,null).mergeMetaData(outputFilterMetaData);
            } 
            // The merged filter metadata goes on the first page object only, and is dropped when
            // the book has no pages.
            if (pageList.length()>0) {
            		pageList.getJSONObject(0).put("outputFilterMetaData", outputFilterMetaData);
            }
            json.put("page_list", pageList);
        	// xy charts also get the first row-area field whose formatted values are unique on
        	// every page.
        	if (chartType.equals("xy")) {
        		findUniqueRowAreaField(json,pages);
        	}
          
            // The sort setting is sent only together with a choice list.
            ChoiceList choiceList = fPivotQuery.getChartColumnChoiceList();
            if (choiceList != null) {
            		json.put("columnFieldChoiceList", choiceList.toJSONArray());
            		json.put("columnFieldChoiceSortBy", fPivotQuery.getChartColumnChoiceSortBy());
            }
        } else {
            // Without a page level the whole rowset is a single frame and follows the same order:
            // extract totals, strip them, serialize. The final columns then go to
            // CompositeView.onColumnsReady.
            PivotQueryColumnArray columns = fPivotQuery.getColumnArray(); 
            fColumns=columns;
            processSubtitleAndGrandTotals(json,subtitle,viewSubtitle,rowset, limitReached, columns,allDataPoints);
            stripGrandTotals(rowset, columns);
            addRowSetDataToJSON(json, chartType, rowset , columns, limitReached);
            
            json.put("outputFilterMetaData", new OutputFilterMetaData(fView,fPivotQuery,columns,null).getMetaData());
            CompositeView.onColumnsReady(fViewRow, columns);
        }
        
    }

    /**
     * Adds a JSON section for each chart settings row the view defines (timeline, category, xy,
     * map, pareto, calendar). The chart colors are added in every case.
     */
    private void addChartProperties(JSONObject json) throws JSONException, DataServerException {
        IRow timeline = fView.getChartTimeline();
        if (timeline != null) {
            json.put("timeline", JSONUtil.rowToJSON(timeline, true));
        }
        IRow category = fView.getChartCategory();
        if (category != null) {
            JSONObject categoryJSON = JSONUtil.rowToJSON(category, true);
            categoryJSON.put(JS_SORTED_BY_VALUE,
                             fView.getPivotSort() != null || (StringUtil.checkTrue(category.getValue("sort_stacked_bars")))
                            ? "true" : "false");
            // The label is the first element produced by splitting the pivot sort's
            // location_labels.
            if (fView.getPivotSort() != null &&  !StringUtil.empty(category.getValue("sort_field"))) {
                String locationLabels = fView.getPivotSort().getValue("location_labels");
                String label=StringUtil.splitCSV(locationLabels)[0];
                
                categoryJSON.put(JS_SORT_BY_VALUE_FIELD_LABEL, label);
            }
            json.put("category", categoryJSON);
        }
        IRow xy = fView.getChartXY();
        if (xy != null) {
            json.put("xy", JSONUtil.rowToJSON(xy, true));
        }
        IRow map = fView.getChartMap();
        if (map != null) {
            JSONObject chartMap = JSONUtil.rowToJSON(map, true);
            // The map's pan setting is stored as a JSON string. A non-empty one is replaced by the
            // parsed object; a malformed one makes the JSONObject constructor throw JSONException.
            if (chartMap.has("pan")) {
                String panString = chartMap.getString("pan");
                if (!StringUtil.empty(panString)) {
                    JSONObject pan = new JSONObject(panString);
                    chartMap.put("pan", pan);
                }
            }
            json.put("map", chartMap);

            // Each custom map lookup adds nothing when its id is empty.
            addCustomMapInfo(json, map.getValue("custom_map"));
            addLocationByCustomMapInfo(json, map.getValue("location_by_custom_map"));
        }
        IRow pareto = fView.getChartPareto();
        if (pareto != null) {
            json.put("pareto", JSONUtil.rowToJSON(pareto, true));
        }
        IRow calendar = fView.getChartCalendar();
        if (calendar != null) {
            json.put("calendar", JSONUtil.rowToJSON(calendar, true));
            String tz = fView.getDataSourceTimeZone();
            if (tz != null) {
                String now = StringUtil.stringFromDate(new Date(), tz);
                json.put("timeNowAtDataSource", now); 
            }
        }
        
        json.put("colors",fView.getChartColorsJSON());
    }

    /**
     * Looks up the id in as_geo_map; an empty id or a missing row leaves json unchanged.
     */
    private void addCustomMapInfo(JSONObject json, String customMapId) throws QueryException, JSONException {
        if (!StringUtil.empty(customMapId)) {
            IRow customMapRow = Query.querySingleRow("as_geo_map", customMapId);
            if (customMapRow != null) {
                json.put("customMapInfo", JSONUtil.rowToJSON(customMapRow, true));
            }
        }
    }
    
    /**
     * Same as addCustomMapInfo, but reads as_location_geo_map and writes under
     * locationByCustomMapInfo.
     */
    private void addLocationByCustomMapInfo(JSONObject json, String customMapId) throws QueryException, JSONException {
        if (!StringUtil.empty(customMapId)) {
            IRow customMapRow = Query.querySingleRow("as_location_geo_map", customMapId);
            if (customMapRow != null) {
                json.put("locationByCustomMapInfo", JSONUtil.rowToJSON(customMapRow, true));
            }
        }
    }

    
    /**
     * Must run before stripGrandTotals, since both the subtitle values and the cached totals come
     * from the trailing grand-total row and column. Totals are skipped when the limit was reached,
     * all data points were requested or the rowset is empty. In those cases the subtitle is
     * processed with an empty map.
     */
    private void processSubtitleAndGrandTotals(JSONObject json,String subtitle, ViewSubtitle viewSubtitle, RowSet rowset,boolean limitReached, 
    		PivotQueryColumnArray columns,boolean allDataPoints) throws QueryException, JSONException {
    	
    	if (subtitle !=null) { // do we need to show the subtitle
    		StringHashMap map=new StringHashMap();
    		if (!limitReached && !allDataPoints && rowset.size() >0) {
    			for (String grandTotalField : viewSubtitle.getGrandTotals()) {
    				Value value = extractGrandTotalFromRowset(rowset, grandTotalField, columns);
    				if (value !=null) {
    					map.put(grandTotalField, value.getFormattedValue());
    	    		}
    			}
    		}
    		String processedSubtitle =  viewSubtitle.process(map);
    		json.put("processed_subtitle", processedSubtitle);
    	
    	}
    	if (fGetGrandTotals && (fGrandTotals==null)) { // have we already grabbed all the grand totals for this query (the first frame)
    		fGrandTotals=new HashMap<String,Value>(); // this happens here to get the grand totals before we strip them out from the rowset
    		if (!limitReached && !allDataPoints && rowset.size() >0) {
    			for (IRow valueField : fPivot.getNonHiddenValueAreaRows()) {
    				 String label = valueField.getValue("label");
    				Value value=extractGrandTotalFromRowset(rowset, label, columns); // extract grand total for the specific field (label)
    				if (value !=null) { // some fields have no grand total
    					fGrandTotals.put(label, value);
    				}
    			}
    		}
    	}
       
    	
    }
   
   

    /**
     * Returns the grand total for the value field labelled grandTotal, or null when none is found.
     * With no chart column-area field, the total sits in the column whose pivot label matches.
     * With one, only the first visible value field has a total: its value comes from the trailing
     * grand-total column, and its type and format from the data column just before it.
     */
    private Value extractGrandTotalFromRowset(RowSet rowset, String grandTotal, 
    		PivotQueryColumnArray columns) throws QueryException {
    	String totalColumnName=null;
    	String totalColumnType=null;
    	String totalColumnFormat=null;
    	boolean percent=false;
    	if (fPivot.isChartColumnAreaEmpty()) {
    		for (int i = 0; i < columns.size(); i++) { // find a column name with the corresponding label
    			String label = columns.get(i).getPivotFieldLabel();
    			if (label != null && label.equals(grandTotal)) {
    				totalColumnName = columns.get(i).getField();
    				totalColumnType=columns.get(i).getType();
    				totalColumnFormat=columns.get(i).getFormat();
    				percent=columns.get(i).isPercent();
    				break;
    			}
    		}
    	} else { // chart has a separate column area field
    		IRow valueField = fPivot.getFirstNonHiddenValueAreaField();
    		if (valueField == null || !valueField.getValue("label").equals(grandTotal)) { 
    			// only first field grand total is shown, even if there are more than one in the value area
    			// only show it if it's a grand total for that field
    			return null;
    		}
    		PivotColumn lastColumn = columns.get(columns.size()-1);
    		// The size check makes sure a data column exists before the total column, so type and
    		// format can be borrowed from it.
    		if (lastColumn.isGrandTotalColumn() && columns.size()>=2) {
    			totalColumnName = lastColumn.getField(); // column for the grand total
    			PivotColumn lastDataColumn=columns.get(columns.size()-2);
    			totalColumnType=lastDataColumn.getType();
    			totalColumnFormat=lastDataColumn.getFormat();
    			percent=lastDataColumn.isPercent();
    		} 
    	}
        if (totalColumnName==null) return null;
        

        // Only the last row is checked, because the grand-total row is expected to come last.
        Row lastRow = (Row) rowset.getRow(rowset.size() - 1);
        if (!StringUtil.checkTrue(lastRow.getAttachedMetaData("grand_total_row"))) {
        		// must be grand total row
       	 	return null; 
        }
        
        String value = lastRow.getValue(totalColumnName);
        if (StringUtil.empty(value)) { // must have a value
            return null;
        }
        if (value.equals("Grand Total")) { // no cross tab totals
        	return null;
        }
        Value result = new Value();
        result.setUnformattedValue(value);
        String formattedValue;
        // type stays decimal for percent values as well as for plain decimals.
        String type="decimal";
	    // Percent totals are stored as fractions and scaled before formatting; for example, 0.25
	    // becomes 25.0.
	    if (percent) {
	        double v=Double.parseDouble(value)*100;
	        formattedValue=new DecimalFormatter("#,##0.###").format(String.valueOf(v),null);
	    } else if (totalColumnType.equals("duration")) {
	    	formattedValue=new DurationFormatter(totalColumnFormat).format(value);
	    	type="duration";
	     } else if (totalColumnType.equals("int")) {
	        formattedValue=PivotQuery.getIntegerWithSeparatorsFormatter().format(value,null);
	        type="int";
	    }  else {
	        formattedValue= PivotQuery.getDecimalFormatter().format(value,null);  
	    }    
	    result.setFormattedValue(formattedValue);	 
	    result.setType(type);    
        return result;
    }

    // do not return grand total values or grand total row in the rowset 
	private void stripGrandTotals(RowSet rowset,PivotQueryColumnArray columns) throws DataServerException {
		// Makes three separate passes from the end: grand-total fields are dropped from the table
		// descriptor, then from the column array, then grand-total rows from the rowset. Each pass
		// stops at the first non-total entry, so totals earlier in the list are kept. The column
		// array is changed in place, which affects the caller's fColumns.
		TableDescriptor table=rowset.getTableDescriptor();
		FieldDescriptorArray fields =table.getFieldList();
		// Walking backwards keeps the remaining indexes valid while fields are removed.
		for (int i=fields.size()-1;i>=0;i--) {
			if (StringUtil.checkTrue(fields.get(i).getAttachedMetaData("grand_total_column"))){
				table.removeField(i);
			} else {
				break; // stop at first non-total column
			}
		}
		for (int i=columns.size()-1;i>=0;i--) {
			if (columns.get(i).isGrandTotalColumn()){
				columns.remove(i);
			} else {
				break; // stop at first non-total column
			}
		}

		for (int i=rowset.size()-1;i>=0;i--) {
		 
			Row r= (Row) rowset.getRow(i);
			if (StringUtil.checkTrue(r.getAttachedMetaData("grand_total_row"))) {
				rowset.remove(i);
			} else { 
				break; // remove only trailing grand total rows
			}
		}
	}
	
	
    /**
     * Writes one frame's columns and rows, then a message: the no-rows text when there are no
     * rows, otherwise a truncation notice when the limit was reached.
     */
    private void addRowSetDataToJSON(JSONObject json, String chartType, RowSet rowset,PivotQueryColumnArray pivotColumns,
            boolean limitReached)
                    throws QueryException, DataServerException, JSONException, ParseException {
        // OHLC flags apply only to timeline charts of non-mashup views. index_of_volume is written
        // whenever that check passes, even when OHLC isn't possible.
        if (chartType.equals("timeline") && !(fView instanceof AbstractMashupView)) {
            OHLC ohlc = new OHLC(fView, pivotColumns);
            if (ohlc.ohlcPossible()) {
                json.put(JS_OHLC_POSSIBLE, "yes");
                if (ohlc.ohlcAvailable()) { 
                    json.put(JS_OHLC_AVAILABLE, "yes");
                }
            }
            json.put(JS_INDEX_OF_VOLUME, ohlc.indexOfVolume());
        }
        if (chartType.equals("map")) {
            // Map processing runs on the rowset before it is turned into tableData.
            GeoCoordinate geo = new GeoCoordinate();
            geo.processMapChart(fView, rowset, pivotColumns);
        }
        JSONArray tableColumns = fieldList(pivotColumns);
        json.put("tableColumns", tableColumns);
       
        JSONArray tableData = JSONUtil.rowsetToJSONArray(rowset, false);
        LiveDataUtil.addUTCDates(fView,tableData, pivotColumns);
        json.put("tableData", tableData);
        // truncated is left out when there are no rows.
        if (tableData.length() == 0) {
            json.put("message", AbstractViewProcessor.noRowsMessage(fView));
        } else if (limitReached) {
            json.put("message", chartResultsTruncatedMessage(tableData.length(), chartType));
            json.put("truncated", true);
        } else {
            json.put("truncated", false);
        }
    }
    
    /**
     * limit is the number of rows actually returned in tableData. Timeline, xy and map charts get
     * a fixed text that doesn't include it.
     */
    private String chartResultsTruncatedMessage(int limit, String chartType) throws QueryException {
        if (chartType.equals("timeline") || chartType.equals("xy") || chartType.equals("map")) {
            return "Chart data exceeded the limit and results were truncated; some categories are not show";
        }
        DecimalFormat formatter = new DecimalFormat(INTEGER_WITH_SEPARATORS_FORMAT);
        return "Chart data exceeded the limit of " + formatter.format(limit) + " rows and was truncated. " +
                        "Therefore, the option to show an \"Other\" category and the option to display the " +
                        "data as a pie are not available";
    }

    
    /**
     * At most MAX_PIVOT_COLUMNS columns are described. Any column in the page area aborts the
     * whole list with a QueryException.
     */
    private JSONArray fieldList(PivotQueryColumnArray pivotColumns) throws JSONException, DataServerException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < pivotColumns.size() && i < MAX_PIVOT_COLUMNS; i++) {
            PivotColumn column = pivotColumns.get(i);
            if (StringUtil.nullToBlank(column.getArea()).equals("page")) {
                throw new QueryException("Page-level grouping is not yet supported in Chart");
            }
            JSONObject obj = column(column, "chart");
            jsonArray.put(obj);
        }
        return jsonArray;
    }
    

    // info about the first column area field that is used for drill down in the viewer
    private void addColumnAreaFieldDrillDownMetaData(JSONObject json) throws DataServerException, JSONException {
        if (fPivot.isChartColumnAreaEmpty()) return;
        PivotColumn column=getFirstColumnAreaPivotColumn();

        JSONObject obj=new JSONObject();
        obj.put("fullName", column.getName());
        obj.put("label", column.getPivotFieldLabel());
        obj.put("pivot_field_id", column.getPivotFieldId());
        obj.put("intervalFunction" , column.getIntervalFunction());
        obj.put("variable",column.getVariable());
        obj.put("type",column.getType());
        // Drill up and down lists are only sent when the column has no data source function. Each
        // list is added only when its field names are present.
        if (column.getDataSourceFunction() ==null) {
            if (column.getDrillDownFieldName() !=null) {
                    obj.put("drill_down_field_name", new JSONArray(column.getDrillDownFieldName()));
                    obj.put("drill_down_field_label", new JSONArray(column.getDrillDownFieldLabel()));
            }
            if (column.getDrillUpFieldName() !=null) {
                obj.put("drill_up_field_name", new JSONArray(column.getDrillUpFieldName()));
                obj.put("drill_up_field_label", new JSONArray(column.getDrillUpFieldLabel()));
            }
        }
        json.put("columnAreaField",obj);
    }


	private PivotColumn getFirstColumnAreaPivotColumn()
			throws DataServerException, JSONException {
		// Takes index 0 without checking; addColumnAreaFieldDrillDownMetaData calls this only
		// after confirming the column area isn't empty.
		PivotQueryColumnArray columnAreaColumns=fPivotQuery.getColumnAreaColumnArray();
        return columnAreaColumns.get(0);
	}
	
	
	/**
	 * Candidates are the row-area fields of the first page's table descriptor, tried in field
	 * order. For example, if Region repeats on one page but Store is unique on all pages, Store is
	 * written. Nothing is written when every candidate repeats.
	 */
	private void findUniqueRowAreaField(JSONObject json, PivotRowSetBook pages)
			throws JSONException, QueryException {
		TableDescriptor table = pages.getPage(0).getTableDescriptor();
		StringArray candidateList = getRowAreaFieldNames(table);
		String unique = null;
		for (String fieldName : candidateList) {
			if (!hasDuplicateValues(pages,fieldName)) {
				unique = fieldName;
				break;
			}

		}
		if (unique != null) {
			json.put(JS_XY_UNIQUE_ROW_FIELD, unique);
		}

	}


	private boolean hasDuplicateValues(PivotRowSetBook pages, String fieldName) throws QueryException {
		for (int i=0;i< pages.size();i++) {
			if (hasDuplicateValues(pages.getPage(i),fieldName)) {
				return true;
			}
		}
		return false;
		
	}

    

	/**
	 * Compares formatted values, so distinct raw values that format alike count as duplicates.
	 * Returns at the first repeat.
	 */
	private boolean hasDuplicateValues(RowSet page, String fieldName) throws QueryException {
		StringSet values=new StringSet();
		
		for (IRow row:page) {
			String value = row.getFormattedValue(fieldName);
			if (values.contains(value)) {
				return true;
			}
			values.add(value);
		}
		return false;

	}	
	
	/**
	 * Fields with no area metadata, or an area other than row, are skipped.
	 */
	private StringArray getRowAreaFieldNames(TableDescriptor table) {
		StringArray rowFields = new StringArray();
		for (FieldDescriptor field : table.getFieldList()) {
			String area = field.getAttachedMetaData("area");
			if (area != null) {
				if (area.equals("row")) {
					rowFields.add(field.getName());
				}
			}
		}
		return rowFields;
	}
	
	
	/**
	 * Returns the totals cached from the first frame. It is null when grand totals weren't
	 * requested or no query data was processed.
	 */
	public  HashMap<String,Value> getGrandTotals() {
		return fGrandTotals;
	}

	
}
