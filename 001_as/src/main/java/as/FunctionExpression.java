/*
 * Represents a named function applied to an ordered list of operand expressions. It is built
 * directly or from JSON carrying "function_name" and "operands", and written back with type
 * "function". Operands are parsed recursively through Expression.fromJSON. Data type and
 * preparation are handed to a fresh FunctionCalculator on each call. validate runs the superclass
 * checks first and then getDataType, so a type error also surfaces during validation.
 */
package as;

import ds.DataServerException;
import ds.QueryException;
import ds.StringSet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionExpression extends AbstractOperandsExpression
{

   private String fFunctionName;

   private static final String VALIDATION_ERROR_FIELD_IN_LOOKUP = "Validation Error: LOOKUP table data source "
      + "and field names should be enclosed in single quotes.";

   public FunctionExpression()
   {}

   public FunctionExpression(String functionName, ArrayList<Expression> operands)
   {
      super(operands);
      fFunctionName = functionName;
   }

   /**
    * Throws QueryException when either key is absent. A non-array "operands" value or a non-object
    * element makes the JSON library throw JSONException instead.
    */
   public FunctionExpression(JSONObject json) throws JSONException, DataServerException
   {
      if (!json.has("function_name"))
         throw new QueryException("function name is missing in calculated expression");
      fFunctionName = json.getString("function_name");
      if (!json.has("operands"))
         throw new QueryException("operands attribute missing in function expression");
      // The inherited list is filled here in array order; an empty "operands" array yields a
      // function with no operands.
      fOperands = new ArrayList<Expression>();
      JSONArray arr = json.getJSONArray("operands");

      for (int i = 0; i < arr.length(); i++)
      {
         fOperands.add(Expression.fromJSON(arr.getJSONObject(i)));
      }

   }

   /**
    * Materialize this object as a json object.
    * 
    * @return JSONObject
    */
   public JSONObject toJSON() throws DataServerException
   {
      JSONObject a = new JSONObject();
      try
      {
         a.put("type", "function");
         a.put("function_name", this.fFunctionName);
         JSONArray arr = new JSONArray();
         for (Expression e : this.fOperands)
         {
            arr.put(e.toJSON());
         }
         a.put("operands", arr);
      }
      catch (JSONException e)
      {
         throw new DataServerException(e);
      }
      return a;
   }

   public void validate() throws QueryException
   {
      super.validate();
      // The returned type is discarded; the call is made only for the QueryException it may throw.
      getDataType();
   }

   public StringSet getListFieldIds() throws QueryException
   {
      if (fFunctionName.equals("LOOKUP"))
      {
         // The loop starts at 1 and skips 2, so only positions 0 and 2 may hold a list field. For
         // operands (a, b, c, d), a ListFieldExpression at b or d throws.
         for (int i = 1; i < this.fOperands.size(); i++)
         {
            if (i == 2)
               continue;
            if (this.fOperands.get(i) instanceof ListFieldExpression)
               throw new QueryException(VALIDATION_ERROR_FIELD_IN_LOOKUP, null);
         }
      }
      return super.getListFieldIds();
   }

   public boolean hasDivision()
   {
      // Returns true if any operand reports a division, which can come from nested expressions;
      // returns false when there are no operands.
      for (Expression e : this.fOperands)
      {
         if (e.hasDivision())
            return true;
      }
      return false;
   }

   public String getDataType() throws QueryException
   {
      return new FunctionCalculator().getFunctionDataType(this);
   }

   public void prepare() throws QueryException
   {
      super.prepare();
      new FunctionCalculator().prepare(this);
   }

   public void setFunctionName(String functionName)
   {
      this.fFunctionName = functionName;
   }

   public String getFunctionName()
   {
      return fFunctionName;
   }

   public String toString()
   {
      // For example, name "ROUND" with operands rendering as "x" and "2" gives "ROUND(x, 2)"; no
      // operands gives "ROUND()".
      StringBuilder buf = new StringBuilder();
      int len = this.fOperands.size();
      buf.append(this.fFunctionName);
      buf.append("(");
      for (int i = 0; i < len; i++)
      {
         if (i > 0)
            buf.append(", ");
         Expression operand = this.fOperands.get(i);
         String text = operand.toString();
         buf.append(text);
      }
      buf.append(")");
      return buf.toString();
   }

}
