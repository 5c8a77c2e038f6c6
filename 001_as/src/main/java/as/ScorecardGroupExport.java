package as;

import ds.IRow;
import ds.QueryException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ScorecardGroupExport extends ViewExport
	{
	public final static String INPUT_VIEW_TAG = "input_view";
	public final static String SCORECARD_GROUP_VIEW_TAG = "scorecard_group_view";
	
	private IRow fScorecardGroupRow;
	
	public ScorecardGroupExport( IRow viewRow )
		{
		super( viewRow );
		fScorecardGroupRow = viewRow;
		} // end of constructor

	/**
		Export all scorecard group related tables, preceded by the input views.
	*/
	@Override
	public void export( XMLStreamWriter writer )
	throws QueryException, XMLStreamException, IOException
		{
		
		// Input views are written before the group itself, each in its own input_view element.
		ScorecardGroup scorecardGroup = new ScorecardGroup( fScorecardGroupRow );
		//export input views first. For each view to export, add the input_view tag
		for ( View inputView : scorecardGroup.getInputViews() )
			{
			writer.writeStartElement( INPUT_VIEW_TAG );
			// The newlines only make the XML easier to read.
			writer.writeCharacters("\n");
			ViewExport export = getViewExport( inputView.getViewRow() );
			export.export( writer );
			writer.writeEndElement();
			writer.writeCharacters("\n");
			} // end of for each input view
		
		// Export Scorecard Group
		writer.writeStartElement( SCORECARD_GROUP_VIEW_TAG );
		writer.writeCharacters("\n");
		super.export( writer );
		// The group's as_scorecard_group rows are linked by their "view" column to this view's id.
		exportChildrenRows( "as_scorecard_group", "view", fScorecardGroupRow.getUniqueId(), writer );
		writer.writeEndElement();
		writer.writeCharacters("\n");
		}
	} // end of ScorecardGroupExport class
