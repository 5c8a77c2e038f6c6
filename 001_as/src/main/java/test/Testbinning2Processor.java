/*
 * Runs a grouped row count with user-defined binning on the incident table of a data source found
 * by name, then prints the bin labels and each result row with its bin label. The Binning is
 * attached to the group-by on business_duration and the query runs. A ChoiceFormatter built from
 * the group-by field's choice list is then registered so row values render as labels. The query
 * closes in an inner finally, and any throwable is logged and shown in red before the page closes.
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

public class Testbinning2Processor extends Processor 
	implements IConstants, IAppConstants {
	private PrintWriter fOut;
	
	//---------------------------------------------------------------------------
	public Testbinning2Processor(
		HttpServlet servlet, 
		String servletPath){
		
		super(servlet, servletPath);
	}
	//---------------------------------------------------------------------------
	public Testbinning2Processor(Processor processor, String servletPath){
		super(processor, servletPath);
	}
	//---------------------------------------------------------------------------
	@Override
	public void process(
		HttpServletRequest request, 
		HttpServletResponse response)throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		try {
			paragraph("testing binning");
			DataSourceDescriptor dataSource = new DataSourceDescriptor()
												.lookupByName("ServiceNow");
			Query query = new Query("incident", dataSource.getId()); 
			try {
				Binning binning = new Binning();
				binning.setType("user defined");
				// The breaks are passed as a single string of quoted, comma-separated values in
				// ascending order.
				binning.setBreaks("\"0\",\"2592000\",\"5184000\",\"7776000\""); // 4 breaks
				query.addGroupBy("business_duration", null, "business_duration", null, 
									binning, false, null);
				query.addGroupExpression("active", "count rows", "Count");
				// Ordering on the grouped column lists the bins in ascending order of
				// business_duration.
				query.addOrderBy("business_duration", null, null, "ascending", "business_duration");
				query.query();
				QueryDefinition def = query.getQueryDefinition();
				// The alias is read from the definition after query() has run. The formatter and
				// getFormattedValue are both keyed by that alias rather than by the column name.
				SelectListItem item = def.getSelectList().findByName("business_duration");
				ChoiceList choiceList = def.getGroupByTableDescriptor().getField(item.getAlias())
													.getChoiceList();
				query.setFormatter(item.getAlias(), new ChoiceFormatter(choiceList));
				printBins(binning);
				while(query.next()){
		    		IRow row = query.getRow();
		    		paragraph(row.toString() + "row label: " +  row.getFormattedValue(item.getAlias()));
		    	}
			}
			finally {
				// Closes the query even when reading rows or formatting throws; the outer catch
				// then reports the error.
				query.close();
			}
		}
		catch(Throwable t){
			DataServer.logError(t, "error in test datetime format");
			paragraph(t.getMessage(), true);
		}
		finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}
	private void printBins(
		Binning binning) throws QueryException {
		
		for(String label : binning.getLabels())
			paragraph("Label: " + label);
	}
	private void paragraph(String text){
		paragraph(text, false);
	}
	private void paragraph(String text, boolean red){
		fOut.println("<p" + 
						(red ? " style=\"color: red;\"" : "") + 
						">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
}
