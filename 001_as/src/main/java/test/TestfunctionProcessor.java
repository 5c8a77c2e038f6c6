/*
 * Exercises a local string splitter by splitting "abc" on the delimiter "xA" and printing each
 * piece as an escaped HTML paragraph. Errors are logged and printed in red, and the finally block
 * always closes the page.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.StringArray;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestfunctionProcessor extends Processor implements IAppConstants, IConstants {

    private PrintWriter fOut;

    public TestfunctionProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public TestfunctionProcessor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        try {
            // "abc" contains no "xA", so the split returns the single element "abc" and the page
            // shows parts[0]=abc followed by Done!.
            String parts[] = delimiterSplit("xA", "abc");
            for (int i = 0; i < parts.length; i++) {
                paragraph("parts[" + i + "]=" + parts[i]);
            }
            paragraph("Done!");
        } catch (Throwable t) {
            DataServer.logError(t, "error in test");
            paragraph(t.getMessage(), true);
        } finally {
            fOut.println("</body></html>\n");
            fOut.close();
        }
    }

    /**
     * Cuts text at each occurrence of delim from left to right. For each match it adds the piece
     * before the match and keeps the part after it. The remainder is always added last, so a text
     * without delim yields one element and a trailing delimiter yields a final empty string.
     * Example: with delim "xA", "axAbxA" gives "a", then "b", then "".
     */
    private String[] delimiterSplit(String delim, String text) {
        StringArray a = new StringArray();
        int p;
        while ((p = text.indexOf(delim)) >= 0) {
            a.add(text.substring(0, p));
            // Skipping the full delimiter length keeps a multi-character delimiter from leaving
            // pieces of itself in the next element.
            text = text.substring(p + delim.length());
        }
        a.add(text);
        return a.toArray();
    }

    private void paragraph(String text) {
        paragraph(text, false);
    }

    private void paragraph(String text, boolean error) {
        fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }

}
