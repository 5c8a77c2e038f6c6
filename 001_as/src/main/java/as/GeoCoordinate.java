package as;

import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.Join;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowMap;
import ds.RowSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.lang.ref.SoftReference;

public class GeoCoordinate implements IAppConstants, IConstants
{

   public static final String DS_LATITUDE_ = "ds_latitude_";
   public static final String DS_LONGITUDE_ = "ds_longitude_";
   public static final String DS_COUNTRY_NAME_ = "ds_country_name_";
   public static final String DS_COUNTRY_ISO_3166_A3_ = "ds_country_iso_3166_a3_";
   public static final String DS_STATE_NAME_ = "ds_state_name_";
   public static final String DS_STATE_FIPS_ = "ds_state_fips_";
   public static final String DS_COUNTY_NAME_ = "ds_county_name_";
   public static final String DS_COUNTY_FIPS_ = "ds_county_fips_";

   public static final int ZIP_SIZE = 5;
   public static final int COUNTY_FIPS_3_SIZE = 3;
   public static final int COUNTY_FIPS_5_SIZE = 5;
   /**
    * Soft reference so the county index can be reclaimed under memory pressure and rebuilt on the
    * next call.
    */
   private static SoftReference<GeoCounties> fCounties;

   /**
    * Process a map chart using geo coordinates.
    * 
    * @param view
    *           The view.
    * @param rowset
    *           The rows.
    * @param pivotColumns
    *           The pivot columns.
    * @throws DataServerException
    *            If an error occurs.
    */
   public void processMapChart(View view, RowSet rowset, PivotQueryColumnArray pivotColumns) throws DataServerException
   {
      IRow map = view.getChartMap();
      String locationType = map.getValue("location_type");
      String location1Field = findFieldName(pivotColumns, map.getValue("location1_field"));
      String location2Field = findFieldName(pivotColumns, map.getValue("location2_field"));
      // Without a mapped first location column, the rowset is left untouched.
      if (location1Field == null)
         return;
      // Latitude and longitude fields are added for every location type, including unknown ones
      // and the early returns below. Rows that match nothing therefore keep these fields unset.
      addGeoFields(rowset);
      // Add geo coordinates.
      if (locationType.equals("coordinates"))
      {
         if (location2Field == null)
            return;
         processCoordinates(rowset, location1Field, location2Field);
      }
      else
      {
         // Add additional geo fields.
         if (locationType.equals("country"))
         {
            addGeoCountryFields(rowset);
            processCountry(rowset, location1Field);
         }
         else if (locationType.equals("country_fips_code"))
         {
            addGeoCountryFields(rowset);
            processCountryFIPS(rowset, location1Field);
         }
         else if (locationType.equals("us_county_code"))
         {
            addGeoStateFields(rowset);
            addGeoCountyFields(rowset);
            processCountyCode(rowset, location1Field);
         }
         else if (locationType.equals("us_county"))
         {
            if (location2Field == null)
               return;
            addGeoStateFields(rowset);
            addGeoCountyFields(rowset);
            processCounty(rowset, location1Field, location2Field);
         }
         else if (locationType.equals("us_state"))
         {
            addGeoStateFields(rowset);
            processState(rowset, location1Field);
         }
         else if (locationType.equals("us_zip"))
         {
            // ZIP codes only get coordinates; no extra name or code fields are added.
            processZip(rowset, location1Field);
         }
      }
   }

   /**
    * Process geo coordinates as a direct inline join.
    * 
    * @param rowset
    *           The rows.
    * @param location1Field
    *           The geo field.
    * @param location2Field
    *           The geo field.
    * @throws QueryException
    *            If an error occurs.
    */
   private void processCoordinates(RowSet rowset, String location1Field, String location2Field) throws QueryException
   {
      for (IRow row : rowset)
      {
         // Disable field validation.
         ((Row)row).setFieldNameValidation(false);
         String lat = row.getValue(location1Field);
         String lon = row.getValue(location2Field);
         String latitude = lat == null ? null : lat.trim();
         String longitude = lon == null ? null : lon.trim();
         // Set latitude and longitude.
         row.setValue(DS_LATITUDE_, normalize(latitude));
         row.setValue(DS_LONGITUDE_, normalize(longitude));
      }
   }

