/*
 * Adds a calculated value field to the pivot of the view named "Pivot with calculations". It finds
 * the existing value-area field labelled Count and builds a calculation that multiplies that field
 * by the constant 2. It then inserts a new as_pivot_field row named twice_count, whose calculation
 * column holds the expression as JSON. getCalculation and makeOperand only build objects in
 * memory; createCalculatedValue is the one step that writes, and each run inserts one more row.
 */
package test;

import as.CalculatedExpression;
import as.ConstantExpression;
import as.Expression;
import as.IAppConstants;
import as.Pivot;
import as.PivotFieldExpression;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.RowSet;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Testcalculated2Processor extends Processor implements IAppConstants, IConstants {
	private PrintWriter fOut;

	public Testcalculated2Processor(HttpServlet servlet, String prefix) {
		super(servlet, prefix);
	}

	public Testcalculated2Processor(Processor p, String prefix) {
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
			View view = viewFactory.getViewByName("Pivot with calculations");
			Pivot pivot = view.getPivot();
			
			RowSet valueFieldRows = pivot.getAggregateRowsForArea("value");
			// The row is matched on its label column; its unique id becomes the field operand in
			// makeOperand.
			IRow countRow = valueFieldRows.findRow("label", "Count");
			CalculatedExpression calculation = getCalculation(countRow);
			
			createCalculatedValue(view, calculation);
				
			
			paragraph("Done!");
		} catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}
	
	private void createCalculatedValue(View view, CalculatedExpression calculation) throws DataServerException {
		Query insert = new Query("as_pivot_field");
		insert.setValue("view", view.getViewRow().getUniqueId());
		insert.setValue("name", "twice_count");
		insert.setValue("label", "Twice Count");
		insert.setValue("type", "calculated");
		insert.setValue("area", "value");
		insert.setValue("view_type", "pivot");
		// Order is the fixed string "3", not a position derived from the fields already in the
		// value area.
		insert.setValue("order", "3");
		// The expression tree is stored as a single JSON string in the calculation column.
		insert.setValue("calculation", calculation.toJSONString());
		insert.insert();
	}

	private CalculatedExpression getCalculation(IRow countRow) {
		// The operands are listed with the Count field first and the constant 2 second, under the
		// operator *.
		ArrayList<Expression> operands = new ArrayList<Expression>();
		operands.add(makeOperand(countRow));
		operands.add(new ConstantExpression("2"));
		CalculatedExpression calculation = new CalculatedExpression();
		calculation.setOperator("*");
		calculation.setOperands(operands);
		return calculation;
	}

	private Expression makeOperand(IRow row) {
		PivotFieldExpression operand = new PivotFieldExpression();
		// The operand refers to the pivot field by the row's unique id, not by its label or name.
		operand.setPivotFieldId(row.getUniqueId());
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
