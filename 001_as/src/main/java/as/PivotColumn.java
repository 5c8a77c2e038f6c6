/*
 * Holds the settings of one pivot column on top of Column: mostly independent values, each kept in
 * a field with a plain getter and setter. The drill-down and drill-up names and labels are an
 * exception. Each has a single-string setter that wraps the value in a one-element StringArray.
 * Each getter derives its answer from a DrillList built from this column whenever fDrillList is
 * non-empty. The copy constructor reads the source through its getters, so a copy gets the
 * resolved drill arrays and a -1 subtotal index where the source had none. toString lists the
 * settings for debugging.
 */
package as;

import ds.AggregateOptions;
import ds.DBSQL;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import org.json.JSONException;

public class PivotColumn extends Column {

	/**
	 * Read only by isAreaRow, which tests it against "row"; everywhere else it is stored and
	 * copied as given.
	 */
	private String fArea;
	/**
	 * Consulted by isTypeProperDate, which passes it to DBSQL.isDateIntervalStringFunction.
	 */
	private String fIntervalFunction;
	private String fTableFieldType;
	
	/**
	 * The four drill arrays are returned only while fDrillList is empty; once a drill list is set,
	 * the getters answer from a DrillList and these stored arrays are left untouched.
	 */
	private StringArray fDrillDownFieldName;
	private StringArray fDrillDownFieldLabel;
	private StringArray fDrillUpFieldName;
	private StringArray fDrillUpFieldLabel;
	/**
	 * A non-empty value here switches all four drill getters over to DrillList; null and empty
	 * both mean "use the stored arrays".
	 */
	private String fDrillList;
	
	private String fSortDirection;
	
	private boolean fSubtotal;
	
	private boolean fInnerMost;
	
	private String fPivotFieldId;
	private String fTableFieldId;
	
	private String fVariable;
	private String fPivotFieldLabel;
	private String fAggregate;
	/**
	 * Set either directly or parsed from a JSON string; an empty string leaves it null, and
	 * toString omits it then.
	 */
	private AggregateOptions fAggregateOptions;
	private boolean fDuration;
	private String fPixelWidth;
	private String fTotalPixelWidth;
	
	private boolean fBinned;
	
	private boolean fEmptyToZero;
	private boolean fFillMissingCategories;
	
	private String fFormat;
	
	private String fDataSourceFunction;
	
	/* Name of the column holding the unformatted value */
	private String fUnformattedColumnName;
	
	private boolean fPercent;
	
	private boolean fGrandTotalColumn;
	private boolean fSubtotalColumn;
	/**
	 * Boxed so that "never set" can be told apart as null; getSubtotalFieldIndex turns null into
	 * -1.
	 */
	private Integer fSubtotalFieldIndex;
	private String fSubtotalFieldId;
	
	private boolean fCalculatedColumn;
	private boolean fCalculatedValue;
	
	private String fReferenceLineType;
	private String fReferenceLineThreshold;
	
	public PivotColumn() {
	}
	
