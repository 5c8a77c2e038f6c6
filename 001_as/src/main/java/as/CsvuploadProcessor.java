/*
 * Handles the upload workflow that turns a stored CSV or Apache log file into a table, choosing a
 * branch by the second path item of each request. A create request runs a fixed sequence on
 * instance fields: readParameters fills the settings, analyze builds fAnalyzer, the column arrays
 * are copied from it, checkCompatibilityWithExistingTable sets fCompatible, and
 * createTableLoadItAndSendResponse checks quota, creates or prepares the table, loads rows and
 * removes the uploaded file. Other branches preview field analysis, accept client-defined fields,
 * delete or download stored files, check table names, or purge old files.
 */
package as;

import au.com.bytecode.opencsv.CSVMultilineLimitExceededException;

import ds.DBFile;
import ds.DBFileInputStream;
import ds.DBInit;
import ds.DataServer;
import ds.DataServerException;
import ds.Dictionary;
import ds.FieldDescriptor;
import ds.FileuploadProcessor;
import ds.IRow;
import ds.JSONUtil;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.TableUtil;
import ds.User;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.Enforcement;

/**
 * Read a CSV file into a DataServer table. Also supports Apache log files.
 */
public class CsvuploadProcessor extends FileuploadProcessor implements
		IAppConstants {
	/**
	 * Values of the second path item; each selects one branch of process.
	 */
	private static final String FILE_REQUEST = "file";

	private static final String CREATE_REQUEST = "create";

	private static final String DELETE_REQUEST = "delete";

	private static final String CREATE_CUSTOM_REQUEST = "create_custom";

	private static final String FIELDS_REQUEST = "fields";

	private static final String ABORT_REQUEST = "abort";

	private static final String DOWNLOAD_REQUEST = "download";

	private static final String ADMIN_CLEANUP_REQUEST = "admin_cleanup";

	private static final String CHECK_TABLE_EXISTS = "check_table_exists";

	/**
	 * With this many columns or more, new varchar fields get the smaller size below; for example
	 * 80 columns gives 128 instead of 255.
	 */
	private static final int MANY_COLUMNS = 80;

	private static final int USER_FIELD_VARCHAR_SIZE_IF_MANY_COLUMNS = 128;

	/**
	 * Upload settings below are filled from request parameters by readParameters and read by the
	 * analysis, quota and load steps.
	 */
	private String fDelimiter;

	private String fEncoding;

	private boolean fEnclosedByQuotes;

	private String fTableName;

	private String fTableLabel;	

	/**
	 * Supplies the data source id used for every table lookup and new descriptor in this class.
	 */
	private ExploreDataSource fExploreDataSource = new ExploreDataSource();

	private String fDescription;

	private boolean fFirstLineIsColumnNames;

	private boolean fReplace;

	private boolean fAdd;

	/**
	 * Set by checkCompatibilityWithExistingTable; false only after a name or type mismatch.
	 */
	private boolean fCompatible;

	/**
	 * Stays 0 unless an add or replace target exists and every compared field passes.
	 */
	private int fExistingFieldCount;

	/**
	 * User-facing text from a failed quota or compatibility check.
	 */
	private String fMessage;

	/**
	 * Either "name" or "type", telling which compatibility check failed.
	 */
	private String fReason;

	private boolean fIgnoreNameMismatch;

	private boolean fApacheLog;

	/**
	 * Parallel arrays indexed by column position, filled from the analyzer or from the fields
	 * JSON; prepareTableDescriptor rewrites names to valid unique ones, and
	 * adjustNamesTypesAndPatterns replaces names and types with those of an existing table.
	 */
	private String[] fColumnNames;

	private String[] fColumnLabels;

	private String[] fTypes;

	private String[] fPatterns;

	private CSVFieldAnalyzer fAnalyzer;

	private TableDescriptor fTable;

	/**
	 * Temporary copy of the existing rows during a replace, used to restore them if loading fails
	 * and dropped afterwards.
	 */
	private TableDescriptor fOldRows;

	/**
	 * Side result of existsInExplore, holding the name of the matching table.
	 */
	private String fExistingTableName;

	/**
	 * Per-column varchar size from prepareTableDescriptor; non-varchar entries stay 0, which
	 * loadData reads as 255.
	 */
	private int[] fVarcharMaxSizes;

	/**
	 * Cached file size from getDataLength; 0 means it has not been read yet.
	 */
	private int fDataLength;

	public CsvuploadProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public CsvuploadProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	/**
	 * Process an HTTP request.
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			JSONObject json = new JSONObject();

			// The explorer role gates every branch; a file request is answered through
			// JSONResponse, all others with a JSON message.
			if (!DataServer.userHasRole("explorer")) {
				if (checkPathItem(1, FILE_REQUEST)) {
					JSONResponse(request, response,
							"You do not have the necessary role to perform this action");
				} else {
					json.put("message",
							"You do not have the necessary role to perform this action");
					writeJSONOutput(response, json, false);
				}
				return;
			}

			if (checkPathItem(1, FILE_REQUEST)) {
				boolean enrich = StringUtil.checkTrue(getParameter(request,
						"enrich"));

				// Enriching an upload also needs upload permission on top of the explorer role.
				if (enrich && !new User().canUpload()) {
					JSONResponse(request, response,
							"You do not have the necessary role to perform this action");
					return;
				}

				setEnrich(enrich);

				// The three flags are checked in order, so if several are set the last one wins:
				// geojson over xml over image.
				if (StringUtil.checkTrue(getParameter(request, "image"))) {
					setType("image");
				}
				if (StringUtil.checkTrue(getParameter(request, "xml"))) {
					setType("xml");
				}
				if (StringUtil.checkTrue(getParameter(request, "geojson"))) {
					setType("GeoJSON");
				}

				super.process(request, response);
			} else if (checkPathItem(1, ABORT_REQUEST)) {
				fFileId = getParameter(request, "fileId");
				cleanupDbFile();
				writeJSONOutput(response, null, true);
			} else if (checkPathItem(1, DELETE_REQUEST)) {
				fFileId = getParameter(request, "fileId");
				DBFile.cleanupDbFile(fFileId, true);
				writeJSONOutput(response, null, true);
			} else if (checkPathItem(1, CREATE_REQUEST)) {
				// Parameters must be read first because the analyzer opens the file by fFileId
				// with the delimiter, encoding and quote settings; the column arrays must be set
				// before the compatibility check because prepareTableDescriptor reads them.
				readParameters(request);
				analyze(request, response);

				fColumnNames = fAnalyzer.getColumnNames(true);
				fColumnLabels = fAnalyzer.getColumnLabels(true);
				fTypes = fAnalyzer.getTypes().toArray();
				fPatterns = fAnalyzer.getPatterns().toArray();

				checkCompatibilityWithExistingTable();

				// On a mismatch no table is touched and the uploaded file stays stored; the client
				// gets the message and reason.
				if (!fCompatible) {
					json.put("loadedSuccessfully", false);
					json.put("compatible", false);
					json.put("message", fMessage);
					json.put("reason", fReason);
					writeJSONOutput(response, json, true);
					return;
				}

				createTableLoadItAndSendResponse(response);
			} else if (checkPathItem(1, CREATE_CUSTOM_REQUEST)) {
				// Column definitions come from the client's fields JSON instead of analysis, and
				// no compatibility check runs before loading.
				readParameters(request);
				readFieldsParameter(request);
				createTableLoadItAndSendResponse(response);
			} else if (checkPathItem(1, FIELDS_REQUEST)) {
				// Same analysis as create, but the result is returned for review instead of being
				// loaded.
				readParameters(request);
				analyze(request, response);

				fColumnNames = fAnalyzer.getColumnNames(true);
				fColumnLabels = fAnalyzer.getColumnLabels(true);
				fTypes = fAnalyzer.getTypes().toArray();
				fPatterns = fAnalyzer.getPatterns().toArray();

				checkCompatibilityWithExistingTable();

				json.put("fileId", fFileId);
				json.put("delimiter", fDelimiter);
				json.put("encoding", fEncoding);
				json.put("enclosed_by_quotes", fEnclosedByQuotes);
				json.put("tableName", fTableName);
				json.put("tableLabel", fTableLabel);
				json.put("description", fDescription);
				json.put("has_column_names", fFirstLineIsColumnNames);
				json.put("apache_log", fApacheLog);
				json.put("replace", fReplace);
				json.put("add", fAdd);
				json.put("ignore_name_mismatch", fIgnoreNameMismatch);
				json.put("fields", fAnalyzer.getJSON(fFirstLineIsColumnNames));
				json.put("compatible", fCompatible);
				json.put("existing_field_count", fExistingFieldCount);
				json.put("message", fMessage);
				json.put("reason", fReason);

				writeJSONOutput(response, json, true);
			} else if (checkPathItem(1, CHECK_TABLE_EXISTS)) {
				String name = getParameter(request, "name");
				// existsInExplore fills fExistingTableName, so it has to run before that field is
				// put into the JSON.
				json.put("tableNameExists", existsInExplore(name));
				json.put("existingTableName", fExistingTableName);
				json.put("proposedTableName", name);
				writeJSONOutput(response, json, true);			
			} else if (checkPathItem(1, DOWNLOAD_REQUEST)) {
				// This branch reads the id from "file_id", unlike the others which use "fileId".
				fFileId = getParameter(request, "file_id");
				downloadFile(request, response);
			} else if (checkPathItem(1, ADMIN_CLEANUP_REQUEST)) {
				// Purging old files requires system administrator rights, beyond the explorer
				// role.
				if (!DataServer.isSystemAdmin()) {
					json.put("message",
							"You do not have the necessary role to perform this action");
					writeJSONOutput(response, json, false);
					return;
				}
				adminCleanup();
				writeJSONOutput(response, null, true);
			}
		} catch (JSONException e) {
			logExceptionAndReturnErrorPage(request, response, e,
					"error sending file upload response");
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e,
					"error in file upload");
		}
	}

	private boolean checkQuota(HttpServletResponse response)
			throws DataServerException {
		// When replacing, the existing table's size is subtracted because its rows go away; an
		// existing 5,000 and an upload of 8,000 count as 3,000 added.
		int subtract = 0;

		if (fReplace) {
			// Also leaves fTable set to the table being replaced.
			fTable = DataServer.getTableDescriptor(
					fExploreDataSource.getExploreDataSourceId(true),
					fTableName);
			subtract = fTable.getDataLength();
		}

		int addedSize = getDataLength() - subtract;

		Enforcement enforce = new Enforcement();

		// The table-count limit applies only when a new table would be created.
		if (!fAdd && !fReplace && enforce.dataLoadWillExceedTableQuota()) {
			fMessage = "Creating a new table will exceed your subscription's tables limit."
					+ " To load additional tables you will need to delete some tables"
					+ " or upgrade your subscription";
			return false;
		}

		if (enforce.dataLoadWillExceedDataLengthQuota(addedSize)) {
			fMessage = "Loading this file will exceed your subscription's storage limit."
					+ " To load more data you will need to delete some tables"
					+ " or upgrade your subscription";
			return false;
		}

		return true;
	}

	/**
	 * If either add or replace was requested and the table being loaded
	 * already exists, checks that the uploaded fields match the existing
	 * fields by name (unless name mismatches are to be ignored) and by type.
	 */
	private void checkCompatibilityWithExistingTable()
			throws DataServerException {
		// Reset so a value from an earlier lookup cannot leak into this check.
		fExistingTableName = null;
		boolean existsInExplore = existsInExplore(fTableName);

		if ((fAdd || fReplace) && existsInExplore) {
			// Switches to the actual name of the matching table so all later steps work on it.
			fTableName = fExistingTableName;
			TableDescriptor existing = DataServer.getTableDescriptor(
					fExploreDataSource.getExploreDataSourceId(true), fTableName);
			// Builds a descriptor from the uploaded columns, which also rewrites fColumnNames and
			// fVarcharMaxSizes.
			TableDescriptor uploaded = prepareTableDescriptor();
			int existingFieldCount = existing.getInsertableFieldCount();
			int uploadedFieldCount = uploaded.getFieldCount();
			// Only the shared leading fields are compared; extra uploaded fields are appended as
			// new columns later in prepareTable.
			int min = (uploadedFieldCount > existingFieldCount) ? existingFieldCount
					: uploadedFieldCount;

			for (int i = 0; i < min; i++) {
				FieldDescriptor uploadedField = uploaded.getField(i);
				FieldDescriptor existingField = existing.getInsertableField(i);
				String existingFieldName = existingField.getName();
				String existingFieldLabel = existingField.getLabel();

				// Names are checked only when the first line holds names and mismatches are not
				// ignored; a match on either the existing name or label passes, ignoring case, so
				// "price" matches a field labelled "Price".
				if (fFirstLineIsColumnNames && !fIgnoreNameMismatch) {
					String uploadedFieldName = uploadedField.getName();

					if (!uploadedFieldName.equalsIgnoreCase(existingFieldName)
							&& !uploadedFieldName
									.equalsIgnoreCase(existingFieldLabel)) {
						fMessage = "One or more field names do not match the existing"
								+ " table. The field \""
								+ uploadedFieldName
								+ "\" does not match the corresponding field \""
								+ existingFieldName + "\".";
						fReason = "name";
						fCompatible = false;
						return;
					}
				}

				String uploadedFieldType = uploadedField.getType();
				String existingFieldType = existingField.getType();

				if (!compatibleFieldType(uploadedFieldType, existingFieldType)) {
					fMessage = "The data for \"" + existingFieldName + "\""
							+ " is not compatible with its field type."
							+ " Data of type \"" + uploadedFieldType + "\""
							+ " cannot go into a field of type \""
							+ existingFieldType + "\".";
					fReason = "type";
					fCompatible = false;
					return;
				}
			}

			// Recorded only when every compared field passed.
			fExistingFieldCount = existingFieldCount;
		}

		// Also reached when neither add nor replace was requested or no table with that name
		// exists.
		fCompatible = true;
	}

	private boolean compatibleFieldType(String uploadedFieldType,
			String existingFieldType) {
		// A reference field accepts any uploaded type; otherwise the uploaded type decides which
		// existing types may receive it, for example int goes into decimal but varchar does not.
		if (existingFieldType.equals("reference")) {
			return true;
		}

		if (uploadedFieldType.equals("datetime")) {
			return existingFieldType.equals("datetime")
					|| existingFieldType.equals("varchar")
					|| existingFieldType.equals("choice");
		}

		if (uploadedFieldType.equals("decimal")) {
			return existingFieldType.equals("decimal")
					|| existingFieldType.equals("varchar")
					|| existingFieldType.equals("int")
					|| existingFieldType.equals("choice");
		}

		if (uploadedFieldType.equals("int")) {
			return existingFieldType.equals("int")
					|| existingFieldType.equals("decimal")
					|| existingFieldType.equals("varchar")
					|| existingFieldType.equals("duration")
					|| existingFieldType.equals("choice");
		}

		if (uploadedFieldType.equals("varchar")) {
			return existingFieldType.equals("varchar")
					|| existingFieldType.equals("int")
					|| existingFieldType.equals("duration")
					|| existingFieldType.equals("choice");
		}

		// Any other uploaded type, such as duration, is refused unless the target is a reference
		// field.
		return false;
	}

	private void createTableLoadItAndSendResponse(HttpServletResponse response)
			throws DataServerException, IOException, JSONException {
		// A quota failure deletes the uploaded file and leaves all tables untouched.
		if (!checkQuota(response)) {
			cleanupDbFile();
			JSONObject json = new JSONObject();
			json.put("message", fMessage);
			writeJSONOutput(response, json, false);
			return;
		}

		// Add and replace load into the existing table; otherwise a new table is created.
		boolean loadExisting = fAdd || fReplace;

		if (loadExisting) {
			prepareTable();
		} else {
			createTable();
		}

		int totalRowsInserted = 0;
		boolean loaded = false;

		try {
			totalRowsInserted = loadData();
			loaded = true;
		} catch (IOException e) {
			// Only a table created by this request is dropped on failure; an existing table is
			// kept.
			if (!loadExisting) {
				dropTable();
			}
			throw e;
		} catch (QueryException e) {
			if (!loadExisting) {
				dropTable();
			}
			// A bad value is reported to the client as a JSON message; other query errors
			// propagate to process.
			if (e instanceof BadValueException) {
				JSONObject json = new JSONObject();
				json.put("message", e.getMessage());
				writeJSONOutput(response, json, false);
				return;
			} else {
				throw e;
			}
		} finally {
			// When replacing, a load that did not finish empties the table and copies the saved
			// rows back; the temporary copy is dropped whether or not the load finished.
			if (fOldRows != null) {
				if (!loaded) {
					DBInit.truncateTable(fTable);
					DBInit.copyRows(fOldRows, fTable, false);
				}
				DBInit.dropUserTable(fOldRows);
			}
			// The uploaded file is removed once loading has been attempted, whatever the outcome.
			cleanupDbFile();
		}

		sendTableCreatedResponse(response, totalRowsInserted);
	}

	private int loadData() throws IOException, QueryException {
		// Reads with the same encoding, delimiter and quote settings that the analysis used.
		CSVFileReader reader = new CSVFileReader(fFileId, fEncoding,
				fDelimiter, fEnclosedByQuotes);
		return loadData(reader, fTable, fFirstLineIsColumnNames, fColumnNames,
				fTypes, fPatterns, fVarcharMaxSizes, fApacheLog);
	}

	/**
	 * Streams records from the reader, converts each field by its column type and inserts rows in
	 * batches; rowNumber counts every record read, including the header and blank lines, so error
	 * messages point at the record's position in the file.
	 */
	public static int loadData(CSVFileReader reader, TableDescriptor table,
			boolean skipFirstLine, String[] columnNames, String[] types,
			String[] patterns, int[] varcharMaxSizes, boolean apacheLog)
			throws IOException, QueryException {
		DecimalValidator decimalValidator = new DecimalValidator();
		DateValidator dateValidator = new DateValidator();
		RowSet rows = new RowSet(table);
		int totalRowsInserted = 0;
		int rowNumber = 1;

		while (true) {
			String[] fields = null;

			try {
				fields = reader.readLine();
			} catch (CSVMultilineLimitExceededException e) {
				throw new QueryException(
						"Error in file upload. In row number " + rowNumber
								+ ", the row has too many continuation lines."
								+ " Most likely a double quote is missing"
								+ " or incorrectly preceeded by a backslash.",
						null);
			}

			if (fields == null) {
				break;
			}

			// Apache log lines are split into fields before the header skip and the blank check.
			if (apacheLog) {
				fields = CSVFieldAnalyzer.processApacheLog(fields);
			}

			if (skipFirstLine) {
				skipFirstLine = false;
			} else if (!allFieldsEmpty(fields)) { // Blank lines are not loaded
				Row row = new Row(table);

				// An empty field sets the column to null only when a column exists; empty extra
				// trailing fields are ignored. With 3 columns, "a,b,c," loads, but "a,b,c,d" fails
				// with too many fields.
				for (int i = 0; i < fields.length; i++) {
					if (StringUtil.empty(fields[i])) {
						if (i < columnNames.length) {
							row.setValue(columnNames[i], null);
						}
					} else {
						if (i >= columnNames.length) {
							throw new QueryException(
									"Error in file upload. In row number "
											+ rowNumber
											+ ", there are too many fields.", null);
						}

						String type = types[i];

						// cleanInt may return null, which stores null for text with no digits.
						if (type.equals("int")) {
							row.setValue(columnNames[i], cleanInt(fields[i]));
						} else if (type.equals("duration")) {
							try {
								row.setValue(columnNames[i],
										normalizeDuration(fields[i]));
							} catch (Exception e) {
								throw new QueryException(
										"Error in file upload. In row number "
												+ rowNumber
												+ ", the following value is not a valid duration: "
												+ fields[i], null);
							}
						} else if (type.equals("decimal")) {
							row.setValue(columnNames[i], decimalValidator
									.cleanDecimal(fields[i], patterns[i],
											columnNames[i], rowNumber));
						} else if (type.equals("datetime")) {
							row.setValue(columnNames[i], dateValidator
									.mysqlLiteral(fields[i], patterns[i],
											columnNames[i], rowNumber));
						} else {
							// Without sizes, or for a column whose size was never set, 255 is
							// used; longer text is cut to fit, and text that ends up empty becomes
							// null.
							int varcharMaxSize = varcharMaxSizes != null ? varcharMaxSizes[i]
									: 255;
							if (varcharMaxSize == 0)
								varcharMaxSize = 255;
							row.setValue(columnNames[i], StringUtil
									.emptyToNull(truncateIfNecessary(fields[i],
											varcharMaxSize)));
						}
					}
				}

				rows.add(row);

				// A full batch is inserted at once and cleared, so the row set never grows past
				// the insert limit.
				if (rows.size() == Query.INSERT_MAX_ROWSET_SIZE) {
					Query.insert(rows);
					totalRowsInserted += Query.INSERT_MAX_ROWSET_SIZE;
					rows.clear();
				}
			}

			rowNumber++;
		}

		// Inserts the last partial batch, if any.
		if (rows.size() > 0) {
			Query.insert(rows);
			totalRowsInserted += rows.size();
		}

		return totalRowsInserted;
	}

	/**
	 * Also true for an array with no fields; each element must be non-null.
	 */
	private static boolean allFieldsEmpty(String[] fields) {
		for (String field : fields) {
			if (field.length() > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * For example "abcdef" with maxSize 4 gives "abcd".
	 */
	private static String truncateIfNecessary(String value, int maxSize) {
		if (value.length() > maxSize) {
			return value.substring(0, maxSize);
		}

		return value;
	}

	/**
	 * Keeps at most one leading sign and the first run of digits: characters before the digits are
	 * skipped and the first non-digit after them ends the scan. "$1,234" gives "1", " -42kg" gives
	 * "-42", and "abc" or "-" gives null.
	 */
	private static String cleanInt(String value) {
		StringBuffer buf = new StringBuffer(value.length());
		boolean hasDigits = false;
		boolean hasSign = false;

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			if (!hasDigits && !hasSign && (c == '-' || c == '+')) {
				buf.append(c);
				hasSign = true;
			} else if (Character.isDigit(c)) {
				buf.append(c);
				hasDigits = true;
			} else if (hasDigits) {
				break;
			}
		}

		String s = buf.toString();

		if (s.length() == 0 || s.equals("-") || s.equals("+")) {
			return null;
		}

		return s;
	}

	/**
	 * Returns a normalized duration in seconds. Accepts duration values of the
	 * form HH:mm:ss.
	 */
	private static String normalizeDuration(String value)
			throws DataServerException {
		// Values without a colon are treated as plain seconds, so "90" stays "90".
		if (value.contains(":")) { // HH:mm:ss format
			return StringUtil.durationToSeconds(value);
		}

		return cleanInt(value);
	}

	private void sendTableCreatedResponse(HttpServletResponse response,
			int totalRowsInserted) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("loadedSuccessfully", true);
		// The verb tells the client whether an existing table was loaded or a new one created.
		json.put("verb", (fAdd || fReplace) ? "loaded" : "created");
		json.put("tableName", fTableName);
		json.put("tableLabel", fTable.getLabel());
		json.put("tableDsId", fTable.getId());
		json.put("dataSource", "explore");
		json.put("totalRowsInserted", totalRowsInserted);
		writeJSONOutput(response, json, true);
	}

	/**
	 * Errors are only logged, so the original load failure is the one that propagates.
	 */
	private void dropTable() {
		try {
			TableDescriptor td = DataServer.getTableDescriptor(
					fExploreDataSource.getExploreDataSourceId(true), fTableName);
			new Dictionary().deleteTable(td);
		} catch (DataServerException e) {
			DataServer.log(e);
		}
	}

	private void analyze(HttpServletRequest request,
			HttpServletResponse response) throws IOException, QueryException {
		// The analyzer reads the stored file with the settings from readParameters and infers
		// column names, labels, types and patterns.
		fAnalyzer = new CSVFieldAnalyzer(fFileId, fEncoding, fDelimiter,
				fEnclosedByQuotes, fApacheLog);
		fAnalyzer.analyzeFields();
	}

	/**
	 * Every upload setting comes from the request, so each create, create_custom or fields request
	 * must send all of them.
	 */
	private void readParameters(HttpServletRequest request) {
		fFileId = getParameter(request, "fileId");
		fDelimiter = getParameter(request, "delimiter");
		fEncoding = getParameter(request, "encoding");
		fEnclosedByQuotes = getBooleanParameter(request, "enclosed_by_quotes");
		fTableName = getParameter(request, "tableName");
		fTableLabel = getParameter(request, "tableLabel");
		fDescription = getParameter(request, "description");
		fFirstLineIsColumnNames = getBooleanParameter(request,
				"has_column_names");
		fApacheLog = getBooleanParameter(request, "apache_log");
		fReplace = getBooleanParameter(request, "replace");
		fAdd = getBooleanParameter(request, "add");
		fIgnoreNameMismatch = getBooleanParameter(request,
				"ignore_name_mismatch");
	}

	private void readFieldsParameter(HttpServletRequest request)
			throws QueryException {
		// The four arrays are used as parallel per-column lists; a missing key or bad JSON becomes
		// a QueryException.
		try {
			JSONObject fields = new JSONObject(
					getParameter(request, "fields"));
			JSONArray jsonColumnNames = fields.getJSONArray("columnNames");
			JSONArray jsonColumnLabels = fields.getJSONArray("columnLabels");
			JSONArray jsonTypes = fields.getJSONArray("types");
			JSONArray jsonPatterns = fields.getJSONArray("patterns");
			fColumnNames = JSONUtil.stringArray(jsonColumnNames);
			fColumnLabels = JSONUtil.stringArray(jsonColumnLabels);
			fTypes = JSONUtil.stringArray(jsonTypes);
			fPatterns = JSONUtil.stringArray(jsonPatterns);
		} catch (JSONException e) {
			throw new QueryException(e);
		}
	}

	@Override
	public void enrich(JSONObject json) throws JSONException, IOException {
		CSVFileAnalyzer csvAnalyzer = new CSVFileAnalyzer(getFileId(),
				getEncoding());

		try {
			// An empty file is reported before any analysis runs.
			if (json.getInt("size") == 0) {
				json.put("error",
						"The file being uploaded appear to be empty");
				return;
			}

			csvAnalyzer.analyze();

			boolean delimiterDetected = csvAnalyzer.isDelimiterDetected();
			json.put("delimiter_detected", delimiterDetected);
			// When no delimiter is found, the delimiter is sent empty and quotes are assumed.
			json.put("delimiter",
					delimiterDetected ? String
							.valueOf(csvAnalyzer.getDelimiter()) : "");
			json.put("enclosed_by_quotes",
					delimiterDetected ? csvAnalyzer.isEnclosingQuotes() : true);
			json.put("has_column_names", csvAnalyzer.hasColumnNames());

			boolean reviewRequired = csvAnalyzer.isReviewRequired();
			json.put("review_required", reviewRequired);

			if (reviewRequired) {
				json.put("review_reason", csvAnalyzer.getReviewReason());
			}

			String proposedTableName = proposeTableName(json);
			json.put("proposedTableName", proposedTableName);
			json.put("tableName", proposedTableName);
			// existsInExplore fills fExistingTableName, so it has to run before that field is put
			// into the JSON.
			json.put("tableNameExists", existsInExplore(proposedTableName));
			json.put("existingTableName", fExistingTableName);
			json.put("possiblyApacheLog", csvAnalyzer.isPossiblyApacheLog());
		} catch (QueryException e) {
			// Analysis errors are returned in the JSON instead of failing the upload; the user
			// message is preferred when present.
			DataServer.logError(e, "CSV analysis failed with error");

			if (e.getUserMessage() != null) {
				json.put("error", e.getUserMessage());
			} else {
				json.put("error", "CSV analysis failed with error");
			}
		}
	}

	private String proposeTableName(JSONObject json) throws JSONException {
		// Drops only the last extension, so "sales.q1.csv" becomes "sales.q1"; a name without a
		// dot is kept whole.
		String fileName = json.getString("name");
		int dot = fileName.lastIndexOf('.');

		if (dot >= 0) {
			fileName = fileName.substring(0, dot);
		}

		return TableUtil.stripIllegalNameCharacters(fileName);
	}

	private void createTable() throws DataServerException {
		TableDescriptor td = prepareTableDescriptor();

		// The descriptor holds a unique table name, so fTableName is updated to the name actually
		// created.
		fTableName = td.getName();

		try {
			// Creates the physical table before it is registered in the dictionary; the
			// existing-name check is skipped because the name was already made unique.
			DBInit.createUserTable(td);
		} catch (DataServerException e) {
			throw new QueryException(e);
		}

		Dictionary dict = new Dictionary();
		dict.setSkipCheckForExisting(true);
		dict.put(td);

		fTable = td;

		DataServer.logEvent("create table", fTableName, null);
	}

	private void prepareTable() throws DataServerException {
		boolean alterNeeded = false;

		// Works on a copy so fTable stays unchanged until the alter succeeds.
		fTable = DataServer.getTableDescriptor(
				fExploreDataSource.getExploreDataSourceId(true), fTableName);

		TableDescriptor tableCopy = fTable.copyWithFields();

		TableDescriptor uploaded = prepareTableDescriptor();

		int existingFieldCount = tableCopy.getInsertableFieldCount();
		int uploadedFieldCount = uploaded.getFieldCount();

		// Uploaded fields beyond the existing ones are appended as new columns, numbered after the
		// current fields.
		if (existingFieldCount < uploadedFieldCount) {
			alterNeeded = true;

			for (; existingFieldCount < uploadedFieldCount; existingFieldCount++) {
				FieldDescriptor newField = uploaded
						.getField(existingFieldCount);
				newField.setOrder(tableCopy.getFieldCount() + 1);
				newField.setTable(tableCopy);
				tableCopy.addField(newField);
			}
		}

		// An int column receiving decimal data is widened to decimal(20,6), which also forces an
		// alter.
		for (int i = 0; i < existingFieldCount && i < uploadedFieldCount; i++) {
			FieldDescriptor existingField = tableCopy.getInsertableField(i);

			if (existingField.getType().equals("int")) {
				FieldDescriptor uploadedField = uploaded.getField(i);

				if (uploadedField.getType().equals("decimal")) {
					existingField.setType("decimal");
					existingField.setSize(20);
					existingField.setScale(6);
					alterNeeded = true;
				}
			}
		}

		if (alterNeeded) {
			try {
				DBInit.alterUserTable(tableCopy);
				Dictionary dict = new Dictionary();
				dict.put(tableCopy);
			} catch (DataServerException e) {
				throw new QueryException(e);
			}

			// After an alter the cached descriptor is dropped and fetched again so fTable reflects
			// the new columns.
			DataServer.removeTableDescriptorFromCache(fTable);
			DataServer.logEvent("alter table", fTable.getName(), null);
			fTable = DataServer.getTableDescriptor(fTable.getDataSource(),
					fTable.getName());
		}

		// Current rows are saved to a temporary table with a random "copy_" name before the table
		// is emptied, so they can be restored if loading fails.
		if (fReplace) {
			try {
				fOldRows = fTable.copyShallow();
				fOldRows.setName("copy_" + StringUtil.genUUID());
				DBInit.copyRows(fTable, fOldRows, true);
				DBInit.truncateTable(fTable);
			} catch (DataServerException e) {
				throw new QueryException(e);
			}
		}

		// Adding increases the stored size by the upload; replacing sets it to the upload size.
		if (fAdd) {
			fTable.setDataLength(fTable.getDataLength() + getDataLength());
		} else {
			fTable.setDataLength(getDataLength());
		}

		DataServer.saveTableDataLength(fTable);

		// Must run last, once fTable includes any columns added above, so every uploaded index has
		// a matching field.
		adjustNamesTypesAndPatterns(uploaded);
	}

	/**
	 * Replaces the uploaded names and types with those of the existing
	 * fields, and sets a decimal pattern for uploaded ints that go into
	 * decimal fields.
	 */
	private void adjustNamesTypesAndPatterns(TableDescriptor uploaded) {
		// Uploaded column i maps to existing insertable field i; new fields added by prepareTable
		// cover indexes beyond the original count.
		for (int i = 0; i < uploaded.getFieldCount(); i++) {
			FieldDescriptor uploadedField = uploaded.getField(i);
			FieldDescriptor existingField = fTable.getInsertableField(i);
			fColumnNames[i] = existingField.getName();
			String uploadedFieldType = uploadedField.getType();
			String existingFieldType = existingField.getType();

			if (uploadedFieldType.equals("int")
					&& existingFieldType.equals("decimal")) {
				// This pattern is the one DecimalValidator receives for that column in loadData.
				fPatterns[i] = "NotSure;#,###.#";
			}

			fTypes[i] = existingFieldType;
		}
	}

	private TableDescriptor prepareTableDescriptor() throws QueryException {
		// The requested name becomes the label, while the stored name is made unique.
		String tableLabel = fTableName;
		String tableName = TableUtil.uniqueTableName(fTableName);
		TableDescriptor td = new TableDescriptor();

		td.setName(tableName);
		td.setDataSource(fExploreDataSource.getExploreDataSourceId(true));
		td.setLabel(tableLabel);
		td.setDescription(fDescription);
		td.setDataLength(getDataLength());
		td.setOwner(DataServer.getUserDsId());
		// Reallocated on each call, so only the most recent descriptor's sizes are used by
		// loadData.
		fVarcharMaxSizes = new int[fColumnNames.length];

		for (int i = 0; i < fColumnNames.length; i++) {
			FieldDescriptor fd = new FieldDescriptor();
			String fieldName = TableUtil.makeValidAndUniqueColumnName(
					fColumnNames[i], i, td);

			fd.setName(fieldName);

			// A blank label is left unset rather than stored.
			if (fColumnLabels[i].trim().length() > 0) {
				fd.setLabel(fColumnLabels[i]);
			}

			// The array keeps the valid unique name, so loadData sets values under the names the
			// table actually has.
			fColumnNames[i] = fieldName;
			fd.setType(fTypes[i]);

			if (fTypes[i].equals("varchar")) {
				if (fColumnNames.length >= MANY_COLUMNS) {
					fd.setSize(USER_FIELD_VARCHAR_SIZE_IF_MANY_COLUMNS);
				} else {
					fd.setSize(255);
				}
				fVarcharMaxSizes[i] = fd.getSize();
			}

			if (fTypes[i].equals("decimal")) {
				fd.setSize(20);
				fd.setScale(6);
			}

			if (fTypes[i].equals("int") || fTypes[i].equals("duration")) {
				fd.setSize(20);
			}

			fd.setOrder(i + 1);
			fd.setTable(td);
			td.addField(fd);
		}

		return td;
	}

	private int getDataLength() throws QueryException {
		// The size is read once per request; a stored size of 0 is queried again on each call.
		if (fDataLength > 0) {
			return fDataLength;
		}

		// The size comes from the stored file's data_length column; a missing file row is an
		// error.
		IRow file = Query.querySingleRow("ds_file", fFileId);

		if (file == null) {
			throw new QueryException("Can't open database file for reading");
		}

		fDataLength = Integer.parseInt(file.getValue("data_length"));

		return fDataLength;
	}

	private boolean existsInExplore(String name) throws QueryException {
		// Uses its own lookup object and sets fExistingTableName only on a match, leaving it
		// unchanged otherwise.
		ExploreDataSource explore = new ExploreDataSource();

		if (explore.existsInExplore(name)) {
			fExistingTableName = explore.getExistingTableName();
			return true;
		}

		return false;
	}

	private void cleanupDbFile() throws QueryException {
		DBFile.cleanupDbFile(fFileId);
	}

	private void downloadFile(HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			DataServerException {
		// Only a system administrator may download a stored file.
		if (!DataServer.isSystemAdmin()) {
			errorPage(request, response,
					"You do not have the necessary role to perform this action");
			return;
		}

		try {
			IRow file = Query.querySingleRow("ds_file", fFileId);

			if (file == null) {
				throw new DataServerException("File not found in the database");
			}

			DBFileInputStream dbf = new DBFileInputStream(fFileId);
			try {
				int c;
				response.setContentType("application/octet-stream");
				StringUtil.sendDownloadHeaders(response, file.getValue("name"));

				BufferedOutputStream out = new BufferedOutputStream(
						response.getOutputStream());

				try {
					// Copies one byte at a time through a buffered stream; the streams are closed
					// in finally blocks, and any failure, including a missing file, becomes an
					// error page.
					while ((c = dbf.read()) != -1) {
						out.write(c);
					}
				} finally {
					out.close();
				}
			} finally {
				dbf.close();
			}
		} catch (Exception e) {
			errorPage(request, response, e.getMessage());
		}
	}

	private void adminCleanup() throws QueryException {
		Query query = new Query("ds_file");

		try {
			// Selects data files created more than two hours before now.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.HOUR, -2);
			query.addCondition("type", "data");
			query.addCondition(new PredicateCondition("ds_created", Operator.LT,
					StringUtil.stringFromDate(cal.getTime())));
			query.query();

			while (query.next()) {
				DBFile dbFile = new DBFile(query);
				// Each file's blocks are deleted before its own row.
				dbFile.deleteBlocks();
				dbFile.delete();
			}
		} finally {
			// The query is closed even when a deletion fails.
			query.close();
		}
	}
}