   /**
    * Process countries as a direct inline join.
    * 
    * @param rowset
    *           The rows.
    * @param location1Field
    *           The geo field.
    * @throws QueryException
    *            If an error occurs.
    */
   private void processCountry(RowSet rowset, String location1Field) throws QueryException
   {
      // Load countries index.
      RowSet countries = loadTable("as_country");
      // Every column searched below gets a row map first, including ds_id for the alias step.
      countries.addRowMap("ds_id");
      countries.addRowMap("name");
      countries.addRowMap("iso_3166_a2");
      countries.addRowMap("iso_3166_a3");
      countries.addRowMap("iso_3166_numeric");
      RowSet countryAlias = loadTable("as_country_alias");
      countryAlias.addRowMap("name_alias");
      // Match order is name, ISO alpha-2, ISO alpha-3, ISO numeric, then alias. An alias row's
      // "country" value is looked up as the country's ds_id. The first match wins, and unmatched
      // rows keep blank geo fields.
      for (int i = 0; i < rowset.size(); i++)
      {
         Row l = (Row)rowset.getRow(i);
         // Disable field validation.
         l.setFieldNameValidation(false);
         String value = l.getValue(location1Field);
         // Find in name, iso code, or country alias.
         Row r = (Row)countries.findRow("name", value);
         if (r == null)
            r = (Row)countries.findRow("iso_3166_a2", value);
         if (r == null)
            r = (Row)countries.findRow("iso_3166_a3", value);
         if (r == null)
            r = (Row)countries.findRow("iso_3166_numeric", value);
         if (r == null)
         {
            IRow r2 = countryAlias.findRow("name_alias", value);
            if (r2 != null)
            {
               String countryId = r2.getValue("country");
               r = (Row)countries.findRow("ds_id", countryId);
            }
         }
         if (r != null)
         {
            // Add coordinates.
            copyCountryFields(l, r);
         }
      }
   }

   /**
    * Copy coordinates from a country.
    * 
    * @param l
    *           The left row.
    * @param r
    *           The right row.
    */
   private void copyCountryFields(Row l, Row r) throws QueryException
   {
      l.setValue(DS_COUNTRY_NAME_, r.getValue("name"));
      l.setValue(DS_COUNTRY_ISO_3166_A3_, r.getValue("iso_3166_a3"));
      l.setValue(DS_LATITUDE_, r.getValue("centroid_latitude"));
      l.setValue(DS_LONGITUDE_, r.getValue("centroid_longitude"));
   }

   /**
    * Process countries as a direct inline join.
    * 
    * @param rowset
    *           The rows.
    * @param location1Field
    *           The geo field.
    * @throws QueryException
    *            If an error occurs.
    */
   private void processCountryFIPS(RowSet rowset, String location1Field) throws QueryException
   {
      // Load countries index.
      RowSet countries = loadTable("as_country");
      countries.addRowMap("fips");
      for (int i = 0; i < rowset.size(); i++)
      {
         Row l = (Row)rowset.getRow(i);
         // Disable field validation.
         l.setFieldNameValidation(false);
         String value = l.getValue(location1Field);
         // Find by FIPS code.
         Row r = (Row)countries.findRow("fips", value);
         if (r != null)
         {
            // Add coordinates.
            copyCountryFields(l, r);
         }
      }
   }

   /**
    * Return the U.S. counties.
    * 
    * @return GeoCounties
    */
   private synchronized static GeoCounties getCounties() throws QueryException
   {
      GeoCounties gc = fCounties == null ? null : fCounties.get();
      if (gc != null)
         return gc;
      gc = new GeoCounties();
      fCounties = new SoftReference<GeoCounties>(gc);
      return gc;
   }

   /**
    * Process states as a direct inline join.
    * 
    * @param rowset
    *           The rows.
    * @param location1Field
    *           The geo field.
    * @throws QueryException
    *            If an error occurs.
    */
   private void processState(RowSet rowset, String location1Field) throws QueryException
   {
      // Load states index.
      RowSet states = loadStatesIndexed();
      for (int i = 0; i < rowset.size(); i++)
      {
         Row l = (Row)rowset.getRow(i);
         // Disable field validation.
         l.setFieldNameValidation(false);
         String value = l.getValue(location1Field);
         // Find in name, abbreviation, or FIPS code.
         Row r = lookupState(states, value);
         if (r != null)
         {
            // Add coordinates.
            l.setValue(DS_STATE_NAME_, r.getValue("name"));
            l.setValue(DS_STATE_FIPS_, r.getValue("fips"));
            l.setValue(DS_LATITUDE_, r.getValue("centroid_latitude"));
            l.setValue(DS_LONGITUDE_, r.getValue("centroid_longitude"));
         }
      }
   }

