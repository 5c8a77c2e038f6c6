/*
 * Saves and loads a view's data string, compressing and then AES-encrypting it on save and
 * reversing both on read. Uncached data is split into ordered as_view_data rows and marks the view
 * row's has_data "compressed". Cached data goes into a DBFile attachment and marks it
 * "attachment". The has_data value on the view row then selects the read path and answers hasData,
 * isFrozen and isCached. getCachedAtFormatted turns the attachment's creation time into an "As of"
 * text.
 */
package as;

import ds.AES;
import ds.CalendarUtil;
import ds.Compression;
import ds.DBFile;
import ds.DBFileInputStream;
import ds.DataServerException;
import ds.DateTimeFormatter;
import ds.IConstants;
import ds.IRow;
import ds.Preference;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

public class ViewData implements IConstants, IAppConstants {
	
	/**
	 * The chunk length is in characters: 512 * 1024 = 524,288 per as_view_data row.
	 */
	private static final int MAX_VIEW_DATA_CHUNK_SIZE = 512 * 1024;
	
	/**
	 * The view row whose has_data and attached_data values are read and updated in place.
	 */
	private IRow fViewRow;

	public ViewData(IRow viewRow) {
		fViewRow = viewRow;
	}

	public boolean hasData() throws QueryException {
		return isFrozen() || isCached();
	}
	
	public void saveData(String data) throws DataServerException {
		saveData(data, false);
	}

	public void saveData(String dataArg, boolean cached) throws DataServerException {
		// Compression comes before encryption, and the read paths reverse the two in the opposite
		// order.
		String data = Compression.compress(dataArg);
		data = new AES().encrypt(data);
		
		if (cached) {
			saveDataAsAttachment(data);
		}  else {
			saveDataAsViewData(data);
		}
	}
	
	private void saveDataAsAttachment(String data) throws QueryException {
		String newFileId;
		try {
			DBFile dbf = new DBFile();
			dbf.setType("attachment");

			// The new file is written before the view row points to it. The old file is deleted
			// only after the row update, so the row never refers to a deleted file.
			newFileId = dbf.create("");
			dbf.write(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new QueryException(e);
		}

		String oldFileId = fViewRow.getValue("attached_data");
		fViewRow.setValue("attached_data", newFileId);
		fViewRow.setValue("has_data", "attachment");
		fViewRow.update();

		// delete the old file
		if (oldFileId != null) {
			DBFile.cleanupDbFile(oldFileId, true);
		}	
	}

	/**
	 * Leaves attached_data and has_data on the view row as they are.
	 */
	public void deleteAttachment() throws QueryException {
		String fileId = fViewRow.getValue("attached_data");
		// delete the file
		if (fileId != null) {
			DBFile.cleanupDbFile(fileId, true);
		}		
	}
	
	private void saveDataAsViewData(String data) throws QueryException {
		// Earlier chunks are removed so a shorter save leaves no stale tail.
		Query.deleteChildRecords("as_view_data", "view", fViewRow.getUniqueId());

		Query query = new Query("as_view_data");
		query.setValue("view", fViewRow.getUniqueId());

		int order = 1;
		// chunk the data
		while (data.length() > 0) {
		
			String chunk = data;
			if (data.length() > MAX_VIEW_DATA_CHUNK_SIZE) {
				chunk = data.substring(0, MAX_VIEW_DATA_CHUNK_SIZE);
				data = data.substring(MAX_VIEW_DATA_CHUNK_SIZE);
			} else {
				chunk = data;
				data = "";
			}

			query.setValue("data", chunk);
			query.setValue("order", String.valueOf(order++));
			query.insert();
		}
		
		// data is always stored compressed
		fViewRow.setValue("has_data", "compressed");
		
		fViewRow.update();
	}
	
	public String getViewDataContent() throws DataServerException {
		
		// has_data must be set here, because equals is called on it directly.
		if (fViewRow.getValue("has_data").equals("attachment"))
			return getViewDataContentFromAttachment();
			
		return getViewDataContentFromViewData();	
	}
	
	private String getViewDataContentFromAttachment() throws DataServerException {
		String fileId = fViewRow.getValue("attached_data");
		if (fileId == null)
			throw new QueryException("Attachment id is missing for cached view");
		
		IRow file = Query.querySingleRow("ds_file", fileId );
		if (file == null)
			throw new QueryException("Attachment file was not found");
		
		
		 
		String data;
		try {
			DBFileInputStream stream = new DBFileInputStream(fileId);
			data = StringUtil.streamToString(stream);
		} catch (IOException e) {
			throw new DataServerException(e);
		}
		data = new AES().decrypt(data);
		data = Compression.decompress(data);
		return data;
	}

	private String getViewDataContentFromViewData() throws DataServerException {
		
		StringBuffer content = new StringBuffer();
		Query query = new Query("as_view_data");
		try {

			query.addCondition("view", fViewRow.getUniqueId());
			query.addOrderBy("order");
			query.query();
			
			while (query.next()) {
				String data = query.getValue("data");
				content.append(data);
			}
			
			// Chunks are joined in order before decryption because the whole string was encrypted
			// at once. Decompression happens only for "compressed". Other true values are read as
			// plain text.
			String data = new AES().decrypt(content.toString());
			if (fViewRow.getValue("has_data").equals("compressed"))
				data = Compression.decompress(data);

			return data;
		} finally {
			query.close();
		}
	}

	public boolean isCached() throws QueryException {
		return fViewRow.getValue("has_data").equals("attachment");
	}

	public String getCachedAt() throws DataServerException {
		if (!isCached())
			return null;
		// creation time of the attached data file
		String created = fViewRow.getValue("attached_data.ds_created");
		return created;
	}
	
	/**
	 * Gives "As of today at <time>", "As of yesterday" or "As of <date>", comparing date parts in
	 * the given time zone. The user's "datetime format" preference is used, or yyyy-MM-dd HH:mm:ss
	 * by default.
	 */
	public String getCachedAtFormatted(String timeZone) throws DataServerException  {
		String cachedAt = getCachedAt();
		if (cachedAt == null)
			return null;
		
		try {
		
			Date cachedAtDate = StringUtil.dateFromString(cachedAt);
			String formattedCachedAt = StringUtil.stringFromDate(cachedAtDate, timeZone);
	
			String todayDate = StringUtil.dateOnly(new CalendarUtil(timeZone).today());
			String yesterdayDate = StringUtil.dateOnly(new CalendarUtil(timeZone).yesterday());
			
			boolean isToday = StringUtil.dateOnly(formattedCachedAt).equals(todayDate);
			boolean isYesterday = StringUtil.dateOnly(formattedCachedAt).equals(yesterdayDate);
			
			String formatted;
			
			String globalDateFormat = new Preference().getUserPreference("datetime format", null);
			String dateTimeFormat = globalDateFormat != null ? globalDateFormat : "yyyy-MM-dd HH:mm:ss";
			
			if (isToday) {
				formatted = "today at " + new DateTimeFormatter(dateTimeFormat).formatTime(formattedCachedAt);
			} else if (isYesterday) {
				formatted = "yesterday";
			} else {
				formatted = new DateTimeFormatter(dateTimeFormat).formatDate(formattedCachedAt);
			}
			
			return "As of " + formatted;
		} catch (ParseException e) {
			throw new DataServerException(e);
		}
	}

	public boolean isFrozen() throws QueryException {
		String hasData = fViewRow.getValue("has_data");
		// Frozen means stored in view data rows. An attachment counts as cached, not frozen.
		return StringUtil.checkTrue(hasData) || hasData.equals("compressed");
	}


}
