/*
 * Runs a grouped query on the demo_payment table of the ds_demo data source and writes the results
 * to the response as HTML paragraphs. The query puts amount into user-defined bins and counts the
 * rows in each. process sets fOut before anything else, and both paragraph overloads write through
 * it, so they work only during a call to process. Row labels come from a ChoiceFormatter built on
 * the grouped amount field's choice list, which is read from the query definition after query()
 * has run.
 */
package test;

import as.IAppConstants;

import ds.Binning;
import ds.ChoiceFormatter;
import ds.ChoiceList;
import ds.DataServer;
import ds.DataSourceDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryDefinition;
import ds.QueryException;
import ds.SelectListItem;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestbinningProcessor extends Processor implements IConstants, IAppConstants {
	/**
	 * Writer for the current response; set at the start of process and closed in its outer
	 * finally.
	 */
	private PrintWriter fOut;

	public TestbinningProcessor(HttpServlet servlet, String prefix) {
		super(servlet, prefix);
	}

	public TestbinningProcessor(Processor p, String prefix) {
		super(p, prefix);
	}

	public void process(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		res.setContentType("text/html;charset=UTF-8");
		fOut = res.getWriter();
		
		fOut.println("<!DOCTYPE HTML>\n"
				+ "<html><body>");

		try {
			paragraph("testing binning");
			
			DataSourceDescriptor dataSourceDescriptor = new DataSourceDescriptor().lookupByName("ds_demo");
			Query query = new Query("demo_payment", dataSourceDescriptor.getId());
			try {
				Binning binning = new Binning();
				binning.setType("user defined");
				// Breaks are passed as one string of comma-separated, double-quoted values, here
				// six of them from 0 to 500.
				binning.setBreaks("\"0\",\"100\",\"200\",\"300\",\"400\",\"500\"");				
				query.addGroupBy("amount", null, "Amount", null, binning, false, null);
				query.addGroupExpression("status", "count rows", "Count");
				query.addOrderBy("amount", null, null, "ascending", "amount");
				query.query();
				QueryDefinition queryDefinition = query.getQueryDefinition();
				// The formatter is keyed by the select-list alias rather than the field name,
				// because each row is read back by that same alias below.
				SelectListItem selectListItem = queryDefinition.getSelectList().findByName("amount");
				ChoiceList cl = queryDefinition.getGroupByTableDescriptor().getField(selectListItem.getAlias()).getChoiceList();
				query.setFormatter(selectListItem.getAlias(), new ChoiceFormatter(cl));
				printBins(binning);
				while (query.next()) {
					IRow row = query.getRow();
					paragraph(row.toString() + "row label: " + row.getFormattedValue(selectListItem.getAlias()));
				}				
			} finally {
				query.close();
			}
		} catch (Throwable t) {
			DataServer.logError(t, "error in test datetime format");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}
	
	private void printBins(Binning binning) throws QueryException {
		for (String label : binning.getLabels()) {
			paragraph("Label: " + label);
		}
	}

	private void paragraph(String s) {
		paragraph(s, false);
	}

	private void paragraph(String s, boolean error) {
		fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">"
				+ StringUtil.escapeHTML(s) + "</p>\n");
	}

}
