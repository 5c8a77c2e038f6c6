/*
 * Adds user-defined calculated columns to the column area of a pivot result and fills in their
 * cell values. process runs a fixed sequence: it tags every table field with a unique id and
 * groups calculated columns by column-area level. It then inserts their fields through
 * CalculatedColumnUtil and CalculatedColumnPlacement, builds a unique-id to field-index lookup,
 * orders each level's columns so dependencies come first, and sets types and formatters. Finally
 * it computes each row's value by aggregating the source cells that each expression label selects.
 * fColumnLookup, fLevelCalculatedColumns and fColumnUtilLookup carry state between these steps,
 * and processColumnTotals reuses them to recompute totals rows. Static helpers find or delete
 * calculated columns that depend on a given one and remap stored pivot field ids.
 */
package as;

import ds.AggregateFunction;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.Formatter;
import ds.IConstants;
import ds.IRow;
import ds.IRowArray;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PivotQueryCalculateColumns extends PivotPostProcess implements IConstants,IAppConstants
{
	/**
	 * Thrown both when no dependency order exists for a level and when a column's requirements
	 * lead back to its own label.
	 */
	public static final String CIRCULAR_OR_SELF_REFERENCE = "Calculated column has circular or self reference.";
	
	/**
	 * Instance initializers run after the superclass constructor returns, so this and
	 * fColumnAreaStart read fields that constructor has already set.
	 */
	protected Pivot fPivot = fView.getPivot();
	private RowSet  fCalculatedColumns,fColumnAreaFields;
	/**
	 * Ids of column-area level fields that have at least one calculated column, innermost level
	 * first.
	 */
	private StringArray fLevelFieldId;
	/**
	 * Level id to its calculated columns; determineCalculationOrder replaces a level's list with
	 * its dependency-ordered copy.
	 */
	private HashMap<String,CalculatedColumnArray> fLevelCalculatedColumns;
	/**
	 * Field unique_id to field index in fTable, valid only after all calculated fields are
	 * inserted.
	 */
	private HashMap<String,Integer> fColumnLookup;
	/**
	 * Each calculated column's util, kept from insertion so later steps can read its subset and
	 * below-tuple labels per column.
	 */
	private HashMap<CalculatedColumn,CalculatedColumnUtil> fColumnUtilLookup = new HashMap<CalculatedColumn,CalculatedColumnUtil>();
	private int fColNumber;
	/**
	 * First data column, after the row headings, plus one extra heading column when the values
	 * field sits in the row area.
	 */
	private int fColumnAreaStart = fTransform.isValuesFieldDisplayedInRowArea() ? fRowAreaSize + 1 : fRowAreaSize;
	/**
	 * Column-area index of the values field, or -1 when that field is not in the column area.
	 */
	protected int fValuesIndex;
	/**
	 * True only while processColumnTotals runs, limiting calculations to totals rows.
	 */
	private boolean fDoTotalRows;
	
	public PivotQueryCalculateColumns(
		PivotQueryTransform transform
		,RowSet rowset
		,TableDescriptor table
		,RowSet pivotFields
		,View view
		,PivotQuery pivotQuery)
		throws QueryException
	{
		super(transform,rowset,table,pivotFields,view,pivotQuery);
	}

	public void process()
		throws QueryException
	{
		try
		{
			// The order matters: the lookup must be built after insertion shifts field indexes,
			// and calculation order must be known before values are computed.
			prepareMetaDataBeforeProcessing();
			addCalculatedColumnsToTableDescriptor();
			buildColumnLookups();
			determineCalculationOrder();
			// With the values field in the row area, types differ per row, so performCalculation
			// sets formatters per row instead.
			if (!fTransform.isValuesFieldDisplayedInRowArea())
			{
				setDataType();
			}
			runCalculations();
		}
		catch (Exception e)
		{
			// Other exceptions are wrapped so callers only handle QueryException.
			if (e instanceof QueryException) throw (QueryException)e;
			else throw new QueryException(e);
		}
	}

	private void prepareMetaDataBeforeProcessing()
		throws QueryException
	{
		for (int i=0; i < fTable.getFieldCount(); i++)
		{
			assignUniqueId(fTable.getField(i));
		}
		fCalculatedColumns = fPivot.getCalculatedColumns();
		fLevelCalculatedColumns = new HashMap<String,CalculatedColumnArray>();
		fColumnAreaFields = fPivot.getAggregateRowsForArea("column");
		// Without this, a values field not shown in the column area would still be counted by
		// getColumnAreaFieldIndex.
		removeHiddenValuesField(fColumnAreaFields);
		fLevelFieldId = new StringArray();
		// Walking backwards puts the innermost level first in fLevelFieldId;
		// getCalculatedColumnsForLevel caches even an empty list for each level.
		for (int i=fColumnAreaFields.size() - 1; i >= 0; i--)
		{
			IRow levelField = fColumnAreaFields.getRow(i);
			CalculatedColumnArray calculatedColumns = getCalculatedColumnsForLevel(levelField.getUniqueId());
			if (calculatedColumns.size() > 0)
			{
				fLevelFieldId.add(levelField.getUniqueId());
			}
		}
		if (fTransform.isValuesFieldDisplayedInColumnArea())
		{
			fValuesIndex = getColumnAreaFieldIndex(fPivot.getValuesFieldId());
		}
		else
		{
			fValuesIndex = -1;
		}
	}

	private void addCalculatedColumnsToTableDescriptor()
		throws QueryException
	{
		// Outermost level first; within a level, columns with a base item are inserted before
		// those without.
		for (int i=fLevelFieldId.size() - 1; i >= 0; i--)
		{
			String level = fLevelFieldId.get(i);
			CalculatedColumnArray calculatedColumns = fLevelCalculatedColumns.get(level);
			for (CalculatedColumn calculatedColumn : calculatedColumns)
			{
				if (calculatedColumn.hasBaseItem())
				{
					addCalculatedColumnsToTableDescriptor(calculatedColumns,calculatedColumn,level);
				}
			}
			for (CalculatedColumn calculatedColumn : calculatedColumns)
			{
				if (!calculatedColumn.hasBaseItem())
				{
					addCalculatedColumnsToTableDescriptor(calculatedColumns,calculatedColumn,level);
				}
			}
		}
		// Ranges are set only after every level has inserted its fields, because each insertion
		// shifts later column indexes.
		for (String level : fLevelFieldId)
		{
			CalculatedColumnArray calculatedColumns = fLevelCalculatedColumns.get(level);
			for (CalculatedColumn calculatedColumn : calculatedColumns)
			{
				setRangeForCalculatedColumnInstances(calculatedColumns,calculatedColumn,level);
			}
		}
	}

	private void addCalculatedColumnsToTableDescriptor(
		CalculatedColumnArray calculatedColumns
		,CalculatedColumn calculatedColumn
		,String levelId)
		throws QueryException
	{
		int levelIndex = getColumnAreaFieldIndex(levelId);
		CalculatedColumnUtil util = new CalculatedColumnUtil(this,levelIndex,calculatedColumn);
		CalculatedColumnPlacement columnPlacement = new CalculatedColumnPlacement(this,levelIndex,calculatedColumn);
		// Walks the original columns once, flushing per group of columns that share the same
		// headings above this level.
		String[] lastTuple = null;
		int colCount = fColumns.size();
		for (int c=fColumnAreaStart; c < colCount; c++)
		{
			// Earlier insertions in this pass shift the original column c to index y.
			int y = c + util.getColumnsInserted();
			String[] aboveTuple = getHeadingsTupleAboveLevel(y,levelIndex);
			if (tupleChanged(lastTuple,aboveTuple))
			{
				// A new outer-heading group begins, so the previous group's placement is closed
				// and its calculated fields are inserted before the state is reset.
				columnPlacement.end();
				util.addFieldsToTableDescriptor(columnPlacement,lastTuple);
				columnPlacement.clear();
				util.clear();
				// Recomputed because the flush and clear can change the inserted-column count.
				y = c + util.getColumnsInserted();
			}
			columnPlacement.process(y);
			// Columns that are themselves calculated at this level are not fed to util as source
			// columns.
			if (!isCalculatedColumnAtThisLevel(calculatedColumns,y))
			{
				util.process(y);
			}
			lastTuple = aboveTuple;
		}
		// Flushes the final group, which no heading change closes.
		columnPlacement.end();
		util.addFieldsToTableDescriptor(columnPlacement,lastTuple);
		fColumnUtilLookup.put(calculatedColumn,util);
	}

	private void setRangeForCalculatedColumnInstances(
		CalculatedColumnArray calculatedColumns
		,CalculatedColumn calculatedColumn
		,String levelId)
		throws QueryException
	{
		int levelIndex = getColumnAreaFieldIndex(levelId);
		CalculatedColumnUtil util = fColumnUtilLookup.get(calculatedColumn);
		String[] lastTuple = null;
		int colCount = fColumns.size();
		int rangeStart = fColumnAreaStart;
		// Splits the final column list into runs sharing the same headings above this level; for
		// example, headings A over columns 3–5 and B over 6–8 give util the run (A,3,5) when
		// column 6 shows B, then (B,6,8) after the loop.
		for (int y=fColumnAreaStart; y < colCount; y++)
		{
			String[] aboveTuple = getHeadingsTupleAboveLevel(y,levelIndex);
			if (tupleChanged(lastTuple,aboveTuple))
			{
				util.setRangeForCalculatedColumnInstances(lastTuple,rangeStart,y-1);
				rangeStart = y;
			}
			lastTuple = aboveTuple;
		}
		util.setRangeForCalculatedColumnInstances(lastTuple,rangeStart,colCount-1);
	}

	private void buildColumnLookups()
	{
		fColumnLookup = new HashMap<String,Integer>();
		// Built after insertion so indexes match the final descriptor.
		for (int i=0; i < fTable.getFieldCount(); i++)
		{
			fColumnLookup.put(getFieldUniqueId(fTable.getField(i)),i);
		}				
	}

	private void determineCalculationOrder()
		throws QueryException,DataServerException
		,JSONException
	{
		for (String level : fLevelFieldId)
		{
			CalculatedColumnArray calculatedColumns =
				fLevelCalculatedColumns.get(level);
			// A level with a single column needs no ordering.
			if (calculatedColumns.size() > 1)
			{
				determineCalculationOrder(level,calculatedColumns);
			}
		}
	}

	private void determineCalculationOrder(
		String level
		,CalculatedColumnArray calculatedColumns)
		throws QueryException,DataServerException
		,JSONException
	{
		CalculatedColumnArray calculationOrder = new CalculatedColumnArray();
		boolean skipped = false;
		// At most one pass per column: each pass adds every column whose same-level required
		// labels are already ordered. For X needing Y, pass one adds Y and pass two adds X, giving
		// [Y,X]. If X and Y need each other, or X needs X, a skip remains after the last pass.
		for (int attempt=0; attempt < calculatedColumns.size(); attempt++)
		{
			skipped = false;
			for (CalculatedColumn calculatedColumn : calculatedColumns)
			{
				// Columns already placed in an earlier pass are not re-evaluated.
				if (calculationOrder.contains(calculatedColumn))
				{
					continue;
				}
				Expression expression = getExpression(calculatedColumn);
				StringSet requirements = expression.getRequiredLabels();
				if (checkRequiredLabels(requirements,calculatedColumns,calculationOrder))
				{
					calculationOrder.add(calculatedColumn);
				}
				else
				{
					skipped = true;
				}
			}
			// A pass with nothing skipped means every column is placed.
			if (!skipped)
			{
				break;
			}
		}
		if (skipped)
		{
			throw new QueryException(CIRCULAR_OR_SELF_REFERENCE,null);
		}
		fLevelCalculatedColumns.put(level,calculationOrder);
	}

	private void setDataType()
		throws DataServerException,JSONException
	{
		for (String level : fLevelFieldId)
		{
			CalculatedColumnArray calculatedColumns =
				fLevelCalculatedColumns.get(level);
			for (CalculatedColumn calculatedColumn : calculatedColumns)
			{
				// A column tied to its own value field is typed from that field alone when several
				// value fields exist; otherwise it is typed once per visible value field.
				if (calculationSpecifiesAValueField(calculatedColumn)
					&& fValueAreaSize != 1)
				{
					IRow calculatedColumnValueField =
						getValueField(calculatedColumn);
					setDataType(calculatedColumn,calculatedColumnValueField);
				}
				else
				{
					RowSet valueFields = fPivot.getAggregateRowsForArea("value");
					for (IRow valueField : valueFields)
					{
						if (!StringUtil.checkTrue(valueField.getValue("hide")))
						{
							setDataType(calculatedColumn,valueField);
						}
					}
				}
			}
		}
	}

	private void setDataType(
		CalculatedColumn calculatedColumn
		,IRow valueField)
		throws DataServerException,JSONException
	{
		Expression expression = getExpression(calculatedColumn);
		// Type comes from the value field and the expression, while format comes from the value
		// field only.
		String type = getDataType(calculatedColumn,expression,valueField);
		String format = valueField.getValue("format");
		Formatter formatter = PivotQueryCalculateValues.getFormatterForType(fView,type,format);
		setTypeAndFormatter(calculatedColumn,type,formatter,valueField);
	}

	private void runCalculations()
		throws QueryException
		,DataServerException,JSONException
	{
		// First pass covers every level, innermost first.
		for (String level : fLevelFieldId)
		{
			runCalculations(level);
		}
		// second pass over every level except the last one, in reverse order
		for (int i = fLevelFieldId.size() - 2; i >= 0; i--)
		{
			runCalculations(fLevelFieldId.get(i));
		}
	}

	private void runCalculations(String level)
		throws QueryException
		,DataServerException
		,JSONException
	{
		CalculatedColumnArray calculatedColumns = fLevelCalculatedColumns.get(level);
		for (CalculatedColumn calculatedColumn : calculatedColumns)
		{
			// Same value-field choice as setDataType, except hidden value fields are not skipped
			// here.
			if (calculationSpecifiesAValueField(calculatedColumn)
				&& fValueAreaSize != 1)
			{
				IRow calculatedColumnValueField =
					getValueField(calculatedColumn);
				runCalculations(calculatedColumn,calculatedColumnValueField);
			}
			else
			{
				RowSet valueFields = fPivot.getAggregateRowsForArea("value");
				for (IRow valueField : valueFields)
				{
					runCalculations(calculatedColumn,valueField);
				}
			}
		}
	}

	private void runCalculations(
		CalculatedColumn calculatedColumn
		,IRow valueField)
		throws QueryException
		,DataServerException,JSONException
	{
		Expression expression = getExpression(calculatedColumn);
		// Each key is a label tuple the expression refers to; its aggregated value is supplied to
		// the calculator under that key.
		StringArraySet keySet = expression.getRequiredSubsetLabels();
		CalculatedColumnUtil util = fColumnUtilLookup.get(calculatedColumn);
		for (CalculatedColumnInstance instance : calculatedColumn.getInstances())
		{
			if (valueField != null)
			{
				String label = instance.getValueFieldLabel();
				// An instance bound to a value-field label is computed only for the matching value
				// field; unlabeled instances are computed for every value field passed.
				if (label != null && !label.equals(valueField.getValue("label")))
				{
					continue;
				}
			}
			performCalculation(
				  calculatedColumn
				, expression
				, util
				, instance
				, keySet
				, valueField);
		}
	}

	private void performCalculation(
		CalculatedColumn calculatedColumn
		,Expression expression
		,CalculatedColumnUtil util
		,CalculatedColumnInstance instance
		,StringArraySet keySet
		,IRow valueField)
		throws DataServerException
		,JSONException
	{
		String instanceColumnName =
			getFieldDescriptorByUniqueId(instance.getUniqueId()).getName();
		String[] belowTuple = instance.getBelowTuple();
		Calculator calculator = new Calculator();
		calculator.setCalculation(expression);
		// Reused across rows; every key in keySet is overwritten for each row before calculating.
		HashMap<StringArray,String> map =
			new HashMap<StringArray,String>();
		Formatter formatter = null;
		if (fTransform.isValuesFieldDisplayedInRowArea())
		{
			String type = getDataType(calculatedColumn,expression,valueField);
			String format = valueField.getValue("format");
			formatter =
				PivotQueryCalculateValues.getFormatterForType(fView,type,format);
		}
		for (IRow row : fRows)
		{
			// Because && binds tighter than ||, a row is skipped in totals mode when it is not a
			// totals row, or in row-area mode when its ds_values label differs from this value
			// field.
			if (fDoTotalRows && !isTotalsRow(row)
				|| fTransform.isValuesFieldDisplayedInRowArea()
				   && valueField != null
				   && !row.getValue("ds_values").equals(valueField.getValue("label")))
			{
				continue;
			}
			// For each referenced label tuple, the matching source cells in this row are
			// aggregated into one value.
			for (StringArray labels : keySet)
			{
				FieldDescriptorArray fields =
					locateColumnsBySubsetAndBelowTuple(instance,labels,belowTuple,util);
				String value = addColumns(row,fields,valueField);
				map.put(labels,value);
			}
			calculator.setColumnValues(map);
			row.setValue(instanceColumnName,calculator.calculate());
			if (fTransform.isValuesFieldDisplayedInRowArea())
			{
				((Row)row).setFormatter(instanceColumnName,formatter);
			}
		}
	}

	/**
	 * Duration or decimal value fields keep their type. Otherwise the result is decimal when the
	 * expression, or any same-level calculated column it depends on, divides or uses a fractional
	 * constant; for example, an int value field with A/B yields decimal. Otherwise the type is
	 * int.
	 */
	private String getDataType(CalculatedColumn calculatedColumn, Expression expression, IRow valueField)
		throws DataServerException,JSONException
	{
		String dataType = fTransform.getValueFieldDataType(valueField);
		if (dataType.equals("duration"))
		{
			return "duration";
		}
		if (dataType.equals("decimal"))
		{
			return "decimal";
		}
		if (expression.hasDivision() || expression.anyConstantsWithFraction())
		{
			return "decimal";
		}
		IRowArray required = getRequiredCalculatedColumns(fPivot,calculatedColumn.getCalculatedColumnRow(),expression,null);
		for (IRow r : required)
		{
			Expression e = getExpression(r);
			if (e.hasDivision() || e.anyConstantsWithFraction())
			{
				return "decimal";
			}
		}
		return "int";
	}

	/**
	 * Collects, depth-first, the same-level calculated columns an expression depends on, directly
	 * or indirectly. The original column is passed at every depth, so a chain leading back to its
	 * label throws; for example, A needs B and B needs A. checked stops labels from being visited
	 * twice.
	 */
	private IRowArray getRequiredCalculatedColumns(Pivot pivot,IRow calculatedColumn,Expression expression,StringSet checked) throws DataServerException,JSONException
	{
		IRowArray required = new IRowArray();
		if (checked == null)
		{
			checked = new StringSet();
		}
		StringSet requiredLabels = expression.getRequiredLabels();
		for (String requiredLabel : requiredLabels)
		{
			if (requiredLabel.equals(calculatedColumn.getValue("label")))
			{
				throw new QueryException(CIRCULAR_OR_SELF_REFERENCE,null);
			}
			if (checked.contains(requiredLabel))
			{
				continue;
			}
			checked.add(requiredLabel);
			String levelFieldId = calculatedColumn.getValue("level_field");
			IRow requiredCalculatedColumn = PivotProcessor.findCalculatedColumnWithLabelAtLevel(pivot,requiredLabel,levelFieldId);
			// Labels that name no calculated column at this level refer to ordinary headings and
			// are skipped.
			if (requiredCalculatedColumn == null)
			{
				continue;
			}
			String calculation = requiredCalculatedColumn.getValue("calculation");
			Expression subExpression = Expression.fromJSONString(calculation);
			required.add(requiredCalculatedColumn);
			required.addAll(getRequiredCalculatedColumns(pivot,calculatedColumn,subExpression,checked));
		}
		return required;
	}

	private String addColumns(IRow row, FieldDescriptorArray fields,IRow valueField)
		throws QueryException
	{
		// Combines the cells of the given fields with the value field's aggregate, using sum when
		// there is no value field. Empty cells are skipped, so all-empty input gives "".
		String aggregate = valueField == null ? "sum" : valueField.getValue("aggregate");
		BigDecimal total = null;
		BigDecimal totalCount = null;
		for (FieldDescriptor field : fields)
		{
			String value = row.getValue(field.getName());
			if (!StringUtil.empty(value))
			{
				BigDecimal d = new BigDecimal(value);
				// Averages are reweighted by their counts, with a missing count treated as 1:
				// averages 10 (count 2) and 20 (count 3) give total 80 and count 5, and the
				// division below gives 16.000000.
				if (AggregateFunction.isTypeOfAverage(aggregate))
				{
					String uniqueId = field.getAttachedMetaData("unique_id");
					int y = fColumnLookup.get(uniqueId).intValue();
					String count = getCountForAverageField(row,y,valueField.getUniqueId());
					if (count == null) count = "1";
					BigDecimal c = new BigDecimal(count);
					d = d.multiply(c);
					if (totalCount == null)
					{
						totalCount = c;
					}
					else
					{
						totalCount = totalCount.add(c);
					}
				}
				// The first non-empty value seeds the total; min and max keep the extreme, and
				// other aggregates add.
				if (total == null)
				{
					total = d;
				}
				else if (AggregateFunction.isTypeOfMin(aggregate))
				{
					if (d.compareTo(total) < 0) total = d;
				}
				else if (AggregateFunction.isTypeOfMax(aggregate))
				{
					if (d.compareTo(total) > 0) total = d;
				}
				else
				{
					total = total.add(d);
				}
			}
		}
		if (total == null)
		{
			return "";
		}
		if (totalCount != null
			&& totalCount.compareTo(BigDecimal.ZERO) != 0)
		{
			// Six decimal places, half-up, only when counts were gathered and are non-zero.
			total = total.divide(totalCount,6,RoundingMode.HALF_UP);
		}
		return total.toPlainString();
	}

	private FieldDescriptorArray locateColumnsBySubsetAndBelowTuple(
		CalculatedColumnInstance instance
		,StringArray subsetTuple
		,String[] belowTuple
		,CalculatedColumnUtil util)
		throws QueryException
	{
		// Scans the instance's column range and keeps the columns whose subset tuple fits the
		// pattern and whose below-tuple labels equal the instance's below tuple exactly.
		FieldDescriptorArray fields = new FieldDescriptorArray();
		String firstUniqueId = instance.getRangeFirst();
		String lastUniqueId = instance.getRangeLast();
		int first = fColumnLookup.get(firstUniqueId).intValue();
		int last = fColumnLookup.get(lastUniqueId).intValue();
		for (int y=first; y <= last; y++)
		{
			String[] subset = util.getSubsetTuple(y);
			String[] below = util.getBelowTupleLabels(y);
			if (subsetTupleMatch(subsetTuple,subset)
				&& StringUtil.isEqual(below,belowTuple))
			{
				fields.add(fTable.getField(y));
			}
		}
		return fields;
	}

	/**
	 * Compares position by position over the pattern's length, so actualSubset must be at least
	 * that long. "*" matches any label, and "**" matches only a literal "*"; for example,
	 * ["2020","*"] matches ["2020","Q1"].
	 */
	private boolean subsetTupleMatch(
		StringArray expressionSubset
		,String[] actualSubset)
	{
		for (int i=0; i < expressionSubset.size(); i++)
		{
			String label = expressionSubset.get(i);
			if (label.equals("*")) 
			{
				continue;
			}
			if (label.equals("**"))
			{
				label = "*";
			}
			if (!label.equals(actualSubset[i]))
			{
				return false;
			}
		}
		return true;
	}

	private void setTypeAndFormatter(CalculatedColumn calculatedColumn, String type, Formatter formatter,IRow valueField)
		throws QueryException
	{
		// Only instances with no value-field label, or with the label of this value field, receive
		// this type and formatter.
		for (CalculatedColumnInstance instance : calculatedColumn.getInstances())
		{
			String uniqueId = instance.getUniqueId();
			int y = fColumnLookup.get(uniqueId).intValue();
			FieldDescriptor field = fTable.getField(y);
			String label = instance.getValueFieldLabel(); 
			if (label != null && !label.equals(valueField.getValue("label")))
			{
				continue;
			}
			field.setType(type);
			String valueFieldId = valueField.getUniqueId();
			try
			{
				// Records which value field typed the column so later steps can find it from the
				// field's metadata.
				field.putAttachedMetaData("value_field_id",valueFieldId);
				if (label != null)
				{
					field.putAttachedMetaData("label",label);
				}
			}
			catch (DataServerException e)
			{
				throw new QueryException(e);
			}
			// The formatter is registered on the row set by column name, so it applies to every
			// row of that column.
			fRows.setFormatter(field.getName(),formatter);
		}
	}

	/**
	 * Returns false if any required label names a calculated column at this level that is not yet
	 * ordered; labels for ordinary headings never block.
	 */
	private boolean checkRequiredLabels(
		StringSet requirements
		,CalculatedColumnArray calculatedColumns
		,CalculatedColumnArray calculationOrder)
		throws QueryException
	{
		for (String requiredLabel : requirements)
		{
			if (calculatedColumns.hasLabel(requiredLabel)
				&& !calculationOrder.hasLabel(requiredLabel))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the heading labels of levels 0 to levelIndex-1 at column y; the outermost level has
	 * nothing above it and gets null.
	 */
	private String[] getHeadingsTupleAboveLevel(int y, int levelIndex)
		throws QueryException
	{
		if (levelIndex == 0)
		{
			return null;
		}
		String[] tuple = new String[levelIndex];
		for (int x=0; x < levelIndex; x++)
		{
			tuple[x] = fPivotQuery.additionalColumnHeadingLabel(fTransform,x,y);
		}
		return tuple;
	}

	protected int getColumnAreaFieldIndex(String pivotFieldId)
		throws QueryException
	{
		for (int i=0; i < fColumnAreaFields.size(); i++)
		{
			if (fColumnAreaFields.getRow(i).getValue("ds_id").equals(pivotFieldId))
			{
				return i;
			}
		}
		// Matching is by the pivot field's ds_id against the column-area fields left after
		// hidden-values removal.
		throw new QueryException("Calculated Columns: pivot field not found in column area. ds_id=" + pivotFieldId);
	}

	/**
	 * Cached per level id, including empty results.
	 */
	private CalculatedColumnArray getCalculatedColumnsForLevel(
		String levelFieldId)
		throws QueryException
	{
		CalculatedColumnArray result =
			fLevelCalculatedColumns.get(levelFieldId);
		if (result != null)
		{
			return result;
		}
		result = new CalculatedColumnArray();
		RowSet rows = fCalculatedColumns.filter("level_field",levelFieldId);
		for (IRow row : rows)
		{
			result.add(new CalculatedColumn(row));
		}
		fLevelCalculatedColumns.put(levelFieldId,result);
		return result;
	}

	protected int getNextColNumber()
	{
		// Pre-increment, so the first number returned is 1.
		return ++fColNumber;
	}

	/**
	 * Rewrites stored pivot field ids through pivotFieldIds. level_field and value_field are
	 * rewritten only when updateReferenceFields is set, while every entry of the other_fields CSV
	 * is mapped each time.
	 */
	public static void updatePivotFieldReferences(IRow calculatedColumn,StringHashMap pivotFieldIds,boolean updateReferenceFields)
		throws QueryException
	{
		if (updateReferenceFields)
		{
			// level_field
			String levelField = calculatedColumn.getValue("level_field");
			if (!StringUtil.empty(levelField))
			{
				calculatedColumn.setValue("level_field",pivotFieldIds.get(levelField));
			}
			// value_field
			String valueField = calculatedColumn.getValue("value_field");
			if (!StringUtil.empty(valueField))
			{
				calculatedColumn.setValue("value_field",pivotFieldIds.get(valueField));
			}
		}
		// other_fields
		String otherFields = calculatedColumn.getValue("other_fields");
		if (!StringUtil.empty(otherFields))
		{
			String[] list = StringUtil.splitCSV(otherFields);
			for (int i=0; i < list.length; i++)
			{
				list[i] = pivotFieldIds.get(list[i]);
			}
			otherFields = StringUtil.joinCSV(list);
			calculatedColumn.setValue("other_fields",otherFields);
		}
	}
	
	private boolean isCalculatedColumnAtThisLevel(
		CalculatedColumnArray calculatedColumns, int y)
	{
		// True when column y's unique_id belongs to one of this level's calculated columns.
		FieldDescriptor field = fTable.getField(y);
		String uniqueId = field.getAttachedMetaData("unique_id");
		if (calculatedColumns.hasUniqueId(uniqueId))
		{
			return true;
		}
		return false;
	}

	private FieldDescriptor getFieldDescriptorByUniqueId(String uniqueId)
	{
		int y = fColumnLookup.get(uniqueId).intValue();
		return fTable.getField(y);
	}

	protected void assignUniqueId(FieldDescriptor field)
		throws QueryException
	{
		try
		{
			// A random UUID, independent of field name or position, so each field can still be
			// found after insertions move it.
			field.putAttachedMetaData("unique_id",StringUtil.genUUID());
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
	}

	private String getFieldUniqueId(FieldDescriptor field)
	{
		return field.getAttachedMetaData("unique_id");
	}

	private Expression getExpression(
		CalculatedColumn calculatedColumn)
		throws QueryException
		,DataServerException,JSONException
	{
		return getExpression(calculatedColumn.getCalculatedColumnRow());
	}

	private Expression getExpression(
		IRow calculatedColumn)
		throws QueryException
		,DataServerException,JSONException
	{
		String calculation = calculatedColumn.getValue("calculation");
		return Expression.fromJSONString(calculation);
	}

	/**
	 * Null when the calculated column names no value field.
	 */
	private IRow getValueField(CalculatedColumn calculatedColumn)
		throws QueryException
	{
		String valueFieldId = calculatedColumn.getValue("value_field");
		if (StringUtil.empty(valueFieldId))
		{
			return null;
		}
		return fPivot.getPivotRowById(valueFieldId);
	}


	private void removeHiddenValuesField(RowSet columnAreaFields)
		throws QueryException
	{
		// The values field is kept when it is displayed in the column area.
		if (fTransform.isValuesFieldDisplayedInColumnArea())
		{
			return;
		}
		IRow values = null;
		for (IRow row : columnAreaFields)
		{
			// If several rows have type "values", only the last one found is removed.
			if (row.getValue("type").equals("values"))
			{
				values = row;
			}
		}
		if (values != null)
		{
			columnAreaFields.remove(values);
		}
	}

	private boolean calculationSpecifiesAValueField(CalculatedColumn calculatedColumn) throws QueryException
	{
		String valueFieldId = calculatedColumn.getValue("value_field");
		return !StringUtil.empty(valueFieldId);
	}

	/**
	 * Recomputes calculated cells on totals rows only. It reuses the state built by process, so it
	 * must be called after process.
	 */
	public void processColumnTotals()
		throws QueryException
	{
		try
		{
			fDoTotalRows = true;
			runCalculations();
		}
		catch (Exception e)
		{
			if (e instanceof QueryException) throw (QueryException)e;
			else throw new QueryException(e);
		}
		finally
		{
			// Reset in finally so a failure does not leave later runs skipping non-totals rows.
			fDoTotalRows = false;
		}
	}

	public void removeSubtotalsForCalculatedColumns()
		throws QueryException
	{
		for (int y=0; y < fColumns.size(); y++)
		{
			// Drops a subtotal column that directly follows a calculated column and has no value
			// in any row. The matching transform tuple is removed so the two lists stay aligned,
			// and y is stepped back to re-examine the column that shifted into place.
			if (y > 0 && isSubtotalsColumn(fColumns.get(y))
				&& isCalculatedColumn(y-1) && isEmptyColumn(y))
			{
				fColumns.remove(y);
				fTransform.removeColumnTuple(y);
				y--;
			}
		}
	}

	public static JSONArray removeDependentCalculatedColumns(Pivot pivot,IRow calculatedColumn)
		throws DataServerException,JSONException
		,QueryException
	{
		// Collects every direct and indirect dependent first, then deletes each one, and returns
		// their descriptions.
		JSONArray dependent = getDependentCalculatedColumns(pivot,calculatedColumn);
		for (int i=0; i < dependent.length(); i++)
		{
			JSONObject obj = dependent.getJSONObject(i);
			IRow dependentColumn = getCalculatedColumnById(pivot,obj.getString("ds_id"));
			dependentColumn.delete();
		}
		return dependent;
	}
	
	public static JSONArray getDependentCalculatedColumns(Pivot pivot,IRow calculatedColumn)
		throws DataServerException,JSONException
	{
		JSONArray result = new JSONArray();
		StringSet set = getDependentCalculatedColumnsIds(pivot,calculatedColumn);
		for (String id : set)
		{
			IRow dependent =getCalculatedColumnById(pivot,id); 
			JSONObject dependentInfo = new JSONObject();
			// Each entry gives the dependent's ds_id, its label and the label of its level field.
			dependentInfo.put("ds_id",dependent.getUniqueId());
			dependentInfo.put("label",dependent.getValue("label"));
			String levelFieldId =
				dependent.getValue("level_field");
			IRow pivotField =
				pivot.getPivotRowById(levelFieldId);
			dependentInfo.put("level",pivotField.getValue("label"));
			result.put(dependentInfo);
		}
		return result;
	}

	public static IRow getCalculatedColumnById(Pivot pivot,String id)
		throws QueryException
	{
		RowSet rows = pivot.getCalculatedColumns();
		IRow calculatedColumn = rows.findRow("ds_id",id);
		if (calculatedColumn == null)
		{
			throw new QueryException("Error: the specified calculated column was not found",null);
		}
		return calculatedColumn;
	}
	
	public static StringSet getDependentCalculatedColumnsIds(
		Pivot pivot,IRow calculatedColumn)
		throws DataServerException, JSONException
	{
		StringSet set = new StringSet();
		addDependentCalculatedColumnsIds(pivot,calculatedColumn,calculatedColumn.getUniqueId(),set);
		return set;
	}

	/**
	 * A candidate depends on the column if it sits at the same level and requires its label, or if
	 * one of its other_fields is the column's level and a subset tuple holds the label at that
	 * field's position. Matches are followed recursively. The root, the current column and
	 * already-collected ids are skipped, which stops cycles.
	 */
	private static void addDependentCalculatedColumnsIds(
		Pivot pivot,IRow calculatedColumn,String rootId,StringSet set)
		throws DataServerException, JSONException
	{
		String label = calculatedColumn.getValue("label");
		String levelFieldId = calculatedColumn.getValue("level_field");
		for (IRow candidate : pivot.getCalculatedColumns())
		{
			if (candidate.getUniqueId().equals(calculatedColumn.getUniqueId())
				|| candidate.getUniqueId().equals(rootId)
				|| set.contains(candidate.getUniqueId()))
			{
				continue;
			}
			boolean match = false;
			Expression expression = Expression.fromJSONString(candidate.getValue("calculation"));
			if (candidate.getValue("level_field").equals(levelFieldId))
			{
				StringSet requiredLabels = expression.getRequiredLabels();
				if (requiredLabels.contains(label))
				{
					match = true;
				}
			}
			if (!match)
			{
				String otherFields = candidate.getValue("other_fields");
				if (!StringUtil.empty(otherFields))
				{
					String[] otherFieldIds = StringUtil.splitCSV(otherFields);
					StringArraySet keySet = expression.getRequiredSubsetLabels();
					for (int i=0; i < otherFieldIds.length; i++)
					{
						if (otherFieldIds[i].equals(levelFieldId))
						{
							// For example, with other_fields "F1,F2" and the column's level F2
							// (i=1), element 2 of each subset tuple is compared; shorter tuples
							// are skipped.
							int index = i + 1; // tuple members after the first line up with the other fields
							for (StringArray labels : keySet)
							{
								if (index >= labels.size()) continue;
								if (labels.get(index).equals(label))
								{
									match = true;
								}
							}
						}
					}
				}
			}
			if (match)
			{
				set.add(candidate.getUniqueId());
				addDependentCalculatedColumnsIds(pivot,candidate,rootId,set);
			}
		}
	}

	/**
	 * True when every row's cell in column y is empty, including when there are no rows.
	 */
	private boolean isEmptyColumn(int y)
		throws QueryException
	{
		String name = fColumns.get(y).getName();
		for (IRow row : fRows)
		{
			if (!StringUtil.empty(row.getValue(name)))
			{
				return false;
			}
		}
		return true;
	}

}
