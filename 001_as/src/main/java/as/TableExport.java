/*
 * Writes one table definition to XML as three groups in order: its ds_table record, that table's
 * ds_field records, then the ds_choice records whose field belongs to it. Each group is one query
 * filtered by the table id and streamed straight to the writer.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.Query;
import ds.QueryException;
import ds.XMLUtil;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class is used to export table definitions (ds_table, ds_field, ds_choice) records.
 * 
 * The actual export code is in the XMLUtil.queryToXMLStream utility function which writes a Query to
 * an XMLStreamWriter.
 */
public class TableExport implements IConstants, IAppConstants {

    private String fTableDsId;
    
    public TableExport(String tableDsId) {
        fTableDsId = tableDsId;
    }

    public void export(XMLStreamWriter writer) throws XMLStreamException, IOException, DataServerException {
        exportTableRecord(writer);
        exportFieldRecords(writer);
        exportChoiceRecords(writer);
    }

    /*
     * These functions use ds_table, ds_field, ds_choice.
     */
    private void exportTableRecord(XMLStreamWriter writer) throws QueryException, XMLStreamException {
        Query query = new Query("ds_table");
        try {
            // The same id is matched as ds_id on the table, as table on fields and as field.table
            // on choices, so all three groups describe one table.
            query.addCondition("ds_id", fTableDsId);
            query.query();
            XMLUtil.queryToXMLStream(query.getTableDescriptor(), query, writer);
        } finally {
            // Closing in finally releases the query even when writing the XML throws.
            query.close();
        }
    }

    private void exportFieldRecords(XMLStreamWriter writer) throws QueryException, XMLStreamException {
        Query query = new Query("ds_field");
        try {
            query.addCondition("table", fTableDsId);
            query.query();
            XMLUtil.queryToXMLStream(query.getTableDescriptor(), query, writer);
        } finally {
            query.close();
        }
    }

    private void exportChoiceRecords(XMLStreamWriter writer) throws QueryException, XMLStreamException {
        Query query = new Query("ds_choice");
        try {
            query.addCondition("field.table", fTableDsId);
            query.query();
            XMLUtil.queryToXMLStream(query.getTableDescriptor(), query, writer);
        } finally {
            query.close();
        }
    }

}
