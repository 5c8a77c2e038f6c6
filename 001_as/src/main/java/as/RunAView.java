/*
 * Runs a view's query in export mode and keeps its rows, its columns and whether the result was
 * cut short. run() must be called before the getters; until then rows are null, columns empty and
 * truncation false. List views go through the list query, every other type through the pivot
 * query.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.QueryException;
import ds.RowSet;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;

public class RunAView implements IConstants, IAppConstants
{
	private View fView;
	private ArrayList<Column> fColumns = new ArrayList<Column>();
	private boolean fTruncationOccurred;
	private RowSet fRows;
	private HttpServletRequest fRequest;
	
	public RunAView(HttpServletRequest request, View view)
	{
		fRequest = request;
		fView = view;
	}
	
	public void run() throws QueryException, DataServerException, JSONException
	{
		String viewType = fView.getViewType();
		
		if(viewType.equals("list"))
		{
			IListQuery listQuery = ListQuery.getListQuery(fView);
			ListProcessor.setParameterValues(fRequest, listQuery);
			listQuery.setExportData(true);
			listQuery.prepare();
			fRows = listQuery.execute();
			// A top-N list reaching its limit is not reported as truncation.
			if(listQuery.wasLimitReached() && !listQuery.isTopN())
				fTruncationOccurred = true;
			
			// collect the result columns
			ListColumnArray listColumnArray = listQuery.getListColumnArray();
			for(ListColumn  c:listColumnArray)
				fColumns.add(c);
		}
		else
		{
			// Only charts flagged for all data points ask the pivot query for every point.
			boolean allDataPoints = viewType.equals("chart")
				&& fView.isChartAllDataPoints();
			
			PivotQuery pivotQuery = fView.getPivotQuery(fRequest);
			if(allDataPoints)
				pivotQuery.setAllDataPoints(true);
			pivotQuery.setExportData(true);
			// Totals are left out of the exported rows.
			pivotQuery.setSupressTotals(true);
			fRows = pivotQuery.getQueryRowSet();
			if(pivotQuery.didTruncationOccur())
				fTruncationOccurred = true;
			PivotQueryColumnArray pivotColumnArray = pivotQuery.getColumnArray();
			for(PivotColumn  c:pivotColumnArray)
				fColumns.add(c);
		}

	}

	public ArrayList<Column> getColumns() {
		return fColumns;
	}

	public RowSet getRows() {
		return fRows;
	}

	
	public boolean didTruncationOccurr() {
		return fTruncationOccurred;
	}
}
