/*
 * Supplies GeoJSON map data, either from bundled resources picked by name from a fixed list or
 * from an uploaded file stored in the database, which is parsed and has its features checked
 * before it is returned. A rejected upload can optionally be deleted.
 */
package as;

import ds.DBFile;
import ds.DBFileInputStream;
import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.QueryException;
import ds.StringUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides geometric JSON data for creating maps.
 */

public class MapData
	implements IConstants, IAppConstants
{
	private static final String RESOURCE_LOCATION = "/as/resources/";
	private static final String VALID_NAMES = "us_counties,us_states,world_countries,colors";
	private static final String FILE_NOT_IN_JSON_FORMAT = "Error: the map file is not a valid GeoJSON file. The map file must be in GeoJSON format.";
	

	public JSONObject getMapJSONData(String name)
		throws JSONException, DataServerException
	{
		// The name is checked against VALID_NAMES before it becomes part of the path, so us_states
		// reads /as/resources/us_states.json and any other name is refused.
		validateName(name);
		String fileName = name + ".json";
		JSONObject jsonData = new JSONObject(DataServer.readResource(RESOURCE_LOCATION + fileName));
		return jsonData;
	}

	public JSONObject getCustomMapJSONData(String fileId, boolean cleanup)
		throws QueryException, IOException
	{
		DBFileInputStream dbf = new DBFileInputStream(fileId);
		String data = StringUtil.streamToString(dbf);
		try
		{
			JSONObject json = new JSONObject(data);
			new GeoJSONAnalyzer(json).validateFeatures();
			return json;
		}
		catch (QueryException e)
		{
			// When cleanup is set the rejected upload is deleted, then the same exception
			// propagates.
			if (cleanup)
			{
				DBFile.cleanupDbFile(fileId, true);
			}
			throw e;
		}
		catch (JSONException e)
		{
			if (cleanup)
			{
				DBFile.cleanupDbFile(fileId, true);
			}
			// Malformed JSON is reported with the GeoJSON format message instead of the parser's
			// own message.
			throw new QueryException(FILE_NOT_IN_JSON_FORMAT, null);
		}
	}

	private void validateName(String name)
		throws QueryException
	{
		// Each comma-separated entry is compared exactly, so case must match.
		for (String validName : StringUtil.splitCSV(VALID_NAMES))
		{
			if (validName.equals(name))
			{
				return;
			}
		}
		throw new QueryException("invalid map data resource name");
	}
}
