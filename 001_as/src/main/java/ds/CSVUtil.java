/*
 * Writes a query's result set as CSV through opencsv: a header row of column names, then one
 * record per row. Datetime values are reformatted and null values are written as blanks. For
 * system tables, internal columns prefixed ds_ are dropped from both the header and the records,
 * except ds_id. writeQueryToCSV closes the writer when it finishes, so an instance exports one
 * query.
 */
package ds;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class CSVUtil implements IConstants
{
    protected CSVWriter fCsv;

    public CSVUtil(OutputStreamWriter writer)
    {
        fCsv = new CSVWriter(writer);
    }

    public void close() throws IOException
    {
        fCsv.close();
    }

    public void writeQueryToCSV(Query query, boolean systemTable) throws QueryException, IOException
    {
        DateTimeFormatter formatter = new DateTimeFormatter("yyyy-MM-dd HH:mm:ss");

        String[] columnNames = getColumnNames(query, systemTable);
        fCsv.writeNext(columnNames);

        // One buffer is reused for every record and its length comes from the header, so the skip
        // rule below must stay identical to the one in getColumnNames or the index runs past the
        // end.
        String[] row = new String[columnNames.length];

        while (query.next())
        {
            int i = 0;

            for(SelectListItem column: query.getSelectList())
            {
                String columnName = column.getColumnName();
                    
                // For system tables, skip all internal columns beginning
                // with ds_, except ds_id
                if (systemTable && columnName.startsWith("ds_") && !columnName.equals("ds_id"))
                    continue;

                // The header shows column names, but values are looked up by alias.
                String value = query.getValue(column.getAlias());

                if (column.getType().equals("datetime"))
                    value = formatter.format(value);

                row[i++] = StringUtil.nullToBlank(value);
            }

            fCsv.writeNext(row);
        }

        fCsv.close();
    }

    private String[] getColumnNames(Query query, boolean systemTable) throws QueryException
    {
        StringArray arr = new StringArray();

        for(SelectListItem column: query.getSelectList())
        {
            String columnName = column.getColumnName();

            // For system tables, skip all internal columns beginning
            // with ds_, except ds_id
            if (systemTable && columnName.startsWith("ds_") && !columnName.equals("ds_id"))
                continue;

            arr.add(columnName);
        }

        return arr.toArray();
    }
}
