/*
 * Reads and writes tenant-wide settings kept as system preferences: the date/time format, banner
 * branding, the upload role requirement and company separation. process picks the get or set
 * handler from the s_action parameter, and each handler replies with a JSON object and a success
 * flag through writeJSONOutput. The get handler splits the stored "datetime format" CSV pair into
 * the form fields, and the set handler rebuilds that pair from the same fields, so both must keep
 * the same field order. Settings are only read or changed for a user with the tenant_admin role
 * who is not the system administrator.
 */
package as;

import ds.CompanySeparation;
import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.Preference;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** This processor is used to get and set the tenant global settings:
 * the date/time format, the branding, the upload role requirement
 * and the company separation.
 */
public class ApptenantProcessor extends Processor implements IAppConstants, IConstants {
    /**
     * Values compared against the s_action request parameter to choose a handler.
     */
    private static final String ACTION_GET_GLOBAL_SETTINGS = "get_global_settings";
    private static final String ACTION_SET_GLOBAL_SETTINGS = "set_global_settings";

    /**
     * Keys used both as request parameters and as JSON response keys, so a client can send back
     * exactly the fields the get action returned.
     */
    private static final String PARAM_DATE_FORMAT = "date_format";
    private static final String PARAM_TIME_FORMAT = "time_format";
    private static final String PARAM_DATETIME_CHOICE = "datetime_choice";
    private static final String PARAM_DATETIME_CUSTOM = "datetime_custom";

    private static final String PARAM_BRANDING = "branding";
    private static final String PARAM_HIDE_LOGO = "hide_logo";
    private static final String PARAM_BANNER_TEXT = "banner_text";
    private static final String PARAM_BANNER_TEXT_STYLE = "banner_text_style";
    private static final String PARAM_BANNER_IMAGE_LIST = "image_list";
    private static final String PARAM_BANNER_LOGO_IMAGE = "banner_logo_image";
    private static final String PARAM_BANNER_LOGO_IMAGE_STYLE = "banner_logo_image_style";

    private static final String PARAM_UPLOAD_ADMIN = "upload_admin";

    /**
     * Values of datetime_choice; "system" means no "datetime format" preference is stored, "pick"
     * stores a date and time pair, "custom" stores one pattern.
     */
    private static final String DATETIME_CHOICE_SYSTEM = "system";
    private static final String DATETIME_CHOICE_PICK = "pick";
    private static final String DATETIME_CHOICE_CUSTOM = "custom";

	/** Construct an Apptenant processor.
	 * @param servlet the servlet on behalf of which this is processing the request
     * @param servletPath the servlet path
	 */
	public ApptenantProcessor( HttpServlet servlet, String servletPath) { super( servlet, servletPath); }

	/** Construct an apptenant processor.
	 * @param parent the parent of the new apptenant processor
	 * @param servletPath the servlet path
	 */
	public ApptenantProcessor( Processor parent, String servletPath) { super( parent, servletPath); }

    /** This is the entry point to the servlet Apptenant Processor
     * @param req the servlet request
     * @param resp the servlet response
     */
    @Override
    public void process( HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	try {
        	// If s_action matches neither action, nothing is written to the response.
        	if( checkParameter( req, "s_action", ACTION_GET_GLOBAL_SETTINGS)) processGetGlobalSettings( req, resp);
        	else if( checkParameter( req, "s_action", ACTION_SET_GLOBAL_SETTINGS)) processSetGlobalSettings( req, resp);
    	} catch( Exception e) {
    		// Any exception from either handler, including preference and JSON failures, is logged
    		// and turned into an error page here.
    		logExceptionAndReturnErrorPage( req, resp, e, "error processing tenant request");
    	}
    }

