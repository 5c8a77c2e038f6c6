/*
 * Stores outgoing mail in the ds_email_queue table and sends it later over SMTP from a worker
 * loop. queueMail inserts the message row, then stores each attachment as a DBFile linked by a
 * ds_email_queue_attachment row. It then sets a static flag under the fWork lock and notifies a
 * waiting worker. doWorkCycle waits for that flag and runs processQueue, which sends pending rows
 * oldest first, with retries. After a successful send it deletes the attachments and the queue row
 * and writes a ds_email_log row; if a row fails, it is marked as an error instead. Host, port,
 * credentials, sender identities and retry settings come from DataServer properties, with
 * defaults.
 */
package ds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class Email implements IConstants
    {
	/**
	 * Monitor shared by all instances; queueMail and doWorkCycle read and write fWorkToDo only
	 * while holding it, and use it for wait/notify.
	 */
	private static final Object fWork=new Object();
	/**
	 * Starts true, so the first cycle scans the queue without waiting for a notify and picks up
	 * rows already pending.
	 */
	private static boolean fWorkToDo=true;
	
    /**
     * SMTP settings and the two From identities, read once per instance when it is constructed.
     */
    private String fHost=DataServer.getProperty("ds.smtp_host","localhost");
    private String fPort=DataServer.getProperty("ds.smtp_port","25");
    private String fUsername=DataServer.getProperty("ds.smtp_username","");
    private String fPassword=DataServer.getProperty("ds.smtp_password","");
    private String fSender=DataServer.getProperty("ds.smtp_sender","");
    private String fSenderName=DataServer.getProperty("ds.smtp_sender_name","");
    /**
     * Used as the From address when a queued row's sender is exactly "sales".
     */
    private String fSalesSender=DataServer.getProperty("ds.smtp_sales_sender","");
    private String fSalesSenderName=DataServer.getProperty("ds.smtp_sales_sender_name","");
    
    private int fRetryWaitSeconds;
    /**
     * Extra attempts after the first; with the default of 2, a message is tried up to 3 times.
     */
    private int fRetryCount=DataServer.getIntProperty("ds.mail_retry_count","2");
    
    public Email()
    	{
    	fRetryWaitSeconds=DataServer.getIntProperty("ds.mail_retry_seconds","10");
    	}
    
    public void queueMail(String to,String cc,String bcc,String replyTo,String subject,String content) throws QueryException
    	{
    	queueMail(null,to,cc,bcc,replyTo,subject,content);
    	}
    
    public void queueMail(String sender,String to,String cc,String bcc,String replyTo,String subject,String content) throws QueryException
    	{
    	queueMail(sender,to,cc,bcc,replyTo,subject,content,null);
    	}
    
    /**
     * An empty sender is stored as null; null and any value other than "sales" both get the
     * default From identity in mail().
     */
    public void queueMail(String sender,String to,String cc,String bcc,String replyTo,String subject,String content,ArrayList<EmailAttachment> attachments) throws QueryException
    	{
    	Query query=new Query("ds_email_queue");
    	query.setValue("sender",StringUtil.emptyToNull(sender));
    	query.setValue("user",DataServer.getUserDsId());
    	query.setValue("to",to);
    	query.setValue("cc",cc);
    	query.setValue("bcc",bcc);
    	query.setValue("reply_to",replyTo);
    	query.setValue("subject",subject);
    	query.setValue("content",content);
    	// The insert must come first, because each attachment row links to this row's unique id.
    	query.insert();
		if (attachments!=null)
			queueAttachments(attachments,query.getUniqueId());
		// The flag is set under the lock, so a worker that has just cleared it still sees the new
		// work; notify wakes one waiting thread.
		synchronized(fWork)
			{
			fWorkToDo=true;
			fWork.notify();
			}
		DataServer.verifyEmailerIsRunning();
    	}
    
    private void queueAttachments(ArrayList<EmailAttachment> attachments,String uniqueId) throws QueryException 
    	{
    	// Counts up from 1, so getAttachments returns the files in the order the caller gave them.
    	int order=1;
		for (EmailAttachment attachment:attachments)
			{
    		String fileName=attachment.getFileName();
    		byte[] data=attachment.getData();
    		String mime=attachment.getMimeType();
    		DBFile dbf=new DBFile();
    		dbf.setType("email_attachment");
			// The bytes go into a DBFile of type email_attachment; the attachment row keeps only
			// its file id.
			String fileId=dbf.create(fileName);
			dbf.write(data);
		
			Query query=new Query("ds_email_queue_attachment");
			query.setValue("email",uniqueId);
			query.setValue("file",fileId);
			query.setValue("mime_type",mime);
			query.setIntValue("order",order++);
			query.insert();
			}
		}

    /**
     * The queue is processed outside the lock, so queueMail is not blocked while mail is sent. The
     * flag is set again when a cycle sends at least one message, so the queue is queried again.
     * Failed rows do not count.
     */
    public void doWorkCycle() throws InterruptedException
    	{
    	// wait for work...
    	synchronized(fWork)
    		{
    		// Waits in a loop, so the thread only continues once the flag is actually true.
    		while (!fWorkToDo)
    			fWork.wait();
    		// Cleared before processing, so a queueMail call made while the queue is being sent
    		// sets it again and triggers another cycle.
    		fWorkToDo=false;
    		}
    	if (processQueue()>0)
    		synchronized(fWork)
    			{
    			fWorkToDo=true;
    			}
    	}

	/**
	 * Returns how many rows were sent. Only rows with status pending are read, so rows already
	 * marked as errors are never retried. An exception from one row is confined to that row; an
	 * error from the query itself is logged and ends this cycle.
	 */
	private int processQueue()
		{
		int count=0;
		Query query=new Query("ds_email_queue");
		try
			{
			query.addCondition("status","pending");
			query.addOrderBy("ds_created");
			query.query();
			RowSet rows=query.getRowSet();
			for (IRow row:rows)
				{
				try
					{
					String sender=row.getValue("sender");
					String to=row.getValue("to");
					String cc=row.getValue("cc");
					String bcc=row.getValue("bcc");
					String replyTo=row.getValue("reply_to");
					String subject=row.getValue("subject");
					String content=row.getValue("content");
					RowSet attachments=getAttachments(row);
					mailWithRetry(sender,to,cc,bcc,replyTo,subject,content,attachments);
					// These steps run only after a successful send; an exception from any of them
					// reaches the catch below in the same way as a send failure.
					deleteAttachments(attachments);
					row.delete();
					logMail(row);
					count++;
					}
				catch(Exception e)
					{
					DataServer.logError(e,"Error sending email");
					// The row stays in the table with status error and the exception message as
					// its error.
					markMessageAsError(row,e.getMessage());
					}
				}
			}
		catch(Throwable t) { DataServer.logError(t,"Error processing email queue"); }
        finally
        	{
        	query.close();
        	}
		return count;
		}
	
	/**
	 * Failures here are logged rather than thrown, so one bad row does not stop the loop over the
	 * remaining rows.
	 */
	private void markMessageAsError(IRow row, String error)
		{
		try
			{
			row.setValue("status","error");
			row.setValue("error",error);
			row.update();
			}
		catch(Throwable t) { DataServer.logError(t,"Error marking message as error"); }
		}
		
	/**
	 * Makes 1+fRetryCount attempts; all except the last pass allowRetry true, so mail returns
	 * false on failure. On the last attempt mail throws EmailException instead. For example, with
	 * fRetryCount 2, attempts i=0 and i=1 may return false and i=2 throws, so at most two sleeps
	 * occur.
	 */
	private void mailWithRetry(String sender,String to,String cc,String bcc,String replyTo,String subject,String content,RowSet attachments) throws DataServerException
    	{
    	int attempts=1+fRetryCount;
    	for (int i=0;i<attempts;i++)
    		{
    		boolean success=mail(sender,to,cc,bcc,replyTo,subject,content,attachments,i<attempts-1);
    		if (success)
    			return;
    		try
    			{
    			// Converts seconds to milliseconds; the default of 10 gives 10000 ms.
    			Thread.sleep(1000*fRetryWaitSeconds);
    			}
    		catch(InterruptedException e) { throw new EmailException("Retry interrupted"); }
    		}
    	}
    
    private boolean mail(String sender,String to,String cc,String bcc,String replyTo,String subject,String content,RowSet attachments,boolean allowRetry) throws DataServerException
        {
        // The same port is used for the socket factory and for SMTP, so the connection uses SSL
        // from the start; authentication is always requested.
        Properties props=new Properties();
        props.put("mail.smtp.host",fHost);
        props.put("mail.smtp.socketFactory.port",fPort);
        props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.auth","true");
        props.put("mail.smtp.port",fPort);
        Session session=Session.getDefaultInstance(props,
            new Authenticator()
                {
                protected PasswordAuthentication getPasswordAuthentication()
                    {
                    return new PasswordAuthentication(fUsername,fPassword);
                    }
                }
            );
        try
            {
            MimeMessage message = new MimeMessage(session);
            // Only the exact string "sales" selects the sales identity; the display name is
            // encoded as UTF-8.
            if (StringUtil.nullToBlank(sender).equals("sales"))
	            message.setFrom(new InternetAddress(fSalesSender,fSalesSenderName,"UTF-8"));
            else
	            message.setFrom(new InternetAddress(fSender,fSenderName,"UTF-8"));
            // The to field may hold a comma-separated list; cc, bcc and reply-to are added only
            // when they are non-empty.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (!StringUtil.empty(cc))
		        message.addRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            if (!StringUtil.empty(bcc))
		        message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            if (!StringUtil.empty(replyTo))
            	message.setReplyTo(InternetAddress.parse(replyTo));
            message.setSubject(StringUtil.nullToBlank(subject));
			message.setHeader("Content-Transfer-Encoding","8bit");
            content=StringUtil.nullToBlank(content);
			// With attachments, the body becomes the first part of a multipart message; otherwise
			// the message has a single text part. In both cases isHTML chooses the html or plain
			// subtype.
			if (attachments!=null && attachments.size()>0)
				addContentAndAttachmentsToMessage(content,attachments,message);
			else
	            message.setText(content,"UTF-8",isHTML(content)?"html":"plain");
            Transport.send(message);
            return true;
            }
        catch(Throwable t)
        	{
        	// Every failure, including address parse errors, is logged; on the final attempt it is
        	// rethrown as EmailException.
        	DataServer.logError(t,"Email transport error"+(allowRetry?" - retrying":""));
        	if (allowRetry)
        		return false;
        	else
        		throw new EmailException(t);
        	}
        }

	/**
	 * Adds one part for the body, then one part per attachment row in the order given. A missing
	 * ds_file row throws QueryException, which fails this send attempt.
	 */
	private void addContentAndAttachmentsToMessage(String content,RowSet attachments, MimeMessage message) throws MessagingException,QueryException,IOException
		{
		MimeMultipart multipart=new MimeMultipart();
        MimeBodyPart messageBodyPart1=new MimeBodyPart();
        messageBodyPart1.setText(content,"UTF-8",isHTML(content)?"html":"plain");
        multipart.addBodyPart(messageBodyPart1);
		for (IRow attachment:attachments)
			{
			String fileId=attachment.getValue("file");
			String mimeType=attachment.getValue("mime_type");
			IRow file=Query.querySingleRow("ds_file",fileId);
			if (file==null)
				throw new QueryException("Attachment file was not found");
			String fileName=file.getValue("name");
			DBFileInputStream dbf=new DBFileInputStream(fileId);
			ByteArrayDataSource source;
			try
				{
				// ByteArrayDataSource reads the whole stream into memory, so the stream can be
				// closed before the message is sent.
				source=new ByteArrayDataSource(dbf,mimeType);
				}
			finally
				{
				dbf.close();
				}
            MimeBodyPart messageBodyPart=new MimeBodyPart();
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(fileName);
            multipart.addBodyPart(messageBodyPart);
			}
        message.setContent(multipart);
		}
	
	/**
	 * For each row, the stored file is removed first; an error there is logged and skipped, but an
	 * error deleting the attachment row itself propagates.
	 */
	private void deleteAttachments(RowSet attachments) throws QueryException
		{
		if (attachments==null)
			return;
		for (IRow attachment:attachments)
			{
			String fileId=attachment.getValue("file");
			try { DBFile.cleanupDbFile(fileId,true); }
			catch(QueryException e) { DataServer.logError(e,"Error deleting email attachment file",fileId); }
			attachment.delete();
			}
		}

	private RowSet getAttachments(IRow mailQueue) throws QueryException
		{
		Query query=new Query("ds_email_queue_attachment");
		try
			{
			query.addCondition("email",mailQueue.getUniqueId());
			query.addOrderBy("order");
			query.query();
			return query.getRowSet();
			}
		finally
			{
			query.close();
			}
		}
	
	/**
	 * Case-insensitive prefix test: "<!doctype html>..." counts as HTML, but " <html>" with a
	 * leading space or "<html lang=x>" does not.
	 */
	private boolean isHTML(String content)
		{
		content=content.toUpperCase();
		return content.startsWith("<!DOCTYPE HTML") || content.startsWith("<HTML>");
		}
    
    /**
     * Copies the addresses, subject and content to the log; sender is not copied.
     */
    private void logMail(IRow queueItem) throws QueryException
    	{
    	Query query=new Query("ds_email_log");
    	query.setValue("user",queueItem.getValue("user"));
    	query.setValue("to",queueItem.getValue("to"));
    	query.setValue("cc",queueItem.getValue("cc"));
    	query.setValue("bcc",queueItem.getValue("bcc"));
    	query.setValue("reply_to",queueItem.getValue("reply_to"));
    	query.setValue("subject",queueItem.getValue("subject"));
    	query.setValue("content",queueItem.getValue("content"));
    	query.insert();
    	}

	public String getSalesEmailAddress()
		{
		return fSalesSender;
		}
    }
