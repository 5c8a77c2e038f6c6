/*
 * Counts rows of the ipn table, from a data source found by name, per user-defined age bin of
 * ipn_timestamp. It lists the bin labels and each result row with its label on an HTML page. The
 * binning is attached to the group-by and the query runs. A ChoiceFormatter built from the
 * group-by field's choice list is then registered under the select-list alias, so rows show bin
 * labels. An inner finally closes the query, and any throwable is logged and shown in red before
 * the page closes.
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

public class Testbinning4Processor extends Processor 
	implements IConstants, IAppConstants {
	private PrintWriter fOut;
	
	//---------------------------------------------------------------------------
	public Testbinning4Processor(
		HttpServlet servlet, 
		String servletPath){
		
		super(servlet, servletPath);
	}
	//---------------------------------------------------------------------------
	public Testbinning4Processor(Processor processor, String servletPath){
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
												.lookupByName("Hebrew Podcasts");
			Query query = new Query("ipn", dataSource.getId()); 
			try {
				Binning binning = new Binning();
				binning.setType("user defined");
				// Age mode is combined with the same numeric breaks used for the duration binning,
				// here applied to a timestamp column.
				binning.setAge(true);
				binning.setBreaks("\"0\",\"2592000\",\"5184000\",\"7776000\""); 
				// Both outer bins are marked open; the labels printed by printBins show how the
				// two ends are treated.
				binning.setFirstOpen(true);
				binning.setLastOpen(true);
				query.addGroupBy("ipn_timestamp", null, "ipn_timestamp", null, 
									binning, false, null);
				query.addGroupExpression("ipn_timestamp", "count rows", "Count");
				query.addOrderBy("ipn_timestamp", null, null, "ascending", "ipn_timestamp");
				query.query();
				QueryDefinition def = query.getQueryDefinition();
				SelectListItem item = def.getSelectList().findByName("ipn_timestamp");
				ChoiceList choiceList = def.getGroupByTableDescriptor().getField(item.getAlias())
													.getChoiceList();
				query.setFormatter(item.getAlias(), new ChoiceFormatter(choiceList));
				printBins(binning);
				// Each row is printed with toString, followed by the formatted value of the binned
				// column that the ChoiceFormatter set above supplies.
				while(query.next()){
		    		IRow row = query.getRow();
		    		paragraph(row.toString() + "row label: " +  row.getFormattedValue(item.getAlias()));
		    	}
			}
			finally {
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
