/*
 * Scheduled job that deletes every ds_file of type data created more than thirty days before it
 * runs. It forces each cleanup so the debug-upload setting does not keep these files.
 */
package ds;

import java.util.GregorianCalendar;

public class DBFilePurgeScheduledTask extends ScheduledTask implements IConstants
  {
  @Override
  public void process(IRow job) throws QueryException
    {
    Query query = new Query("ds_file");
    try
      {
      query.addCondition("type", "data");
      query.addCondition(new PredicateCondition("ds_created", Operator.LT, thirtyDaysAgo()));
      query.query();
      while (query.next())
        DBFile.cleanupDbFile(query.getUniqueId(), true);
      }
    catch (Exception e)
      {
      // Any failure, including one from a single file's cleanup, stops the run and is rethrown as
      // a QueryException.
      throw new QueryException(e);
      }
    finally
      {
      query.close();
      }
    }

  private String thirtyDaysAgo()
    {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.add(GregorianCalendar.DATE, -30);
    return StringUtil.stringFromDate(calendar.getTime());
    }
  }
