package as;

import ds.Condition;
import ds.ConditionList;
import ds.IRow;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.QueryException;
import ds.StringUtil;

public class OutputFilterUtil implements IAppConstants {
	/**
	 * Messages raised by validateOutputFilter when a chart's page field, used as the animation
	 * field, is misused in the filter.
	 */
	private static final String VALIDATION_ERROR_ANIMATION_FIELD_IN_OR_CONDITION = "Sorry, a condition on the animation field cannot be inside an OR condition";
	private static final String VALIDATION_ERROR_ANIMATION_FIELD_IN_FIELD_COMPARISON = "Sorry, the animation field cannot be compared against another field";
	
	private View fView;

	public OutputFilterUtil(View view) {
		fView = view;
	}

	/**
	 * fView stays null, so validateOutputFilter, adjustOutputFilterForRemovedField and
	 * removePredicatesForValueFieldLabel cannot be used on an instance built this way.
	 */
	public OutputFilterUtil() {
		fView = null;
	}

	/**
	 * Renames in place on whole-name matches only and returns true if any predicate changed. Both
	 * the name and the full name are set to newLabel.
	 */
	public boolean renameFieldNameInOutputFilter(Condition condition, String oldLabel, String newLabel) {
		boolean changed = false;
		if (condition instanceof LogicalCondition) {
			for (Condition operand : ((LogicalCondition) condition).getOperands()) {
				// |= does not short-circuit, so every operand is visited even after an earlier
				// change.
				changed |= renameFieldNameInOutputFilter(operand, oldLabel, newLabel);
			}
		}
		if (condition instanceof PredicateCondition) {
			PredicateCondition predicate = ((PredicateCondition) condition);
			if (predicate.getFieldName().equals(oldLabel)) {
				predicate.setFieldName(newLabel);
				predicate.setFieldFullName(newLabel);
				changed = true;
			}
			// nullToBlank lets predicates with no other field be compared without a null check.
			if (StringUtil.nullToBlank(predicate.getOtherFieldName()).equals(oldLabel)) {
				predicate.setOtherFieldName(newLabel);
				predicate.setOtherFieldFullName(newLabel);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * raises an error if the view type is chart and the filter references the page field in a compare to other field condition
	 * or inside an OR condition
	 */
	public void validateOutputFilter(Condition outputFilter) throws QueryException {
		// Checks run in order, so a filter that breaks both rules reports the field comparison
		// error.
		if (outputFilter == null) {
			return;
		}
		if (!fView.isViewTypeChart()) {
			return;
		}
		IRow pageField = fView.getPivot().getPageField();
		if (pageField == null) {
			return;
		}
		// Predicates refer to fields by label, so the page field is matched by its "label" value.
		String pageFieldLabel = pageField.getValue("label");
		if (conditionContainsFieldInFieldComparison(outputFilter, pageFieldLabel)) {
			throw new QueryException(VALIDATION_ERROR_ANIMATION_FIELD_IN_FIELD_COMPARISON, null);
		}
		if (conditionContainsFieldInsideOR(outputFilter, pageFieldLabel)) {
			throw new QueryException(VALIDATION_ERROR_ANIMATION_FIELD_IN_OR_CONDITION, null);
		}
	}

	/**
	 * removes references to the specified field from the outputFilter returning a new version of the filter
	 * @param outputFilter
	 * @param pageLevelFieldLabel
	 */
	public Condition removePageLevelFromOutputFilter(Condition outputFilter, String pageLevelFieldLabel) {
		// Matches are collected before any removal. Each removal yields the condition to use next,
		// which may become null once everything is removed; the null check stops further calls
		// after that.
		@SuppressWarnings("unchecked")
		ConditionList predicates = Condition.findPredicatesByFieldName(outputFilter, pageLevelFieldLabel);
		if (predicates.size() > 0) {
			for (Condition predicate : predicates) {
				if (outputFilter != null) {
					outputFilter = Condition.removePredicateFromCondition(outputFilter, (PredicateCondition) predicate);
				}
			}
		}
		return outputFilter;
	}

	/**
	 * Retrieves the top level conditions from the specified condition matching the specified pageLevelFieldLabel and converts it to a report output filter using the pageLevelFieldName
	 * @param condition
	 * @param pageLevelFieldLabel
	 * @param pageLevelFieldName
	 * @param pageLevelFieldType
	 */
	public Condition getPageLevelOutputFilter(Condition condition, String pageLevelFieldLabel, String pageLevelFieldName, String pageLevelFieldType) {
		if (condition == null) {
			return null; // no filter
		}
		// Only a top-level AND is decomposed. Its nested AND or OR operands are not searched. Any
		// other top-level logical condition gives null.
		if (condition instanceof LogicalCondition && ((LogicalCondition) condition).getOperator().equals(Operator.AND)) {
			return decomposeOutputFilter(((LogicalCondition) condition), pageLevelFieldLabel, pageLevelFieldName, pageLevelFieldType);
		}
		if (condition instanceof PredicateCondition && ((PredicateCondition) condition).getFieldName().equals(pageLevelFieldLabel)) {
			// Cloned so that renaming to the field name leaves the caller's filter unchanged.
			PredicateCondition result = (PredicateCondition) condition.clone();
			result.setFieldName(pageLevelFieldName);
			result.setFieldDatatype(pageLevelFieldType);
			return result;
		}
		return null;
	}

	private Condition decomposeOutputFilter(LogicalCondition condition, String pageLevelFieldLabel, String pageLevelFieldName, String pageLevelFieldType) {
		ConditionList list = new ConditionList();
		for (Condition operand : condition.getOperands()) {
			// Operands are matched on the label and rewritten to the page-level field name and
			// type. An other field is rewritten only when it also names the page field.
			if (operand instanceof PredicateCondition && ((PredicateCondition) operand).getFieldName().equals(pageLevelFieldLabel)) {
				PredicateCondition predicate = (PredicateCondition) operand.clone();
				predicate.setFieldName(pageLevelFieldName);
				predicate.setFieldDatatype(pageLevelFieldType);
				if (predicate.getOperator().isCompareToAnotherField() && predicate.getOtherFieldName() != null) {
					if (predicate.getOtherFieldName().equals(pageLevelFieldLabel)) {
						predicate.setOtherFieldName(pageLevelFieldName);
						predicate.setOtherFieldDatatype(pageLevelFieldType);
					}
				}
				list.add(predicate);
			}
		}
		if (list.size() > 0) {
			// The result is always wrapped in an AND, even when only one predicate matched.
			return new LogicalCondition(Operator.AND, list);
		}
		return null;
	}

	/**
	 * Delete reference to removed field from output filter
	 * @throws QueryException 
	 */
	@SuppressWarnings("unchecked")
	public void adjustOutputFilterForRemovedField(Condition outputFilter, String label) throws QueryException {
		ConditionList predicates = Condition.findPredicatesByFieldName(outputFilter, label);
		if (predicates.size() > 0) {
			for (Condition predicate : predicates) {
				if (outputFilter != null) {
					outputFilter = Condition.removePredicateFromCondition(outputFilter, (PredicateCondition) predicate);
				}
			}
			// The view is updated only when at least one predicate was removed.
			fView.updateOutputFilter(outputFilter);
		}
	}

	public void renameValueLabelInOutputCondition(Condition condition, int valuesIndex, String oldLabel, String newLabel) {
		if (condition instanceof PredicateCondition) {
			renameValueLabelInOutputPredicateCondition((PredicateCondition) condition, valuesIndex, oldLabel, newLabel);
		} else if (condition instanceof LogicalCondition) {
			for (Condition c : ((LogicalCondition) condition).getOperands()) {
				renameValueLabelInOutputCondition(c, valuesIndex, oldLabel, newLabel);
			}
		}
	}

	/**
	 * position indexes into the CSV location labels of the field name, e.g. "A,Old" at position 1
	 * with oldLabel "Old" becomes "A,New". The other field is handled the same way when present.
	 */
	private void renameValueLabelInOutputPredicateCondition(PredicateCondition condition, int position, String oldLabel, String newLabel) {
		// use FieldName
		String locationLabels = condition.getFieldName();
		locationLabels = substituteLabelInLocationLabels(locationLabels, position, oldLabel, newLabel);
		condition.setFieldName(locationLabels);
		// use OtherFieldName
		locationLabels = condition.getOtherFieldName();
		if (locationLabels != null) {
			locationLabels = substituteLabelInLocationLabels(locationLabels, position, oldLabel, newLabel);
			condition.setOtherFieldName(locationLabels);
		}
	}

	private String substituteLabelInLocationLabels(String locationLabels, int position, String oldLabel, String newLabel) {
		String[] parts = StringUtil.splitCSV(locationLabels);
		// rename if present and we don't go past the end
		if (parts.length > position && parts[position].equals(oldLabel)) {
			parts[position] = newLabel;
			return StringUtil.joinCSV(parts);
		}
		return locationLabels;
	}

	/**
	 * removes all predicates from outputFilter where the value field matches a field on the specified valuesIndex
	 */
	public void removePredicatesForValueFieldLabel(Condition outputFilter, int valuesIndex, String label) throws QueryException {
		// get list of predicates to remove
		@SuppressWarnings("unchecked")
		ConditionList predicates = findPredicatesByValueFieldLabel(outputFilter, valuesIndex, label);
		// remove them
		if (predicates.size() > 0) {
			for (Condition predicate : predicates) {
				if (outputFilter != null) {
					outputFilter = Condition.removePredicateFromCondition(outputFilter, (PredicateCondition) predicate);
				}
			}
			fView.updateOutputFilter(outputFilter);
		}
	}

	/**
	 * collects the predicates whose field or other field has the label at the specified position
	 * @param condition
	 * @param position
	 * @param label
	 */
	@SuppressWarnings("unchecked")
	private ConditionList findPredicatesByValueFieldLabel(Condition condition, int position, String label) {
		ConditionList list = new ConditionList();
		findPredicatesByValueFieldLabel(list, condition, position, label);
		return list;
	}

	@SuppressWarnings("unchecked")
	private void findPredicatesByValueFieldLabel(ConditionList list, Condition condition, int position, String label) {
		if (condition instanceof LogicalCondition) {
			for (Condition operand : ((LogicalCondition) condition).getOperands()) {
				findPredicatesByValueFieldLabel(list, operand, position, label);
			}
		} else if (condition instanceof PredicateCondition) {
			if (isValueFieldLabelInOutputFilterPredicateCondition((PredicateCondition) condition, position, label)) {
				list.add(condition);
			}
		}
	}

	private boolean isValueFieldLabelInOutputFilterPredicateCondition(PredicateCondition condition, int position, String oldLabel) {
		// use FieldName
		String locationLabels = condition.getFieldName();
		if (isLabelInLocationLabels(locationLabels, position, oldLabel)) {
			return true;
		}
		// use OtherFieldName
		locationLabels = condition.getOtherFieldName();
		if (locationLabels != null) {
			// The other field is consulted only when the field name did not match.
			return isLabelInLocationLabels(locationLabels, position, oldLabel);
		}
		return false;
	}

	private boolean isLabelInLocationLabels(String locationLabels, int position, String label) {
		String[] parts = StringUtil.splitCSV(locationLabels);
		// return true if present
		return (position < parts.length && parts[position].equals(label));
	}

	/**
	 * Determines if outputFilter contains a compare to another field on name
	 * @param outputFilter
	 * @param name
	 */
	private boolean conditionContainsFieldInFieldComparison(Condition outputFilter, String name) {
		if (outputFilter instanceof LogicalCondition) {
			for (Condition operand : ((LogicalCondition) outputFilter).getOperands()) {
				if (conditionContainsFieldInFieldComparison(operand, name)) {
					return true;
				}
			}
		}
		if (outputFilter instanceof PredicateCondition) {
			String otherFieldName = ((PredicateCondition) outputFilter).getOtherFieldName();
			// A predicate without an other field is never a field comparison.
			if (StringUtil.empty(otherFieldName)) {
				return false;
			}
			String fieldName = ((PredicateCondition) outputFilter).getFieldName();
			boolean fieldMatch = fieldName.equals(name);
			boolean otherFieldMatch = otherFieldName.equals(name);
			// A field compared against itself does not count as a comparison on name.
			if (fieldMatch && otherFieldMatch) {
				return false;
			}
			if (fieldMatch || otherFieldMatch) {
				// so we know one matches so this is a field comparison on name
				return true;
			}
		}
		return false;
	}

	/**
	 * determine if there is a condition on field inside an or condition
	 * @param outputFilter
	 * @param name
	 */
	private boolean conditionContainsFieldInsideOR(Condition outputFilter, String name) {
		// A bare top-level predicate is not inside any OR.
		if (outputFilter instanceof PredicateCondition) {
			// no condition found
			return false;
		}
		if (outputFilter instanceof LogicalCondition) {
			// see if it's an OR condition
			Operator op = ((LogicalCondition) outputFilter).getOperator();
			if (op.equals(Operator.OR)) {
				// Once an OR is reached, its whole subtree is searched, including ANDs nested
				// within it.
				return conditionContainsField(outputFilter, name);
			}
			// no so recurse
			for (Condition operand : ((LogicalCondition) outputFilter).getOperands()) {
				if (conditionContainsFieldInsideOR(operand, name)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean conditionContainsField(Condition outputFilter, String name) {
		if (outputFilter instanceof LogicalCondition) {
			for (Condition operand : ((LogicalCondition) outputFilter).getOperands()) {
				if (conditionContainsField(operand, name)) {
					return true;
				}
			}
		}
		if (outputFilter instanceof PredicateCondition) {
			String fieldName = ((PredicateCondition) outputFilter).getFieldName();
			if (fieldName.equals(name)) {
				return true;
			}
			// check compare against field of the predicate
			String otherFieldName = ((PredicateCondition) outputFilter).getOtherFieldName();
			if (StringUtil.empty(otherFieldName)) {
				return false;
			}
			if (otherFieldName.equals(name)) {
				return true;
			}
		}
		return false;
	}
}
