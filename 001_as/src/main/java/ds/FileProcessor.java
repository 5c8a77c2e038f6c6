package ds;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Processor reads a file from the database and returns it.
 * The url format is file/&lt;file_id&gt;.
 */
public class FileProcessor extends Processor {

	/**
	 * Create a FileProcessor for a servletPath.
	 *
	 * @param servlet
	 * @param servletPath
	 */
	public FileProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	/**
	 * Create a new FileProcessor delegated from another Processor.
	 *
	 * @param processor
	 * @param servletPath
	 */
	public FileProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	/**
	 * Process a request. This is a special processor that uses the DBFileInputStream class to retrieve the file and stream it
	 * directly to the client.
	 *
	 * @param request
	 * @param response
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// the file id is required
			if (getPathItemCount() < 2) {
				Servlet.show404Page(getServletContext(), response);
				return;
			}
			String fileId = getPathItem(1);
			
			// look up the file and refuse data files
			IRow file = Query.querySingleRow("ds_file", fileId);
			if (file == null) {
				throw new DataServerException("File not found in the database");
			} else if (file.getValue("type").equals("data")) {
				throw new DataServerException("You do not have the necessary role to perform this action", null);
			}
			
			// get the file
			DBFileInputStream dbf = new DBFileInputStream(fileId);
			try {
			// use a MIME type that causes the client to download the file
			response.setContentType("application/octet-stream");
			StringUtil.sendDownloadHeaders(response, file.getValue("name"));
			
			BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
			int c;
			while ((c = dbf.read()) != -1) {
				out.write(c);
			}
			out.close();
			} finally {
				dbf.close();
			}
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e, "error processing file request");
			return;
		}
	}

}
