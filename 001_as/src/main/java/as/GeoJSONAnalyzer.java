/*
 * Computes the bounding box of every coordinate position in a GeoJSON object and exposes its
 * center and its width and height in degrees. analyze requires a "features" member and walks each
 * feature's geometry, recursing into "geometries" collections and nested coordinate arrays. It
 * collects one Position per innermost pair and then sets the four min/max fields. The getters read
 * those fields, so they return 0 until analyze succeeds. analyzeLocationMap works on its own,
 * filling the id and property flags from the first feature only.
 */
package as;

import ds.QueryException;
import ds.StringArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJSONAnalyzer
{

   private static final String MISSING_FEATURES_ELEMENT = 
      "Error: GeoJSON map is not valid. It's missing the features element.";

   private JSONObject fGeoJSON;
   /**
    * Written only by getRect: longitude bounds come from each Position's x (first coordinate),
    * latitude bounds from y (second).
    */
   private double fMinLongitude;
   private double fMaxLongitude;
   private double fMinLatitude;
   private double fMaxLatitude;
   private boolean fHasId;
   private boolean fHasProperties;
   private StringArray fProperties;

   public GeoJSONAnalyzer(JSONObject geoJSON)
   {
      fGeoJSON = geoJSON;
   }

   public void analyze() throws QueryException, JSONException
   {
      ArrayList<Position> list = new ArrayList<Position>();
      validateFeatures();
      // A "features" value that is not an array makes getJSONArray throw JSONException.
      flatten(fGeoJSON.getJSONArray("features"), list);
      if (list.size() == 0)
         throw new QueryException("Could not locate any coordinates in GeoJSON map", null);
      getRect(list);
   }

   public void analyzeLocationMap() throws QueryException
   {
      // We are only looking for the id and the first feature's properties.
      try 
      {
         // Any JSONException is wrapped in QueryException, including a missing "features" member
         // or a first element that is not an object. An empty array leaves every flag false and
         // fProperties null.
         JSONArray features = fGeoJSON.getJSONArray("features");
         if (features.length() == 0)
            return;
         JSONObject feature = features.getJSONObject(0);
         fHasId = feature.has("id");
         fHasProperties = feature.has("properties");
         if (fHasProperties)
         {
            JSONObject properties = feature.getJSONObject("properties");
            // Names are sorted, so their order does not depend on how the JSON object stores its
            // keys.
            fProperties = new StringArray(JSONObject.getNames(properties));
            fProperties.sort();
         }
      } 
      catch (JSONException e) 
      {
         throw new QueryException(e);
      }
   }

   public void validateFeatures() throws QueryException
   {
      if (!fGeoJSON.has("features"))
         throw new QueryException(MISSING_FEATURES_ELEMENT, null);
   }

   public double getOriginLongitude()
   {
      // Midpoint of the bounds, e.g. min -10 and max 30 give 10.
      return (fMinLongitude + fMaxLongitude) / 2.0;
   }

   public double getOriginLatitude()
   {
      return (fMinLatitude + fMaxLatitude) / 2.0;
   }

   public double getDegreesWidth()
   {
      // Width of the bounds, e.g. -10 to 30 gives 40.
      return Math.abs(fMaxLongitude - fMinLongitude);
   }

   public double getDegreesHeight()
   {
      return Math.abs(fMaxLatitude - fMinLatitude);
   }

   public boolean getHasId()
   {
      return fHasId;
   }

   public boolean getHasProperties()
   {
      return fHasProperties;
   }

   public StringArray getProperties()
   {
      return fProperties;
   }

   private void getRect(ArrayList<Position> list)
   {
      double minX = 0;
      double maxX = 0;
      double minY = 0;
      double maxY = 0;
      for (int i = 0; i < list.size(); i++)
      {
         Position p = list.get(i);
         // The first position seeds both min and max so the zero starting values never take part;
         // points (5,1) and (8,3) give minX 5, not 0.
         if (i == 0)
            minX = maxX = p.x;
         else
         {
            if (p.x < minX)
               minX = p.x;
            if (p.x > maxX)
               maxX = p.x;
         }
         if (i == 0)
            minY = maxY = p.y;
         else
         {
            if (p.y < minY)
               minY = p.y;
            if (p.y > maxY)
               maxY = p.y;
         }
      }
      fMinLongitude = minX;
      fMaxLongitude = maxX;
      fMinLatitude = minY;
      fMaxLatitude = maxY;
   }

   private void flatten(JSONArray features, ArrayList<Position> list) throws JSONException, QueryException
   {
      for (int i = 0; i < features.length(); i++)
      {
         JSONObject feature = features.getJSONObject(i);
         // Features without a geometry, or with a null geometry, add no positions.
         if (!feature.has("geometry") || feature.isNull("geometry"))
            continue;
         JSONObject geometry = feature.getJSONObject("geometry");
         flattenGeometry(geometry, list);
      }
   }

   private void flattenGeometry(JSONObject geometry, ArrayList<Position> list) throws JSONException
   {
      // When both keys are present, "coordinates" wins and "geometries" is ignored.
      if (geometry.has("coordinates"))
      {
         flattenCoordinates(geometry.getJSONArray("coordinates"), list);
      }
      else if (geometry.has("geometries"))
      {
         // Recurse for geometry collection.
         JSONArray geometryCollection = geometry.getJSONArray("geometries");
         for (int i = 0; i < geometryCollection.length(); i++)
         {
            JSONObject g = geometryCollection.getJSONObject(i);
            flattenGeometry(g, list);
         }
      }
   }

   private void flattenCoordinates(JSONArray array, ArrayList<Position> list) throws JSONException
   {
      for (int i = 0; i < array.length(); i++)
      {
         Object object = array.get(i);
         // A number in slot 0 marks the array as a single position; only slots 0 and 1 are read,
         // further values are ignored, and break stops the scan. A Polygon [[[0,0],[1,0],[1,1]]]
         // recurses twice and yields three positions. A one-number array makes getDouble(1) throw
         // JSONException.
         if (object instanceof JSONArray)
            flattenCoordinates((JSONArray)object, list);
         else if (object instanceof Number && i == 0)
         {
            Position p = new Position();
            p.x = array.getDouble(0);
            p.y = array.getDouble(1);
            list.add(p);
            break;
         }
      }
   }

   /**
    * Holds one coordinate pair: x is the first array value and y the second.
    */
   private class Position
   {
      double x;
      double y;
   }

}
