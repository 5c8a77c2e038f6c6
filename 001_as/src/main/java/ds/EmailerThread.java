/*
 * Runs Email work cycles on a thread named Emailer until interrupted; any other error is logged
 * and the loop continues.
 */
package ds;

public class EmailerThread extends Thread
{
	public EmailerThread()
	{
		super();
		setName("Emailer");
	}
	
	@Override
	public void run()
	{
		DataServer.log("started");
		Email email = new Email();
		try
		{
			for(;;)
			{
				try
				{
					email.doWorkCycle();			
				} catch (InterruptedException e)
				{
					break;
				} catch (Throwable e)
				{
					DataServer.log(e);
				}
			}
		} finally
		{
			DataServer.log("exiting");
		}
	}
}
