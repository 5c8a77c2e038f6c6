/*
 * The view-based constructor copies the view's filter and output filter, and value field labels
 * stay null until one of their setters runs.
 */
package as;

import ds.Condition;
import ds.QueryException;
import ds.StringArray;

/**
 * Holds a view's filter, output filter and value field labels.
 */
public class ViewFilters {
	private Condition fFilter;
	private Condition fOutputFilter;
	private StringArray fValueFieldLabel;

	public ViewFilters() {
	}

	public ViewFilters(View view) throws QueryException {
		fFilter = view.getFilter();
		fOutputFilter = view.getOutputFilter();
	}

	public void setOutputFilter(Condition outputFilter) {
		this.fOutputFilter = outputFilter;
	}

	public Condition getOutputFilter() {
		return fOutputFilter;
	}

	public void setFilter(Condition filter) {
		this.fFilter = filter;
	}

	public Condition getFilter() {
		return fFilter;
	}

	public StringArray getValueFieldLabel() {
		return fValueFieldLabel;
	}

	/**
	 * Replaces any earlier labels with a one-element array holding the given label.
	 */
	public void setValueFieldLabel(String valueFieldLabel) {
		fValueFieldLabel = new StringArray();
		fValueFieldLabel.add(valueFieldLabel);
	}
	
	/**
	 * Replaces any earlier labels with the contents of the given array.
	 */
	public void setValueFieldLabel(String[] valueFieldLabel) {
		fValueFieldLabel = new StringArray(valueFieldLabel);
	}

}
