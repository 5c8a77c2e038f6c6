package as;

import ds.ChoiceDescriptor;
import ds.ChoiceList;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.QueryException;
import ds.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Merger of list columns from all input views of a mashup view.
 *
 */

public class MashupListColumns
	implements IAppConstants, IConstants
{
	private ArrayList<IListQuery>fInputViewListQuery;
	private ListColumnArray	fListColumnArray;
	/**
	 * Empty means no warning; getWarningMessage then returns null.
	 */
	private String fWarningMessage = "";
	private boolean fWarningDesired;

	/**
	 * Each list query represents an input view.
	 * @param inputViewListQuery
	 */
	public void setInputViewQueryList(ArrayList<IListQuery> inputViewListQuery)
	{
		fInputViewListQuery = inputViewListQuery;
	}

	/**
	 * Each list of views represents the input views of a mashup view
	 * @param inputViews the list of views
	 * @throws DataServerException
	 */
	public void setInputViewList(ArrayList<View> inputViews)
		throws DataServerException
	{
		// Type-mismatch warnings are collected only on this path; setInputViewQueryList neither
		// sets the flag nor calls prepare.
		fWarningDesired = true;
		fInputViewListQuery = MashupListQuery.getInputViewListQueries(inputViews);
		prepare();
	}

	/**
	 * Calls prepare() on each input list query.
	 * @throws DataServerException
	 */
	private void prepare()
		throws DataServerException
	{
		for (IListQuery listQuery : fInputViewListQuery)
		{
			listQuery.prepare();
		}
	}

	/**
	 * Merge the list column arrays of all input list queries.  The mergeListColumnArray method does the real work.
	 * @param merge passed on to the merge of each input column array
	 * @return the merged list column array.
	 * @throws DataServerException
	 */
	public ListColumnArray mergeListColumnArray(boolean merge)
		throws DataServerException
	{
		// The column array starts fresh on each call, but fWarningMessage keeps accumulating
		// across calls.
		fListColumnArray = new ListColumnArray();

		for (int index = 0; index < fInputViewListQuery.size(); ++index)
		{
			IListQuery listQuery = fInputViewListQuery.get(index);
			mergeListColumnArray(listQuery.getListColumnArray(), index, merge);
		}

		return fListColumnArray;
	}

	/**
	 * Obtain a user consumable message naming the fields whose types differ between the merged views.
	 * @return the user-consumable message obtained.  Null if there is no warning to give.
	 */
	public String getWarningMessage()
	{
		if (StringUtil.empty(fWarningMessage))
		{
			return null;
		}
		return fWarningMessage + "Are you sure that you want to proceed to create this mashup view?";
	}

	/**
	 * Merge the list column array with the existing, partially merged list column.
	 * @param inputColumnArray the array obtained from the next view to be merged
	 * @param viewIndex the position of the input view
	 * @param merge whether columns are being merged
	 * @throws QueryException
	 */
	private void mergeListColumnArray(ListColumnArray inputColumnArray, int viewIndex, boolean merge)
		throws QueryException
	{
		for (int i = 0; i < inputColumnArray.size(); ++i)
		{
			ListColumn inputColumn = inputColumnArray.get(i);
			ListColumn existing = null;
			// A column is matched by label only if it is visible, has a data source function, or
			// is calculated. Any other hidden column is always added as a new column.
			if ((merge && !inputColumn.isHidden()) || !inputColumn.isHidden() || inputColumn.getDataSourceFunction() != null || inputColumn.isCalculated())
			{
				existing = fListColumnArray.findColumnByLabel(inputColumn.getColumnLabel());
			}
			if (existing != null)
			{
				mergeListColumn(existing, inputColumn);
			}
			else
			{
				// Columns from the first input keep their sort order. Columns from later inputs
				// lose it once any merged column already sorts.
				addListColumn(inputColumn, viewIndex == 0);
			}
		}
	}
	
	private void addListColumn(ListColumn inputColumn, boolean firstInput)
	{
		ListColumn listColumn = new ListColumn(inputColumn);
		// The DB column name of the copied input column is not carried into the merged column.
		listColumn.setDBColumnName(null);
		if (!firstInput && hasSort(fListColumnArray))
		{
			listColumn.setSortOrder(null);
		}
		
		// If the list already contains a field with the same name, change this field's name so that it will be unique.
		// Uniqueness is actually guaranteed only if the number of columns to this point is a unique identifier.
		
		if (fListColumnArray.hasField(inputColumn.getField()))
		{
			// For example, a second "name" field added when 3 columns exist becomes "name3".
			listColumn.setField(listColumn.getField() + fListColumnArray.size());
		}
		fListColumnArray.add(listColumn);
	}
	
	private boolean hasSort(ListColumnArray listColumnArray)
	{
		for (ListColumn column : listColumnArray)
		{
			if (!StringUtil.empty(column.getSortOrder()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Merge a list column from a second input view into a list column from the first input view.
	 * @param existing list column from the first input view
	 * @param inputColumn list column from the second input view
	 * @throws QueryException
	 */
	private void mergeListColumn(ListColumn existing, ListColumn inputColumn)
		throws QueryException
	{
		if (!inputColumn.isHidden())
		{
			// A column visible in any input becomes visible in the merge.
			existing.setHide("false");
		}

		String existingType = existing.getType();
		String inputType = inputColumn.getType();

		// int with decimal merges to decimal; every other mismatch becomes varchar.
		if (!inputType.equals(existingType))
		{
			String mergedType = commonDenominatorType(existing, inputColumn);
			existing.setType(mergedType);
			existingType = mergedType;
		}
		if (StringUtil.empty(existing.getHyperlink()) && !StringUtil.empty(inputColumn.getHyperlink()))
		{
			existing.setHyperlink(inputColumn.getHyperlink());
		}
		
		// Choices are merged only when both sides are still choice after any type change.
		if (existingType.equals("choice") && inputType.equals("choice"))
		{
			mergeChoices(existing, inputColumn);
		}
		
		int inputSize = inputColumn.getSize();
		int existingSize = existing.getSize();
		// Size and scale take the larger value, e.g. sizes 10 and 40 give 40.
		if (inputSize > existingSize)
		{
			existing.setSize(inputSize);
		}

		int inputScale = inputColumn.getScale();
		int existingScale = existing.getScale();
		if (inputScale > existingScale)
		{
			existing.setScale(inputScale);
		}
	}
	
	/**
	 * Merge two choice lists.  It is assumed that each element of each choice list itself has a unique name.
	 * @param existing the column holding the existing choice list
	 * @param inputColumn the column holding the input choice list, whose elements will be copied into the existing choice list.
	 */

	private void mergeChoices(ListColumn existing, ListColumn inputColumn)
	{
		ChoiceList existingChoices = existing.getChoiceList();
		// Works on a copy so that, on a conflict, the existing list stays untouched.
		ChoiceList merged = existingChoices.makeACopy();
		
		ChoiceList inputChoices = inputColumn.getChoiceList();
		for (ChoiceDescriptor choice : inputChoices)
		{
			ChoiceDescriptor e = merged.findByName(choice.getName()); 
			if (e != null)
			{
				// The same choice name with a different label, compared ignoring case, cannot be
				// merged. The column falls back to varchar and keeps its original choice list.
				if (!e.getLabel().equalsIgnoreCase(choice.getLabel()))
				{
					existing.setType("varchar");
					return;
				}
				continue;
			}
			merged.add(new ChoiceDescriptor(choice));
		}
		existing.setChoiceList(merged);
	}

	/**
	 * Create a superclass type to contain two different types
	 * @param existing one of the types
	 * @param inputColumn the other type
	 * @return the resulting supertype
	 * @throws QueryException
	 */
	private String commonDenominatorType(ListColumn existing, ListColumn inputColumn)
		throws QueryException
	{
		String existingType = existing.getType();
		String inputType = inputColumn.getType();
		if ((existingType.equals("int") && inputType.equals("decimal")) || (existingType.equals("decimal") && inputType.equals("int")))
		{
			return "decimal";
		}
		// A warning is added only when a numeric, duration or datetime type loses its type to
		// varchar. One sentence is appended per mismatch.
		if (fWarningDesired && (inputType.equals("duration") || inputType.equals("datetime") || FieldDescriptor.isNumeric(inputType) ||
				existingType.equals("duration") || existingType.equals("datetime") || FieldDescriptor.isNumeric(existingType)))
		{
			String label = inputColumn.getColumnLabel();
			try
			{
				fWarningMessage = fWarningMessage + MessageFormat.format("The field \"{0}\" has a type of {1} in one view and a type of {2} in another. ", label, FieldDescriptor.getTypeLabel(inputType), FieldDescriptor.getTypeLabel(existingType));			
			}
			catch (DataServerException e)
			{
				throw new QueryException(e);
			}
		}
		return "varchar";
	}
}
