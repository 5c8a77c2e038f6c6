/*
 * Runs a stored procedure call and iterates its result rows. Parameters are added first. execute
 * then builds the table descriptor and data access lazily in init, binds the collected values in
 * order, times the run and reads ahead one row. next copies the current cursor row into fRow and
 * advances, closing the data access once the cursor is exhausted, and getValue reads from that
 * copied row.
 */
package ds;

public class Call implements IConstants
{
    private CallDefinition      fCallDefinition;
    private DataSourceDescriptor fDataSourceDescriptor;
    private String               fDataSourceId;
    private TableDescriptor      fTable;
    private IDataAccess          fDataAccess;
    private Row                  fRow;
    private boolean              fMoreRows;
	private QueryTimer 			 fQueryTimer = new QueryTimer();
    /**
     * Holds parameter values in the order added; the value at position i binds as variable i + 1.
     */
    private StringArray         fBindVars = new StringArray();

    /* -----------------------------------------------------------------------------------------------
     * C O N S T R U C T O R S
     * -----------------------------------------------------------------------------------------------
     */

    public Call(String procedureName, DataSourceDescriptor dsd)
    {
        fCallDefinition = new CallDefinition();
        fCallDefinition.setName(procedureName);
        fDataSourceDescriptor = dsd;
    }

    public Call(String procedureName, String dataSourceId)
    {
        fCallDefinition = new CallDefinition();
        fCallDefinition.setName(procedureName);
        fDataSourceId = dataSourceId;
    }

    public void addOutputParameter(String name)
    {
        fCallDefinition.addOutputParameter(name);
    }

    public void addOutputParameter(String name, String type)
    {
        fCallDefinition.addOutputParameter(name, type);
    }

    /**
     * The name goes to the definition and the value to fBindVars in the same call, which keeps
     * both lists aligned by position.
     */
    public void addParameter(String name, String value)
    {
        fCallDefinition.addParameter(name);
        fBindVars.add(value);
    }

    public void execute() throws QueryException
    {
        // Closing first drops any data access left from an earlier run, and init then creates a
        // new one because close cleared it; fTable is kept.
        close();
        init();

        try
        {
            fDataAccess.connect();
            fDataAccess.prepareCall(fCallDefinition);

            TableDescriptor table = fCallDefinition.getTableDescriptor();
            // fRow is rebuilt from the descriptor as it stands after prepareCall.
            fRow = new Row(table);

            String[] valueArray = fBindVars.toArray();
            for(int i = 0; i < valueArray.length; i++)
                fDataAccess.bindStringVariable(i + 1, valueArray[i], null);

			fQueryTimer.timerStart();
            fDataAccess.execute();
			fQueryTimer.timerStop(table.getDataSource(), fDataAccess.getSQL(), valueArray, null, null, null);

            // Reads ahead: fMoreRows true means the cursor sits on a row that next() has not
            // copied yet, and an empty result closes at once.
            fMoreRows = fDataAccess.next();
            if (!fMoreRows)
                close();
        }
        catch (Exception e)
        {
            close();

            // Any failure closes the access; other exceptions are wrapped so that callers see only
            // QueryException.
            if (e instanceof QueryException)
            {
                throw (QueryException) e;
            }
            else
                throw new QueryException(e);
        }
    }
	
   /* -----------------------------------------------------------------------------------------------
    * I N I T
    * -----------------------------------------------------------------------------------------------
    */
   private void init()
      throws QueryException
   {
      // Table and Row are set up only on the first execute. A descriptor supplies both the data
      // source ID and itself; otherwise only the ID is set.
      if (fTable == null)
      {
          fTable = fCallDefinition.getTableDescriptor();
          if (fDataSourceDescriptor != null)
          {
              fDataSourceId = fDataSourceDescriptor.getId();
              fTable.setDataSourceDescriptor(fDataSourceDescriptor);
          }
          else
          {
              fTable.setDataSource(fDataSourceId);
          }
          fRow = new Row(fTable);
      }
	  
      // The data access is recreated after each close, since close nulls this field.
      if (fDataAccess == null)
          try
          {
              fDataAccess = new DataAccess().getDataAccess(fTable);
          }
          catch (DataServerException e)
          {
              throw new QueryException(e);
          }
   }
   
   /* -----------------------------------------------------------------------------------------------
    * C L O S E
    * -----------------------------------------------------------------------------------------------
    */
   public void close()
   {
      // Once the access is null, further calls only reset fMoreRows.
      if (fDataAccess != null)
      {
         fDataAccess.close();
         fDataAccess = null;
      }

      fMoreRows = false;
   }

    /* -----------------------------------------------------------------------------------------------
     * N E X T 
     * -----------------------------------------------------------------------------------------------
     */

    public boolean next()
            throws QueryException
    {
        // Copies the row the read-ahead positioned, then advances; fRow keeps its values after the
        // final close, so getValue still reads the last row.
        if (!fMoreRows)
            return false;

        try
        {
            fRow.clear();

            int colCount = fDataAccess.getColumnCount();
            // Columns are 1-based, hence i + 1. varbinary columns are stored as bytes and all
            // others as strings, and a formatted value is added only when the access supplies one.
            for (int i = 0; i < colCount; i++)
            {
                String fieldName = fDataAccess.getColumnName(i + 1);
                if (fDataAccess.getColumnType(i + 1).equals("varbinary"))
                    fRow.setBinaryValue(fieldName, fDataAccess.getColumnBinaryValue(i + 1));
                else
                    fRow.setValue(fieldName, fDataAccess.getColumnStringValue(i + 1));

                String formatted = fDataAccess.getColumnFormattedValue(i + 1);
                if (formatted != null)
                    fRow.setFormattedValue(fieldName, formatted);
            }

            fMoreRows = fDataAccess.next();
            if (!fMoreRows)
                close();

            return true;
        }
        catch (Exception e)
        {
            close();

            if (e instanceof QueryException)
                throw (QueryException) e;
            else
                throw new QueryException(e);
        }
    }

    /**
     * True while a row is waiting to be copied by the next call to next().
     */
    public boolean hasMore()
    {
        return fMoreRows;
    }

   /* -----------------------------------------------------------------------------------------------
    * G E T   V A L U E
    * -----------------------------------------------------------------------------------------------
    */
   public String getValue(String fieldName)
      throws QueryException
   {
      // Reads from the row copied by the last next(), so next() must run first.
      return fRow.getValue(fieldName);
   }

}
