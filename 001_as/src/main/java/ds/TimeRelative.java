/*
 * Fixed set of relative-time words, each wrapping its text: before, after, before or after, ago
 * and from now. toString returns the text, and equals compares by text. So new TimeRelative("ago")
 * matches AGO.
 */
package ds;

public class TimeRelative
{
  public static final TimeRelative BEFORE            = new TimeRelative("before"); //$NON-NLS-1$
  public static final TimeRelative AFTER             = new TimeRelative("after"); //$NON-NLS-1$
  public static final TimeRelative BEFORE_OR_AFTER   = new TimeRelative("before or after"); //$NON-NLS-1$
  public static final TimeRelative AGO               = new TimeRelative("ago"); //$NON-NLS-1$
  public static final TimeRelative FROM_NOW          = new TimeRelative("from now"); //$NON-NLS-1$

  private String                   fTimeRelative;

  public TimeRelative(String timeRelative)
  {
    fTimeRelative = timeRelative;
  }

  @Override
  public String toString()
  {
    return fTimeRelative;
  }

  public boolean equals(TimeRelative timeRelative)
  {
    return fTimeRelative.equals(timeRelative.toString());
  }

}
