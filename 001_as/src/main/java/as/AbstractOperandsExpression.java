/*
 * Base for expressions whose behaviour is the combined behaviour of their operand expressions:
 * each override forwards the call to every operand in list order, unions the returned id and label
 * sets, or returns true as soon as one operand reports a constant with a fraction. Operands come
 * from the constructor or setOperands; the no-argument constructor leaves the list null, so it
 * must be set before any forwarding method runs.
 */
package as;

import ds.QueryException;
import ds.StringHashMap;
import ds.StringSet;

import java.util.ArrayList;

/**
 * Represents expression made up of operands
 */
public abstract class AbstractOperandsExpression extends Expression {
	
	/**
	 * Held as passed in, so changes made by the caller to that list are seen here.
	 */
	protected ArrayList<Expression> fOperands;
	
	public AbstractOperandsExpression() {}
	
	public AbstractOperandsExpression(ArrayList<Expression> operands) {
		fOperands = operands;
	}

	@Override
	public void validate() throws QueryException {
		for (Expression operand : fOperands) {
			operand.validate();
		}
	}

	@Override
	public void prepare() throws QueryException {
		for (Expression operand : fOperands) {
			operand.prepare();
		}
	}

	@Override
	public StringSet getPivotFieldIds() {
		StringSet set = new StringSet();
		for (Expression e : fOperands) {
			set.addAll(e.getPivotFieldIds());
		}
		return set;
	}
	
	@Override
	public StringSet getListFieldIds() throws QueryException {
		StringSet set = new StringSet();
		for (Expression e : fOperands) {
			set.addAll(e.getListFieldIds());
		}
		return set;
	}

	@Override
	public StringSet getRequiredLabels() {
		StringSet set = new StringSet();
		for (Expression e : fOperands) {
			set.addAll(e.getRequiredLabels());
		}
		return set;
	}

	@Override
	public StringArraySet getRequiredSubsetLabels() {
		StringArraySet set = new StringArraySet();
		for (Expression e : fOperands) {
			set.addAll(e.getRequiredSubsetLabels());
		}
		return set;
	}

	@Override
	public boolean anyConstantsWithFraction() {
		for (Expression e : fOperands) {
			if (e.anyConstantsWithFraction()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void substitutePivotFieldIds(StringHashMap pivotFieldIds) throws QueryException {
		for (Expression e : fOperands) {
			e.substitutePivotFieldIds(pivotFieldIds);
		}
	}
	
	@Override
	public void substituteListFieldIds(StringHashMap listFieldIds) throws QueryException {
		for (Expression e : fOperands) {
			e.substituteListFieldIds(listFieldIds);
		}
	}
	
	@Override
	public void setListFieldDataTypes(StringHashMap map) throws QueryException {
		for (Expression e : fOperands) {
			e.setListFieldDataTypes(map);
		}
	}
	
	@Override
	public void replaceLabel(String oldLabel, String newLabel, int pivotUsage) {
		for (Expression e : fOperands) {
			e.replaceLabel(oldLabel, newLabel, pivotUsage);
		}
	}
	
	public void setOperands(ArrayList<Expression> operands) {
		fOperands = operands;
	}

	public ArrayList<Expression> getOperands() {
		return fOperands;
	}
	
	/**
	 * An index outside the operand list throws IndexOutOfBoundsException from ArrayList.
	 */
	public Expression getOperand(int index) {
		return fOperands.get(index);
	}
}
