/*
 * Writes a mashup view as XML: each input view goes first, in its own input_view element, and is
 * exported by whatever ViewExport matches its row. The mashup's own export follows inside a
 * mashup_view element. A newline is written after every start and end tag so each part begins on
 * its own line.
 */
package as;

import ds.IRow;
import ds.QueryException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class to export mashup views together with their input views.
 * 
 */
public class MashupViewExport extends ViewExport {
	public static final String INPUT_VIEW_TAG = "input_view";
	public static final String MASHUP_VIEW_TAG = "mashup_view";

	private IRow fMashupViewRow;

	public MashupViewExport(IRow viewRow) {
		super(viewRow);
		fMashupViewRow = viewRow;
	}

	@Override
	public void export(XMLStreamWriter writer) throws QueryException, XMLStreamException, IOException {
		MashupView mashupView = new MashupView(fMashupViewRow);

		// Input views are read from a MashupView built from the stored row. All of them come
		// before the mashup_view element.
		for (View inputView : mashupView.getInputViews()) {
			writer.writeStartElement(INPUT_VIEW_TAG);
			writer.writeCharacters("\n");
			ViewExport export = ViewExport.getViewExport(inputView.getViewRow());
			export.export(writer);
			writer.writeEndElement();
			writer.writeCharacters("\n");
		}

		writer.writeStartElement(MASHUP_VIEW_TAG);
		writer.writeCharacters("\n");
		super.export(writer);
		writer.writeEndElement();
		writer.writeCharacters("\n");
	}

}
