/*
 * Infers a type name and format pattern for each column of a delimited file and builds a JSON
 * description of the columns. analyzeFields reads up to 1000 non-empty rows through a
 * CSVFileReader, treats the first row as a possible header, and tests the later values of each
 * column with date, integer, code and decimal checks in that order. It stores the results in two
 * parallel lists, which the getters and getJSON then read, so analyzeFields must run before them.
 * Apache access-log rows are reshaped on the way in so that the bracketed timestamp becomes one
 * field.
 */
package as;

import ds.IConstants;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSVFieldAnalyzer
   implements IConstants 
   {
	/**
	 * Caps the reads made by getSample, header row included; rows beyond it take no part in type
	 * detection.
	 */
	private static final int MAX_SAMPLE_LINES = 1000;
   /**
    * getUIDataSample returns at most this many distinct values per column.
    */
   private static final int MAX_UI_DATA_SAMPLE_SIZE = 30; 
	
	private CSVFileReader fReader;
	/**
	 * Each kept row split into fields; row 0 is the possible header and is left out of type tests
	 * and samples.
	 */
	private ArrayList<String[]> fLines = new ArrayList<String[]>();
	private int fColumnCount;
	private DateValidator fDateValidator;
	private DecimalValidator fDecimalValidator;
	/**
	 * fType and fPattern are appended in step by analyzeFields, one entry per column, so index i
	 * of both describes column i.
	 */
	private StringArray fType = new StringArray();
	private StringArray fPattern = new StringArray();
	/**
	 * When true, each row goes through processApacheLog before being kept, and labels without a
	 * header come from apacheLogColumnLabels.
	 */
	private boolean fApacheLog;
   
   /**
    * Constructor.
    * 
    * @param fileId
    * @param encoding 
    * @param delimiter
    * @param enclosedByQuotes
    * @param apacheLog true if the log is an Apache access web log.
    */
   public CSVFieldAnalyzer(String fileId, String encoding, String delimiter, boolean enclosedByQuotes, boolean apacheLog)
   {
	   fReader = new CSVFileReader(fileId, encoding, delimiter, enclosedByQuotes);
	   fApacheLog = apacheLog;
   }

	/**
	 * fApacheLog stays false for analyzers built from an existing reader.
	 */
	public CSVFieldAnalyzer(CSVFileReader reader) {
		fReader = reader;
	}

	public void analyzeFields() 
      throws QueryException 
      {
      fDateValidator = new DateValidator();
      fDecimalValidator = new DecimalValidator();
      getSample();
		// The column count comes from the first row; getDataColumn throws QueryException if a
		// later row has fewer fields, while extra fields beyond this count are ignored.
		fColumnCount = fLines.get(0).length;
		// The first test that accepts a column wins, so a column accepted by both the date and
		// integer tests is datetime, and one accepted by testCode stays varchar even if
		// testDecimal would accept it.
		for (int i=0; i<fColumnCount; i++)
         {
			String[] column = getDataColumn(i);
			String pattern = fDateValidator.testDate(column);
			if (pattern != null)
            { 
				fType.add("datetime");
				fPattern.add(pattern);
            }
			else if
				(fDecimalValidator.testInteger(column))
	            { 
				fType.add("int");
				fPattern.add("NotSure;" + "#,###" + "." + "#");
            }
	      	else if
	      		(fDecimalValidator.testCode(column))
	            { 
	      		fType.add("varchar");
					fPattern.add("");
            }
	      	else 
	      	   {
	      		pattern = fDecimalValidator.testDecimal(column);
	      		if (pattern != null)
	               { 
	      			fType.add("decimal");
					fPattern.add(pattern);
	               }
	      		else
	               { 
	      			fType.add("varchar");
					fPattern.add("");
	               }
	      	   }
         }
      }

	private String[] getDataColumn(int index) 
      throws QueryException 
      {
      int dataLines = fLines.size();
		// Only rows 1 onward are collected, so with five kept rows the array has four values.
		String[] column = new String[dataLines - 1];
		for (int i=1; i<dataLines; i++) 
         {
			if (index >= fLines.get(i).length)
            {
				// The reported row number is i + 1, counting kept rows from one with the header as
				// row 1.
				throw new QueryException(
               "Error in file upload. Row number " + (i + 1) + ", has fewer fields than expected.", null);
            }
			column[i - 1] = fLines.get(i)[index];
         }
		return column;
      }

	private void getSample()
	      throws QueryException
	   {
	   try
	      {
	      // Stops at end of input or after MAX_SAMPLE_LINES reads; blank lines use up a read but
	      // are not kept, so fewer rows than the limit may be stored.
	      for (int i=0; i<MAX_SAMPLE_LINES; i++)
	         {
	         String[] fields;
				try 
	            {
					fields = fReader.readLine();
					if (fields == null)
					   break;
					if (fApacheLog)
					   fields = processApacheLog(fields);
					if (!empty(fields))
	               fLines.add(fields);
	            }
				catch (IOException e) 
	            {
					throw new QueryException(e);
	            }
	      	}
	      }
	   finally
	      {
			// The finally block closes the reader whether sampling ended normally or by exception,
			// so the file is not left open.
			try
				{
				fReader.close();
				}
			catch (IOException e)
				{
				throw new QueryException(e);
				}
	      }
	   }

	/**
	 * From a line (a String[]) determine if it is no more than a line feed, a linefeed and
	 * carriage return, or one of these and an EOF.
	 * 
	 * @param strings
	 * @return
	 */
	private boolean empty(String[] strings) 
	   {
		if (strings.length == 0 || ((strings.length == 1) && (strings[0].length() == 0)))
			return true;
		return false;
	   }

	/**
	 * Process a line from an Apache log. This involves making the time a single string
	 * and removing quotes.
	 * 
	 * @param fields
	 * @return
	 */
	public static String[] processApacheLog(String[] fields) 
	   {
	   // The output has one field fewer than the input because input fields 3 and 4, the two
	   // timestamp halves, are merged; an 11-field line gives 10.
	   String[] answer = new String[fields.length - 1];
	   for (int i=0; i<answer.length; i++)
	      {
//	              203.0.113.5 - - [08/Feb/2014:09:59:18 -0800] "GET / HTTP/1.1" 499 0 "-" "-"
//	              0           1 2 3                        4 5              6   7 8   9 10
	      int k = (i < 4)? i : i + 1;
	      String value = fields[k];
	      
	      // Apache logs a dash in place of an empty value; replace it with an empty string.
	      
	      if (value.equals("-"))
	         value = "";
	      
         // Drops the opening bracket from field 3 and the closing bracket from field 4 and joins
         // them with a space, so "[a" and "b]" become "a b"; fields[4] is read directly, so the
         // dash replacement does not apply to it.
         if (i == 3)
            answer[3] = value.substring(1) + " " + fields[4].substring(0, fields[4].length() - 1);
         else
            answer[i] = value;
	      }
	   return answer;
	   }
	
	public int getColumnCount() {
		return fColumnCount;
	}

	public String[] getFirstLineColumnNames() {
		// Trims the stored header array in place, so later reads of row 0 see trimmed values too.
		String[] names = fLines.get(0);
		for (int i=0; i<names.length; i++)
			names[i] = names[i].trim();
		return names;
	}

	public StringArray getTypes() {
		return fType;
	}

	public StringArray getPatterns() {
		return fPattern;
	}

   public String[] getUIDataSample(int index) 
      {
      // TreeSet both removes duplicates and sorts, so the sample holds the lowest distinct
      // non-empty values in String order, cut to 30.
      TreeSet<String> sample = new TreeSet<String>();
      int dataLines = fLines.size() - 1; 
      for (int i=1; i<=dataLines; i++)
         {
         String value = fLines.get(i)[index];
         if (!StringUtil.empty(value))
            sample.add(value);
         }
      // A column with no non-empty value still yields one empty string, so every column gets a
      // non-empty array.
      if (sample.size() == 0)
         sample.add("");
      String[] arr = sample.toArray(new String[0]);
      if (arr.length > MAX_UI_DATA_SAMPLE_SIZE)
         arr = Arrays.copyOfRange(arr, 0, MAX_UI_DATA_SAMPLE_SIZE);
      return arr;
      }
   
	/**
	 * Determine column count, names, labels, data types, patterns and data samples, and create a JSON object
	 * containing them. Names come either from the first line of data or, if there are none, from the labels.
    *
	 * @param firstLineHasColumnNames
	 * @return
	 * @throws JSONException
	 */
	public JSONObject getJSON(boolean firstLineHasColumnNames) 
      throws JSONException 
      {
	   // Relies on analyzeFields having run; dataSamples holds one array per column in column
	   // order.
	   JSONObject result = new JSONObject();
		int columnCount = getColumnCount();
		result.put("columnCount", columnCount);
		JSONArray columnNames = new JSONArray(getColumnNames(firstLineHasColumnNames));
		result.put("columnNames", columnNames);
		JSONArray columnLabels = new JSONArray(getColumnLabels(firstLineHasColumnNames));
		result.put("columnLabels", columnLabels);
		JSONArray types = new JSONArray(getTypes().toArray());
		result.put("types", types);
		JSONArray patterns = new JSONArray(getPatterns());
		result.put("patterns", patterns);
		JSONArray dataSamples = new JSONArray();
		for (int i=0; i<columnCount; i++) 
         {
			dataSamples.put(new JSONArray(getUIDataSample(i)));
         }
		result.put("dataSamples", dataSamples);
		return result;
      }

	public String[] getColumnLabels(boolean firstLineHasColumnNames) {
		// Without a header, Apache logs get fixed labels and other files get one empty label per
		// column.
		if (!firstLineHasColumnNames)
         {
			if (fApacheLog)
				return apacheLogColumnLabels();
			String[] labels = new String[getColumnCount()];
			for (int i=0; i<labels.length; i++)
				labels[i] = "";
			return labels;
			}
		String[] names = getFirstLineColumnNames();
		String[] labels = new String[names.length];
		for (int i=0; i<labels.length; i++)
			labels[i] = StringUtil.labelFromName(names[i]);
		return labels;
	}

   public String[] getColumnNames(boolean firstLineHasColumnNames)
      {
      // Without a header the names are the labels, so ordinary files get empty names and Apache
      // logs get the descriptive labels.
      if (!firstLineHasColumnNames)
        return getColumnLabels(false);
      return getFirstLineColumnNames();
      }

	/**
	 * We know, in advance, what the column labels will be, from the Apache web log specification.
	 * @return
	 */
	private String[] apacheLogColumnLabels() {
		// The first seven labels are fixed; above seven columns Referer and User Agent follow,
		// with Requested Domain before them above nine, so 9 columns give seven plus two, 10 give
		// seven plus three, and any rest stay empty.
		int columnCount = getColumnCount();
		String[] labels = new String[columnCount];
		int i = 0;
		labels[i++] = "IP Address";
		labels[i++] = "Client Identity";
		labels[i++] = "User ID";
		labels[i++] = "Time";
		labels[i++] = "Request";
		labels[i++] = "Status Code";
		labels[i++] = "Size";
		if (columnCount > 7)
		{
			if (columnCount > 9)
				labels[i++] = "Requested Domain";
			labels[i++] = "Referer";
			labels[i++] = "User Agent";
		}
		while (i<columnCount)
			labels[i++] = "";
		return labels;
	}
	
   }
