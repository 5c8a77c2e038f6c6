/*
 * Maps a stored choice key to its display label, returning the key itself when no list is set or
 * no choice matches, and null for a null key.
 */
package ds;

public class ChoiceFormatter extends Formatter 
{
  private ChoiceList fChoiceList;

  public ChoiceFormatter(ChoiceList choiceList)
  {
    super("");
    fChoiceList = choiceList;
  }

  public String format(String key) throws QueryException 
  {
    return format(key, null);
  }

  @Override
  public String format(String key, IRow row) throws QueryException 
  {
    if (key == null)
      return null;
    if (fChoiceList == null)
      return key;
    for (ChoiceDescriptor choice : fChoiceList) {
      if (choice.getName().equals(key)) {
        return choice.getLabel();
      }
    }
    return key;
  }

  public static void mergeChoiceFormatterChoices(Formatter formatter, Formatter anotherFormatter)
  {
    if (formatter == null || anotherFormatter == null)
      return;
    if (formatter instanceof ChoiceFormatter && anotherFormatter instanceof ChoiceFormatter) {
      ChoiceFormatter choiceFormatter = (ChoiceFormatter) formatter;
      ChoiceFormatter anotherChoiceFormatter = (ChoiceFormatter) anotherFormatter;
      if (!choiceFormatter.fChoiceList.equalsTo(anotherChoiceFormatter.fChoiceList)) {
        choiceFormatter.fChoiceList = choiceFormatter.fChoiceList.makeACopy();
        // The list is swapped for a merged copy, so the ChoiceList given to the constructor is
        // left unchanged; merge adds only names the copy lacks.
        choiceFormatter.fChoiceList.merge(anotherChoiceFormatter.fChoiceList, null);
      }
    }
    // Recurses down both getBefore chains, stopping as soon as either side is null.
    mergeChoiceFormatterChoices(formatter.getBefore(), anotherFormatter.getBefore());
  }
}
