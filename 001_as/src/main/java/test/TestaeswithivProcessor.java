/*
 * Runs AESWithIV encryption and decryption round trips over a fixed list of strings and lists each
 * step on an HTML page. process calls test once per string, and some strings twice. test writes
 * the input, the ciphertext, the IV and the decrypted answer as escaped paragraphs through the
 * shared fOut writer. The first throwable stops the remaining tests, is logged and shown in red,
 * and the finally block closes the page and the writer.
 */
package test;

import ds.AESWithIV;
import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestaeswithivProcessor extends Processor implements IConstants {
	private PrintWriter fOut;
	
	//---------------------------------------------------------------------------
	public TestaeswithivProcessor(HttpServlet servlet, String servletPath){
		super(servlet, servletPath);
	}
	//---------------------------------------------------------------------------
	public TestaeswithivProcessor(Processor processor, String servletPath){
		super(processor, servletPath);
	}
	//---------------------------------------------------------------------------
	@Override
	public void process(
		HttpServletRequest request, 
		HttpServletResponse response)throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		// Test only
		try {
			test("hr");
			test("hr");
			test("fastdeer1");
			test("fastdeer1");
			test("fast!deer2");
			test("the long and winding road, leads me to your home.");
		}
		catch(Throwable t){
			DataServer.logError(t, "error in test AES with IV");
			paragraph(t.getMessage(), true);
		}
		finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}
	//---------------------------------------------------------------------------
	private void test(
		String input) throws DataServerException {
		
	  	paragraph("input: " + input);
		// Each call gets a new instance, so the IV read back below belongs to this encryption
		// alone. getIV is called after encrypt, and the ciphertext and IV are passed together to
		// decrypt. Comparing the answer line with the input line shows whether the original text
		// came back.
		AESWithIV aes = new AESWithIV();
		String encrypted = aes.encrypt(input);
		String iv = aes.getIV();
		String answer = aes.decrypt(encrypted, iv);
		
		paragraph("encrypted: " + encrypted);
		paragraph("iv: " + iv);
		paragraph("answer: " + answer);
	}
	private void paragraph(String text){
		paragraph(text, false);
	}
	private void paragraph(String text, boolean red){
		fOut.println("<p" + 
						(red ? " style=\"color: red;\"" : "") + 
						">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
}
