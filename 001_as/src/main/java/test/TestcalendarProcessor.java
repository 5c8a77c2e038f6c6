/*
 * Turns the chart of the view named "Change Calendar" into a calendar and sets it up. The chart
 * type becomes calendar with all data points on, and the calendar starts its weeks on Monday. Four
 * new row-area pivot fields are then inserted for the end time, colour, title and subtitle. Each
 * add helper inserts an as_pivot_field row, stores the new row's unique id in a calendar or chart
 * column, and then clears the pivot's rows cache. convertToCalendar runs first, so every later
 * step reads the calendar row after the chart type has changed.
 */
package test;

import as.IAppConstants;
import as.Pivot;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestcalendarProcessor extends Processor implements IAppConstants, IConstants {
	private PrintWriter fOut;

	public TestcalendarProcessor(HttpServlet servlet, String prefix) {
		super(servlet, prefix);
	}

	public TestcalendarProcessor(Processor p, String prefix) {
		super(p, prefix);
	}

	public void process(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		res.setContentType("text/html;charset=UTF-8");
		fOut = res.getWriter();
		
		fOut.println("<!DOCTYPE HTML>\n"
				+ "<html><body>");

		try {
			ViewFactory viewFactory = new ViewFactory();
			View view = viewFactory.getViewByName("Change Calendar");
			convertToCalendar(view);
			// The calendar row is fetched only after convertToCalendar has updated the chart.
			IRow calendar = view.getChartCalendar();			
			calendar.setValue("first_day_of_week", "monday");
			calendar.update();
			
			// The fields are added one at a time; each helper reads the row-area fields again to
			// compute its order.
			addEndTimeField(view, "end_date", "End Date");
			addColorField(view, "approval", "Approval");
			addTitleField(view, "number", "Change");
			addSubtitleField(view, "short_description", "Short Description");
			
			paragraph("Done!");
		} catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}

	/**
	 * Gives the new field an order equal to the current row-area count plus one; with 2 row fields
	 * present, end_date gets order 3. Unlike the other helpers, it also sets interval_function to
	 * no_grouping.
	 */
	private void addEndTimeField(View view, String field, String label) throws QueryException {
		Pivot pivot = view.getPivot();
		RowSet pivotRows = pivot.getAggregateRowsForArea("row");
		Query insert = new Query("as_pivot_field");
		insert.setValue("view", view.getViewRow().getUniqueId());
		insert.setValue("view_type", "chart");
		insert.setValue("name", field);
		insert.setValue("label", label);
		insert.setValue("area", "row");
		insert.setValue("interval_function", "no_grouping");
		insert.setIntValue("order", pivotRows.size()+1);
		insert.insert();
		IRow calendar = view.getChartCalendar();
		// getUniqueId is read after insert(), so it gives the id of the row just added, and the
		// calendar links to that row.
		calendar.setValue("end_time_pivot_field", insert.getUniqueId());
		calendar.update();
		// Cleared after the insert and before the next helper calls getAggregateRowsForArea for
		// its order.
		pivot.clearRowsCache();
	}
	
	private void addColorField(View view, String field, String label) throws QueryException {
		Pivot pivot = view.getPivot();
		RowSet pivotRows = pivot.getAggregateRowsForArea("row");
		Query insert = new Query("as_pivot_field");
		insert.setValue("view", view.getViewRow().getUniqueId());
		insert.setValue("view_type", "chart");
		insert.setValue("name", field);
		insert.setValue("label", label);
		insert.setValue("area", "row");
		insert.setIntValue("order", pivotRows.size()+1);
		insert.insert();
		// The colour link goes on the chart row, not the calendar row, and stores both the field
		// name and the new pivot field id.
		IRow chart = view.getChart();
		chart.setValue("color_field", field);
		chart.setValue("color_field_pivot_field", insert.getUniqueId());
		chart.update();
		pivot.clearRowsCache();
	}
	
	private void addTitleField(View view, String field, String label) throws QueryException {
		Pivot pivot = view.getPivot();
		RowSet pivotRows = pivot.getAggregateRowsForArea("row");
		Query insert = new Query("as_pivot_field");
		insert.setValue("view", view.getViewRow().getUniqueId());
		insert.setValue("view_type", "chart");
		insert.setValue("name", field);
		insert.setValue("label", label);
		insert.setValue("area", "row");
		insert.setIntValue("order", pivotRows.size()+1);
		insert.insert();
		IRow calendar = view.getChartCalendar();
		// The title link stores the new row's unique id on a freshly fetched calendar row.
		calendar.setValue("title_pivot_field", insert.getUniqueId());
		calendar.update();
		pivot.clearRowsCache();
	}
	
	private void addSubtitleField(View view, String field, String label) throws QueryException {
		Pivot pivot = view.getPivot();
		RowSet pivotRows = pivot.getAggregateRowsForArea("row");
		Query insert = new Query("as_pivot_field");
		insert.setValue("view", view.getViewRow().getUniqueId());
		insert.setValue("view_type", "chart");
		insert.setValue("name", field);
		insert.setValue("label", label);
		insert.setValue("area", "row");
		insert.setIntValue("order", pivotRows.size()+1);
		insert.insert();
		IRow calendar = view.getChartCalendar();
		// The subtitle link is set the same way as the title link, on its own calendar column.
		calendar.setValue("subtitle_pivot_field", insert.getUniqueId());
		calendar.update();
		pivot.clearRowsCache();
	}
	
	/**
	 * Only the chart row is updated here; all_data_points is set as the string "true".
	 */
	private void convertToCalendar(View view) throws DataServerException {
		IRow chart = view.getChart();
		chart.setValue("type", "calendar");
		chart.setValue("all_data_points", "true");
		chart.update();
	}

	private void paragraph(String s) {
		paragraph(s, false);
	}

	private void paragraph(String s, boolean error) {
		fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">"
				+ StringUtil.escapeHTML(s) + "</p>\n");
	}

}
