package as;

import ds.IRow;
import ds.Query;
import ds.QueryException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exports a scorecard as its input views followed by the scorecard view and its item rows.
 */
public class ScorecardViewExport extends ViewExport {

	public static final String INPUT_VIEW_TAG = "input_view";
	public static final String SCORECARD_VIEW_TAG = "scorecard_view";
	private IRow fScorecardViewRow;
	
	public ScorecardViewExport(IRow viewRow) {
		super(viewRow);
		fScorecardViewRow = viewRow;
	}
	
	/**
	 * Exports the scorecard view to the output stream. The export format is a list
	 * of <input_view> elements followed by a <scorecard_view> element. The input view
	 * elements are exported just as the corresponding view export would output them.
	 */
	@Override
	public void export(XMLStreamWriter writer) throws QueryException, XMLStreamException, IOException {
		// List the input views in their own elements
		ScorecardView scorecardView = new ScorecardView(fScorecardViewRow);
		for (View inputView : scorecardView.getInputViews()) {
			writer.writeStartElement(INPUT_VIEW_TAG);
			// The newline text nodes only separate elements in the output.
			writer.writeCharacters("\n");
			// Each input view is written by the exporter for its own view type, nested inside an
			// input_view element.
			ViewExport export = ViewExport.getViewExport(inputView.getViewRow());
			export.export(writer);
			writer.writeEndElement();
			writer.writeCharacters("\n");
		}
			
		// Next, export the scorecard view rows, followed by its item rows.
		writer.writeStartElement(SCORECARD_VIEW_TAG);
		writer.writeCharacters("\n");
		// Export the view rows
		super.export(writer);
		// Export the scorecard item rows
		exportChildrenRows("as_scorecard_item", "view", fScorecardViewRow.getUniqueId(), writer);
		writer.writeEndElement();
		writer.writeCharacters("\n");
	}
	
	/**
	 * Order items by type/position/order
	 */
	@Override
	protected void addChildrenRowsQueryOrderBy(Query query) throws QueryException {
		// Scorecard items are sorted by type, position and order for a stable output. Other child
		// tables keep the inherited ordering.
		if (query.getTableDescriptor().getName().equals("as_scorecard_item")) {
			query.addOrderBy("type");
			query.addOrderBy("position");
			query.addOrderBy("order");
		}
		else {
			super.addChildrenRowsQueryOrderBy(query);
		}
	}
}
