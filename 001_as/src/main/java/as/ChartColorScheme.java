package as;

import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;

/**
 * Retrieve colors for chart series, which are stored in as_chart_color_scheme_item.
 */
public class ChartColorScheme implements IAppConstants, IConstants
{
	/**
	 * Finds a scheme by name and returns its items, or null if there is no such scheme or it has
	 * no items.
	 */
	public static RowSet getByName(String name) throws QueryException
	{
		Query query = new Query("as_chart_color_scheme");
		try
		{
			query.addCondition("name",name);
			query.query();
			// Only the first matching scheme is used.
			if(query.next() == false)
			{
				return null;
			}
			return getById(query.getUniqueId());
		}
		finally
		{
			// Closed even on the early return or on an exception.
			query.close();
		}
	}
	/**
	 * Get a row set representing as_chart_color_scheme_item
	 * that has headers: category, color.
	 * 
	 * @param id
	 *            the id in as_chart_color_scheme
	 * @return a row set representing the color scheme, or null if it has no items
	 * @throws QueryException
	 *             if there is a sql error
	 */
	public static RowSet getById(String id) throws QueryException
	{
		Query query = new Query("as_chart_color_scheme_item");
		try
		{
			query.addCondition("scheme",id);
			query.query();
			RowSet rows = query.getRowSet();
			// An empty scheme is reported as null, the same as a missing one.
			if(rows.size() == 0)
			{
				return null;
			}
			return rows;
		}
		finally
		{
			query.close();
		}
	}
	/** 
	 * Apply color scheme to chart view.
	 * 
	 * @param viewRow
	 *            The chart view row
	 * @param scheme
	 *            The colors for chart view
	 * @throws QueryException 
	 */
	public static void applyToView(IRow viewRow, RowSet scheme) throws QueryException
	{
		// With no scheme, the view is left unchanged.
		if(scheme == null || scheme.size() == 0) return;
		
		StringArray category = new StringArray();
		StringArray color = new StringArray();
		// Categories and colors are collected in matching order, so index i of each belongs to the
		// same item.
		for(IRow row : scheme)
		{
			category.add(row.getValue("category"));
			color.add(row.getValue("color"));
		}
		
		// The view is built from the row before the colors are applied.
		View view = new ViewFactory().getView(viewRow);
		view.applyColors(category,color);
	}
}
