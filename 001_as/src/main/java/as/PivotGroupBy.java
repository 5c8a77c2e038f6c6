/*
 * Groups a pivot row set by sorting each field, by its pivot area, into either an aggregated
 * column or a group-by key. It then hands those lists to the inherited GroupBy grouping. group
 * calls processSelectList first, so the inherited setters are filled before doGrouping runs over
 * the input rows. Aggregate fields, functions and options are kept as parallel arrays in matching
 * order.
 */
package as;

import ds.AggregateFunction;
import ds.AggregateOptions;
import ds.FieldDescriptor;
import ds.GroupBy;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;

import org.json.JSONException;

public class PivotGroupBy extends GroupBy implements IAppConstants {
	public RowSet group(RowSet inputRowSet, TableDescriptor inputTD, StringHashMap averageCountFields) throws QueryException {
		//input: TD has fields with metadata field.pivot_area=column, row
		processSelectList(inputTD, averageCountFields);
		return doGrouping(inputRowSet);
	}

	/**
	 * Set group_by_fields, aggregate_fields, and aggregate_functions so that the later methods
	 * in this object will operate on them.
	 * @param inputTD
	 */
	private void processSelectList(TableDescriptor inputTD, StringHashMap pivotAverageCountFields) {
		StringArray groupByFields = new StringArray();
		StringArray aggregateFields = new StringArray();
		StringArray aggregateFunctions = new StringArray();
		ArrayList<AggregateOptions> aggregateOptions = new ArrayList<AggregateOptions>();
		StringHashMap averageCountFields = new StringHashMap();

		for (FieldDescriptor item : inputTD.getFieldList()) {
			String area = PivotQueryQuery.getFieldArea(item);
			// Fields in the "value" area become aggregates. Every other area, including row and
			// column, becomes a group-by key.
			if (area.equals("value")) {
				aggregateFields.add(item.getName());
				String aggregate = item.getAttachedMetaData("aggregate");
				aggregateFunctions.add(aggregate);
				String options = item.getAttachedMetaData("aggregate_options");
				AggregateOptions aOptions = null;
				// Unparseable aggregate_options are dropped to null rather than failing the query.
				// A null entry is still added, so the options list stays index-aligned with
				// aggregateFields and aggregateFunctions.
				try{
					aOptions = StringUtil.empty(options) ? null : new AggregateOptions(options);
				} catch (QueryException e) {
					//ignore
				} catch (JSONException e) {
					//ignore
				}
				aggregateOptions.add(aOptions);
				// The incoming map is keyed by pivot field id, while the one passed on is keyed by
				// field name. For example, id "p1" on field "Sales" mapped to "cnt" becomes
				// "Sales" -> "cnt". Averages with no mapped count field are left out.
				if (AggregateFunction.isTypeOfAverage(aggregate)) {
					String pivotFieldId = item.getId();
					String countField = pivotAverageCountFields.get(pivotFieldId);
					if(countField != null) {
						averageCountFields.put(item.getName(),  countField);
					}
				}
			} else {
				groupByFields.add(item.getName());
			}
		}
		setGroupByFields(groupByFields.toArray());
		setAggregateFields(aggregateFields.toArray());
		setAggregateFunctions(aggregateFunctions.toArray());
		setAggregateOptions(aggregateOptions.toArray(new AggregateOptions[0]));
		setAverageCountFields(averageCountFields);
	}

}