   /**
    * Process county code as a direct inline join.
    * 
    * @param rowset
    *           The rows.
    * @param location1Field
    *           The geo field.
    * @throws QueryException
    *            If an error occurs.
    */
   private void processCountyCode(RowSet rowset, String location1Field) throws QueryException
   {
      // Load counties index.
      GeoCounties geoCounties = getCounties();
      RowSet counties = geoCounties.getRowSet();
      counties.addRowMap("fips");
      for (int i = 0; i < rowset.size(); i++)
      {
         Row l = (Row)rowset.getRow(i);
         // Disable field validation.
         l.setFieldNameValidation(false);
         String value = l.getValue(location1Field);
         // Find by right-justified FIPS code.
         Row r = (Row)counties.findRow("fips", StringUtil.lpad(value, '0', COUNTY_FIPS_5_SIZE));
         if (r != null)
         {
            // Add geo fields.
            l.setValue(DS_STATE_NAME_, r.getValue("state.name"));
            l.setValue(DS_STATE_FIPS_, r.getValue("state.fips"));
            l.setValue(DS_COUNTY_NAME_, r.getValue("name"));
            l.setValue(DS_COUNTY_FIPS_, r.getValue("fips"));
            l.setValue(DS_LATITUDE_, r.getValue("centroid_latitude"));
            l.setValue(DS_LONGITUDE_, r.getValue("centroid_longitude"));
         }
      }
   }

   /**
    * Process counties as a direct inline join.
    * 
    * @param rowset
    *           The rows.
    * @param location1Field
    *           The geo field.
    * @param location2Field
    *           The geo field.
    * @throws QueryException
    *            If an error occurs.
    */
   private void processCounty(RowSet rowset, String location1Field, String location2Field) throws QueryException
   {
      // Load states index.
      RowSet states = loadStatesIndexed();
      // Load counties index.
      GeoCounties counties = getCounties();
      // County lookup tries each key in turn and stops at the first hit. The key is the state
      // row's unique id followed by: the normalized name, the name without " city", the name
      // without any spaces, the camel-case slice, and finally the county text left-padded as a
      // 3-digit FIPS code ("1" becomes "001").
      for (int i = 0; i < rowset.size(); i++)
      {
         Row l = (Row)rowset.getRow(i);
         // Disable field validation.
         l.setFieldNameValidation(false);
         String state = l.getValue(location1Field);
         String countyName = l.getValue(location2Field);
         // Rows with a null state or county keep blank geo fields.
         if (state == null || countyName == null)
            continue;
         // Look up the state row.
         Row r = lookupState(states, state);
         if (r == null)
            continue;
         // Look up the county row.
         String normalizedName = normalizeCountyName(countyName);
         String stateAndCountyKey = r.getUniqueId() + normalizedName;
         RowMap map = counties.getMap();
         Row r2 = (Row)map.get(stateAndCountyKey);
         if (r2 == null)
         {
            stateAndCountyKey = r.getUniqueId() + normalizedName.replace(" city", "");
            r2 = (Row)map.get(stateAndCountyKey);
         }
         if (r2 == null)
         {
            stateAndCountyKey = r.getUniqueId() + normalizedName.replace(" ", "");
            r2 = (Row)map.get(stateAndCountyKey);
         }
         if (r2 == null)
         {
            // Look for camel-case name.
            int index = countyName.toLowerCase().indexOf(normalizedName);
            if (index >= 0)
            {
               String n = countyName.substring(index, index + normalizedName.length());
               n = StringUtil.addSpacesInCamelCase(n);
               stateAndCountyKey = r.getUniqueId() + n;
               r2 = (Row)map.get(stateAndCountyKey);
            }
         }
         if (r2 == null)
         {
            // Look up a right-justified county FIPS code.
            stateAndCountyKey = r.getUniqueId() + StringUtil.lpad(countyName, '0', COUNTY_FIPS_3_SIZE);
            RowMap mapFips = counties.getMapFips();
            r2 = (Row)mapFips.get(stateAndCountyKey);
         }
         if (r2 != null)
         {
            // Add geo fields.
            l.setValue(DS_STATE_NAME_, r.getValue("name"));
            l.setValue(DS_STATE_FIPS_, r.getValue("fips"));
            l.setValue(DS_COUNTY_NAME_, r2.getValue("name"));
            l.setValue(DS_COUNTY_FIPS_, r2.getValue("fips"));
            l.setValue(DS_LATITUDE_, r2.getValue("centroid_latitude"));
            l.setValue(DS_LONGITUDE_, r2.getValue("centroid_longitude"));
         }
      }
   }

