package as;

import ds.IConstants;
import ds.StringUtil;

import org.w3c.dom.Document;

public class ScorecardGroupImport extends AbstractMashupViewImport implements IConstants, IAppConstants
	{
	public ScorecardGroupImport( Document doc )
		{
		super( doc );
		} // end of ScorecardGroupImport constructor

	@Override
	public String getAbstractMashupViewTag() 
		{
		// The import finds the group section by the same tag that ScorecardGroupExport writes.
		return ScorecardGroupExport.SCORECARD_GROUP_VIEW_TAG;
		}
	
	/**
		The purpose to import the input views as - demo input for demo views,
		scorecard group input view otherwise.
	*/
	@Override
	public String getPurposeForInputView()   
		{
		// A null purpose is treated as blank and so falls through to the scorecard group purpose.
		String mashupPurpose = StringUtil.nullToBlank( getPurpose() );
		
		if ( mashupPurpose.equals( "demo_view" ) || mashupPurpose.equals( "demo_view_servicenow" ))
			{
			return "demo_view_mashup_input";
			}
		return "scorecard_group_input_view"; 
		}
	}
