/*
 * Orders scorecard items for layout. Items are ranked first by type and position (above, left,
 * main indicator, right, below, then any other position) and then by their numeric order within a
 * rank. sort copies the JSON array into a list, sorts it with the inner comparator and builds a
 * new array from the result. An item with a missing type or position, or with a non-numeric order,
 * is logged and placed after the well-formed items instead of stopping the sort.
 */
package as;

import ds.DataServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScorecardItemSort
{
    public JSONArray sort(JSONArray scorecardItems) throws JSONException
    {
        ArrayList<JSONObject> array = new ArrayList<JSONObject>();
        for (int i = 0; i < scorecardItems.length(); i++)
        {
            array.add(scorecardItems.getJSONObject(i));
        }

        // Collections.sort is stable, so items with equal rank and order keep their input order.
        Collections.sort(array, new ScorecardItemSortComparator());

        JSONArray result = new JSONArray();
        for (int i = 0; i < array.size(); i++)
        {
            result.put(array.get(i));
        }
        return result;
    }

    class ScorecardItemSortComparator implements Comparator<JSONObject>
    {
        // return a negative integer if thisRow < otherRow;
        // zero if thisRow == otherRow; // positive integer if thisRow > otherRow.

        @Override
        public int compare(JSONObject thisObj, JSONObject otherObj)
        {
            int thisType, otherType;
            try
            {
                thisType = getPositionRank(thisObj);
                otherType = getPositionRank(otherObj);
                // The main indicator's rank of 3 sits between left (2) and right (4). A left item
                // therefore sorts before it and a right item after it.
                if (thisType == otherType)
                {
                    int thisOrder = getOrder(thisObj);
                    int otherOrder = getOrder(otherObj);
                    // Within a rank, items are compared by the difference of their orders. For
                    // example, order 2 against order 5 gives -3, so the order-2 item comes first.
                    return thisOrder - otherOrder;
                }
            }
            catch (Exception e)
            {
                DataServer.logError(e, "this obj " + thisObj + " otherRow " + otherObj);
                // A non-numeric order, or a missing type or position, is logged. An item without a
                // type or position sorts after all ranked items, and one with a non-numeric order
                // sorts after the numeric orders of its rank.
                int thisRank = getSafeRank(thisObj);
                int otherRank = getSafeRank(otherObj);
                if (thisRank != otherRank)
                {
                    // An item whose rank cannot be read gets Integer.MAX_VALUE. It therefore
                    // follows even an item with an unknown position, which has rank 6.
                    return Integer.compare(thisRank, otherRank);
                }
                Integer thisOrder = getSafeOrder(thisObj);
                Integer otherOrder = getSafeOrder(otherObj);
                if (thisOrder == null || otherOrder == null)
                {
                    // Boolean.compare puts false before true, so a numeric order sorts ahead of a
                    // non-numeric one. Two non-numeric orders compare as equal.
                    return Boolean.compare(thisOrder == null, otherOrder == null);
                }
                return thisOrder - otherOrder;
            }
            // This is reached only when the ranks differ. For example, above (1) against below (5)
            // gives -4.
            return thisType - otherType;
        }

        private int getSafeRank(JSONObject item)
        {
            try
            {
                return getPositionRank(item);
            }
            catch (Exception e)
            {
                return Integer.MAX_VALUE;
            }
        }

        private Integer getSafeOrder(JSONObject item)
        {
            try
            {
                return getOrder(item);
            }
            catch (Exception e)
            {
                return null;
            }
        }

        private int getOrder(JSONObject item) throws NumberFormatException, JSONException
        {
            // A missing order counts as 0, which puts the item ahead of positive orders in its
            // rank.
            if (!item.has("order"))
            {
                return 0;
            }
            // Non-numeric text makes Integer.valueOf throw NumberFormatException, which compare
            // catches.
            return Integer.valueOf(item.getString("order"));
        }

        private int getPositionRank(JSONObject item) throws JSONException
        {
            // The type is checked before the position, so a main indicator ranks 3 whatever its
            // position. getString throws JSONException when the key is absent.
            if (item.getString("type").equals("main_indicator"))
            {
                return 3;
            }
            String position = item.getString("position");
            if (position.equals("above"))
            {
                return 1;
            }
            if (position.equals("left"))
            {
                return 2;
            }
            if (position.equals("right"))
            {
                return 4;
            }
            if (position.equals("below"))
            {
                return 5;
            }
            // Any other position string ranks 6, after below but before items whose rank could not
            // be read.
            return 6;
        }
    }
}
