/*
 * Builds an HTML link for a displayed value by filling ${name} placeholders in the pattern with
 * values from the same row. A placeholder named this is redirected to the field set through
 * setThisFieldName, and one starting with label: is resolved through the map filled by
 * addLabelMapping, so both must be set before format when the pattern uses them. Link text and URL
 * are both HTML-escaped.
 */
package ds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//----------------------------------------------------------------------------

//----------------------------------------------------------------------------

public class HyperlinkFormatter extends Formatter implements IConstants {
  public static final String  BY_LABEL_PREFIX = "label:";

  //--------------------------------------------------------------------------

  private static final String REGEX           = "\\$\\{[^\\}]*\\}";


  //--------------------------------------------------------------------------

  private Pattern             fRegex          = Pattern.compile(REGEX);
  /**
   * Field used in place of ${this}; while it is null, ${this} looks up a field literally named
   * this.
   */
  private String fThisFieldName;
  /**
   * Stays null until the first addLabelMapping call; findByLabel treats a null map as an unknown
   * label.
   */
  private StringHashMap fLabelMapping;

  //--------------------------------------------------------------------------

  public HyperlinkFormatter() {
    this("");
  }

  //--------------------------------------------------------------------------

  public HyperlinkFormatter(String pattern) {
    super(pattern);
  }

  //--------------------------------------------------------------------------

  @Override
  public String format(String value, IRow row) throws QueryException {
    if (StringUtil.empty(value))
      return "";
    String url = fPattern;
    // Placeholders are replaced in a single pass over the pattern, so substituted values are
    // copied as they are and never scanned for placeholders again.
    Matcher matcher = fRegex.matcher(url);
    StringBuffer sb = new StringBuffer();
    while (matcher.find()) {
      // Strips the leading "${" and the closing brace: for "${id}" the name is "id".
      String fieldName = url.substring(matcher.start() + 2, matcher.end() - 1);
      if (fieldName.equals("this") && getThisFieldName() != null)
        fieldName = getThisFieldName();
      if (fieldName.startsWith(BY_LABEL_PREFIX))
        fieldName = findByLabel(row, fieldName.substring(BY_LABEL_PREFIX.length()));
      String fieldValue = row.getValue(fieldName);
      if (fieldValue == null)
        fieldValue = "";
      // quoteReplacement keeps any $ or backslash in the field value literal instead of reading it
      // as a group reference.
      matcher.appendReplacement(sb, Matcher.quoteReplacement(fieldValue));
    }
    matcher.appendTail(sb);
    url = sb.toString();

    // The URL is empty when the pattern is empty or holds only placeholders that all resolved to
    // empty values; the value is then shown as plain escaped text.
    if (url.length() == 0)
      return StringUtil.escapeHTML(value);

    return "<a href=\"" + StringUtil.escapeHTML(url) + "\">" + StringUtil.escapeHTML(value) + "</a>";
  }

  //--------------------------------------------------------------------------

  private String findByLabel(IRow row, String label) throws QueryException {
    if (fLabelMapping != null) {
      if (fLabelMapping.containsKey(label))
        return fLabelMapping.get(label);
    }
    // Reached both when no map exists yet and when the label is absent, so one unmapped label
    // stops formatting of the whole value.
    throw new QueryException("Hyperlink includes a label that's not found in the view: " + label, null);
  }

  //--------------------------------------------------------------------------

  /**
   * Returns a list of field names whose values will be included in this formatted hyperlink.
   */
  public StringArray getVariableFieldNames() {
    StringArray list = new StringArray();
    String url = fPattern;
    Matcher matcher = fRegex.matcher(url);
    while (matcher.find()) {
      String fieldName = url.substring(matcher.start() + 2, matcher.end() - 1);
      list.add(fieldName);
      // Removes the first placeholder and rescans from the start; names are returned as written,
      // with this and label: left unresolved.
      url = url.replaceFirst(REGEX, Matcher.quoteReplacement(""));
      matcher = fRegex.matcher(url);
    }
    return list;
  }

  //--------------------------------------------------------------------------

  public void setThisFieldName(String thisFieldName) {
    fThisFieldName = thisFieldName;
  }

  //--------------------------------------------------------------------------

  public String getThisFieldName() {
    return fThisFieldName;
  }

  //--------------------------------------------------------------------------

  public void addLabelMapping(String label, String alias) {
    if (fLabelMapping == null)
      fLabelMapping = new StringHashMap();
    fLabelMapping.put(label, alias);
  }
}
