/*
 * Applies Informix conventions on top of JDBC access: boolean columns become choice columns with f
 * and t values, and duration columns are converted to whole seconds. It also holds the static
 * translateDuration and getBooleanChoiceList helpers that InformixAgentSQLDataAccess calls.
 */
package ds;

import java.text.MessageFormat;

//----------------------------------------------------------------------------

//----------------------------------------------------------------------------

public class InformixJDBCDataAccess extends JDBCDataAccess implements IDataAccess {
  private static final String BAD_DURATION = "Bad duration value: {0}";
  /**
   * Declared type of each select-list item, filled by prepareSelect and read by
   * getColumnStringValue at idx-1; null until prepareSelect runs.
   */
  private String[] fQueryDefinitionFieldType;

  //--------------------------------------------------------------------------

  public InformixJDBCDataAccess(TableDescriptor table) {
    super(table);
  }

  //--------------------------------------------------------------------------

  @Override
  public void prepareSelect(QueryDefinition queryDefinition) throws QueryException {
    super.prepareSelect(queryDefinition);
    fQueryDefinitionFieldType = queryDefinition.getSelectList().getTypeArray();
  }

  //--------------------------------------------------------------------------

  @Override
  public String getColumnType(int idx) throws QueryException {
    String type = super.getColumnType(idx);
    if (type.equals("boolean"))
      type = "choice";
    return type;
  }
  
  //--------------------------------------------------------------------------

  @Override
  public ChoiceList getColumnChoiceList(int idx) throws QueryException {
    return getBooleanChoiceList();
  }
  
  //--------------------------------------------------------------------------

  @Override
  public String getColumnStringValue(int idx) throws QueryException {
    String value = super.getColumnStringValue(idx);
    String type = fQueryDefinitionFieldType[idx-1];
    if (type.equals("duration"))
      value = translateDuration(value);
    return value;
  }

  /**
   * Translate INFORMIX DURATION value (for example "0 01:36:00") into an INTEGER
   * number-of-seconds value (for example "5760"). Empty values are returned
   * unchanged. A plain integer is taken as seconds; the day part is optional and
   * a leading minus sign is kept.
   */
  public static String translateDuration(String value) throws QueryException {
    if (StringUtil.empty(value))
      return value;
    String saveValue = value;
    value = value.trim();
    String prefix = "";
    // Only a minus at position 0 counts as a sign; once it is cut off, any further minus fails the
    // check below, so "--5" and "1-2" are both rejected.
    if (value.indexOf('-') == 0) {
      prefix = "-";
      value = value.substring(1);
    }
    try {
      if (value.indexOf('-') >= 0)
        throw new QueryException(MessageFormat.format(BAD_DURATION, saveValue));
      long duration;
      long days=0, hours=0, minutes=0, seconds=0;
      int spacePosition = value.indexOf(' ');
      // No space and no colon means a bare count of seconds: "90" gives 90.
      if (spacePosition < 0 && value.indexOf(':') < 0) {
        // plain old integer number-of-seconds
        duration = Long.valueOf(value);
      } else {
        // format: "DD HH:MM:SS" or "HH:MM:SS"
        if (spacePosition >= 0) {
          // A space straight after the sign, as in "- 1:00", sits at position 0 and leaves days at
          // 0.
          if (spacePosition > 0)
            days = Long.valueOf(value.substring(0, spacePosition));
          value = value.substring(spacePosition+1);
        }
        String[] parts = value.split(":");
        hours = Long.valueOf(parts[0]);
        if (parts.length > 1)
          minutes = Long.valueOf(parts[1]);
        if (parts.length > 2)
          seconds = Long.valueOf(parts[2]);
        // Example: "-1 02:03:04" gives 4 + 180 + 7200 + 86400 = 93784, returned as "-93784";
        // "1:30" has only hours and minutes and gives 5400.
        duration = seconds + (minutes * 60) + (hours * 3600) + (days * 86400);
      }
    
      return prefix + String.valueOf(duration);
      
    } catch (NumberFormatException nfe) {
      // Any non-numeric part is reported with the original untrimmed text.
      throw new QueryException(MessageFormat.format(BAD_DURATION, saveValue));
    }
  }
  
  /**
   * Builds a new list on each call, with the choice named f first and t second, so each caller
   * gets its own list.
   */
  public static ChoiceList getBooleanChoiceList() {
    ChoiceList choiceList;
    choiceList = new ChoiceList();

    ChoiceDescriptor choiceFalse;
    choiceFalse = new ChoiceDescriptor();
    choiceFalse.setName("f");
    choiceList.add(choiceFalse);

    ChoiceDescriptor choiceTrue;
    choiceTrue = new ChoiceDescriptor();
    choiceTrue.setName("t");
    choiceList.add(choiceTrue);

    return choiceList;
  }

}

//----------------------------------------------------------------------------
