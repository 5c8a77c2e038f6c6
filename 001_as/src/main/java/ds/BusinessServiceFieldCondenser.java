package ds;

import java.util.Collections;
import java.util.Comparator;

/**
 * Condenses the several values a business service field returns for one record into a single
 * value, joined by ", ", so the record keeps one row instead of one row per value. The display
 * values are condensed the same way into the formatted value. BusinessServiceField splits such a
 * condensed value again at ", " when it is matched.
 */
public class BusinessServiceFieldCondenser
{
    private static final String SEPARATOR = ", ";

    private boolean fGroupByQuery;

    public BusinessServiceFieldCondenser(boolean groupByQuery)
    {
        fGroupByQuery = groupByQuery;
    }

    /**
     * Writes the condensed value and display value into every row of the group. In a group-by
     * query the condensed value is a category, so the values are sorted by display value and
     * repeats dropped: the same services in another order give the same category. If there are
     * no values, no row is changed.
     */
    public void process(RowArray rowGroup, String alias, ServiceNowBusinessServiceValueArray valueArray)
            throws QueryException
    {
        if (valueArray.size() == 0) {
            return;
        }

        ServiceNowBusinessServiceValueArray values = new ServiceNowBusinessServiceValueArray();
        values.addAll(valueArray);
        if (fGroupByQuery) {
            Collections.sort(values, new Comparator<ServiceNowBusinessServiceValue>() {
                public int compare(ServiceNowBusinessServiceValue v1, ServiceNowBusinessServiceValue v2)
                {
                    return getDisplay(v1).compareTo(getDisplay(v2));
                }
            });
        }

        StringArray valueList = new StringArray();
        StringArray displayList = new StringArray();
        for (ServiceNowBusinessServiceValue v : values) {
            String display = getDisplay(v);
            if (fGroupByQuery && displayList.contains(display)) {
                continue;
            }
            // A value dropped for a not-found item still shows its display value.
            if (v.getValue() != null) {
                valueList.add(v.getValue());
            }
            displayList.add(display);
        }

        String value = StringUtil.join(valueList.toArray(), SEPARATOR);
        String display = StringUtil.join(displayList.toArray(), SEPARATOR);
        for (Row row : rowGroup) {
            row.setValue(alias, StringUtil.emptyToNull(value));
            if (!StringUtil.empty(display)) {
                row.setFormattedValue(alias, display);
            }
        }
    }

    private static String getDisplay(ServiceNowBusinessServiceValue v)
    {
        String display = v.getDisplayValue();
        return StringUtil.empty(display) ? StringUtil.nullToBlank(v.getValue()) : display;
    }
}