   /**
    * Process U.S. ZIP codes as a direct inline join.
    * 
    * @param rowset
    *           The rows.
    * @param location1Field
    *           The geo field.
    * @throws DataServerException
    *            If an error occurs.
    */
   private void processZip(RowSet rowset, String location1Field) throws DataServerException
   {
      // The join left-pads ZIP values to five digits, so "2134" matches "02134". Being a left
      // join, it keeps rows without a match.
      Join join = new Join(rowset);
      // Join on ZIP code.
      join.setLPad(ZIP_SIZE);
      TableDescriptor zip = DataServer.getSystemTableDescriptor("as_zip");
      join.leftJoin(location1Field, zip, "code", new String[] { "centroid_latitude", "centroid_longitude" }, new String[] {
         DS_LATITUDE_, DS_LONGITUDE_ });
   }

   /**
    * Load the U.S. states, indexed by name, abbreviation, and FIPS code.
    * 
    * @return RowSet
    */
   private RowSet loadStatesIndexed() throws QueryException
   {
      RowSet states = loadTable("as_state");
      states.addRowMap("name");
      states.addRowMap("abbreviation");
      states.addRowMap("fips");
      return states;
   }

   /**
    * Find the field of the column with the given full name.
    * 
    * @param pivotColumns
    *           The pivot columns.
    * @param fullName
    *           The column's full name.
    * @return String
    */
   private String findFieldName(PivotQueryColumnArray pivotColumns, String fullName)
   {
      // An empty name yields null, which makes processMapChart stop early. The first column with
      // an equal name wins.
      if (StringUtil.empty(fullName))
         return null;
      for (PivotColumn column : pivotColumns)
      {
         if (column.getName().equals(fullName))
            return column.getField();
      }
      return null;
   }

   /**
    * Normalize a GPS coordinate.
    * 
    * @param value
    *           The coordinate value.
    * @return String
    */
   private String normalize(String value)
   {
      if (StringUtil.empty(value))
         return "";
      String prefix = value.substring(0, 1).toUpperCase();
      if (value.contains(" ") || "NSEW".contains(prefix))
      {
         boolean negative = "-SW".contains(prefix);
         if ("-+NSEW".contains(prefix))
            value = value.substring(1).trim();
         if (value.contains(" "))
         {
            String[] arr = value.split(" ");
            if (arr.length == 2)
            {
               return normalizeGPS(arr, negative);
            }
            else if (arr.length == 3)
            {
               return normalizeDMS(arr, negative);
            }
            return "";
         }
         else
            return (negative ? "-" : "") + value;
      }
      // Check for a numeric value.
      try
      {
         Double.parseDouble(value);
         return value;
      }
      catch (NumberFormatException e)
      {
         return "";
      }
   }

   /**
    * Normalize a GPS coordinate with degrees, minutes, seconds.
    * 
    * @param arr
    *           The numeric coordinate components.
    * @param negative
    *           Whether to negate the value.
    */
   private String normalizeDMS(String[] arr, boolean negative)
   {
      try
      {
         // All three parts must be integers, so fractional seconds give "". The sign is applied by
         // the caller's flag, so the degrees are expected unsigned.
         double degrees = Integer.parseInt(arr[0]);
         double minutes = Integer.parseInt(arr[1]);
         double seconds = Integer.parseInt(arr[2]);
         double value = degrees + minutes / 60d + seconds / 3600d;
         return (negative ? "-" : "") + String.valueOf(value);
      }
      catch (NumberFormatException e)
      {
         return "";
      }
   }

   /**
    * Normalize a GPS coordinate with degrees, minutes.
    * 
    * @param arr
    *           The numeric coordinate components.
    * @param negative
    *           Whether to negate the value.
    */
   private String normalizeGPS(String[] arr, boolean negative)
   {
      try
      {
         // Minutes may be fractional, but degrees must be an integer.
         double degrees = Integer.parseInt(arr[0]);
         double minutes = Double.parseDouble(arr[1]);
         double value = degrees + minutes / 60d;
         return (negative ? "-" : "") + String.valueOf(value);
      }
      catch (NumberFormatException e)
      {
         return "";
      }
   }

   /**
    * Load a table.
    * 
    * @param tableName
    *           The table name.
    * @return RowSet
    */
   private RowSet loadTable(String tableName) throws QueryException
   {
      // The query is closed on every path, including when query() throws.
      Query query = new Query(tableName);
      try
      {
         query.query();
         return query.getRowSet();
      }
      finally
      {
         query.close();
      }
   }

