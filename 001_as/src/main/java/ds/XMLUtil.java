package ds;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Streams query results as XML. Each row becomes one element named after the table, with one child
 * element per column.
 */
public class XMLUtil implements IConstants {

    public static final String EXPORT_DATE_ATTRIBUTE = "export_date";

    /**
     * Used to prefix table names which are not valid XML element names.
     */
    private static final String TABLE_PREFIX = "table_";

    /**
     * Used to prefix field names which are not valid XML element names.
     */
    private static final String FIELD_PREFIX = "field_";

    /**
     * Get an XML stream writer.
     * 
     * @param response The current HTTP servlet response object.
     * @return An XML stream writer for the response output stream.
     * @throws XMLStreamException
     * @throws IOException
     */
    public static XMLStreamWriter getWriter(HttpServletResponse response)
            throws XMLStreamException, IOException {
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        // UTF-8 here must match the encoding declared in writeExportDocumentStart and the one set
        // by writeHttpHeader.
        return factory.createXMLStreamWriter(response.getOutputStream(), "UTF-8");
    }

    /**
     * Write out XML HTTP headers for an exported file (e.g. for a download prompt).
     * 
     * @param response The HTTP servlet response object.
     * @param fileName The file name to report in the HTTP headers.
     */
    public static void writeHttpHeader(HttpServletResponse response, String fileName) {
        response.setContentType("text/xml");
        // Headers only take effect if they are set before any output is written to the response.
        response.setCharacterEncoding("UTF-8");
        // ".xml" is appended, so pass fileName without an extension: "report" gives "report.xml".
        StringUtil.sendDownloadHeaders(response, fileName + ".xml");
    }

    /**
     * Export the query to XML and write it to the XML stream.
     * 
     * @param table The query table descriptor.
     * @param query The query object.
     * @param writer The current XML stream writer.
     * @throws QueryException
     * @throws XMLStreamException
     */
    public static void exportQueryToXMLStream(TableDescriptor table, Query query,
            XMLStreamWriter writer) throws QueryException, XMLStreamException {
        // The query and writer are closed even when writing fails, so the client may receive a
        // partial document. XMLStreamWriter.close does not close the response stream itself.
        try {
            writeExportDocumentStart(writer);
            queryToXMLStream(table, query, writer);
            writeExportDocumentEnd(writer);
        }
        finally {
            query.close();
            writer.close();
        }
    }

    /**
     * Write the XML stream file prefix data.
     * 
     * @param writer The current XML stream writer.
     * @throws XMLStreamException
     */
    public static void writeExportDocumentStart(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeCharacters("\n");
        // The export_date attribute must follow the start element before any characters are
        // written.
        writer.writeStartElement("data");
        writer.writeAttribute(EXPORT_DATE_ATTRIBUTE, StringUtil.now());
        writer.writeCharacters("\n");
    }

    /**
     * Write the XML stream file suffix data.
     * 
     * @param writer The current XML stream writer.
     * @throws XMLStreamException
     */
    public static void writeExportDocumentEnd(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeEndDocument();

        // Pushes buffered output through before the writer is closed.
        writer.flush();
    }

    /**
     * Write the current DB query to an XML stream.
     * 
     * @param table The query table descriptor.
     * @param query The query object.
     * @param writer The current XML stream writer.
     * @throws QueryException
     * @throws XMLStreamException
     */
    public static void queryToXMLStream(TableDescriptor table, Query query, XMLStreamWriter writer)
            throws QueryException, XMLStreamException {
        // An empty result writes a data element with no rows.
        while (query.next()) {
            queryRowToXMLStream(table, query, writer);
        }
    }

    /**
     * Write a row of the current DB query to an XML stream.
     * 
     * @param table The query table descriptor.
     * @param query The query object.
     * @param writer The current XML stream writer.
     * @throws XMLStreamException
     * @throws QueryException
     */
    public static void queryRowToXMLStream(TableDescriptor table, Query query,
            XMLStreamWriter writer) throws XMLStreamException, QueryException {

        SelectList columns = query.getSelectList();
        boolean systemTable = table.isSystemTable();

        writer.writeStartElement(toValidXMLElementName(table.getName(), TABLE_PREFIX));
        writer.writeCharacters("\n");

        for (SelectListItem column : columns) {

            String columnName = column.getName();

            // For system tables, columns starting with "ds_" are left out, except ds_id.
            if (systemTable && columnName.startsWith("ds_")
                    && !columnName.equals("ds_id")) {
                continue;
            }

            writer.writeCharacters("\t");
            writer.writeStartElement(toValidXMLElementName(columnName, FIELD_PREFIX));

            String formatted = query.getFormattedValue(column.getAlias());
            String unformatted = StringUtil.nullToBlank(query.getValue(column.getAlias()));

            // The formatted attribute appears only when it differs from the raw value. For
            // example, raw "1234.5" with formatted "1,234.50" gets the attribute. A null raw value
            // is written as empty text.
            if (!unformatted.equals(formatted)) {
                writer.writeAttribute("formatted", formatted);
            }

            writer.writeCharacters(unformatted);

            writer.writeEndElement();
            writer.writeCharacters("\n");
        }

        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    /**
     * Converts the provided string to a valid XML element name. If the string cannot be converted
     * <code>invalidValuePrefix</code> is prepended to the string to try to make a valid XML
     * element name. An example would be starting with a number.
     * <p/>
     * Names beginning with xml are reserved.
     * 
     * @param value A field or table name.
     * @param invalidValuePrefix The prefix to prepend when the name is not valid.
     * @return String The converted string.
     */
    public static String toValidXMLElementName(String value, String invalidValuePrefix) {

        // Spaces and dots become underscores before stripping, so "order date" becomes
        // "order_date" rather than "orderdate".
        String converted = value.replace(' ', '_').replace('.', '_');
        converted = stripIllegalNameCharacters(converted);
        // The prefix is added when the name is empty, starts with "xml" in any case, or starts
        // with a non-letter, including '_' and ':'. For example, "1st qty" becomes "field_1st_qty"
        // and an empty name becomes "field_".
        if (converted.length() == 0 || converted.toLowerCase().startsWith("xml")
                || !Character.isLetter(converted.charAt(0))) {
            converted = invalidValuePrefix + converted;
        }
        return converted;
    }

    // Keeps letters, digits, ':', '_' and the listed XML name character ranges.
    private static String stripIllegalNameCharacters(String value) {

        StringBuilder b = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {

            char c = value.charAt(i);

            // Works on UTF-16 units. Surrogate halves pass none of these tests, so characters
            // outside the Basic Multilingual Plane are dropped.
            if (Character.isLetterOrDigit(c) || c == ':' || c == '_' || c >= 0x00D8 && c <= 0x00F6
                    || c >= 0x00F8 && c <= 0x02FF || c >= 0x0370 && c <= 0x037D
                    || c >= 0x037F && c <= 0x1FFF || c >= 0x200C && c <= 0x200D
                    || c >= 0x2070 && c <= 0x218F || c >= 0x2C00 && c <= 0x2FEF
                    || c >= 0x3001 && c <= 0xD7FF || c >= 0xF900 && c <= 0xFDCF
                    || c >= 0xFDF0 && c <= 0xFFFD) {
                b.append(c);
            }
        }
        return b.toString();
    }

}