	/** Process getting the global settings. */
    private void processGetGlobalSettings( HttpServletRequest req, HttpServletResponse resp)
    		throws DataServerException, JSONException, IOException {
		// success stays false unless both permission checks pass; the response is still written at
		// the end with the message explaining the refusal.
		boolean success = false;
		JSONObject jresp = new JSONObject();

		// check that user is not the system administrator
		if( !checkSystemAdminMustImpersonate( resp, jresp, "To get tenant global settings"))
			return;

		// check that user has tenant_admin role
		if( !DataServer.userHasRole( "tenant_admin")) {
			jresp.put( "message", "You do not have the necessary role to perform this action");

		// get the global settings
		} else {
			success = true;
			// The stored value is a two-field CSV: either "custom,<pattern>" or "<date
			// format>,<time format>".
			String dateTimeFormat = (new Preference()).getSystemPreference( null, null, "datetime format", "");

			String dateFormat = "";
			String timeFormat = "";
			// Defaults returned when no preference is stored: choice "system", empty date and
			// time, and a prefilled custom pattern.
			String dateTimeCustom = "yyyy-MM-dd HH:mm:ss";
			String dateTimeChoice = DATETIME_CHOICE_SYSTEM;

			if( !StringUtil.empty( dateTimeFormat)) {
				String[] dateTime = StringUtil.splitCSV( dateTimeFormat);
				if( dateTime[0].equals( DATETIME_CHOICE_CUSTOM)) {
					dateTimeCustom = dateTime[1];
					dateTimeChoice = DATETIME_CHOICE_CUSTOM;
				} else {
					dateFormat = dateTime[0];
					timeFormat = dateTime[1];
					dateTimeChoice = DATETIME_CHOICE_PICK;
					// For a stored pick such as date "dd/MM/yyyy" and time "HH:mm", the custom
					// field becomes "dd/MM/yyyy HH:mm"; with an empty time it is just
					// "dd/MM/yyyy", with no trailing space.
					dateTimeCustom = dateTime[0] + (( StringUtil.empty( dateTime[1])) ? "" : " " + dateTime[1]);
				}
			}

			jresp.put( PARAM_DATE_FORMAT, dateFormat);
			jresp.put( PARAM_TIME_FORMAT, timeFormat);
			jresp.put( PARAM_DATETIME_CHOICE, dateTimeChoice);
			jresp.put( PARAM_DATETIME_CUSTOM, dateTimeCustom);

			// get branding settings, default shows the logo
	        Preference preference = new Preference();
			// Branding values are returned as the stored strings; hide logo defaults to "false",
			// so the logo shows unless it has been turned off.
			String hideLogo = preference.getSystemPreference( "hide logo", "false");
			jresp.put( PARAM_HIDE_LOGO, hideLogo);

	        String bannerText = preference.getSystemPreference( "banner text", "");
	        jresp.put( PARAM_BANNER_TEXT, bannerText);

			// Lists the uploaded image files the client can offer for the banner logo image.
			jresp.put( PARAM_BANNER_IMAGE_LIST, getImageList());

	        String bannerTextStyle = preference.getSystemPreference( "banner text style", "");
	        jresp.put( PARAM_BANNER_TEXT_STYLE, bannerTextStyle);

	        String bannerLogoImage = preference.getSystemPreference( "banner logo image", "");
	        jresp.put( PARAM_BANNER_LOGO_IMAGE, bannerLogoImage);

	        String bannerLogoImageStyle = preference.getSystemPreference( "banner logo image style", "");
	        jresp.put( PARAM_BANNER_LOGO_IMAGE_STYLE, bannerLogoImageStyle);

	        // get require_upload_role_for_upload setting
			String requireUploadRoleForUpload = preference.getSystemPreference( "require_upload_role_for_upload", "false");
			jresp.put( "require_upload_role_for_upload", requireUploadRoleForUpload);

			// add company_separation info
			CompanySeparation.addInfo( jresp);
		}

		writeJSONOutput( resp, jresp, success);
    }

