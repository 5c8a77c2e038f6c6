package as;

import ds.IConstants;
import ds.StringUtil;

import org.w3c.dom.Document;

public class MashupViewImport extends AbstractMashupViewImport implements IConstants, IAppConstants {

	public MashupViewImport(Document doc) {
		super(doc);
	}

	@Override
	public String getAbstractMashupViewTag() {
		// Matches MashupViewExport.MASHUP_VIEW_TAG.
		return "mashup_view";
	}

	@Override
	public String getPurposeForInputView() {
		// Input views of a demo mashup view get the demo input purpose, all others the mashup
		// input purpose.
		String mashupPurpose = StringUtil.nullToBlank(getPurpose());
		// Any purpose other than these two demo values, including none, gives mashup_input_view.
		if (mashupPurpose.equals("demo_view") || mashupPurpose.equals("demo_view_servicenow")) {
			return "demo_view_mashup_input";
		} else {
			return "mashup_input_view";
		}
	}

}
