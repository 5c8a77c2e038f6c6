package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.XMLUtil;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Implements an export of a DataServer file. This writes the ds_file record and all of the ds_file_block
 * records associated with it to an XML stream.
 */
public class FileExport implements IConstants, IAppConstants {
   /**
    * The file's row is used only for its unique id; the records themselves are queried again.
    */
   private IRow fFileRow;

   /**
    * 
    * @param fileRow The row in the DS_FILE table that describes the file.
    */
   public FileExport(IRow fileRow) {
      fFileRow = fileRow;
   }

   public void export(XMLStreamWriter writer) throws XMLStreamException, IOException, DataServerException {
      // The file record is written before its blocks.
      exportFileRecord(writer);
      exportFileBlockRecords(writer);
   }

   /**
    * Export the ds_file record into the open XML file.
    */
   private void exportFileRecord(XMLStreamWriter writer) throws QueryException, XMLStreamException {
      Query query = new Query("ds_file");
      try {
         // Re-queried by id so the record is written through the table descriptor, like the
         // blocks.
         query.addCondition("ds_id", fFileRow.getUniqueId());
         query.query();
         XMLUtil.queryToXMLStream(query.getTableDescriptor(), query, writer);
      } finally {
         query.close();
      }
   }

   /**
    * Export the file block records into the open XML file.
    */
   private void exportFileBlockRecords(XMLStreamWriter writer) throws QueryException, XMLStreamException {
      Query query = new Query("ds_file_block");
      try {
         // All blocks whose file column references this file. No ordering is applied.
         query.addCondition("file", fFileRow.getUniqueId());
         query.query();
         XMLUtil.queryToXMLStream(query.getTableDescriptor(), query, writer);
      } finally {
         query.close();
      }
   }
}
