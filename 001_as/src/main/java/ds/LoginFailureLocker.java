package ds;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;

/**
 * Class checks for excess login failures and disables
 * the login for 30 minutes for that account.
 */
public class LoginFailureLocker implements IConstants
{
	// thirty minutes in milliseconds
	private final static long HALF_HOUR_MILLISEC = 30 * 60 * 1000;
	
	/**
	 * After this many failures inside one counting window, the account row gets a lock timestamp.
	 */
	private final static int MAX_FAILURE_COUNT = 10;
	
	/**
	 * Keyed by the user's unique id, not the login name. Shared by all threads and only changed
	 * inside the synchronized methods.
	 */
	private static Hashtable<String, Integer> fLoginFailureCount = new Hashtable<String, Integer>();
	
	/**
	 * Start of the shared counting window. When it is older than thirty minutes, every user's
	 * count is dropped at once, so counts do not age per user.
	 */
	private static Date fLoginFailuresInitTime = new Date();
	
	/**
	 * Logs a bad login attempt for a specific userId
	 * 
	 * @param userId - the user ID to have a bad login for
	 * @throws QueryException
	 */
	public static void badLoginAttemptByUserId(String userId) 
		throws QueryException
	{
		Query query = new Query("ds_user");
		IRow user = null;
		try
		{
			query.addCondition("user_id", userId);
			query.setOverrideTenantSeparation(true);
			query.query();
			if(query.next())
				user = query.getRow();
		}
		catch (QueryException e)
		{
		}
		finally
		{
			query.close();
		}
		// An unknown user id, or a lookup that failed (its QueryException is swallowed above),
		// records no failure.
		if(user != null)
		{
			// the bad login attempt is actually occurring
			LoginFailureLocker.badLoginAttempt(user);
		}
	}
	
	/**
	 * Logs an event of user attempting to login, but credentials
	 * did not match. This class tracks the number, and when it 
	 * reaches max, it will lock out the user for 30 minutes.
	 * 
	 * @param user - the user to have a failed login for
	 * @throws QueryException 
	 */
	private static synchronized void badLoginAttempt(IRow user) 
		throws QueryException
	{
		// check time we started counting failures
		if(new Date().getTime() - fLoginFailuresInitTime.getTime() > HALF_HOUR_MILLISEC)
		{
			// if started counting more than 30 minutes ago - reset
			fLoginFailureCount.clear();
			// The new window starts at this failure, not at a half-hour boundary.
			fLoginFailuresInitTime = new Date();
		}

		// put an entry for this user
		
		// get the unique Id to use as a key
		String userDsId = user.getUniqueId();
		
		// get the current failed count
		Integer count = fLoginFailureCount.get(userDsId);
		// if current count does not exist (was previously reset) then start it
		// over
		// otherwise, increment it
		count = count == null? 1 : count + 1;
		
		// Only the exact tenth failure locks. The count then restarts at zero, so ten more
		// failures are needed to lock again: failures 1 to 10 lock at 10 and store 0.
		if(count == MAX_FAILURE_COUNT)
		{
			// reached max limit - start to 30 minute count-down
			// by setting the locked out field to now
			user.setValue("locked", StringUtil.now());
			user.update();
			
			// reset the count so it starts over once the lock out time expires
			count = 0;
		}
			
		// always update the count for this userDsId
		fLoginFailureCount.put(userDsId, count);
	}
	
	/**
	 * Checks if the user is currently locked out from logging in.
	 * A user gets locked out if they provide MAX_FAILURE_COUNT
	 * of bad login attempts. If the user is currently locked out,
	 * the lock will be expired after HALF_HOUR_MILLISEC have elapsed.
	 * 
	 * @param user - the user who is about to try to login
	 * @return boolean indicating if the login is locked	
	 * @throws QueryException 
	 */
	public static boolean isLocked(IRow user) 
		throws QueryException
	{
		// get user locked time
		// This can throw a parse exception if it is unable to read the locked date
		try
		{
			String locked = user.getValue("locked");
			if(StringUtil.empty(locked))
			{
				return false;
			}
			else
			{
				// For example, locked at 12:00 and checked at 12:31: the lock is cleared and the
				// row saved, so the next check sees an empty value.
				if(new Date().getTime() - StringUtil.dateFromString(locked).getTime() > HALF_HOUR_MILLISEC)
				{
					// automatically unlock the user if they have been locked for more than 30 minutes
					user.setValue("locked", null);
					user.update();
					return false;
				}
				else
				{
					// the account is locked and the lock has not expired
					return true;
				}
			}
		}
		catch (ParseException e)
		{
			// An unreadable lock date is reported as a QueryException; it neither locks nor
			// unlocks the account.
			throw new QueryException(e);
		}
	}
	
	/**
	 * Clear entry in failed logins table. A call to this
	 * method will remove the data if the user has not
	 * yet reached the max failed login attempts.
	 * 
	 * @param user - the user to remove the failed logins for
	 */
	public static synchronized void clearUser(IRow user)
	{
		// get unique id
		String id = user.getUniqueId();
		if(fLoginFailureCount.containsKey(id))
		{
			fLoginFailureCount.remove(id);
		}
	}
}
