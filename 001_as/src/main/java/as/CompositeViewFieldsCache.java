/*
 * Persists the column layout of one composite view as rows of the as_composite_field table and
 * rebuilds it, with every row keyed by the unique id of the view row given to the constructor.
 * saveFields inserts one row per column with a 1-based order. populateFromFieldCache and
 * getCacheRows read those rows back sorted by that order, isEmpty reports whether any exist, and
 * invalidate deletes them. Saving only inserts, so rows from an earlier save for the same view
 * remain unless invalidate runs first.
 */
package as;

import ds.ChoiceList;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.RowSet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CompositeViewFieldsCache implements IAppConstants, IConstants
{
	/**
	 * The view row whose unique id scopes every insert, query and delete in this class.
	 */
	private IRow fCompositeViewRow;
	
	public CompositeViewFieldsCache(IRow inCompositeViewRow)
	{
		fCompositeViewRow = inCompositeViewRow;
	}

	public void saveFields(PivotQueryColumnArray inputViewPivotColumns) throws QueryException
	{
		// Save each column in order
		for (int i = 0; i < inputViewPivotColumns.size(); i++)
		{
			Column column = inputViewPivotColumns.get(i);
			saveField(column, i+1); // order is 1-based
		}
	}
	
	private void saveField(Column column, int order) throws QueryException
	{
		try
		{
			Query query = new Query("as_composite_field");
			query.setValue("view", fCompositeViewRow.getUniqueId());
			query.setIntValue("order", order);
			query.setValue("name", column.getName());
			query.setValue("label", column.getColumnLabel());
			query.setValue("type", column.getType());
			query.setIntValue("size", column.getSize());
			query.setIntValue("scale", column.getScale());

			// Only choice columns carry a choice list, stored as the text of its JSON array, and a
			// sort setting; other types leave those fields unset.
			if (column.getType().equals("choice"))
			{
				query.setValue("choice_list", column.getChoiceList().toJSONArray().toString());
				query.setValue("choice_sort_by", column.getChoiceSortBy());
			}
			
			query.insert();
		}
		catch (JSONException e)
		{
			throw new QueryException(e);
		}
	}
	
	public void populateFromFieldCache(ArrayList<Column> inIPivotStoreColumns) throws QueryException
	{
		Query query = new Query("as_composite_field");
		
		try
		{
			query.addCondition("view", fCompositeViewRow.getUniqueId());
			query.addOrderBy("order");
			query.query();
			
			while (query.next())
			{
				Column column = new Column();
				column.setName(query.getValue("name"));
				column.setColumnLabel(query.getValue("label"));
				column.setType(query.getValue("type"));
				// Size and scale come back as text and are parsed to integers, reversing the
				// setIntValue calls in saveField.
				column.setSize(Integer.valueOf(query.getValue("size")));
				column.setScale(Integer.valueOf(query.getValue("scale")));

				if (column.getType().equals("choice"))
				{
					// The stored JSON text is parsed back into a ChoiceList, reversing what
					// saveField wrote.
					JSONArray choiceList = new JSONArray(query.getValue("choice_list"));
					column.setChoiceList(new ChoiceList(choiceList));
					column.setChoiceSortBy(query.getValue("choice_sort_by"));
				}
				
				// Columns are appended to the caller's list, so any entries already in it stay in
				// front.
				inIPivotStoreColumns.add(column);
			}
		}
		catch (JSONException e)
		{
			throw new QueryException(e);
		}
		finally
		{
			query.close();
		}
	}
	
	public RowSet getCacheRows() throws QueryException
	{
		Query query = new Query("as_composite_field");
		
		try
		{
			query.addCondition("view", fCompositeViewRow.getUniqueId());
			query.addOrderBy("order");
			query.query();
			// The row set is fetched before the finally block closes the query.
			return query.getRowSet();
		}
		finally
		{
			query.close();
		}
	}
	
	public void invalidate() throws QueryException
	{
		Query query = new Query("as_composite_field");
		query.addCondition("view", fCompositeViewRow.getUniqueId());
		query.deleteAll();
	}
	
	public boolean isEmpty() throws QueryException
	{
		boolean rc = false;
		Query query = new Query("as_composite_field");
		
		try
		{
			query.addCondition("view", fCompositeViewRow.getUniqueId());
			query.query();
			
			// The view counts as empty when the first next() finds no row.
			rc = !query.next();
		}
		finally
		{
			query.close();
		}
		
		return rc;
	}
}
