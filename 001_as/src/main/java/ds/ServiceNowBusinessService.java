/*
 * Expands a group of rows by the business-service values parsed from XML child nodes for one
 * alias. process parses the nodes into a value array, then either hands everything to a condenser,
 * when the alias's function is marked condensed, or fans out the rows. Fanning out writes the
 * first value into the existing rows in place, and each further value adds a copy of every row
 * carrying that value. fGroupByQuery is passed on unchanged to the value parsing and to the
 * condenser.
 */
package ds;

import as.BusinessServiceField;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

public class ServiceNowBusinessService
{

    public final static String REF_SYS_ID_SUFFIX = "_ref_sys_id";

    private boolean fGroupByQuery;

    /**
     * Keyed by alias; the entry for an alias handed to process must be a BusinessServiceField,
     * since it is cast without a check.
     */
    private HashMap<String, DataSourceFunction> fDataSourceFunctionMap; // <Alias, BusinessServiceField>


    public ServiceNowBusinessService(boolean groupByQuery, HashMap<String, DataSourceFunction> dataSourceFunctionMap)
    {
        fGroupByQuery = groupByQuery;
        fDataSourceFunctionMap = dataSourceFunctionMap;

    }

    public RowArray process(RowArray rowGroup, String alias, ArrayList<Node> children)
            throws QueryException, ParseException
    {
        ServiceNowBusinessServiceValueArray valueArray = new ServiceNowBusinessServiceValueArray(children, fGroupByQuery);

        // The condensed path works on rowGroup itself and returns that same object, not a new
        // RowArray.
        if (((BusinessServiceField)fDataSourceFunctionMap.get(alias)).isCondensed()) {

            BusinessServiceFieldCondenser condenser = new BusinessServiceFieldCondenser(fGroupByQuery);
            condenser.process(rowGroup, alias, valueArray);
            return rowGroup;
        }

        // Copies made for the second and later values go into rowGroup2. Example: 2 rows and 3
        // values set value 1 on both rows, then add 2 copies for value 2 and 2 for value 3. With
        // no values, no row is touched.
        RowArray rowGroup2 = new RowArray(rowGroup);

        for (int index = 0; index < valueArray.size(); index++) {

            ServiceNowBusinessServiceValue v = valueArray.get(index);

            if (index == 0) {
                for (Row row : rowGroup) {
                    setFieldValue(row, alias, v);
                }
            } else {
                for (Row row : rowGroup) {
                    Row dup = row.makeCopy();
                    // Name validation is turned off on each copy before its alias value is set;
                    // the original rows keep their own setting.
                    dup.setFieldNameValidation(false);
                    setFieldValue(dup, alias, v);
                    rowGroup2.add(dup);
                }
            }
        }

        return rowGroup2;
    }

    private void setFieldValue(Row row, String alias, ServiceNowBusinessServiceValue v)
            throws ParseException, QueryException
    {
        // The raw value is always written, even null; the formatted value is written only when a
        // display value exists, so otherwise a copy keeps whatever formatted value the original
        // row had.
        String display = v.getDisplayValue();

        row.setValue(alias, v.getValue());

        if (!StringUtil.empty(display)) {
            row.setFormattedValue(alias, display);
        }

    }


}
