/*
 * Renders a quarter as "Q" plus the value, e.g. "3" becomes "Q3"; empty input gives "".
 */
package ds;

public class QuarterFormatter extends Formatter {

	public QuarterFormatter() {
		super("Q");
	}

	@Override
	public String format(String value, IRow row) {
		if (StringUtil.empty(value)) {
			return "";
		}
		return "Q" + value;
	}

}
