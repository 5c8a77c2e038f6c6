package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.QueryException;
import ds.RowSet;
import ds.StringHashMap;

/**
 * A MashupColoring object encapsulates the coloring rules on a MashupView object.  
 */
public class MashupColoring extends Coloring
{
	private MashupView fMashupView;

	/**
	 * The constructor.
	 * @param view the view to which this object refers.
	 * @throws QueryException
	 */
	public MashupColoring(MashupView view)
		throws QueryException
	{
		super(view);
		fMashupView = view;
	}

	/**
	 * @see Coloring
	 */
	public RowSet getColoringRules()
		throws QueryException
	{
		// Computed once and kept in the inherited field; later calls return the same RowSet.
		if (fColoringRules != null)
		{
			return fColoringRules;
		}
		fColoringRules = getColoringRules(fViewRow.getUniqueId(), fMashupView.getViewType());
		return fColoringRules;
	}

	/**
	 * 
	 * @see Coloring
	 */
	public RowSet getColoringRules(String viewId, String viewType)
		throws QueryException
	{
		// A null or any non-"list" view type is treated as a pivot view type.
		if (viewType != null && viewType.equals("list"))
		{
			return getListColoringRules(viewId);
		}
		else
		{
			return getPivotColoringRules(viewId, viewType);
		}
	}

	/**
	 * This method obtains coloring rules for the list column fields of a mashup view.
	 * @param viewId the ID of the target view.
	 * @return a RowSet of the coloring rules for the target view.
	 * @throws QueryException
	 */
	private RowSet getListColoringRules(String viewId)
		throws QueryException
	{
		try
		{
			IListQuery listQuery = ListQuery.getListQuery(fMashupView);
			// prepare must run before getListColumnArray so the merged columns exist to match
			// against.
			listQuery.prepare();
			ListColumnArray listColumns = listQuery.getListColumnArray();

			RowSet coloringRules = getEmptyColoringRules();
			for (View inputView : fMashupView.getInputViews())
			{
				RowSet rules = inputView.getColoring().getColoringRules(inputView.getViewRow().getUniqueId(), "list");
				for (IRow rule: rules)
				{
					String listFieldId = rule.getValue("list_field");
					// Rules not attached to a list field are skipped.
					if (listFieldId == null)
					{
						continue;
					}
					// Input field IDs do not identify the mashup's columns, so a rule is matched
					// by its field label to the merged column. It is then rewritten to that
					// column's field ID.
					String label = rule.getValue("list_field.label");
					ListColumn column = listColumns.findColumnByLabel(label);
					if (column == null)
					{
						continue;
					}
					listFieldId = column.getFieldId();
					// The first input view with a rule for a column wins, and later rules for the
					// same column are dropped. The row from the input's rule set is modified and
					// added as is.
					if (coloringRules.findRow("list_field", listFieldId) == null)
					{
						rule.setValue("list_field", listFieldId);
						coloringRules.add(rule);
					}				
				}
			}

			return coloringRules;
		}
		catch (DataServerException e)
		{
			if (e instanceof QueryException)
			{
				throw (QueryException)e;
			}
			else
			{
				throw new QueryException(e);
			}
		}
	}

	/**
	 * Locate the pivot coloring rules of a mashup view
	 * @param viewId the ID of the mashup view
	 * @param viewType the view type
	 * @return a RowSet of the coloring rules
	 * @throws QueryException
	 */
	private RowSet getPivotColoringRules(String viewId, String viewType)
		throws QueryException
	{
		MashupPivot mashupPivot = (MashupPivot)fMashupView.getPivot();
		// The result is discarded; the call comes before getPivotFieldIdMap, so keep that order
		// when changing this.
		mashupPivot.getAggregateRows();
		StringHashMap pivotFieldIdMap = mashupPivot.getPivotFieldIdMap();

		RowSet coloringRules = getEmptyColoringRules();
		for (View inputView : fMashupView.getInputViews())
		{
			RowSet rules = inputView.getColoring().getColoringRules(inputView.getViewRow().getUniqueId(), viewType);
			for (IRow rule: rules)
			{
				String valueFieldId = rule.getValue("value_field");
				// Translates an input view's value field ID into this mashup's pivot field ID.
				valueFieldId = pivotFieldIdMap.get(valueFieldId);
				if (coloringRules.findRow("value_field", valueFieldId) == null)
				{
					rule.setValue("value_field", valueFieldId);
					coloringRules.add(rule);
				}				
			}
		}
		
		// This view's own rules are appended after the inherited ones, with no duplicate check
		// against them.
		coloringRules.add(getOwnColoringRules(viewId, viewType));		
		return coloringRules;
	}

