package ds;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams a file's ds_file_block rows in "order". The query is opened on the first read.
 */
public class DBFileInputStream extends InputStream implements IConstants
  {
  private String fFileId;
  private Query fQuery;
  private byte[] fBuffer;
  private int fCurrentOffset;
  private boolean fDone;
  private boolean fSkipBOM;
  private byte BOM_BYTE0 = (byte)0xEF;
  private byte BOM_BYTE1 = (byte)0xBB;
  private byte BOM_BYTE2 = (byte)0xBF;
  
  /**
   * Constructs an input stream for reading from the database
   * 
   * @param fileId The id of the file to be read
   */  
  public DBFileInputStream(String fileId)
    {
    fFileId = fileId;
    }
  
  public DBFileInputStream(String fileId, boolean skipBOM)
    {
    fFileId = fileId;
    fSkipBOM = skipBOM;
    }
  
  public int read() throws IOException
    {
    if (fQuery == null)
      open();
    if (fDone)
      return -1;
    // Counts only the bytes left in the current block, not the whole file.
    if (available() > 0)
      return fBuffer[fCurrentOffset++] & 0xff;   // convert to unsigned byte
    
    // No more data in current buffer. Get the next block from the ds_file_block table
    // and then recurse. The recursion ends with fDone set to true when no blocks remain.
    try
      {
      if (!fQuery.next())
        {
        fDone = true;
        return -1;
        }
      fBuffer = fQuery.getBinaryValue("data");
      fCurrentOffset = 0;
      // Only the first block is checked for the UTF-8 byte order mark. The flag is then cleared,
      // so later blocks are never trimmed.
      if (fSkipBOM)
        {
        // Skip over UTF8 byte order marker
        if (fBuffer.length > 3)
          if (fBuffer[0] == BOM_BYTE0)
            if (fBuffer[1] == BOM_BYTE1)
              if (fBuffer[2] == BOM_BYTE2)
                fCurrentOffset += 3;
        fSkipBOM = false;
        }
      // An empty block, or a block holding only the marker, simply moves on to the next row.
      return read();
      }
    catch (QueryException e)
      {
      // After a query failure the stream reports end of data on later reads.
      fDone = true;
      fQuery.close();
      throw new IOException(e);
      }
    }

  public int available()
    {
    if (fBuffer == null)
      return 0;
    return fBuffer.length - fCurrentOffset;
    }
  
  public void close()
    {
    // Resets all state, so a read after close reopens the query from the first block.
    if (fQuery != null)
      fQuery.close();
    fQuery = null;
    fBuffer = null;
    fDone = false;
    fCurrentOffset = 0;
    }
  
  public boolean markSupported()
    {
    return false;
    }
  
  private void open() throws IOException
    {
    fQuery = new Query("ds_file_block");
    try
      {
      fQuery.addCondition("file", fFileId);
      fQuery.addOrderBy("order");
      fQuery.query();
      // A file with no blocks is an error, not an empty stream.
      if (!fQuery.hasMore())
        throw new IOException("Can't open database file for reading");
      }
    catch (QueryException e)
      {
      fQuery.close();
      fQuery = null;
      fDone = true;
      throw new IOException(e);
      }
    fBuffer = null;
    fDone = false;
    fCurrentOffset = 0;
    }
  }