	/**
	 * Every value is read through the source's getters, so the copy reflects what those getters
	 * return rather than the raw fields; the superclass part is copied first by Column's own copy
	 * constructor.
	 */
	public PivotColumn(PivotColumn pivotColumn) throws JSONException {
		super(pivotColumn);
		setArea(pivotColumn.getArea());
		setIntervalFunction(pivotColumn.getIntervalFunction());
		setTableFieldType(pivotColumn.getTableFieldType());
		// The getter returns a StringArray, so the array overload runs and the reference is stored
		// as is. Without a drill list both columns then share the same array objects. With a drill
		// list the copy stores the DrillList results and also gets the drill list string on the
		// next line.
		setDrillDownFieldName(pivotColumn.getDrillDownFieldName());
		setDrillDownFieldLabel(pivotColumn.getDrillDownFieldLabel());
		setDrillUpFieldName(pivotColumn.getDrillUpFieldName());
		setDrillUpFieldLabel(pivotColumn.getDrillUpFieldLabel());
		setDrillList(pivotColumn.getDrillList());
		setSortDirection(pivotColumn.getSortDirection());
		setSubtotal(pivotColumn.isSubtotal());
		setInnerMost(pivotColumn.isInnerMost());
		setPivotFieldId(pivotColumn.getPivotFieldId());
		setTableFieldId(pivotColumn.getTableFieldId());
		setVariable(pivotColumn.getVariable());
		setPivotFieldLabel(pivotColumn.getPivotFieldLabel());
		setAggregate(pivotColumn.getAggregate());
		// The same AggregateOptions object is assigned, so source and copy refer to one instance.
		setAggregateOptions(pivotColumn.getAggregateOptions());
		setDuration(pivotColumn.isDuration());
		setPixelWidth(pivotColumn.getPixelWidth());
		setTotalPixelWidth(pivotColumn.getTotalPixelWidth());
		setUnformattedColumnName(pivotColumn.getUnformattedColumnName());
		setPercent(pivotColumn.isPercent());
		setGrandTotalColumn(pivotColumn.isGrandTotalColumn());
		setSubtotalColumn(pivotColumn.isSubtotalColumn());
		// An unset source index comes back as -1 and is stored as Integer(-1), so the copy counts
		// as set: its getter still returns -1, but toString now prints it.
		setSubtotalFieldIndex(pivotColumn.getSubtotalFieldIndex());
		setSubtotalFieldId(pivotColumn.getSubtotalFieldId());
		setCalculatedColumn(pivotColumn.isCalculatedColumn());
		setCalculatedValue(pivotColumn.isCalculatedValue());
		setBinned(pivotColumn.isBinned());
		setReferenceLineType(pivotColumn.getReferenceLineType());
		setReferenceLineThreshold(pivotColumn.getReferenceLineThreshold());
		setEmptyToZero(pivotColumn.isEmptyToZero());
		setFillMissingCategories(pivotColumn.isFillMissingCategories());
		setFormat(pivotColumn.getFormat());
		setDataSourceFunction(pivotColumn.getDataSourceFunction());
	}
	
	public void setArea(String area) {
		fArea = area;
	}
	
	public String getArea() {
		return fArea;
	}
	
	public void setIntervalFunction(String intervalFunction) {
		fIntervalFunction = intervalFunction;
	}
	
	public String getIntervalFunction() {
		return fIntervalFunction;
	}
	
	public void setTableFieldType(String tableFieldType) {
		fTableFieldType = tableFieldType;
	}
	
	public String getTableFieldType() {
		return fTableFieldType;
	}
	
	/**
	 * True only for a "datetime" column whose interval function is not one that DBSQL classes as a
	 * date-interval string function. fType comes from Column and must be non-null here, since
	 * equals is called on it.
	 */
	public boolean isTypeProperDate() {
		return fType.equals("datetime") && !DBSQL.isDateIntervalStringFunction(fIntervalFunction);
	}
	
	/**
	 * A non-null name becomes a one-element array, e.g. "region" becomes ["region"]; null clears
	 * the field instead of storing an empty array.
	 */
	public void setDrillDownFieldName(String drillDownFieldName) {
		if (drillDownFieldName == null) {
			fDrillDownFieldName = null;
		} else {
			StringArray arr = new StringArray();
			arr.add(drillDownFieldName);
			fDrillDownFieldName = arr;
		}
	}
	
	/**
	 * Stores the caller's array itself, so later changes to that array show through this column.
	 */
	public void setDrillDownFieldName(StringArray drillDownFieldName) {
		fDrillDownFieldName = drillDownFieldName;
	}
	
	/**
	 * Builds a new DrillList from this column on each call while a drill list is set; the stored
	 * field is returned only when fDrillList is null or empty.
	 */
	public StringArray getDrillDownFieldName() throws JSONException {
		if (!StringUtil.empty(fDrillList)) {
			DrillList drillList = new DrillList(this);
			return drillList.getDrillDownFieldName();
		}
		return fDrillDownFieldName;
	}
	
