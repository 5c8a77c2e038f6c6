/*
 * Reads delimited rows as string arrays through opencsv's CSVReader, from either a stored file id
 * or a given input stream. The CSVReader is opened on the first readLine and dropped by close.
 */
package as;

import au.com.bytecode.opencsv.CSVReader;

import ds.DBFileInputStream;
import ds.IConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class to read lines from a file that are CSV-formatted.
 */
public class CSVFileReader
   implements IConstants 
   {
   private String fFileId;
   private InputStream fIS;
   private String fEncoding;
   private char fDelimiter;
   /**
    * Quote character passed to CSVReader; '\0' when fields are not enclosed in quotes.
    */
   private char fQuote;
   private CSVReader fReader;
   
   public CSVFileReader(String fileId, String encoding, String delimiter, boolean enclosedByQuotes) 
      {
      fFileId = fileId;
      setEncodingEtc(encoding, delimiter, enclosedByQuotes);
      }
   
   public CSVFileReader(InputStream is, String encoding, String delimiter, boolean enclosedByQuotes) 
      {
      fIS = is;
      setEncodingEtc(encoding, delimiter, enclosedByQuotes);
      }
   
   private void setEncodingEtc(String encoding, String delimiter, boolean enclosedByQuotes) 
      {
      fEncoding = encoding;
      // Only the first character of the delimiter string is used; an empty string makes charAt
      // throw.
      fDelimiter = delimiter.charAt(0);
      fQuote = enclosedByQuotes ? '"' : '\0';
      }

   public String[] readLine() 
      throws IOException 
      {
      if (fReader == null)
         open();
      // readNext returns null once the input is exhausted, which callers use to stop reading.
      return fReader.readNext();
      }

   public void close() 
      throws IOException 
      {
      if (fReader != null)
         fReader.close();
      // Clearing fReader means a later readLine calls open again.
      fReader = null;
      }
   
   private void open() 
      throws IOException 
      {
      InputStreamReader reader;
      // Only the file-id constructor sets fFileId, so its presence selects the source.
      if (fFileId != null)
         reader = new InputStreamReader(new DBFileInputStream(fFileId, isUTF8()), fEncoding);
      else
         reader = new InputStreamReader(fIS, fEncoding);
      fReader = new CSVReader(reader, fDelimiter, fQuote);
      }

   private boolean isUTF8() 
      {
      return (fEncoding != null && fEncoding.equals("UTF-8"));
      }

   }
