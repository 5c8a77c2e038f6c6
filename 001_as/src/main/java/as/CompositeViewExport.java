/*
 * Writes a composite view as XML. Each of its input views comes first, wrapped in an input_view
 * element and written by the exporter that getViewExport returns for that view's row. Then a
 * composite_view element holds the base view export followed by the view's as_composite_field
 * rows.
 */
package as;

import ds.IRow;
import ds.QueryException;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exports a composite view together with its input views.
 */
public class CompositeViewExport
        extends ViewExport
{

    public static final String INPUT_VIEW_TAG = "input_view";
    public static final String COMPOSITE_VIEW_TAG = "composite_view";

    private IRow fCompositeViewRow;

    public CompositeViewExport(IRow viewRow) {
        super(viewRow);
        fCompositeViewRow = viewRow;
    }

    public void export(XMLStreamWriter writer)
            throws QueryException, XMLStreamException, IOException {
        CompositeView compositeView = new CompositeView(fCompositeViewRow);
        ArrayList<View> inputViews = compositeView.getInputViews();
        for (View inputView : inputViews) {
            writer.writeStartElement(INPUT_VIEW_TAG);
            // A newline is written after each start and end tag, so every element begins on its
            // own line.
            writer.writeCharacters("\n");
            ViewExport export = getViewExport(inputView.getViewRow());
            export.export(writer);
            writer.writeEndElement();
            writer.writeCharacters("\n");
        }

        writer.writeStartElement(COMPOSITE_VIEW_TAG);
        writer.writeCharacters("\n");

        super.export(writer);

        // Child rows are selected by matching their view column to this composite view's id.
        exportChildrenRows("as_composite_field", "view", fCompositeViewRow.getUniqueId(), writer);

        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

}
