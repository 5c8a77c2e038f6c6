/*
 * Writes a view's definition as XML. The as_view row is written first, with its table and data
 * source names joined in and its data flags cleared. Then the rows of each child table linked
 * through the "view" field follow in a fixed order. getViewExport picks a subclass for special
 * kinds of view, and subclasses can override how child rows are queried and ordered.
 */
package as;

import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.XMLUtil;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ViewExport implements IConstants, IAppConstants {

	/* cached view row */
	private IRow fViewRow;
	
	public ViewExport(IRow viewRow) {
		fViewRow = viewRow;
	}
	
	/**
	 * The checks run in order and the first match wins; any other row gets the plain exporter.
	 */
	public static ViewExport getViewExport(IRow viewRow) throws QueryException {
		if (View.isMashupView(viewRow))
			return new MashupViewExport(viewRow);
		if (View.isScorecardView(viewRow))
			return new ScorecardViewExport(viewRow);
		if (View.isScorecardGroup(viewRow))
			return new ScorecardGroupExport(viewRow);
		if (View.isCompositeView(viewRow))
			return new CompositeViewExport(viewRow);
		if (View.isSlicer(viewRow))
			return new SlicerExport(viewRow);
		return new ViewExport(viewRow);
	}
	
	/**
	 * The view row is queried again by unique id so that the joined table and data source names
	 * are present in what is serialized.
	 */
	public void export(XMLStreamWriter writer) throws QueryException, XMLStreamException, IOException {
		// get view uniqueId
		String viewId = fViewRow.getUniqueId();
		Query query = new Query("as_view");
		try {
			// add fields to get table name and data source name
			query.addField("table.name");
			query.addField("table.data_source.name");
			
			// add condition on view id
			query.addCondition("ds_id", viewId);
			
			// query
			query.query();
			
			// single row
			query.next();
			
			// exclude table data
			query.setValue("has_data", "false");
			
			// exclude attached data, then export
			query.setValue("attached_data", null);
			// has_data and attached_data were changed on the queried row just above, so the XML
			// carries the view definition without its table or attached data.
			XMLUtil.queryRowToXMLStream(query.getTableDescriptor(), query, writer);
			
			// export children rows
			exportChildrenRows("as_view_field", "view", viewId, writer);
			// Each child table is exported in this sequence, so the order of these calls fixes the
			// order of sections in the output.
			exportChildrenRows("as_view_parameter", "view", viewId, writer);
			exportChildrenRows("as_pivot_field", "view", viewId, writer);
			exportChildrenRows("as_coloring_rule", "view", viewId, writer);
			exportChildrenRows("as_pivot_sort", "view", viewId, writer);
			exportChildrenRows("as_pivot_calculated_column", "view", viewId, writer);
			exportChildrenRows("as_pivot_options", "view", viewId, writer);
			exportChildrenRows("as_chart", "view", viewId, writer);
			exportChildrenRows("as_chart_timeline", "view", viewId, writer);
			exportChildrenRows("as_chart_category", "view", viewId, writer);
			exportChildrenRows("as_chart_map", "view", viewId, writer);
			exportChildrenRows("as_chart_xy", "view", viewId, writer);
			exportChildrenRows("as_chart_pareto", "view", viewId, writer);
			exportChildrenRows("as_chart_calendar", "view", viewId, writer);
			exportChildrenRows("as_chart_color", "view", viewId, writer);
			exportChildrenRows("as_chart_colors", "view", viewId, writer);
			exportChildrenRows("as_chart_publishing", "view", viewId, writer);

		} finally {
			// Closing in finally releases the query even when writing fails.
			query.close();
		}
	}

	/**
	 * Queries one child table for rows whose link field equals the view id and streams them all.
	 * Each table uses its own query, closed even on error.
	 */
	protected void exportChildrenRows(String tableName, String fieldName, String uniqueId, XMLStreamWriter writer) throws QueryException, XMLStreamException {
		Query query = new Query(tableName);
		try {
			// set condition on field name
			query.addCondition(fieldName, uniqueId);
			
			addChildrenRowsQueryOrderBy(query);
	
			// query and export
			query.query();
			XMLUtil.queryToXMLStream(query.getTableDescriptor(), query, writer);
		} finally {
			query.close();
		}
	}

	/**
	 * Adds ordering on view_type, then area, then name, each only if the table has that field, so
	 * the exported rows come out in a stable order.
	 */
	protected void addChildrenRowsQueryOrderBy(Query query) throws QueryException {
		if (query.getTableDescriptor().getField("view_type") != null)
			query.addOrderBy("view_type");
		if (query.getTableDescriptor().getField("area") != null)
			query.addOrderBy("area");
		if (query.getTableDescriptor().getField("name") != null)
			query.addOrderBy("name");
	}
}
