/*
 * Writes a slicer to XML. Each input view goes first, inside its own input_view element and
 * exported by the ViewExport matching its row. The slicer view and its as_slicer rows then go
 * inside one slicer_view element.
 */
package as;

import ds.IRow;
import ds.QueryException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SlicerExport extends ViewExport {

    public static final String INPUT_VIEW_TAG = "input_view";
    public static final String SLICER_VIEW_TAG = "slicer_view";
    
    private IRow fSlicerViewRow;
    
    public SlicerExport(IRow viewRow) {
        super(viewRow);
        fSlicerViewRow = viewRow;
    }

    @Override
    public void export(XMLStreamWriter writer) throws QueryException, XMLStreamException, IOException {
        // The stored row is turned into a Slicer only to list its input views; the newline
        // characters put each element on its own line.
        Slicer slicerView = new Slicer(fSlicerViewRow);
        for (View inputView: slicerView.getInputViews()) {
            writer.writeStartElement(INPUT_VIEW_TAG);
            writer.writeCharacters("\n");
            ViewExport export = ViewExport.getViewExport(inputView.getViewRow());
            export.export(writer);
            writer.writeEndElement();
            writer.writeCharacters("\n");
        }
        writer.writeStartElement(SLICER_VIEW_TAG);
        writer.writeCharacters("\n");
        super.export(writer);
        exportChildrenRows("as_slicer", "view", fSlicerViewRow.getUniqueId(), writer);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        
    }

    
    
}
