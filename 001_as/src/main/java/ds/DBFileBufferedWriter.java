/*
 * Streams UTF-8 text into a DBFile block by block, keeping one 32768-byte buffer and flushing each
 * full buffer as the next numbered block. close must be called to store the partial last block and
 * the total byte length.
 */
package ds;

import java.io.UnsupportedEncodingException;

public class DBFileBufferedWriter implements IConstants
  {
  private DBFile fFile;
  int fBytesWritten;
  int fBytesInBuffer;
  int fOrder;
  byte[] fBuffer;
  
  public DBFileBufferedWriter(DBFile file)
    {
    fFile = file;
    fBytesWritten = 0;
    fBytesInBuffer = 0;
    fOrder = 1;
    fBuffer = new byte[32768];
    }
  
  public void writeln(String text) throws UnsupportedEncodingException, QueryException
    {
    write(text);
    write("\n");
    }
  
  public void write(String text) throws UnsupportedEncodingException, QueryException
    {
    byte[] b = text.getBytes("UTF-8");
    int len = b.length;
    fBytesWritten += len;
    int start = 0;
    // While the pending bytes would overflow the buffer, fills the remaining room and flushes;
    // with 30000 bytes buffered and 5000 new ones, it copies 2768, flushes, then keeps 2232.
    while (fBytesInBuffer + len - start > 32768)
      {
      int room = 32768 - fBytesInBuffer;
      System.arraycopy(b, start, fBuffer, fBytesInBuffer, room);
      insertBlock();
      start += room;
      }
      
    if (len - start > 0)
      {
      System.arraycopy(b, start, fBuffer, fBytesInBuffer, len - start);
      fBytesInBuffer += len - start;
      // A buffer filled exactly is flushed at once, so fBytesInBuffer stays below 32768 between
      // calls.
      if (fBytesInBuffer == 32768)
        insertBlock();
      }
    }
  
  public void close() throws QueryException
    {
    if (fBytesInBuffer > 0)
      {
      byte[] block = new byte[fBytesInBuffer];
      System.arraycopy(fBuffer, 0, block, 0, fBytesInBuffer);
      fFile.insertBlock(block, fOrder);
      }
    fFile.updateDataLength(fBytesWritten);
    }
  
  private void insertBlock() throws QueryException
    {
    fFile.insertBlock(fBuffer, fOrder++);
    fBytesInBuffer = 0;
    }
  }
