/*
 * Reads back what SlicerExport writes, finding the slicer under slicer_view and giving input views
 * the slicer input purpose.
 */
package as;

import ds.DataServerException;
import ds.IConstants;

import org.w3c.dom.Document;

public class SlicerImport extends AbstractMashupViewImport implements IConstants, IAppConstants {

    public SlicerImport(Document doc) {
        super(doc);
    }
    
    @Override
    public String getAbstractMashupViewTag() {
        return SlicerExport.SLICER_VIEW_TAG;
    }

    @Override
    public String getPurposeForInputView() {
        return "slicer_input_view";
    }

    @Override
    public void importData() throws DataServerException {
        // Inputs are registered only once both the slicer view and its input views exist.
        importMashupView(false);
        importInputViews();
        registerMashupInputs();
    }

}
