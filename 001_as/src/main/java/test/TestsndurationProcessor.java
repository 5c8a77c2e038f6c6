/*
 * Converts duration and timestamp strings to a count of seconds and prints the results for seven
 * fixed sample inputs as HTML paragraphs. normalizeDuration chooses the path. A string with a
 * colon and a hyphen after its first character is parsed as a UTC date and turned into epoch
 * seconds. Any other string with a colon goes to secondsFromDuration. Everything else is returned
 * unchanged.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.QueryException;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestsndurationProcessor extends Processor implements IAppConstants, IConstants {

  private PrintWriter fOut;

  public TestsndurationProcessor (HttpServlet source, String path) {
    super(source, path);
  }

  public TestsndurationProcessor (Processor source, String path) {
    super(source, path);
  }

  public void process (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=UTF-8");
    fOut = response.getWriter();

    fOut.println(
        "<!DOCTYPE HTML>\n" +
        "<html><body>");
    try {
      // Traced through secondsFromDuration: "-1 00:00:01" gives -86401, "-03:00:01" gives -10801,
      // "03:00:01" gives 10801, "1 00:00:06" gives 86406 and "00:00:05" gives 5.
      paragraph(normalizeDuration("-1 00:00:01"));
      paragraph(normalizeDuration("-03:00:01"));
      paragraph(normalizeDuration("03:00:01"));
      paragraph(normalizeDuration("1 00:00:06"));
      paragraph(normalizeDuration("00:00:05"));
      paragraph(normalizeDuration("1970-01-01 00:00:01"));
      paragraph(normalizeDuration("2015-12-12 12:00:00"));
      paragraph("Done!");
    } catch (Throwable t) {
      DataServer.logError(t, "error in testcondition");
      paragraph(t.getMessage(), true);
    } finally {
      fOut.println(
          "</body></html>\n");
      fOut.close();
    }
  }

  private String normalizeDuration (String value) throws ParseException, QueryException {
    if(StringUtil.empty(value)) return value;
    if(value.contains(":")) {
      // A hyphen at index 0 is a sign, not a date separator, so "-03:00:01" takes the duration
      // branch while "2015-12-12 12:00:00" (hyphen at index 4) is parsed as a date.
      if (value.indexOf('-') > 0) {
        Date d = StringUtil.dateFromStringUTC(value);
        // Date.getTime is in milliseconds since the epoch; integer division by 1000 drops the
        // sub-second part.
        return String.valueOf(d.getTime() / 1000);
      } else {
        // it's a duration
        return secondsFromDuration(value);
      }
    }
    // Empty input and strings without a colon, such as a plain number, pass through untouched.
    return value;
  }
  
  /**
   * Accepts [-][D ]HH:MM:SS and applies the sign to the whole total. Splitting on ':' must give
   * exactly three parts and the first part may split on ' ' into at most two, or a QueryException
   * is thrown; a non-numeric part makes Long.valueOf throw NumberFormatException. charAt(0) needs
   * a non-empty value, which the caller ensures.
   */
  private String secondsFromDuration (String value) throws QueryException {
    boolean negative = false;
    if(value.charAt(0) == '-') {
      negative = true;
      // The sign is stripped before splitting so each Long.valueOf sees only digits.
      value = value.substring(1);
    }
    String[] parts = StringUtil.splitCSV(value, ':');
    if(parts.length != 3) {
      throw new QueryException("Bad duration value " + value);
    }
    
    String[] part0Parts = StringUtil.splitCSV(parts[0], ' '); 
    long seconds = 0;
    if(part0Parts.length > 2) {
      throw new QueryException("Bad duration value " + value);
    }
    if(part0Parts.length == 2) {
      // For "1 00:00:06", part0Parts is ["1","00"], which adds 86400 + 0; then 0 minutes and 6
      // seconds give 86406.
      seconds += 24*3600*Long.valueOf(part0Parts[0]);
      seconds += 3600*Long.valueOf(part0Parts[1]);
    } else {
      seconds += 3600*Long.valueOf(part0Parts[0]);
    }
    seconds += 60*Long.valueOf(parts[1]);
    seconds += Long.valueOf(parts[2]);
    String result = String.valueOf(seconds);
    // The sign is re-attached as a text prefix, so "-00:00:00" yields "-0".
    return negative ? "-" + result : result;
  }

  private void paragraph (String text) {
    paragraph(text, false);
  }

  private void paragraph (String text, boolean isBold) {
    fOut.println("<p" + (isBold ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
  }

}
