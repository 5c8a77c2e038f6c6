/*
 * Rewrites datetime column values from an agent SQL source into the outgoing 'yyyy-MM-dd HH:mm:ss'
 * form. prepareSelect records each select-list column's type. getColumnStringValue then converts
 * any datetime value carrying a 'T' separator, with milliseconds and a zone offset, into that
 * form. The result is rendered in the data source's time zone when one is configured.
 */
package ds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CDATAAgentSQLDataAccess extends AgentSQLDataAccess implements IDataAccess
{
    private String[] fQueryDefinitionFieldType;
    private SimpleDateFormat fIncoming = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
    private SimpleDateFormat fOutgoing = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public CDATAAgentSQLDataAccess(TableDescriptor table)
    {
      super(table);

      // A failed time zone lookup is ignored, and fOutgoing keeps the JVM default zone.
      try {
        TimeZone tz = table.getDataSourceDescriptor().getTimeZoneObject();

        if (tz != null) {
          fOutgoing.setTimeZone(tz);
        }
      }
      catch (DataServerException e) {}
    }

    @Override
    public void prepareSelect(QueryDefinition queryDefinition) throws QueryException
    {
      super.prepareSelect(queryDefinition);
      fQueryDefinitionFieldType = queryDefinition.getSelectList().getTypeArray();
    }

    @Override
    public String getColumnStringValue(int idx) throws QueryException
    {
      String value = super.getColumnStringValue(idx);
      // Column indexes here are 1-based while the type array is 0-based, so idx 1 reads element 0;
      // prepareSelect must run first or the array is null.
      String type  = fQueryDefinitionFieldType[idx - 1];

      if (type.equals("datetime"))
        value = translateDatetime(value);

      return value;
    }

    private String translateDatetime(String value) throws QueryException
    {
      if (StringUtil.empty(value))
        return value;

      try
      {
          // A value without 'T' is taken to be in the outgoing form already and is passed through
          // unchanged.
          if (value.indexOf('T') < 0)
            return value;

          Date   date = fIncoming.parse(value);
          return fOutgoing.format(date);
      }
      catch (ParseException e)
      {
          throw new QueryException(e);
      }
    }
}
