package as;

import ds.IConstants;
import ds.StringUtil;

import org.w3c.dom.Document;

/**
 * Imports the scorecard_view element written by ScorecardViewExport.
 */
public class ScorecardViewImport extends AbstractMashupViewImport implements IConstants, IAppConstants {

	@Override
	public String getAbstractMashupViewTag() {
		return ScorecardViewExport.SCORECARD_VIEW_TAG;
	}
	
	/**
	 * Demo view scorecards use the demo scorecard input purpose for their input views,
	 * all other scorecards use the scorecard input view purpose.
	 * @return
	 */
	@Override
	public String getPurposeForInputView() {
		// A null purpose becomes blank, so it takes the scorecard_input_view branch instead of
		// failing.
		String mashupPurpose = StringUtil.nullToBlank(getPurpose());
		if (mashupPurpose.equals("demo_view") || mashupPurpose.equals("demo_view_servicenow")) {
			return "demo_view_scorecard_input";			
		}
		else {
			return "scorecard_input_view"; 			
		}
	}

	public ScorecardViewImport(Document doc) {
		super(doc);
	}

}