    /** Process an HTTP Global settings set request. */
    private void processSetGlobalSettings( HttpServletRequest req, HttpServletResponse resp)
    		throws DataServerException, JSONException, IOException {

		String dateFormat = getParameter( req, PARAM_DATE_FORMAT);
		String timeFormat = getParameter( req, PARAM_TIME_FORMAT);
		String dateTimeChoice = getParameter( req, PARAM_DATETIME_CHOICE);
		String dateTimeCustom = getParameter( req, PARAM_DATETIME_CUSTOM);
		// The branding and upload_admin flags decide whether those groups of preferences are
		// written at all; when a flag is false the stored values are left as they were.
		boolean branding = getBooleanParameter( req, PARAM_BRANDING);
		String hideLogo = getParameter( req, PARAM_HIDE_LOGO);
		String bannerText = getParameter( req, PARAM_BANNER_TEXT);
		String bannerTextStyle = getParameter( req, PARAM_BANNER_TEXT_STYLE);
		String bannerLogoImage = getParameter( req, PARAM_BANNER_LOGO_IMAGE);
		String bannerLogoImageStyle = getParameter( req, PARAM_BANNER_LOGO_IMAGE_STYLE);
        boolean uploadAdmin = getBooleanParameter( req, PARAM_UPLOAD_ADMIN);
        String requireUploadRoleForUpload = getParameter( req, "require_upload_role_for_upload");

		boolean success = false;
		JSONObject jresp = new JSONObject();

		// make sure they are not the sysadmin
		if( DataServer.isSystemAdmin()) {
			jresp.put( "message", "System administrator global settings should not be changed."+
								" To change tenant global settings, please impersonate a user");

		// check for tenant_admin role
		} else if( !DataServer.userHasRole( "tenant_admin")) {
			jresp.put( "message", "You do not have the necessary role to perform this action");

		// set global settings
		} else {
			success = true;
			// Any choice other than custom or pick, such as "system", leaves this empty, which
			// removes the preference so the get action reports "system" again.
			String dateTimeFormat = "";
			String[] dateTimeFormatSplit = new String[2];
			if( dateTimeChoice.equals( DATETIME_CHOICE_CUSTOM)) {
				dateTimeFormatSplit[0] = DATETIME_CHOICE_CUSTOM;
				dateTimeFormatSplit[1] = dateTimeCustom;
				// Stored as "custom" followed by the pattern, the form the get action checks for
				// in the first field.
				dateTimeFormat = StringUtil.joinCSV( dateTimeFormatSplit);
			} else if( dateTimeChoice.equals( DATETIME_CHOICE_PICK)) {
				dateTimeFormatSplit[0] = dateFormat;
				dateTimeFormatSplit[1] = timeFormat;
				// Stored as the date format then the time format, the order the get action reads
				// back.
				dateTimeFormat = StringUtil.joinCSV( dateTimeFormatSplit);
			}

			Preference preference = new Preference();

			// Removing rather than storing an empty string is what lets the get action fall back
			// to its defaults.
			if( StringUtil.empty( dateTimeFormat))
				preference.removeSystemPreference( null, null, "datetime format");
			else preference.setSystemPreference( "datetime format", dateTimeFormat);

			if( branding) {
				// A failed check returns without reaching writeJSONOutput below, and the date/time
				// change saved above stays stored.
				if( !validateBoolean( resp, hideLogo, "Hide the Brightvale Reports logo")) return;
				preference.setSystemPreference( "hide logo", hideLogo);

				preference.setSystemPreference( "banner text", bannerText);

				preference.setSystemPreference( "banner text style", bannerTextStyle);

				preference.setSystemPreference( "banner logo image", bannerLogoImage);

				preference.setSystemPreference( "banner logo image style", bannerLogoImageStyle);
			}

		    // Same early return as branding: the date/time and branding changes already made are
		    // kept.
		    if( uploadAdmin) {
				if( !validateBoolean( resp, requireUploadRoleForUpload, "Require the \"upload\" role for file upload")) return;
		        preference.setSystemPreference( "require_upload_role_for_upload", requireUploadRoleForUpload);
		    }

		    // create or drop the company separation role
	    	CompanySeparation.setCompanySeparation( req, resp );
		    // return the company_separation info
	    	CompanySeparation.addInfo( jresp);
		}

		writeJSONOutput( resp, jresp, success);
    }

    /** Get the list of image files that can appear on the banner. */
    private JSONArray getImageList() throws QueryException, JSONException {
        // Each image file becomes an object with the file's unique id as "name" and its file name
        // as "label"; the array is empty when there are no image files.
        JSONArray responseList = new JSONArray();

        Query imageFile = new Query( "ds_file");

        try {
        	imageFile.addCondition( "type", "image");
        	imageFile.query();
            while( imageFile.next()) {
                JSONObject jsonImage = new JSONObject();
                jsonImage.put( "name", imageFile.getUniqueId()); // id of image
                jsonImage.put( "label", imageFile.getValue( "name")); // name of image
                responseList.put( jsonImage);
            }
        } finally {
        	// Closing in finally releases the query even when building the JSON throws.
        	imageFile.close();
        }

        return responseList;
    }
}
