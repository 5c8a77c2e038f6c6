/*
 * Runs DecimalValidator.testDecimal over two fixed lists of sample strings and prints one HTML
 * paragraph per sample with the inferred value or "no match". The first list holds inputs meant to
 * be read as decimals: grouped, signed, currency, percent, parenthesised and exponent forms. The
 * second holds inputs meant to be rejected, such as repeated separators, phone-like and ID-like
 * shapes, and dates. One validator instance is created per request and shared by both loops
 * through a field. The code only prints the results and does not compare them with the list each
 * sample came from.
 */
package test;

import as.DecimalValidator;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestnumbervalidatorProcessor extends Processor implements IConstants {

    private PrintWriter fOut;
    /**
     * Set in process before either loop runs; testSample relies on it already being assigned.
     */
    private DecimalValidator fDecimalValidator;

    public TestnumbervalidatorProcessor(HttpServlet parent, String path) {
        super(parent, path);
    }

    public TestnumbervalidatorProcessor(Processor parent, String path) {
        super(parent, path);
    }

    @Override
    public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // These three headers ask browsers and proxies not to reuse a cached copy, so each reload
        // runs the samples again.
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Expires", 0);
        resp.setContentType("text/html;charset=UTF-8");
        fOut = resp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n<html><body>");

        // Samples mix comma and period as decimal or grouping marks, so both "1,6" and "1.234"
        // appear here; which reading applies is decided inside testDecimal.
        String[] passes = { 
            "1,6", 
            "-1.234,56", 
            "$,56", 
            ",56", 
            "0,56", 
            ",567E8", 
            "-12,2%", 
            ".123,123", 
            "$-123.123.234,56", 
            "1234.56", 
            "$-156,234.568", 
            "$-1234.56", 
            "-$1,234.56", 
            "-1,234.56$", 
            "$ -1,234.56", 
            "$ -1234.56", 
            "-$ 1,234.56", 
            "-1,234.56 $", 
            "-USD 1,234.56", 
            "-1,234.56 USD", 
            "$(1,234.56)", 
            "($1234.56)", 
            "($1,234.56)", 
            "#1,234.56", 
            "$ 1,234.56", 
            "1,234.56 $", 
            "USD 1,234.56", 
            "1,234.56 USD", 
            "$.56", 
            ".56", 
            "0.56", 
            "$-123,123,234.56", 
            "$-45,568,890,123,123,234.56", 
            "$45,568,890,123,123,234.56", 
            "12.2%", 
            "-12.2%", 
            "12.2 %", 
            "-12.2 %", 
            "0.12%", 
            ".12%", 
            ".567E8", 
            ".567E-8", 
            ".567E+8", 
            "-.567E-8", 
            "0.567E08", 
            "12,340.05", 
            "$9.99", 
            "0.99$", 
            "12345678901234.56", 
            "12.090990909987", 
            "(12.090990909987)", 
            ".1", 
            "1.0", 
            "0E8", 
            "1E0", 
            "-1E-1", 
            "-1E0", 
            "12%", 
            "120000", 
            "1995", 
            "-12.350", 
            "0", 
            "1", 
            "01", 
            "009", 
            "1234", 
            "1,234", 
            "1.234", 
            "A1",
            "1A",
            "1E",
            "E1",
        };

        // Each entry also goes through testDecimal, so a "match" printed under this heading marks
        // a sample the validator accepts that this list expects it to reject.
        String[] fails =
            { 
                    "$$", 
                    "$0$", 
                    "1A1", 
                    "1.0.1", 
                    "1-", 
                    "1.", 
                    "123.", 
                    "BBB", 
                    "$", 
                    "$.", 
                    "333-12-4567", 
                    "212 555-1212", 
                    "212 555 1212", 
                    "212.555.1212", 
                    "212,555,1212", 
                    ",123,123", 
                    "12,12,", 
                    "12,12,1", 
                    ".123.123", 
                    "12.12.", 
                    "12.12.1", 
                    "12.12,", 
                    "10009-1212", 
                    "($ -1,234.56)", 
                    "$ (-1234.56)", 
                    "Mon, 31 Jul 95", 
                    "Tue, 31 Jul 1995", 
                    "1995-07-31 QEWTRY", 
                    "QEWRTY 07.31.1995", 
                    "31.7.1995 23:01 QEWRTY", 
                    "31.7.1995 03:01.000 PM", 
                    "Mon, July 31, 95", 
                    "55/31/1995", 
                    "31/31/1995", 
                    "Mon, 31 Bob 1995", 
                    "Joy, 31 Jul 1995", 
                    "Montag, July 31, 1995", 
                    "31--Jul--1995", 
                    "July, 31, 1995", 
                    "1995-37-31",                     
            };

        try {
            fDecimalValidator = new DecimalValidator();

            // Headings are plain paragraphs; only the outer catch uses the red warning style.
            paragraph("THESE SHOULD PASS:");
            for (int i = 0; i < passes.length; i++) {
                testSample(passes[i]);
            }
            paragraph("THESE SHOULD FAIL:");
            for (int i = 0; i < fails.length; i++) {
                testSample(fails[i]);
            }

        }
        catch (Throwable t) {
            DataServer.logError(t, "error in testcondition");
            paragraph(t.getMessage(), true);
            return;
        }
        finally {
            fOut.println("</body></html>\n");
            fOut.close();
        }
    }

    /**
     * Each sample has its own try, so an exception on one sample is printed and the loop moves on
     * to the next one.
     */
    private void testSample(String buffer) {
        try {
            String inferred = fDecimalValidator.testDecimal(buffer);
            // A null result means the validator found no decimal reading; for example, a null for
            // "BBB" prints "BBB -- no match".
            String probed = inferred == null ? "no match" : "match: " + inferred;
            paragraph(buffer + " -- " + probed);
        }
        catch (Exception e) {
            // This line carries only the exception message, not the sample that caused it.
            paragraph("Exception " + e.getMessage());
        }
    }

    private void paragraph(String text) {
        paragraph(text, false);
    }

    private void paragraph(String text, boolean warning) {
        fOut.println("<p" + (warning ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }
}
