/*
 * Gathers the six content block settings from one of three sources: HTTP request parameters, a
 * view row, or a JSON string. It writes them back to a view row or a JSON string. Booleans travel
 * in JSON as the strings "true" and "false" and are read back through StringUtil.checkTrue, so
 * fromJSONString reads what toJSONString writes. Blank width and height are turned into null on
 * every write, and validateContentBlockParameters rejects options that lack a name, width or
 * height.
 */
package as;

import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to manage the parameters used to generate a view as a content block. 
 * It is used to transfer content block parameters to various classes that deal with publishing views.
 */

public class ContentBlockPublishingOptions implements IConstants, IAppConstants
{
	/**
	 * Whether the view is to be published as a content block; false unless a source sets it.
	 */
	private boolean fPublishContentBlock;	
	/**
	 * Data source for the published block; a blank request value becomes null.
	 */
	private String fPublishContentBlockDataSource;
	private String fContentBlockName;
	/**
	 * Width and height are kept as the strings received and are never parsed to numbers here.
	 */
	private String fContentBlockWidth;
	private String fContentBlockHeight;
	/**
	 * True when the block should size its width automatically; it is also inferred from a zero
	 * width in JSON that lacks the flag.
	 */
	private boolean fContentBlockAutoWidth;
	
	public ContentBlockPublishingOptions(HttpServletRequest inRequest)
	{
		setPublishContentBlock(StringUtil.checkTrue(inRequest.getParameter("publish_content_block")));
		// Only the data source is normalized to null here; name, width and height keep whatever
		// the request gives, including null for an absent parameter.
		setPublishContentBlockDataSource(StringUtil.emptyToNull(inRequest.getParameter("publish_content_block_data_source")));
		setContentBlockName(inRequest.getParameter("content_block_name"));
		setContentBlockWidth(inRequest.getParameter("content_block_width"));
		setContentBlockHeight(inRequest.getParameter("content_block_height"));
		setContentBlockAutoWidth(StringUtil.checkTrue(inRequest.getParameter("content_block_auto_width")));
	}
	
	public ContentBlockPublishingOptions(IRow inViewRow) throws QueryException
	{
		setPublishContentBlock(inViewRow.getBooleanValue("publish_content_block"));
		setPublishContentBlockDataSource(inViewRow.getValue("publish_content_block_data_source"));
		setContentBlockName(inViewRow.getValue("content_block_name"));
		setContentBlockWidth(inViewRow.getValue("content_block_width"));
		setContentBlockHeight(inViewRow.getValue("content_block_height"));
		setContentBlockAutoWidth(inViewRow.getBooleanValue("content_block_auto_width"));
	}

	/**
	 * Used only by fromJSONString, which starts from the defaults: false flags and null strings.
	 */
	private ContentBlockPublishingOptions() 
	{
		
	}
	
	public static ContentBlockPublishingOptions fromJSONString(String inJSON) throws JSONException
	{
		ContentBlockPublishingOptions cbpo = new ContentBlockPublishingOptions();
		JSONObject json = new JSONObject(inJSON);
		
		// Each key is optional; an absent key leaves the field at its default.
		if (json.has("publish_content_block"))
		{
			cbpo.setPublishContentBlock(StringUtil.checkTrue(json.getString("publish_content_block")));
		}
		
		if (json.has("publish_content_block_data_source"))
		{
			cbpo.setPublishContentBlockDataSource(json.getString("publish_content_block_data_source"));
		}
		
		if (json.has("content_block_name"))
		{
			cbpo.setContentBlockName(json.getString("content_block_name"));
		}
		
		if (json.has("content_block_width"))
		{
			cbpo.setContentBlockWidth(json.getString("content_block_width"));
		}
		
		if (json.has("content_block_height"))
		{
			cbpo.setContentBlockHeight(json.getString("content_block_height"));
		}
		
		if (json.has("content_block_auto_width"))
		{
			cbpo.setContentBlockAutoWidth(StringUtil.checkTrue(json.getString("content_block_auto_width")));
		}
		else
		{
			// if no auto width parameter, check if width is zero
			
			if (StringUtil.nullToBlank(cbpo.getContentBlockWidth()).equals("0"))
			{
				// Example: {"content_block_width":"0"} with no auto width key yields width "0" and
				// auto width true.
				cbpo.setContentBlockAutoWidth(true);
			}
		}
		
		return cbpo;
	}
	