	/**
	 * @see Coloring
	 */
	public void deleteRuleForValueField(String label)
		throws QueryException
	{
		// Deletion reaches every input view first, then this view.
		for (View inputView : fMashupView.getInputViews())
		{
			inputView.getColoring().deleteRuleForValueField(label);
		}
		super.deleteRuleForValueField(label);
	}

	/**
	 * @see Coloring
	 */
	public void deleteRuleForListField(String label)
		throws QueryException
	{
		for (View inputView : fMashupView.getInputViews())
		{
			inputView.getColoring().deleteRuleForListField(label);
		}
		super.deleteRuleForListField(label);
	}
	
	/**
	 * Add a new coloring rule to the specified pivot field.  The pivot field may belong to this view, or one of
	 * its input views.  If this view contains the field, the coloring rule will be attached immediately to this
	 * view.  Otherwise, it will be delegated to the input view that contains the field.  
	 * @param rule the rule to be added
	 * @param valueFieldLabel the label of the value field that gets the rule
	 * @throws QueryException
	 * 
	 * @see Coloring
	 */
	
	public void addPivotColoringRule(IRow rule, String valueFieldLabel)
		throws QueryException
	{
		// Only this view's own aggregate fields are checked here. If none matches, the rule goes
		// to the first input view whose pivot has the label. If no view has it, the rule is
		// silently not added.
		RowSet rows = ((MashupPivot)fMashupView.getPivot()).getOwnAggregateRows(fMashupView.getViewType());
		if (rows.findRow("label", valueFieldLabel) != null)
		{
			super.addPivotColoringRule(rule, valueFieldLabel);
			return;
		}
		for (View inputView : fMashupView.getInputViews())
		{
			if (inputView.getPivot().findValueFieldByLabel(valueFieldLabel, false) != null)
			{
				inputView.getColoring().addPivotColoringRule(rule, valueFieldLabel);
				return;
			}
		}
	}

	/**
	 * Add a new coloring rule to the specified list field.  The field may belong to this view, or one of
	 * its input views.  If this view contains the field, the coloring rule will be attached immediately to this
	 * view.  Otherwise, it will be delegated to the input view that contains the field.  
	 * @param rule the rule to be added
	 * @param listFieldLabel the label of the list field that gets the rule.  
	 * @throws QueryException
	 * 
	 * @see Coloring
	 */
	public void addListColoringRule(IRow rule, String listFieldLabel)
		throws QueryException
	{
		// Same delegation as for pivot rules: own fields first, then the first matching input
		// view, otherwise nothing is added.
		RowSet rows = fMashupView.getOwnViewFields();
		if (rows.findRow("label", listFieldLabel) != null)
		{
			super.addListColoringRule(rule, listFieldLabel);
			return;
		}
		for (View inputView : fMashupView.getInputViews())
		{
			if (inputView.getViewFields().findRow("label", listFieldLabel) != null)
			{
				inputView.getColoring().addListColoringRule(rule, listFieldLabel);
				return;
			}
		}
	}

	/**
	 * Return an empty RowSet that can contain coloring rules.
	 * @return the RowSet
	 * @throws QueryException
	 */
	private RowSet getEmptyColoringRules()
		throws QueryException
	{
		try
		{
			return new RowSet(DataServer.getSystemTableDescriptor("as_coloring_rule"));
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
	}
}