   /**
    * Look up the state row.
    * 
    * @param states
    *           The indexed states.
    * @param value
    *           The state value.
    * @return Row
    */
   private Row lookupState(RowSet states, String value) throws QueryException
   {
      // Tries name, then abbreviation, then FIPS padded to two digits, so "6" matches "06".
      if (value == null)
         return null;
      Row r = (Row)states.findRow("name", value);
      if (r == null)
         r = (Row)states.findRow("abbreviation", value);
      if (r == null)
      {
         // Look up a right-justified state FIPS code.
         r = (Row)states.findRow("fips", StringUtil.lpad(value, '0', 2));
      }
      return r;
   }

   /**
    * Add geo fields to a rowset.
    * 
    * @param rowset
    *           The rows.
    */
   private void addGeoFields(RowSet rowset)
   {
      // Fields are typed varchar, so coordinates are stored as text.
      TableDescriptor td = rowset.getTableDescriptor();
      // Add latitude and longitude.
      FieldDescriptor fd = new FieldDescriptor();
      fd.setName(DS_LATITUDE_);
      fd.setType("varchar");
      fd.setTable(td);
      td.addField(fd);
      fd = new FieldDescriptor();
      fd.setName(DS_LONGITUDE_);
      fd.setType("varchar");
      fd.setTable(td);
      td.addField(fd);
   }

   /**
    * Add country fields to a rowset.
    * 
    * @param rowset
    *           The rows.
    */
   private void addGeoCountryFields(RowSet rowset)
   {
      TableDescriptor td = rowset.getTableDescriptor();
      // Add country name and ISO 3166 alpha-3 code.
      FieldDescriptor fd = new FieldDescriptor();
      fd.setName(DS_COUNTRY_NAME_);
      fd.setType("varchar");
      fd.setTable(td);
      td.addField(fd);
      fd = new FieldDescriptor();
      fd.setName(DS_COUNTRY_ISO_3166_A3_);
      fd.setType("varchar");
      fd.setTable(td);
      td.addField(fd);
   }

   /**
    * Add U.S. state fields to a rowset.
    * 
    * @param rowset
    *           The rows.
    */
   private void addGeoStateFields(RowSet rowset)
   {
      TableDescriptor td = rowset.getTableDescriptor();
      // Add state name and FIPS code.
      FieldDescriptor fd = new FieldDescriptor();
      fd.setName(DS_STATE_NAME_);
      fd.setType("varchar");
      fd.setTable(td);
      td.addField(fd);
      fd = new FieldDescriptor();
      fd.setName(DS_STATE_FIPS_);
      fd.setType("varchar");
      fd.setTable(td);
      td.addField(fd);
   }

   /**
    * Add U.S. county fields to a rowset.
    * 
    * @param rowset
    *           The rows.
    */
   private void addGeoCountyFields(RowSet rowset)
   {
      TableDescriptor td = rowset.getTableDescriptor();
      // Add county name and FIPS code.
      FieldDescriptor fd = new FieldDescriptor();
      fd.setName(DS_COUNTY_NAME_);
      fd.setType("varchar");
      fd.setTable(td);
      td.addField(fd);
      fd = new FieldDescriptor();
      fd.setName(DS_COUNTY_FIPS_);
      fd.setType("varchar");
      fd.setTable(td);
      td.addField(fd);
   }

   /**
    * Convert a U.S. county name to lower-case and remove common county suffixes.
    * 
    * @param countyName
    *           The county name.
    * @return String
    */
   private String normalizeCountyName(String countyName)
   {
      // Example: "St. Mary Parish, LA" becomes "st. mary". Text after a comma or slash is dropped
      // only when that character is not first. "county" is removed without a leading space, and
      // trim() cleans up what remains.
      if (StringUtil.empty(countyName))
         return "";
      int index = countyName.indexOf(",");
      if (index > 0)
         countyName = countyName.substring(0, index);
      // Keep only the part before a slash.
      index = countyName.indexOf("/");
      if (index > 0)
         countyName = countyName.substring(0, index);
      countyName = countyName.toLowerCase();
      countyName = countyName.replace("county", "");
      countyName = countyName.replace(" borough", "");
      countyName = countyName.replace("census area", "");
      countyName = countyName.replace("parish", "");
      countyName = countyName.replace("municipio", "");
      countyName = countyName.trim();
      return countyName;
   }

}