	public void setDrillDownFieldLabel(String drillDownFieldLabel) {
		if (drillDownFieldLabel == null) {
			fDrillDownFieldLabel = null;
		} else {
			StringArray arr = new StringArray();
			arr.add(drillDownFieldLabel);
			fDrillDownFieldLabel = arr;
		}
	}
	
	public void setDrillDownFieldLabel(StringArray drillDownFieldLabel) {
		fDrillDownFieldLabel = drillDownFieldLabel;
	}
	
	/**
	 * Same rule as getDrillDownFieldName: a non-empty drill list takes precedence over the stored
	 * labels.
	 */
	public StringArray getDrillDownFieldLabel() throws JSONException {
		if (!StringUtil.empty(fDrillList)) {
			DrillList drillList = new DrillList(this);
			return drillList.getDrillDownFieldLabel();
		}
		return fDrillDownFieldLabel;
	}
	
	public void setDrillUpFieldName(String drillUpFieldName) {
		if (drillUpFieldName == null) {
			fDrillUpFieldName = null;
		} else {
			StringArray arr = new StringArray();
			arr.add(drillUpFieldName);
			fDrillUpFieldName = arr;
		}
	}
	
	public void setDrillUpFieldName(StringArray drillUpFieldName) {
		fDrillUpFieldName = drillUpFieldName;
	}
	
	/**
	 * Same rule as the drill-down getters, for the drill-up names.
	 */
	public StringArray getDrillUpFieldName() throws JSONException {
		if (!StringUtil.empty(fDrillList)) {
			DrillList drillList = new DrillList(this);
			return drillList.getDrillUpFieldName();
		}
		return fDrillUpFieldName;
	}
	
	public void setDrillUpFieldLabel(String drillUpFieldLabel) {
		if (drillUpFieldLabel == null) {
			fDrillUpFieldLabel = null;
		} else {
			StringArray arr = new StringArray();
			arr.add(drillUpFieldLabel);
			fDrillUpFieldLabel = arr;
		}
	}
	
	public void setDrillUpFieldLabel(StringArray drillUpFieldLabel) {
		fDrillUpFieldLabel = drillUpFieldLabel;
	}
	
	/**
	 * Same rule again, for the drill-up labels.
	 */
	public StringArray getDrillUpFieldLabel() throws JSONException {
		if (!StringUtil.empty(fDrillList)) {
			DrillList drillList = new DrillList(this);
			return drillList.getDrillUpFieldLabel();
		}
		return fDrillUpFieldLabel;
	}
	
	public void setDrillList(String drillList) {
		fDrillList = drillList;
	}
	
	public String getDrillList() {
		return fDrillList;
	}
	
	public void setSortDirection(String sortDirection) {
		fSortDirection = sortDirection;
	}
	
	public String getSortDirection() {
		return fSortDirection;
	}
	
	public void setSubtotal(boolean subtotal) {
		fSubtotal = subtotal;
	}
	
	public boolean isSubtotal() {
		return fSubtotal;
	}
	
	public void setInnerMost(boolean innerMost) {
		fInnerMost = innerMost;
	}
	
	public boolean isInnerMost() {
		return fInnerMost;
	}
	
	public void setPivotFieldId(String pivotFieldId) {
		fPivotFieldId = pivotFieldId;
	}
	
	public String getPivotFieldId() {
		return fPivotFieldId;
	}
	
	public void setTableFieldId(String tableFieldId) {
		fTableFieldId = tableFieldId;
	}
	
	public String getTableFieldId() {
		return fTableFieldId;
	}
	
	public void setVariable(String variable) {
		fVariable = variable;
	}
	
	public String getVariable() {
		return fVariable;
	}
	
	public void setPivotFieldLabel(String pivotFieldLabel) {
		fPivotFieldLabel = pivotFieldLabel;
	}
	
	public String getPivotFieldLabel() {
		return fPivotFieldLabel;
	}
	
	public void setAggregate(String aggregate) {
		fAggregate = aggregate;
	}
	
	public String getAggregate() {
		return fAggregate;
	}
	
	public AggregateOptions getAggregateOptions() {
		return fAggregateOptions;
	}

