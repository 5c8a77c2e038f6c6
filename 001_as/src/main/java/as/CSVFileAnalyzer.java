package as;

import ds.DBFileInputStream;
import ds.DataServer;
import ds.IConstants;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;

/**
 * Guesses the delimiter, whether quotes enclose fields, whether the first line holds column names,
 * and whether the file looks like an Apache log. It works from the first MAX_SAMPLE_LINES
 * non-empty lines. Anything it cannot settle is reported through isReviewRequired and
 * getReviewReason.
 */
public class CSVFileAnalyzer
   implements IConstants 
   {
   private static final int MAX_SAMPLE_LINES = 100;
   private static final int MIN_SAMPLE_LINES = 2;
   /**
    * readLine treats a line that reaches this many characters as the end of the input.
    */
   private static final int MAX_ALLOWED_RECORD_SIZE = 32768;
   /**
    * Allowed range for the number of space-separated fields on the first line of a possible Apache
    * log.
    */
   private static final int APACHE_LOG_MIN_FIELD_COUNT = 8;      
   private static final int APACHE_LOG_MAX_FIELD_COUNT = 12;      
	
   private String fFileId;
   private String fEncoding;
   private PushbackReader fInputStream;
   private boolean fEOF; 
   private StringArray fSampleLines;
   private int[] fCommaCount;
   private int[] fSemicolonCount;
   private int[] fTabCount;
   private int[] fVertBarCount;
   private int[] fSpaceCount;
   private int[] fDigitCount;
   
   private boolean fEnclosingQuotes;
   private char fDelimiter;
   private boolean fDelimiterDetected;
   private boolean fHasColumnNames;
	private boolean fReviewRequired;
	private String fReviewReason;
	private boolean fPossiblyApacheLog;
   
   public CSVFileAnalyzer(String fileId, String encoding) 
      {
      fFileId = fileId;
      fEncoding = encoding;
      fSampleLines = new StringArray();
      }
   
   public void analyze() 
      throws QueryException
      {
      boolean delimiterDetected = false;
      
      // Get the first "N" lines, saved in a StringArray; the number of lines is given by MAX_SAMPLE_LINES.
      
      getSampleLines();
      
      // If we have too few lines for analysis, return a flag indicating that the user should do it by hand.
      
      if (fSampleLines.size() < MIN_SAMPLE_LINES)
         {
         setReviewRequired("the number of lines in the data file is too small for analysis");
         return;
         }
      
      // The delimiter, if there, will always be used to separate columns. Once we know its value, processing
      // the remainder of the file is driven by this variable.
      
      // Knowing the delimiter, if one exists, is enough to work with the file. Knowing the other items (whether
      // or not there is a header line and whether or not the delimiter appears within data, enclosed by quotes, 
      // will enable better feedback to the user, but for import purposes, is not a requirement.
      
      // Determine if we can detect the delimiter & enclosing quotes.
      
      setEnclosingQuotes(true);
      // Counts accumulate, so they must be cleared before each pass. The first pass ignores
      // delimiters inside quotes. If no delimiter is consistent, the second pass treats quotes as
      // ordinary characters.
      resetCounts();
      
      int lineCount = countPossibleDelimiters();
      // testDelimiter compares every line with line 0, so at least two logical lines are needed.
      if (lineCount >= 2)
         delimiterDetected = testDelimiters(lineCount);
         
      if (!delimiterDetected)
         {
         setEnclosingQuotes(false);
         resetCounts();
         lineCount = countPossibleDelimiters();
         if (lineCount >= 2)
            delimiterDetected = testDelimiters(lineCount);
         }
      
      setDelimiterDetected(delimiterDetected);
      // Runs even when no delimiter was found, using the line count and counts of the last pass.
      // With a single logical line both averages are NaN, so the digit and length tests never
      // fire. This must run before determineIfPossiblyApacheLog, which clears the column-name
      // flag.
      detectColumnNames(lineCount);
   
      // Apache web log specification probably fools the preceding steps. Do a sanity check on the delimiting character.

      if (getDelimiter() == ' ')
         determineIfPossiblyApacheLog();

      // If we have been unable to find a delimiter character and a line that could be column names, we need to hand off
      // analysis to the user.
      
      determineIfUserReviewRequired();
      }

   /**
    * Collects up to MAX_SAMPLE_LINES non-empty lines, and close errors are only logged. The reader
    * is then set to null, so a later readLine before end of input would reopen the file from its
    * start.
    */
   private void getSampleLines()
      throws QueryException
      {
      try 
         {
         for (int i=0; i<MAX_SAMPLE_LINES; i++)
            {
            String line = readLine();
            if (line == null)
               break;
            if (line.length() > 0)
               fSampleLines.add(line);
            }
        }  
      catch (IOException e) 
         {
         throw new QueryException(e);
         }
      finally
         {
         if (fInputStream != null)
            {
            try 
               {
               fInputStream.close();
               } 
            catch (IOException e)
               {
               DataServer.logError(e, "error closing Database File Stream");
               } 
            finally 
               {
                  fInputStream = null;
               }
            }
         }
      }

   /**
    * Delimiters are tried in a fixed priority order and the first consistent one wins. For
    * example, lines that each hold exactly two commas and three spaces give ','.
    */
   private boolean testDelimiters(int numberOfLines) 
      {
      if (testDelimiter(numberOfLines, fCommaCount))
         {
         fDelimiter = ',';
         return true;
         }
      if (testDelimiter(numberOfLines, fSemicolonCount))
         {
         fDelimiter = ';';
         return true;
         }
      if (testDelimiter(numberOfLines, fTabCount))
         {
         fDelimiter = '\t';
         return true;
         }
      if (testDelimiter(numberOfLines, fSpaceCount))
         {
         fDelimiter = ' ';
         return true;
         }
      if (testDelimiter(numberOfLines, fVertBarCount))
         {
         fDelimiter = '|';
         return true;
         }
      return false;
      }

   /**
    * A delimiter qualifies when it occurs at least once on line 0 and exactly as often on every
    * other logical line. Counts past numberOfLines are ignored.
    */
   private boolean testDelimiter(int numberOfLines, int[] list) 
      {
      if (list[0] == 0)
         return false;
      for (int i=1; i<numberOfLines; i++)
         if (list[i] != list[0])
            return false;
      return true;
      }

   /**
    * Takes the first line as column names when its digit count or its length lies more than two
    * standard deviations from the mean of the other lines. For example, if every data line has 10
    * digits the deviation is 0, so a first line with any other digit count is taken as a header.
    */
   private void detectColumnNames(int lineCount) 
      throws QueryException 
      {
      double total = 0.0;
      
      // Determine if the first line is qualitatively different from others. The first part of this
      // determination is the test for the number of digits in a line.
      
      for (int i=1; i<lineCount; i++)
         total += fDigitCount[i];
      double average = total / (lineCount - 1);
      double sumOfSquares = 0.0;
      for (int i=1; i<lineCount; i++)
         {
         double diff = fDigitCount[i] - average;
         sumOfSquares += diff * diff;
         }
      double stddev = Math.sqrt(sumOfSquares / (lineCount - 1.0));
      if ((fDigitCount[0] < (average - 2.0 * stddev)) || (fDigitCount[0] > (average + 2.0 * stddev)))
         {
         setHasColumnNames(true);
         return;
         }
      
      // The second part of the determination is the test for the length of a line. A first line whose
      // length differs markedly from the others is taken to hold column names.
      
      total = 0.0;
      for (int i=1; i<lineCount; i++)
         total += fSampleLines.get(i).length();
      average = total / (lineCount - 1);
      sumOfSquares = 0.0;
      for (int i=1; i<lineCount; i++)
         {
         double diff = fSampleLines.get(i).length() - average;
         sumOfSquares += diff * diff;
         }
      stddev = Math.sqrt(sumOfSquares / (lineCount - 1.0));
      if ((fSampleLines.get(0).length() < (average - 2.0 * stddev)) 
      || (fSampleLines.get(0).length() > (average + 2.0 * stddev)))
         {
         setHasColumnNames(true);
         return;
         }
      
      // The third part of the determination is that the types of the columns for the first line are
      // distinctly different from the types of data columns. If they coincide, then we don't have
      // column names.
      
      if (!this.isDelimiterDetected())
         return;
      // Reads the file again with the chosen delimiter and quoting. A datetime or decimal column
      // whose first-line value does not parse with that column's pattern marks a header; int and
      // varchar columns never do. A data row with too few fields makes analyzeFields throw.
      CSVFieldAnalyzer fieldAnalyzer = new CSVFieldAnalyzer(fFileId, fEncoding, String.valueOf(fDelimiter), fEnclosingQuotes, false);
      fieldAnalyzer.analyzeFields();
      int columnCount = fieldAnalyzer.getColumnCount();
      StringArray types = fieldAnalyzer.getTypes();
      String[] columnNames = fieldAnalyzer.getFirstLineColumnNames();
      StringArray patterns = fieldAnalyzer.getPatterns();
      for (int i=0; i<columnCount; i++)
         {
         String type = types.get(i);
         if (type.equals("datetime"))
            {
            if (!testDatetime(columnNames[i], patterns.get(i)))
               {
               setHasColumnNames(true); 
               return;
               }
            }
         else if (type.equals("decimal") && !testDecimal(columnNames[i], patterns.get(i)))
            {
            setHasColumnNames(true); 
            return;
            }
         }
      }

   /**
    * Returns true when cleanDecimal accepts the text under the pattern; a QueryException means it
    * does not.
    */
   private boolean testDecimal(String text, String pattern) 
      throws QueryException 
      {
      DecimalValidator decimalValidator = new DecimalValidator();
      try
         {
         decimalValidator.cleanDecimal(text, pattern, "", 0);
         }
      catch (QueryException e) 
         {
         return false;
         }
      return true;
      }

   private boolean testDatetime(String text, String pattern) 
      {
      DateValidator dateValidator = new DateValidator();
      try 
         {
         dateValidator.mysqlLiteral(text, pattern, "", 0);
         }
      catch (QueryException e)
         {
         return false;
         }
      return true;
      }

   /**
    * Returns one line without its terminator, which may be "\n", "\r\n" or a lone "\r". After a
    * lone "\r", the next character is pushed back to start the next line, and a run of "\r" counts
    * as one break. A blank line before the end gives "". Text after the last break is returned
    * once, then null follows. A line that reaches MAX_ALLOWED_RECORD_SIZE gives null and ends all
    * further reading.
    */
   public String readLine() 
      throws IOException 
      {
      if (fEOF)
         return null;     
      if (fInputStream == null)
         fInputStream = new PushbackReader(
            new InputStreamReader(new DBFileInputStream(fFileId, isUTF8()), fEncoding));
      
      StringBuffer buf = new StringBuffer();
      boolean carriageReturn = false;
      for (;;)
         {
         int c = fInputStream.read();
         if (c == -1)
            {
            fEOF = true;
            break;
            }
         if (c == '\r')
            {
            carriageReturn = true;
            continue;
            }
         if (c == '\n')
            return buf.toString();
         if (carriageReturn)
            {
            fInputStream.unread(c);
            return buf.toString();
            }
         buf.append((char) c);
         if (buf.length() >= MAX_ALLOWED_RECORD_SIZE)
            break;
         }
      if (buf.length() == MAX_ALLOWED_RECORD_SIZE)
         {
         fEOF = true;
         return null;
         }
      if (buf.length() == 0)
         return null;
      return buf.toString();
      }

   private boolean isUTF8() 
      {
      // Matches "UTF-8" exactly, so case matters.
      return (fEncoding != null && fEncoding.equals("UTF-8"));
      }

   /**
    * Only the first failing check sets a reason. The blank-name check reads the file again, and a
    * name made only of whitespace counts as blank.
    */
   private void determineIfUserReviewRequired()
      throws QueryException 
      {
      if (!isDelimiterDetected())
         {
         setReviewRequired("the field delimiter was not detected. We're looking for a delimiter such that each line will have the same number of fields");
         return;
         }
         
      if (!hasColumnNames())
         {
         setReviewRequired("there don't seem to be column names in the first line");
         return;
         }
   
      CSVFieldAnalyzer fieldAnalyzer = new CSVFieldAnalyzer(fFileId, fEncoding, String.valueOf(fDelimiter), fEnclosingQuotes, false);
      fieldAnalyzer.analyzeFields();
      String[] columnNames = fieldAnalyzer.getFirstLineColumnNames();
      for (String columnName: columnNames)
         if (columnName.trim().length() == 0)
            setReviewRequired("there is at least one field with no column name");
      }

   private void determineIfPossiblyApacheLog() 
      {
      setPossiblyApacheLog(false);
      int fieldCount = fSpaceCount[0] + 1;
      if (fieldCount < APACHE_LOG_MIN_FIELD_COUNT || fieldCount > APACHE_LOG_MAX_FIELD_COUNT)
         return;
      for (String line: fSampleLines)
         {
         String[] f = StringUtil.splitCSV(line, ' ');
         if (!f[3].startsWith("[") || !f[4].endsWith("]"))
            return;
         // The first word of field 5, the request, must be an HTTP method. Any failing line ends
         // the check with the flag left false.
         String method = f[5].split(" ")[0];
         if (!isHttpRequest(method))
            return;
         }
      setPossiblyApacheLog(true);
      }

   private boolean isHttpRequest(String value) 
      {
      // Case-sensitive, so "get" does not match.
      return value.equals("GET")
      || value.equals("POST")
      || value.equals("HEAD")
      || value.equals("PUT")
      || value.equals("DELETE")
      || value.equals("OPTIONS")
      || value.equals("TRACE")
      || value.equals("CONNECT")
      || value.equals("PATCH");
      }

   public boolean isEnclosingQuotes() 
      {
      return fEnclosingQuotes;
      }

   public void setEnclosingQuotes(boolean enclosingQuotes) 
      {
      fEnclosingQuotes = enclosingQuotes;
      }

   public void setDelimiter(char delimiter) 
      {
      fDelimiter = delimiter;
      }

   public char getDelimiter() 
      {
      return fDelimiter;
      }

   private void setDelimiterDetected(boolean success) 
      {
      fDelimiterDetected = success;
      }

   public boolean isDelimiterDetected() 
      {
      return fDelimiterDetected;
      }

   public void setHasColumnNames(boolean hasColumnNames) 
      {
      fHasColumnNames = hasColumnNames;
      }

   public boolean hasColumnNames() 
      {
      return fHasColumnNames;
      }

   public void setPossiblyApacheLog(boolean possiblyApacheLog) 
      {
      // Clears the column-name flag whatever the value. determineIfPossiblyApacheLog calls this
      // with false first, so a space-delimited file always ends without column names and is then
      // flagged for review.
      fPossiblyApacheLog = possiblyApacheLog;
      setHasColumnNames(false);
      }

   public boolean isPossiblyApacheLog() 
      {
      return fPossiblyApacheLog;
      }

   /**
    * Returns the number of logical lines. A physical line that continues a quoted field adds its
    * counts to the line it continues.
    */
   private int countPossibleDelimiters() 
      {
      int lineNumber = 0;
      boolean continuationLine = false;
      for (int i=0; i<fSampleLines.size(); i++)
         {
         continuationLine = countPossibleDelimiters(fSampleLines.get(i), lineNumber, continuationLine);
         if (!continuationLine)
            lineNumber++;
         }
      return lineNumber;
      }

   /**
    * Returns whether a quoted field is still open at the end of the line. A backslash before a
    * quote or a candidate delimiter hides both characters. Digits count inside and outside quotes,
    * delimiters only outside. When fEnclosingQuotes is false, quotes never open a field.
    */
   private boolean countPossibleDelimiters(String line, int lineNumber, boolean continuationLine) 
      {
      // Process one line. Return true if we are within a stream of character data enclosed by quotes
      // so as to handle unusually formatted lines with carriage returns in a field.
      
      boolean insideQuotes = continuationLine;
      for (int i=0; i<line.length(); i++)
         {
         char c = line.charAt(i);
         
         // If we come across a backslash followed by a quote or a possible delimiter, skip both
         // and go on to the following character.
         
         if (c == '\\' && (i + 1 < line.length()))
            {
            char next = line.charAt(i + 1);
            if (
            next == '"'
            || next == ',' 
            || next == ';' 
            || next == '\t' 
            || next == '|' 
            || next == ' ')
               {
               i += 1;
               continue;
               }
            }
         if (c == '"')
            {
            if (fEnclosingQuotes)
               insideQuotes = !insideQuotes;
            }
         else 
            {
            if (Character.isDigit(c))
               fDigitCount[lineNumber]++;
            if (!insideQuotes)
               switch (c)
                  {
                  case ',':
                     fCommaCount[lineNumber]++;
                     break;
                  case ';':
                     fSemicolonCount[lineNumber]++;
                     break;
                  case '\t':
                     fTabCount[lineNumber]++;
                     break;
                  case ' ':
                     fSpaceCount[lineNumber]++;
                     break;
                  case '|':
                     fVertBarCount[lineNumber]++;
                     break;
                  }
            }
         }
      return insideQuotes;
      }

   private void resetCounts() 
      {
      // Sized by MAX_SAMPLE_LINES because logical lines never outnumber sample lines.
      fCommaCount = new int[MAX_SAMPLE_LINES];
      fSemicolonCount = new int[MAX_SAMPLE_LINES];
      fTabCount = new int[MAX_SAMPLE_LINES];
      fVertBarCount = new int[MAX_SAMPLE_LINES];
      fSpaceCount = new int[MAX_SAMPLE_LINES];
      fDigitCount = new int[MAX_SAMPLE_LINES];
      }

   private void setReviewRequired(String reason) 
      {
      // A later reason replaces an earlier one.
      fReviewRequired = true;
      fReviewReason = reason;
      }

   public boolean isReviewRequired() 
      {
      return fReviewRequired;
      }

   public String getReviewReason() 
      {
      return fReviewReason;
      }
   
   }
