/*
 * Imports nine demo view definitions from XML resources under DEMO_VIEWS, each as an unpublished
 * user view with delete-before-insert enabled. The imports run in sequence inside one try, so an
 * exception from one file skips the rest of the list; that error is logged and printed in red.
 */
package test;

import as.IAppConstants;
import as.ViewImport;

import ds.DBInit;
import ds.DataServer;
import ds.DataServerException;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class TestimportviewProcessor extends Processor implements IAppConstants {

    private PrintWriter fOut;

    public TestimportviewProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public TestimportviewProcessor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        try {
            paragraph("Reading resource file");

            // Each call reads, parses and imports one file in full before the next begins.
            loadDemoView("customers_by_country.xml");
            loadDemoView("map_of_sales_by_country_by_product.xml");
            loadDemoView("map_of_us_sales_by_state.xml");
            loadDemoView("product_list.xml");
            loadDemoView("quarterly_sales.xml");
            loadDemoView("sales_by_country_by_product_category.xml");
            loadDemoView("sales_by_country_donut.xml");
            loadDemoView("year_over_year.xml");
            loadDemoView("yearly_product_sales.xml");
        } catch (Throwable t) {
            DataServer.logError(t, "error in test");
            paragraph(t.getMessage(), true);
        } finally {
            fOut.println("</body></html>\n");
            fOut.close();
        }
    }

    /**
     * Resolves fileName against DEMO_VIEWS; for example, "product_list.xml" becomes
     * "/as/resources/demo_views/product_list.xml". DBInit reads that resource as a DOM Document,
     * which is handed to ViewImport. All settings are applied before importData(), the step that
     * performs the import.
     */
    private void loadDemoView(String fileName) throws DataServerException {
        Document doc = DBInit.readResourceFile(DEMO_VIEWS + fileName);
        ViewImport imp = new ViewImport(doc);
        // The published flag is passed as the string "false", not as a boolean.
        imp.setPublished("false");
        imp.setPurpose("user_view");
        imp.setDeleteBeforeInsert(true);
        imp.importData();
    }

    /**
     * A field may be declared after the method that uses it. The leading and trailing slashes mean
     * callers pass a bare file name.
     */
    private static final String DEMO_VIEWS = "/as/resources/demo_views/";

    private void paragraph(String text) {
        paragraph(text, false);
    }

    private void paragraph(String text, boolean error) {
        fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }

}