	public void setAggregateOptions(AggregateOptions options) {
		fAggregateOptions = options;
	}
	
	/**
	 * An empty or null string clears the options. Otherwise the text is parsed as JSON, and a
	 * JSONException is rethrown wrapped in a QueryException, so callers only need to handle
	 * QueryException.
	 */
	public void setAggregateOptions(String jsonString) throws QueryException {
		if (StringUtil.empty(jsonString)) {
			fAggregateOptions = null;
		} else {
			try {
				fAggregateOptions = new AggregateOptions(jsonString);
			} catch(JSONException e) {
				throw new QueryException(e);
			}
		}
	}
	
	public void setDuration(boolean duration) {
		fDuration = duration;
	}
	
	public boolean isDuration() {
		return fDuration;
	}
	
	public void setPixelWidth(String pixelWidth) {
		fPixelWidth = pixelWidth;
	}
	
	public String getPixelWidth() {
		return fPixelWidth;
	}
	
	public void setTotalPixelWidth(String totalPixelWidth) {
		fTotalPixelWidth = totalPixelWidth;
	}
	
	public String getTotalPixelWidth() {
		return fTotalPixelWidth;
	}
	
	public void setUnformattedColumnName(String unformattedColumnName) {
		fUnformattedColumnName = unformattedColumnName;
	}
	
	public String getUnformattedColumnName() {
		return fUnformattedColumnName;
	}
	
	public void setPercent(boolean percent) {
		fPercent = percent;
	}
	
	public boolean isPercent() {
		return fPercent;
	}
	
	public void setGrandTotalColumn(boolean grandTotalColumn) {
		fGrandTotalColumn = grandTotalColumn;
	}
	
	public boolean isGrandTotalColumn() {
		return fGrandTotalColumn;
	}
	
	public void setSubtotalColumn(boolean subtotalColumn) {
		fSubtotalColumn = subtotalColumn;
	}
	
	public boolean isSubtotalColumn() {
		return fSubtotalColumn;
	}
	
	/**
	 * Boxing the int marks the index as set even when the value passed in is -1.
	 */
	public void setSubtotalFieldIndex(int index) {
		fSubtotalFieldIndex = new Integer(index);
	}
	
	/**
	 * -1 signals that no subtotal field index was ever stored.
	 */
	public int getSubtotalFieldIndex() {
		if (fSubtotalFieldIndex == null) return -1;
		return fSubtotalFieldIndex.intValue();
	}
	
	public void setSubtotalFieldId(String id) {
		fSubtotalFieldId = id;
	}
	
	public String getSubtotalFieldId() {
		return fSubtotalFieldId;
	}

	public void setCalculatedColumn(boolean calculatedColumn) {
		fCalculatedColumn = calculatedColumn;
	}
	
	public boolean isCalculatedColumn() {
		return fCalculatedColumn;
	}
	
	public void setCalculatedValue(boolean calculatedValue) {
		fCalculatedValue = calculatedValue;
	}
	
	public boolean isCalculatedValue() {
		return fCalculatedValue;
	}
	
	public void setBinned(boolean binned) {
		fBinned = binned;
	}
	
	public boolean isBinned() {
		return fBinned;
	}
	
	/**
	 * nullToBlank lets a null area compare as blank, so an unset area gives false instead of
	 * failing.
	 */
	public boolean isAreaRow() {
		return StringUtil.nullToBlank(fArea).equals("row");
	}
	
