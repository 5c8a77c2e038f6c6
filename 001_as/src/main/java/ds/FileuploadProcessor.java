package ds;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Upload a file to the database and return some data about it back to the
 * client as JSON.
 */
public abstract class FileuploadProcessor extends Processor {

    private static final int MAX_SIZE = Integer.parseInt(DataServer.getProperty("ds.file_upload_max_size", "524288000"));
    private static final String ENCODING_WINDOWS_1252 = "WINDOWS-1252";
    protected String fFileId; // id identifies the database file that was created
    private String fFileName; // filename taken from client filesystem, not from form
    private int fFileSize; // size in bytes
    private String fEncoding; // detected text encoding
    private boolean fEnrich; // indicates if additional information about the file should be included in the JSONObject sent to client
    private String fType; // type of file

    public FileuploadProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public FileuploadProcessor(Processor processor, String servletPath) {
        super(processor, servletPath);
    }

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);

        if (!isMultipart) {
            JSONResponse(request, response, "File upload request lacks multipart content");
            return;
        }

        ServletFileUpload upload = new ServletFileUpload();

        try {
            fFileName = "";
            fFileId = "";
            fFileSize = 0;
            FileItemIterator iter = upload.getItemIterator(request);
            while (iter.hasNext()) {
                FileItemStream item = iter.next();
                String name = item.getFieldName();
                InputStream stream = item.openStream();

                // form fields are only logged; the first file item is stored
                fFileName = item.getName();
                if (item.isFormField()) {
                    DataServer.log("File upload has a form field "+name+" with value "+Streams.asString(stream));
                } else {
                    // unzip if zipped
                    if (fFileName.toLowerCase().endsWith(".zip")) {
                        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(stream));
                        ZipEntry entry = zis.getNextEntry();
                        if (entry == null) {
                            JSONResponse(request, response, "Not a valid ZIP file");
                            zis.close();
                            return;
                        } else {
                            fFileName = entry.getName();
                            stream = zis;
                        }
                    }
					// ungzip if gzipped - unless gzip is part of tar.gz
                    if (fFileName.toLowerCase().endsWith(".gz") && !fFileName.toLowerCase().endsWith(".tar.gz")) {
                        // strip the .gz suffix to get the actual filename
                        fFileName = fFileName.substring(0, fFileName.length() - 3);
                        stream = new MultiMemberGZIPInputStream(stream, 32768);
                    }

                    DBFile dbFile = new DBFile();
                    dbFile.setType(fType);
                    fFileId = dbFile.create(fFileName);
                    fFileName = dbFile.getName(); // use the name as stored
                    UniversalDetector detector = new UniversalDetector(null);
                    byte[] b = null; // will be set to one of two buffers
                    byte[] bytes = new byte[32768]; // read buffer
                    int order = 1;
                    boolean eof = false;
                    int bytesInBuffer = 0; // number of bytes in the read buffer
                    boolean uploadFailed = false;
                    while (true) {
                        try {
                            int bytesRead = stream.read(bytes, bytesInBuffer, 32768 - bytesInBuffer);
                            if (bytesRead == -1) {
                                eof = true;
                            } else {
                                bytesInBuffer += bytesRead;
                                fFileSize += bytesRead;
                            }
                        } catch (Exception e) {
                            uploadFailed = true;
                            break;
                        }
                        if (fFileSize > MAX_SIZE) {
                            break;
                        }

                        if (eof && bytesInBuffer > 0 || bytesInBuffer == 32768) {
                            if (bytesInBuffer == 32768) {
                                b = bytes;
                            } else {
                                // create a copy of bytes to avoid writing more to the database than the number of actual bytes.
                                b = new byte[bytesInBuffer];
                                System.arraycopy(bytes, 0, b, 0, bytesInBuffer);
                            }
                            dbFile.insertBlock(b, order++);
                            // pass it through the UniversalDetector to get the encoding
                            if (!detector.isDone()) {
                                detector.handleData(b, 0, bytesInBuffer);
                            }
                            bytesInBuffer = 0;
                        }

                        if (eof) {
                            break;
                        }
                    }
                    if (fFileSize > MAX_SIZE || uploadFailed) {
                        // delete file from database
                        try {
                            stream.close();
                        } catch (Exception e) {
                            // ignore
                        }
                        dbFile.delete();
                        dbFile.deleteBlocks();
                        if (uploadFailed) {
                            JSONResponse(request, response, "Upload failed. Please try again.");
                        } else {
                            int mb = MAX_SIZE / 1048576;
                            JSONResponse(request, response, "Max file upload size of " + mb + "MB exceeded");
                        }
                        return;
                    }

                    // get the character encoding used in the file
                    detector.dataEnd();
                    fEncoding = detector.getDetectedCharset();
                    detector.reset(); // release resources

                    // set default character encoding
                    if (fEncoding == null) {
                        fEncoding = ENCODING_WINDOWS_1252;
                    }

                    // update the data length
                    dbFile.updateDataLength(fFileSize);
                    break; // we are only processing the file

                }
            }
            JSONResponse(request, response, null);
        } catch (Exception e) {
            DataServer.logError(e, "Error in file upload");
            JSONResponse(request, response, "Error in file upload");
        }

    }

    /**
     * Generate a suitable JSON response for an error or for normal completion
     * by putting information about the file into a JSONObject and writing it
     * to the response inside a JSON array.
     *
     * @param errorMessage if non-null, returns a JSON object with an error
     * message. Otherwise, if all went well, returns a JSON object with file
     * info.
     */
    protected void JSONResponse(HttpServletRequest request, HttpServletResponse response, String errorMessage) throws IOException {
        // set content type: "application/json" if the client accepts it, otherwise text/plain
        String accept = request.getHeader("ACCEPT");
        if (accept != null && accept.contains("application/json")) {
            response.setContentType("application/json");
        } else {
            response.setContentType("text/plain");
        }
        response.setCharacterEncoding("UTF-8");

        JSONArray arr = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            json.put("name", fFileName);
            json.put("fileId", fFileId);
            json.put("size", fFileSize);
            json.put("encoding", (fEncoding == null ? "unknown" : fEncoding));
            if (errorMessage != null) {
                json.put("error", errorMessage);
            } else if (isEnrich()) {
                enrich(json);
            }
            arr.put(json);
            Writer out = response.getWriter();
            arr.write(out);
            out.close();
        } catch (JSONException e) {
            DataServer.log(e);
        }
    }

    public abstract void enrich(JSONObject json) throws IOException, JSONException;

    public void setFileId(String fileId) {
        this.fFileId = fileId;
    }

    public String getFileId() {
        return fFileId;
    }

    public void setFileName(String fileName) {
        fFileName = fileName;
    }

    public String getFileName() {
        return fFileName;
    }

    public void setFileSize(int fileSize) {
        fFileSize = fileSize;
    }

    public int getFileSize() {
        return fFileSize;
    }

    public void setEncoding(String encoding) {
        fEncoding = encoding;
    }

    public String getEncoding() {
        return fEncoding;
    }

    public void setEnrich(boolean enrich) {
        this.fEnrich = enrich;
    }

    public boolean isEnrich() {
        return fEnrich;
    }

    public String getType() {
        return fType;
    }

    public void setType(String type) {
        fType = type;
    }
}
