/*
 * Answers a request for a field's choice list with JSON. Work starts only when checkParameter
 * accepts s_action as get_choice_list. It resolves the table descriptor from the table parameter
 * and an optional data source id, then writes the field's choice list, or an error message when
 * the table has no such field. Any exception is logged and answered with an error page.
 */
package as;

import ds.DataServer;
import ds.FieldDescriptor;
import ds.Processor;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ChoicelistProcessor extends Processor {

    private static final String ACTION_GET_CHOICE_LIST = "get_choice_list";
    private static final String PARAM_TABLE = "table";
    private static final String PARAM_FIELD = "field";
    private static final String PARAM_DATA_SOURCE_ID = "dataSourceId";

    private static final String ERROR_RETRIEVING_CHOICE_LIST = "Error retrieving choice list";

    public ChoicelistProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public ChoicelistProcessor(Processor processor, String servletPath) {
        super(processor, servletPath);
    }

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            if (!checkParameter(request, "s_action", ACTION_GET_CHOICE_LIST)) {
                return;
            }
            String table = getParameter(request, PARAM_TABLE);
            String field = getParameter(request, PARAM_FIELD);
            // An empty data source id is passed on as null.
            String dataSourceId = StringUtil.emptyToNull(getParameter(request, PARAM_DATA_SOURCE_ID));
            TableDescriptor td = DataServer.getTableDescriptor(dataSourceId, table);
            FieldDescriptor fd = td.getField(field);
            JSONObject json = new JSONObject();
            // An unknown field gets the error message with writeJSONOutput's flag false; a known
            // field gets its choice list with the flag true.
            if (fd == null) {
                json.put("message", ERROR_RETRIEVING_CHOICE_LIST);
                writeJSONOutput(response, json, false);
            } else {
                json.put("choiceList", fd.getChoiceList().toJSONArray());
                writeJSONOutput(response, json, true);
            }
        } catch (Exception e) {
            // Failures at any step are logged and answered with an error page carrying the same
            // error text.
            logExceptionAndReturnErrorPage(request, response, e, ERROR_RETRIEVING_CHOICE_LIST);
        }
    }
}