	@Override
	public String toString() {
		// The output is wrapped in braces around Column's own text, with each setting added as ",
		// Name: value".
		StringBuilder s = new StringBuilder();
		s.append("{");
		s.append(super.toString());
		// Settings that can be null are listed only when set, keeping the output short.
		if (fArea != null) s.append(", Area: " + fArea);
		if (fIntervalFunction != null) s.append(", IntervalFunction: " + fIntervalFunction);
		if (fTableFieldType != null) s.append(", Table Field Type: " + fTableFieldType);
		if (fDrillDownFieldName != null) s.append(", DrillDownFieldName: " + fDrillDownFieldName);
		if (fDrillDownFieldLabel != null) s.append(", DrillDownFieldLabel: " + fDrillDownFieldLabel);
		if (fDrillUpFieldName != null) s.append(", DrillUpFieldName: " + fDrillUpFieldName);
		if (fDrillUpFieldLabel != null) s.append(", DrillUpFieldLabel: " + fDrillUpFieldLabel);
		if (fDrillList != null) s.append(", DrillList: " + fDrillList);
		if (fSortDirection != null) s.append(", SortDirection: " + fSortDirection);
		// Primitive booleans have no unset state, so they are always printed.
		s.append(", Subtotal: " + fSubtotal);
		s.append(", InnerMost: " + fInnerMost);
		if (fPivotFieldId != null) s.append(", PivotFieldId: " + fPivotFieldId);
		if (fTableFieldId != null) s.append(", TableFieldId: " + fTableFieldId);
		if (fVariable != null) s.append(", Variable: " + fVariable);
		if (fPivotFieldLabel != null) s.append(", PivotFieldLabel: " + fPivotFieldLabel);
		if (fAggregate != null) s.append(", Aggregate: " + fAggregate);
		if (fAggregateOptions != null) s.append(", Aggregate Options: " + fAggregateOptions.toString());
		s.append(", Duration: " + fDuration);
		if (fPixelWidth != null) s.append(", PixelWidth: " + fPixelWidth);
		if (fTotalPixelWidth != null) s.append(", TotalPixelWidth: " + fTotalPixelWidth);
		if (fUnformattedColumnName != null) s.append(", UnformattedColumnName: " + fUnformattedColumnName);
		s.append(", Percent: " + fPercent);
		s.append(", GrandTotalColumn: " + fGrandTotalColumn);
		s.append(", SubtotalColumn: " + fSubtotalColumn);
		if (fSubtotalFieldIndex != null) s.append(", SubtotalFieldIndex: " + fSubtotalFieldIndex);
		if (fSubtotalFieldId != null) s.append(", SubtotalFieldId: " + fSubtotalFieldId);
		s.append(", CalculatedColumn: " + fCalculatedColumn);
		s.append(", CalculatedValue: " + fCalculatedValue);
		s.append(", Binned: " + fBinned);
		// These and the format are appended even when null, in which case the text "null" appears.
		s.append(", ReferenceLineType: " + fReferenceLineType);
		s.append(", ReferenceLineThreshold: " + fReferenceLineThreshold);
		s.append(", EmptyToZero: " + fEmptyToZero);
		s.append(", FillMissingCategories: " + fFillMissingCategories);
		s.append(", Format: " + fFormat);
		// The data source function is again appended only when set.
		if (fDataSourceFunction != null) s.append(", DataSourceFunction: " + fDataSourceFunction);
		s.append("}");
		return s.toString();
	}

	public void setReferenceLineType(String referenceLineType) {
		fReferenceLineType = referenceLineType;
	}
	
	public String getReferenceLineType() {
		return fReferenceLineType;
	}

	public void setReferenceLineThreshold(String referenceLineThreshold) {
		fReferenceLineThreshold = referenceLineThreshold;
	}
	
	public String getReferenceLineThreshold() {
		return fReferenceLineThreshold;
	}
	
	public void setEmptyToZero(boolean emptyToZero) {
		fEmptyToZero = emptyToZero;
	}
	
	public boolean isEmptyToZero() {
		return fEmptyToZero;
	}
	
	public void setFillMissingCategories(boolean fillMissingCategories) {
		fFillMissingCategories = fillMissingCategories;
	}
	
	public boolean isFillMissingCategories() {
		return fFillMissingCategories;
	}
	
	public void setFormat(String format) {
		fFormat = format;
	}
	
	public String getFormat() {
		return fFormat;
	}
	
	public void setDataSourceFunction(String dataSourceFunction) {
		fDataSourceFunction = dataSourceFunction;
	}
	
	public String getDataSourceFunction() {
		return fDataSourceFunction;
	}
	
}
