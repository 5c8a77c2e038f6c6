/*
 * Serves a file stored in the database as an HTTP response. The second path item is the ds_file
 * id, the file's name picks an image content type, and the bytes are copied from a
 * DBFileInputStream to the response. Fewer than two path items give a 404 page; any other failure,
 * including an unknown id, goes to logExceptionAndReturnErrorPage.
 */
package ds;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//----------------------------------------------------------------------------

//----------------------------------------------------------------------------

public class ImageProcessor extends Processor {

  public ImageProcessor(HttpServlet servlet, String controller) {
    super(servlet, controller);
  }

  public ImageProcessor(Processor parentProcessor, String controller) {
    super(parentProcessor, controller);
  }

  @Override
  public void process(HttpServletRequest req, HttpServletResponse outRes) throws ServletException, IOException {

    try {
      if (getPathItemCount() < 2) {
        Servlet.show404Page(getServletContext(), outRes);
        return;
      }

      String fileId = getPathItem(1);
      IRow fileRow = Query.querySingleRow("ds_file", fileId);
      // Thrown inside the try, so the catch below turns an unknown id into the error page rather
      // than a 404.
      if (fileRow == null)
        throw new DataServerException("File not found in the database");

      String fileName = fileRow.getValue("name");
      String contentType = getContentTypeFromExtension(fileName);
      DBFileInputStream dbfi = new DBFileInputStream(fileId);
      try {

      // Names ending in none of the listed extensions leave the content type unset.
      if (contentType != null)
        outRes.setContentType(contentType);
      BufferedOutputStream out = new BufferedOutputStream(outRes.getOutputStream());

      int c;
      // read yields one byte at a time and -1 at the end; the BufferedOutputStream groups these
      // single-byte writes before they reach the response.
      while ((c = dbfi.read()) != -1)
        out.write(c);
      out.close();
      } finally {
        dbfi.close();
      }

    } catch (Exception e) {
      logExceptionAndReturnErrorPage(req, outRes, e, "error processing image request");
    }
  }

  private String getContentTypeFromExtension(String fileName) {
    // Lower-cased first, so "PHOTO.JPG" matches .jpg.
    fileName = fileName.toLowerCase();
    if (fileName.endsWith(".png"))
      return "image/png";
    else if (fileName.endsWith(".gif"))
      return "image/gif";
    else if (fileName.endsWith(".jpg"))
      return "image/jpeg";
    else if (fileName.endsWith(".jpeg"))
      return "image/jpeg";
    else if (fileName.endsWith(".bmp"))
      return "image/bmp";
    else
      return null;
  }
}

//----------------------------------------------------------------------------
