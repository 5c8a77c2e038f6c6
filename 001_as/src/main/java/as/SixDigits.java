/*
 * Prefixes labels with a zero-padded six-digit order number so plain string sorting follows that
 * order, and strips the prefix off again.
 */
package as;

import java.text.DecimalFormat;

public class SixDigits {

	private static final String SIX_DIGITS = "000000";

	private DecimalFormat fDecimalFormat = new DecimalFormat("000000");

	/**
	 * Example: order 42 with label "Open" gives "000042Open".
	 */
	public String addDigitsToLabelToForceSortOrder(String label, int order)
	{
		return fDecimalFormat.format(order) + label;
	}
	
	/**
	 * Strips the first six characters only when the label is longer than six, starts with '0' and
	 * begins with six digits, so "000042Open" becomes "Open"; any other label comes back
	 * unchanged.
	 */
	public String removeDigitsFromLabel(String label)
	{
		if (label.length() > SIX_DIGITS.length()) {
			if (label.charAt(0) == '0') {
				if (startsWithDigits(label,SIX_DIGITS.length())) {
					return label.substring(SIX_DIGITS.length());
				}
			}
		}
		return label;
	}
	
	private boolean startsWithDigits(String label, int length) 
	{
		for (int i = 0; i < length; i++) {
			if (!Character.isDigit(label.charAt(i)))
				return false;
		}
		return true;
	}


}
