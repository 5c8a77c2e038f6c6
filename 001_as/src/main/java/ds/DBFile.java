/*
 * Stores a file as a ds_file row plus numbered ds_file_block rows that hold its bytes in blocks of
 * 32768 bytes. A DBFile either wraps an existing row or creates one with create. After that, write
 * or an outside writer inserts the blocks, and updateDataLength records the size. cleanupDbFile
 * removes the blocks and the row together.
 */
package ds;

public class DBFile implements IConstants
  {
  /**
   * When set, cleanups that are not forced are skipped so uploaded files stay for inspection.
   */
  private static final boolean DEBUG_FILE_UPLOAD = DataServer.getBooleanProperty("ds.debug_file_upload", false);
  private IRow fFile;
  private String fType;
  
  public DBFile()
    {
    }
  
  public DBFile(IRow file)
    {
    fFile = file;
    }

  public DBFile(String fileId) throws QueryException
    {
    fFile = Query.querySingleRow("ds_file", fileId);
    }

  public String create(String fileName) throws QueryException
    {
    Query file = new Query("ds_file");
    // Only image files are renamed, to avoid clashing with an existing file of the same type and
    // name.
    if (StringUtil.nullToBlank(fType).equals("image"))
      fileName = makeUnique(fileName);
    file.setValue("name", fileName);
    file.setValue("label", StringUtil.labelFromName(fileName));
    if (fType != null)
      file.setValue("type", fType);
    file.insert();
    fFile = file.getRow();
    return file.getUniqueId();
    }
  
  private String makeUnique(String fileName) throws QueryException
    {
    if (exists(fileName))
      {
      int i = 2;
      // Tries suffixes 2, 3 and so on until a free name turns up; with photo.png and photo (2).png
      // taken, photo (3).png is returned.
      for (;;)
        {
        String name = newFileName(fileName, i);
        if (!exists(name))
          return name;
        i++;
        }
      }
    return fileName;
    }
  
  private String newFileName(String fileName, int i)
    {
    // The suffix goes before the last dot, so a.b.txt becomes a.b (2).txt, and a name without a
    // dot gets it at the end.
    int index = fileName.lastIndexOf('.');
    if (index != -1)
      return fileName.substring(0, index)  + " (" + i + ")" + fileName.substring(index);
    return fileName  + " (" + i + ")";
    }

  private boolean exists(String fileName) throws QueryException
    {
    Query query = new Query("ds_file");
    try
      {
      // When a type is set, names are compared only within that type.
      if (fType != null)
        query.addCondition("type", fType);
      query.addCondition("name", fileName);
      query.query();
      return query.next();
      }
    finally
      {
      query.close();
      }
    }

  public void delete() throws QueryException
    {
    if (fFile != null)
      fFile.delete();
    }
  
  public void deleteBlocks() throws QueryException
    {
    if (fFile != null)
      {
      Query deleteBlocks = new Query("ds_file_block");
      deleteBlocks.addCondition("file", fFile.getUniqueId());
      deleteBlocks.deleteAll();;
      }
    }
  
  public void updateDataLength(int bytes) throws QueryException
    {
    // Stored in kilobytes rounded up: 1 byte gives 1, 1024 gives 1, 1025 gives 2 and 0 gives 0.
    fFile.setIntValue("data_length", (bytes + 1023) / 1024);
    fFile.update();
    }
  
  public void insertBlock(byte[] data, int order) throws QueryException
    {
    Query fileBlock = new Query("ds_file_block");
    fileBlock.setValue("file", fFile.getUniqueId());
    fileBlock.setIntValue("order", order++);
    fileBlock.setBinaryValue("data", data);
    fileBlock.insert();
    }

  public void write(byte[] data) throws QueryException
    {
    int order = 1;      
    byte[] buffer = new byte[32768];
    // For example, 70000 bytes give two full blocks with orders 1 and 2, and a 4464-byte remainder
    // stored as order 3.
    int blocks = data.length / 32768;
    for (int i = 0; i < blocks; i++)
      {
      System.arraycopy(data, i * 32768, buffer, 0, 32768);
      insertBlock(buffer, order++);
      }
    int remainder = data.length % 32768;
    if (remainder > 0)
      {
      // The last block is sized to the remainder so that no trailing zeros are stored.
      buffer = new byte[remainder];
      System.arraycopy(data, blocks * 32768, buffer, 0, remainder);
      insertBlock(buffer, order++);
      }
    updateDataLength(data.length);
    }
  
  public static void cleanupDbFile(String fileId) throws QueryException
    {
    cleanupDbFile(fileId, false);
    }
  
  public static void cleanupDbFile(String fileId, boolean force) throws QueryException
    {
    if (DEBUG_FILE_UPLOAD && !force)
      return;
    DBFile dbFile = new DBFile(fileId);
    // The blocks are deleted before the file row they reference.
    dbFile.deleteBlocks();
    dbFile.delete();
    }
  
  /*
   * Getters and setters
   */
  public String getId()
    {
    return fFile.getUniqueId();
    }
  
  public String getName() throws QueryException
    {
    return fFile.getValue("name");
    }
  
  public void setType(String type)
    {
    fType = type;
    }
  
  public String getType()
    {
    return fType;
    }
  }
