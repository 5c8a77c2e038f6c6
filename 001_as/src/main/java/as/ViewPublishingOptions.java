/*
 * Holds the display and drill settings used when a view is published, and moves them between an
 * HTTP request, a database row, a JSON object, an XML element, and per-view or global user
 * preferences. Each constructor fills the same fields through the setters. The String overloads
 * turn text into a flag with StringUtil.checkTrue, and the boolean overloads copy the value
 * directly. toJSON and savePreferences write the fields back out under the same snake_case keys
 * the constructors read. The static getDefaults reads those preferences back for each field of the
 * as_chart_publishing table, falling back from the view's value to the global value to the table
 * default.
 */
package as;

import ds.DOMUtil;
import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IConstants;
import ds.IRow;
import ds.Preference;
import ds.QueryException;
import ds.StringUtil;
import ds.TableDescriptor;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewPublishingOptions implements IAppConstants, IConstants
{
	/**
	 * Prepended to each field name to form a preference key, so hide_legend is stored as
	 * publishing_option_hide_legend. getDefaults builds its keys the same way, which is how it
	 * finds what savePreferences wrote.
	 */
	private static final String PREFERENCE_PUBLISHING_OPTION_PREFIX = "publishing_option_";
	private boolean fHideTitle;
	private boolean fHideSubtitle;
	private boolean fHideHeader;
	private boolean fHideAnimationControls;
	private boolean fHideLegend;
	private boolean fHideMapControls;
	private boolean fHideTimelineControls;
	private boolean fHideExploreButton;
	private boolean fHideFullScreenButton;
	/**
	 * Apart from fLabel, this is the only setting held as text rather than a flag. Constructors
	 * store it as given, and only toJSON and savePreferences pass it through emptyToNull.
	 */
	private String fAnimationAutoplay;
	private boolean fHideRowCount;
	private boolean fFitToWidth;
	private boolean fHideBackgroundAndBorder;
	private boolean fDisallowDrillThrough;
	private boolean fDisallowDrillDown;
	private boolean fDrillDownNewTab;
	private boolean fDrillThroughNewTab;
	/**
	 * Unlike the other flags, getDefaults reports this as "true" when neither a view nor a global
	 * preference is stored, instead of taking the table default.
	 */
	private boolean fOverwrite;
	private String fLabel;

	/**
	 * Leaves every flag false and both strings null; callers fill it through the setters.
	 */
	public ViewPublishingOptions()
	{
	}

	/**
	 * Reads each setting from the request parameter of the same name. A parameter missing from the
	 * request gives null, which the String setters hand to checkTrue, and label then stays null.
	 */
	public ViewPublishingOptions(HttpServletRequest request)
	{
		setHideTitle(request.getParameter("hide_title"));
		setHideSubtitle(request.getParameter("hide_subtitle"));
		setHideHeader(request.getParameter("hide_header"));
		setHideAnimationControls(request.getParameter("hide_animation_controls"));
		setHideLegend(request.getParameter("hide_legend"));
		setHideMapControls(request.getParameter("hide_map_controls"));
		setHideTimelineControls(request.getParameter("hide_timeline_controls"));
		setHideExploreButton(request.getParameter("hide_explore_button"));
		setHideFullScreenButton(request.getParameter("hide_full_screen_button"));
		setAnimationAutoplay(request.getParameter("animation_autoplay"));
		setHideRowCount(request.getParameter("hide_row_count"));
		setFitToWidth(request.getParameter("fit_to_width"));
		setHideBackgroundAndBorder(request.getParameter("hide_background_and_border"));
		setDisallowDrillThrough(request.getParameter("disallow_drill_through"));
		setDisallowDrillDown(request.getParameter("disallow_drill_down"));
		setDrillDownNewTab(request.getParameter("drill_down_new_tab"));
		setDrillThroughNewTab(request.getParameter("drill_through_new_tab"));
		setOverwrite(request.getParameter("overwrite"));
		setLabel(request.getParameter("label"));
	}

	/**
	 * Reads the flags with getBooleanValue, so they go through the boolean setters, while
	 * animation_autoplay and label are read as text. ViewScheduledTask passes its task row here,
	 * so that row supplies these nineteen column names.
	 */
	public ViewPublishingOptions(IRow row) throws QueryException
	{
		setHideTitle(row.getBooleanValue("hide_title"));
		setHideSubtitle(row.getBooleanValue("hide_subtitle"));
		setHideHeader(row.getBooleanValue("hide_header"));
		setHideAnimationControls(row.getBooleanValue("hide_animation_controls"));
		setHideLegend(row.getBooleanValue("hide_legend"));
		setHideMapControls(row.getBooleanValue("hide_map_controls"));
		setHideTimelineControls(row.getBooleanValue("hide_timeline_controls"));
		setHideExploreButton(row.getBooleanValue("hide_explore_button"));
		setHideFullScreenButton(row.getBooleanValue("hide_full_screen_button"));
		setAnimationAutoplay(row.getValue("animation_autoplay"));
		setHideRowCount(row.getBooleanValue("hide_row_count"));
		setFitToWidth(row.getBooleanValue("fit_to_width"));
		setHideBackgroundAndBorder(row.getBooleanValue("hide_background_and_border"));
		setDisallowDrillThrough(row.getBooleanValue("disallow_drill_through"));
		setDisallowDrillDown(row.getBooleanValue("disallow_drill_down"));
		setDrillDownNewTab(row.getBooleanValue("drill_down_new_tab"));
		setDrillThroughNewTab(row.getBooleanValue("drill_through_new_tab"));
		setOverwrite(row.getBooleanValue("overwrite"));
		setLabel(row.getValue("label"));
	}

	/**
	 * Sets only the keys present in the object, so a partial object leaves the other fields false
	 * or null. Each value is fetched with getString and goes through the String setter. label is
	 * the exception: a missing key sets it to an empty string rather than leaving it null.
	 */
	public ViewPublishingOptions(JSONObject json) throws JSONException
	{
		if (json.has("hide_title"))
			setHideTitle(json.getString("hide_title"));

		if (json.has("hide_subtitle"))
			setHideSubtitle(json.getString("hide_subtitle"));

		if (json.has("hide_header"))
			setHideHeader(json.getString("hide_header"));

		if (json.has("hide_animation_controls"))
			setHideAnimationControls(json.getString("hide_animation_controls"));

		if (json.has("hide_legend"))
			setHideLegend(json.getString("hide_legend"));

		if (json.has("hide_map_controls"))
			setHideMapControls(json.getString("hide_map_controls"));

		if (json.has("hide_timeline_controls"))
			setHideTimelineControls(json.getString("hide_timeline_controls"));

		if (json.has("hide_explore_button"))
			setHideExploreButton(json.getString("hide_explore_button"));

		if (json.has("hide_full_screen_button"))
			setHideFullScreenButton(json.getString("hide_full_screen_button"));

		if (json.has("animation_autoplay"))
			setAnimationAutoplay(json.getString("animation_autoplay"));

		if (json.has("hide_row_count"))
			setHideRowCount(json.getString("hide_row_count"));

		if (json.has("fit_to_width"))
			setFitToWidth(json.getString("fit_to_width"));

		if (json.has("hide_background_and_border"))
			setHideBackgroundAndBorder(
					json.getString("hide_background_and_border"));
		
		if (json.has("disallow_drill_through"))
			setDisallowDrillThrough(json.getString("disallow_drill_through"));

		if (json.has("disallow_drill_down"))
			setDisallowDrillDown(json.getString("disallow_drill_down"));

		if (json.has("drill_down_new_tab"))
			setDrillDownNewTab(json.getString("drill_down_new_tab"));

		if (json.has("drill_through_new_tab"))
			setDrillThroughNewTab(json.getString("drill_through_new_tab"));

		if (json.has("overwrite"))
			setOverwrite(json.getString("overwrite"));

		setLabel(json.has("label") ? json.getString("label") : "");
	}

	/**
	 * Scans only the direct element children of node, so text, comments and nested elements are
	 * skipped. Each name matches at most one branch and unknown element names are ignored. A
	 * repeated element overwrites the earlier value, since children are visited in document order.
	 */
	public ViewPublishingOptions(Node node) throws DataServerException
	{
		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);

			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				String nodeName = child.getNodeName();
				String value = DOMUtil.getNodeText(child);

				if (nodeName.equals("hide_title"))
					setHideTitle(value);

				if (nodeName.equals("hide_subtitle"))
					setHideSubtitle(value);

				if (nodeName.equals("hide_header"))
					setHideHeader(value);

				if (nodeName.equals("hide_animation_controls"))
					setHideAnimationControls(value);

				if (nodeName.equals("hide_legend"))
					setHideLegend(value);

				if (nodeName.equals("hide_map_controls"))
					setHideMapControls(value);

				if (nodeName.equals("hide_timeline_controls"))
					setHideTimelineControls(value);

				if (nodeName.equals("hide_explore_button"))
					setHideExploreButton(value);

				if (nodeName.equals("hide_full_screen_button"))
					setHideFullScreenButton(value);

				if (nodeName.equals("animation_autoplay"))
					setAnimationAutoplay(value);

				if (nodeName.equals("hide_row_count"))
					setHideRowCount(value);

				if (nodeName.equals("fit_to_width"))
					setFitToWidth(value);

				if (nodeName.equals("hide_background_and_border"))
					setHideBackgroundAndBorder(value);

				if (nodeName.equals("disallow_drill_through"))
					setDisallowDrillThrough(value);

				if (nodeName.equals("disallow_drill_down"))
					setDisallowDrillDown(value);

				if (nodeName.equals("drill_down_new_tab"))
					setDrillDownNewTab(value);

				if (nodeName.equals("drill_through_new_tab"))
					setDrillThroughNewTab(value);

				if (nodeName.equals("overwrite"))
					setOverwrite(value);

				if (nodeName.equals("label"))
					setLabel(value);
			}
		}
	}

	/**
	 * Writes the flags as JSON booleans, whereas getDefaults writes every value as a string.
	 * org.json's put removes the key when given null, so animation_autoplay is left out when
	 * emptyToNull returns null, and label is left out when it was never set.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("hide_title", fHideTitle);
		json.put("hide_subtitle", fHideSubtitle);
		json.put("hide_header", fHideHeader);
		json.put("hide_animation_controls", fHideAnimationControls);
		json.put("hide_legend", fHideLegend);
		json.put("hide_map_controls", fHideMapControls);
		json.put("hide_timeline_controls", fHideTimelineControls);
		json.put("hide_explore_button", fHideExploreButton);
		json.put("hide_full_screen_button", fHideFullScreenButton);
		json.put("animation_autoplay", StringUtil.emptyToNull(fAnimationAutoplay));
		json.put("hide_row_count", fHideRowCount);
		json.put("fit_to_width", fFitToWidth);
		json.put("hide_background_and_border", fHideBackgroundAndBorder);
		json.put("disallow_drill_through", fDisallowDrillThrough);
		json.put("disallow_drill_down", fDisallowDrillDown);
		json.put("drill_down_new_tab", fDrillDownNewTab);
		json.put("drill_through_new_tab", fDrillThroughNewTab);
		json.put("overwrite", fOverwrite);
		json.put("label", fLabel);
		return json;
	}

	/**
	 * Stores every field as a per-view preference and, except for label, also as the global
	 * default. Flags are saved as the strings "true" or "false", and getDefaults returns them in
	 * that form.
	 */
	public void savePreferences(String viewId) throws DataServerException
	{
		setPreference(viewId, "hide_title", fHideTitle);
		setPreference(viewId, "hide_subtitle", fHideSubtitle);
		setPreference(viewId, "hide_header", fHideHeader);
		setPreference(viewId, "hide_animation_controls", fHideAnimationControls);
		setPreference(viewId, "hide_legend", fHideLegend);
		setPreference(viewId, "hide_map_controls", fHideMapControls);
		setPreference(viewId, "hide_timeline_controls", fHideTimelineControls);
		setPreference(viewId, "hide_explore_button", fHideExploreButton);
		setPreference(viewId, "hide_full_screen_button", fHideFullScreenButton);
		setPreference(viewId, "animation_autoplay", StringUtil.emptyToNull(fAnimationAutoplay));
		setPreference(viewId, "hide_row_count", fHideRowCount);
		setPreference(viewId, "fit_to_width", fFitToWidth);
		setPreference(viewId, "hide_background_and_border", fHideBackgroundAndBorder);
		setPreference(viewId, "disallow_drill_through", fDisallowDrillThrough);
		setPreference(viewId, "disallow_drill_down", fDisallowDrillDown);
		setPreference(viewId, "drill_down_new_tab", fDrillDownNewTab);
		setPreference(viewId, "drill_through_new_tab", fDrillThroughNewTab);
		setPreference(viewId, "overwrite", fOverwrite);
		// Passing false keeps a view's label out of the global defaults. Another view without its
		// own label preference then falls back to the table default instead of inheriting this
		// one.
		setPreference(viewId, "label", fLabel, false);
	}

	/**
	 * Converting with String.valueOf makes the stored value exactly "true" or "false", and the
	 * value is saved as a system value.
	 */
	private void setPreference(String viewId, String fieldName, boolean value) throws DataServerException
	{
		setPreference(viewId, fieldName, String.valueOf(value));
	}

	public void setPreference(String viewId, String fieldName, String value) throws DataServerException
	{
		setPreference(viewId, fieldName, value, true);
	}

	/**
	 * Always writes the view-scoped preference under the as_view type and viewId. When system is
	 * true it also writes the same value as a global preference, which getDefaults reads when a
	 * view has none of its own.
	 */
	public void setPreference(String viewId, String fieldName, String value, boolean system) throws DataServerException
	{
		Preference preference = new Preference();
		preference.setUserPreference("as_view", viewId, PREFERENCE_PUBLISHING_OPTION_PREFIX + fieldName, value);

		// Set the default for if a View does not exist
		if (system)
			preference.setUserPreference(PREFERENCE_PUBLISHING_OPTION_PREFIX + fieldName, value);
	}

	/**
	 * Builds a JSON object of string values, one per field of the as_chart_publishing system
	 * table, so its keys follow that table rather than this class's fields. Each value comes from
	 * the view's own preference if set, otherwise the global preference, otherwise the table
	 * default.
	 */
	public static JSONObject getDefaults(String viewId) throws DataServerException, JSONException
	{
		JSONObject json = new JSONObject();
		TableDescriptor table = DataServer.getSystemTableDescriptor("as_chart_publishing");
		FieldDescriptorArray fields = table.getFieldList();

		for (FieldDescriptor field : fields)
		{
			String value = new Preference().getUserPreference("as_view", viewId, PREFERENCE_PUBLISHING_OPTION_PREFIX + field.getName(), "");

			// A stored empty string counts as absent here, so it falls through to the global
			// value.
			if (StringUtil.empty(value))
				value = new Preference().getUserPreference(PREFERENCE_PUBLISHING_OPTION_PREFIX + field.getName(), "");

			// The else binds to the inner if, so overwrite falls back to "true" and every other
			// field to its table default. For example, hide_legend with no view or global
			// preference yields field.getDefault(), while overwrite yields "true".
			if (StringUtil.empty(value))
				if (field.getName().equals("overwrite"))
					value = "true";
				else
					value = field.getDefault();

			json.put(field.getName(), value);
		}

		return json;
	}

	public void setHideTitle(boolean hideTitle)
	{
		fHideTitle = hideTitle;
	}

	/**
	 * Sets the flag to whatever checkTrue returns, so text it does not accept also clears a flag
	 * that was true. The request, JSON and XML constructors all come through these String
	 * overloads.
	 */
	public void setHideTitle(String hideTitle)
	{
		fHideTitle = StringUtil.checkTrue(hideTitle);
	}

	public boolean isHideTitle()
	{
		return fHideTitle;
	}

	public void setHideSubtitle(boolean hideSubtitle)
	{
		fHideSubtitle = hideSubtitle;
	}

	public void setHideSubtitle(String hideSubtitle)
	{
		fHideSubtitle = StringUtil.checkTrue(hideSubtitle);
	}

	public boolean isHideSubtitle()
	{
		return fHideSubtitle;
	}

	public void setHideHeader(boolean hideHeader)
	{
		fHideHeader = hideHeader;
	}

	public void setHideHeader(String hideHeader)
	{
		fHideHeader = StringUtil.checkTrue(hideHeader);
	}

	public boolean isHideHeader()
	{
		return fHideHeader;
	}

	public void setHideTimelineControls(boolean hideTimelineControls)
	{
		fHideTimelineControls = hideTimelineControls;
	}

	public void setHideTimelineControls(String hideTimelineControls)
	{
		fHideTimelineControls = StringUtil.checkTrue(hideTimelineControls);
	}

	public boolean isHideTimelineControls()
	{
		return fHideTimelineControls;
	}

	public void setHideAnimationControls(boolean hideAnimationControls)
	{
		fHideAnimationControls = hideAnimationControls;
	}

	public void setHideAnimationControls(String hideAnimationControls)
	{
		fHideAnimationControls = StringUtil.checkTrue(hideAnimationControls);
	}

	public boolean isHideAnimationControls()
	{
		return fHideAnimationControls;
	}

	public void setHideLegend(boolean hideLegend)
	{
		fHideLegend = hideLegend;
	}

	public void setHideLegend(String hideLegend)
	{
		fHideLegend = StringUtil.checkTrue(hideLegend);
	}

	public boolean isHideLegend()
	{
		return fHideLegend;
	}

	public void setHideMapControls(boolean hideMapControls)
	{
		fHideMapControls = hideMapControls;
	}

	public void setHideMapControls(String hideMapControls)
	{
		fHideMapControls = StringUtil.checkTrue(hideMapControls);
	}

	public boolean isHideMapControls()
	{
		return fHideMapControls;
	}

	public void setHideExploreButton(boolean hideExploreButton)
	{
		fHideExploreButton = hideExploreButton;
	}

	public void setHideExploreButton(String hideExploreButton)
	{
		fHideExploreButton = StringUtil.checkTrue(hideExploreButton);
	}

	public boolean isHideExploreButton()
	{
		return fHideExploreButton;
	}

	public void setHideFullScreenButton(boolean hideFullScreenButton)
	{
		fHideFullScreenButton = hideFullScreenButton;
	}

	public void setHideFullScreenButton(String hideFullScreenButton)
	{
		fHideFullScreenButton = StringUtil.checkTrue(hideFullScreenButton);
	}

	public boolean isHideFullScreenButton()
	{
		return fHideFullScreenButton;
	}

	/**
	 * Stored as given, including null or empty. Empty is mapped to null only when the value is
	 * written out.
	 */
	public void setAnimationAutoplay(String animationAutoplay)
	{
		fAnimationAutoplay = animationAutoplay;
	}

	public String getAnimationAutoplay()
	{
		return fAnimationAutoplay;
	}

	public void setHideRowCount(boolean hideRowCount)
	{
		fHideRowCount = hideRowCount;
	}

	public void setHideRowCount(String hideRowCount)
	{
		fHideRowCount = StringUtil.checkTrue(hideRowCount);
	}

	public boolean isHideRowCount()
	{
		return fHideRowCount;
	}

	public void setFitToWidth(boolean fitToWidth)
	{
		fFitToWidth = fitToWidth;
	}

	public void setFitToWidth(String fitToWidth)
	{
		fFitToWidth = StringUtil.checkTrue(fitToWidth);
	}

	public boolean isFitToWidth()
	{
		return fFitToWidth;
	}

	public void setHideBackgroundAndBorder(boolean hideBackgroundAndBorder)
	{
		fHideBackgroundAndBorder = hideBackgroundAndBorder;
	}

	public void setHideBackgroundAndBorder(String hideBackgroundAndBorder)
	{
		fHideBackgroundAndBorder = StringUtil.checkTrue(hideBackgroundAndBorder);
	}

	public boolean isHideBackgroundAndBorder()
	{
		return fHideBackgroundAndBorder;
	}

	public boolean isDisallowDrillThrough()
	{
		return fDisallowDrillThrough;
	}

	public void setDisallowDrillThrough(boolean disallowDrillThrough)
	{
		fDisallowDrillThrough = disallowDrillThrough;
	}

	public void setDisallowDrillThrough(String disallowDrillThrough)
	{
		fDisallowDrillThrough = StringUtil.checkTrue(disallowDrillThrough);
	}

	public void setDisallowDrillDown(boolean disallowDrillDown)
	{
		fDisallowDrillDown = disallowDrillDown;
	}

	public void setDisallowDrillDown(String disallowDrillDown)
	{
		fDisallowDrillDown = StringUtil.checkTrue(disallowDrillDown);
	}

	public boolean isDisallowDrillDown()
	{
		return fDisallowDrillDown;
	}

	public void setDrillDownNewTab(boolean drillDownNewTab)
	{
		fDrillDownNewTab = drillDownNewTab;
	}

	public void setDrillDownNewTab(String drillDownNewTab)
	{
		fDrillDownNewTab = StringUtil.checkTrue(drillDownNewTab);
	}

	public boolean isDrillDownNewTab()
	{
		return fDrillDownNewTab;
	}

	public void setDrillThroughNewTab(boolean drillThroughNewTab)
	{
		fDrillThroughNewTab = drillThroughNewTab;
	}

	public void setDrillThroughNewTab(String drillThroughNewTab)
	{
		fDrillThroughNewTab = StringUtil.checkTrue(drillThroughNewTab);
	}

	public boolean isDrillThroughNewTab()
	{
		return fDrillThroughNewTab;
	}

	public void setOverwrite(boolean overwrite)
	{
		fOverwrite = overwrite;
	}

	/**
	 * ViewScheduledTask also reads overwrite separately from its task row and passes it to
	 * ViewProcessor.publish alongside these options.
	 */
	public void setOverwrite(String overwrite)
	{
		fOverwrite = StringUtil.checkTrue(overwrite);
	}

	public boolean isOverwrite()
	{
		return fOverwrite;
	}

	public String getLabel()
	{
		return fLabel;
	}

	/**
	 * No trimming or conversion is done. The JSON constructor supplies an empty string when the
	 * key is missing, and the request constructor may supply null.
	 */
	public void setLabel(String label)
	{
		fLabel = label;
	}
}
