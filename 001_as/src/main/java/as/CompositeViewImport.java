package as;

import ds.DataServerException;
import ds.IConstants;
import ds.StringUtil;

import org.w3c.dom.Document;

/**
 * Imports a composite view from an XML document whose element tag is "composite_view".
 */
public class CompositeViewImport extends AbstractMashupViewImport implements IConstants, IAppConstants
{
	public CompositeViewImport(Document inDocument)
	{
		super(inDocument);
	}

	@Override
	public String getAbstractMashupViewTag()
	{
		return "composite_view";
	}

	@Override
	public String getPurposeForInputView()
	{
		String purpose = StringUtil.nullToBlank(getPurpose());
		
		/*
		 * Input views of demo views get purpose "demo_view_mashup_input"; all others,
		 * including views with no purpose, are composite input views.
		 */
		
		if (purpose.equals("demo_view") || purpose.equals("demo_view_servicenow"))
		{
			return "demo_view_mashup_input";
		}
		else
		{
			return "composite_input_view";
		}
	}
	
	@Override
	public void importData() throws DataServerException
	{
		// The composite view is imported before its input views, and the inputs are registered
		// only after both imports have run.
		importMashupView(false);
		importInputViews();
		registerMashupInputs();
	}
}
