/*
 * List of parsed business-service values, one per XML node and in node order. The two-argument
 * constructor builds every element with the same groupByQuery setting; the no-argument one starts
 * empty.
 */
package ds;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class ServiceNowBusinessServiceValueArray extends ArrayList<ServiceNowBusinessServiceValue>
{

    private static final long serialVersionUID = 1L;

    public ServiceNowBusinessServiceValueArray()
    {
        super();
    }

    public ServiceNowBusinessServiceValueArray(ArrayList<Node> items, boolean groupByQuery)
    {
        for (int index = 0 ; index < items.size() ; index++) {
            Node bsf = items.get(index);

            add(new ServiceNowBusinessServiceValue(bsf, groupByQuery));

        }
    }
}
