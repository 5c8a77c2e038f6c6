/*
 * Carries one attachment's file name, raw bytes and MIME type into queueMail, which stores the
 * bytes as a DBFile and records the type on the queue row; setters allow changes before queueing.
 */
package ds;

public class EmailAttachment
	{
	private String fFileName;
	private byte[] fData;
	private String fMimeType;

	public EmailAttachment(String fileName,byte[] data,String mimeType)
		{
		fFileName=fileName;
		fData=data;
		fMimeType=mimeType;
		}
	
	public String getFileName() { return fFileName; }
	public void setFileName(String fileName) { fFileName = fileName; }

	public byte[] getData() { return fData; }
	public void setData(byte[] data) { fData = data; }

	public String getMimeType() { return fMimeType; }
	public void setMimeType(String mimeType) { fMimeType = mimeType; }
	}
