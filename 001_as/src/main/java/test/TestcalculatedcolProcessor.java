/*
 * Adds a calculated column to the pivot of the view named "Pivot with calculated columns". It
 * finds the column-area field labelled Product Category and uses it as the level field. The
 * calculation adds two pivot columns chosen by label, Home and Garden. The expression is built
 * before createCalculatedColumn inserts it as JSON into a new as_pivot_calculated_column row.
 * Because nothing is written earlier, a failure while building the expression leaves the view
 * unchanged.
 */
package test;

import as.CalculatedExpression;
import as.Expression;
import as.IAppConstants;
import as.Pivot;
import as.PivotColumnExpression;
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
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestcalculatedcolProcessor extends Processor implements IAppConstants, IConstants {
	private PrintWriter fOut;

	public TestcalculatedcolProcessor(HttpServlet servlet, String prefix) {
		super(servlet, prefix);
	}

	public TestcalculatedcolProcessor(Processor p, String prefix) {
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
			View view = viewFactory.getViewByName("Pivot with calculated columns");
			Pivot pivot = view.getPivot();
			
			RowSet columnFieldRows = pivot.getAggregateRowsForArea("column");
			// The level field is matched by label among the column-area fields of the pivot.
			IRow categoryRow = columnFieldRows.findRow("label", "Product Category");
			CalculatedExpression calculation = getCalculation();
			
			createCalculatedColumn(view, categoryRow, calculation);
				
			
			paragraph("Done!");
		} catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}
	
	private void createCalculatedColumn(View view, IRow categoryRow, CalculatedExpression calculation) throws DataServerException {
		Query insert = new Query("as_pivot_calculated_column");
		insert.setValue("view", view.getViewRow().getUniqueId());
		insert.setValue("view_type", "pivot");
		insert.setValue("label", "Calculated");
		// level_field holds the unique id of the Product Category field, which ties the new column
		// to that level.
		insert.setValue("level_field", categoryRow.getUniqueId());
		// value_field and other_fields are set to null explicitly rather than left unset.
		insert.setValue("value_field", null);
		insert.setValue("other_fields", null);
		// Order is the fixed string "1".
		insert.setValue("order", "1");
		insert.setValue("calculation", calculation.toJSONString());
		insert.insert();
	}

	private CalculatedExpression getCalculation() throws QueryException {
		ArrayList<Expression> operands = new ArrayList<Expression>();
		// The first label is passed wrapped in double quotes and the second bare; each goes to
		// PivotColumnExpression as its labels CSV string.
		operands.add(makeOperand("\"Home\""));
		operands.add(makeOperand("Garden"));
		CalculatedExpression calculation = new CalculatedExpression();
		calculation.setOperator("+");
		calculation.setOperands(operands);
		return calculation;
	}

	/**
	 * The string is handed unchanged to the PivotColumnExpression constructor, which may throw
	 * QueryException; no parsing happens in this method.
	 */
	private Expression makeOperand(String labelsCsv) throws QueryException {
		PivotColumnExpression operand = new PivotColumnExpression(labelsCsv);
		return operand;
	}
	
	private void paragraph(String s) {
		paragraph(s, false);
	}

	private void paragraph(String s, boolean error) {
		fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">"
				+ StringUtil.escapeHTML(s) + "</p>\n");
	}

}