	public void copyToRow(IRow inViewRow) throws QueryException
	{
		inViewRow.setBooleanValue("publish_content_block", isPublishContentBlock());
		inViewRow.setValue("publish_content_block_data_source", getPublishContentBlockDataSource());
		inViewRow.setValue("content_block_name", getContentBlockName());
		// emptyToNull stores a blank width or height as null rather than as empty text.
		inViewRow.setValue("content_block_width", StringUtil.emptyToNull(getContentBlockWidth()));
		inViewRow.setValue("content_block_height", StringUtil.emptyToNull(getContentBlockHeight()));
		inViewRow.setBooleanValue("content_block_auto_width", isContentBlockAutoWidth());
	}
	
	public String toJSONString() throws JSONException
	{
		JSONObject json = new JSONObject();
	
		// Flags are written as strings to match fromJSONString, which reads them with getString
		// and checkTrue.
		json.put("publish_content_block", isPublishContentBlock() ? "true" : "false");
		json.put("publish_content_block_data_source", getPublishContentBlockDataSource());
		json.put("content_block_name", getContentBlockName());
		// With org.json, putting null removes the key, so a null or blank width or height, or a
		// null name or data source, is left out of the JSON entirely.
		json.put("content_block_width", StringUtil.emptyToNull(getContentBlockWidth()));
		json.put("content_block_height", StringUtil.emptyToNull(getContentBlockHeight()));
		json.put("content_block_auto_width", isContentBlockAutoWidth() ? "true" : "false");
		
		return json.toString();
	}
	
	/**
	 * Checks that name, width and height of the content block are present.
	 */
	public void validateContentBlockParameters() throws QueryException
	{
		// Checks run in the order name, width, height, so only the first missing value is
		// reported.
		if (StringUtil.empty(fContentBlockName))
		{
			throw new QueryException("Content block name is missing in request", null); 
		}
		
		if (StringUtil.empty(fContentBlockWidth))
		{
			throw new QueryException("Width is missing in request", null);			
		}
		
		if (StringUtil.empty(fContentBlockHeight))
		{
			throw new QueryException("Height is missing in request", null);
		}
	}
	
	public void setPublishContentBlock(boolean publishContentBlock)
	{
		this.fPublishContentBlock = publishContentBlock;
	}
	
	public boolean isPublishContentBlock()
	{
		return fPublishContentBlock;
	}
	
	public void setContentBlockName(String inContentBlockName)
	{
		fContentBlockName = inContentBlockName;
	}
	
	public String getContentBlockName()
	{
		return fContentBlockName;
	}
	
	public void setContentBlockWidth(String inContentBlockWidth)
	{
		fContentBlockWidth = inContentBlockWidth;
	}
	
	public String getContentBlockWidth()
	{
		return fContentBlockWidth;
	}

	public void setContentBlockHeight(String inContentBlockHeight)
	{
		fContentBlockHeight = inContentBlockHeight;
	}
	
	public String getContentBlockHeight()
	{
		return fContentBlockHeight;
	}
	
	public void setPublishContentBlockDataSource(String inPublishContentBlockDataSource)
	{
		fPublishContentBlockDataSource = inPublishContentBlockDataSource;
	}
	
	public String getPublishContentBlockDataSource()
	{
		return fPublishContentBlockDataSource;
	}

	public void setContentBlockAutoWidth(boolean contentBlockAutoWidth)
	{
		this.fContentBlockAutoWidth = contentBlockAutoWidth;
	}

	public boolean isContentBlockAutoWidth()
	{
		return fContentBlockAutoWidth;
	}
}
