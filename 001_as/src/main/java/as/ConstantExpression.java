/*
 * Numeric literal expression that holds its value as a BigDecimal and sets the inherited data type
 * to "decimal" when the source text contains a dot, else to "int". It can be built from a literal
 * string or from JSON with a "value" key, and toJSON writes that same shape back.
 */
package as;

import ds.DataServerException;
import ds.QueryException;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class ConstantExpression extends Expression
{
	private BigDecimal fValue;
	
	public ConstantExpression(String inValue)
	{
		// A non-numeric string makes BigDecimal throw NumberFormatException here.
		fValue = new BigDecimal(inValue);
		
		// Note that this does not properly classify "5.000"
		fDataType = (inValue.contains(".")) ? "decimal" : "int";
	}

	public ConstantExpression(JSONObject inJson) throws JSONException, QueryException
	{
		if (!inJson.has("value"))
		{
			throw new QueryException("value attribute missing in constant expression");
		}
		
		String value = inJson.getString("value");
		
		fValue = new BigDecimal(value);
		fDataType = (value.contains(".")) ? "decimal" : "int";
	}
	
	@Override
	public JSONObject toJSON() throws DataServerException
	{
		JSONObject json = new JSONObject();
		
		try
		{
			json.put("type", "constant");
			json.put("value", fValue.toPlainString());
		}
		catch (JSONException e)
		{
			throw new DataServerException(e);
		}
		
		return json;
	}

	@Override
	public void validate() throws QueryException
	{
	}

	@Override
	public boolean anyConstantsWithFraction()
	{
		// Using the plain-string form means "5.000" counts as having a fraction, while "1E+3"
		// becomes "1000" and does not.
		return (fValue.toPlainString().contains("."));
	}
	
	public BigDecimal getValue()
	{
		return fValue;
	}

	public void setValue(BigDecimal val)
	{
		fValue = val;
	}
	
	@Override
	public String toString()
	{
		return fValue.toPlainString();
	}
}
