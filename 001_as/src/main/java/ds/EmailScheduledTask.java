/*
 * Runs scheduled e-mail jobs: process reads job_type from the job's JSON parameters and runs the
 * matching batch of evaluation, renewal, notice or new-data-source mailings, queuing every message
 * on one Email instance. Most batches select subscriptions whose begin or end date falls in a
 * window between the previous run and now, shifted by a number of days. They then fill an HTML
 * resource template with per-recipient variables. Last-run times live in ds_task_status under one
 * key per job type, and fNow is both each window's upper bound and the value saved afterwards.
 */
package ds;

import as.TextTemplate;

import java.text.ParseException;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import rs.IRegConstants;
import rs.Subscription;

public class EmailScheduledTask extends ScheduledTask implements IRegConstants, IConstants
{
	// resource files
		
	private static final String RESOURCE_LOCATION = "/ds/resources/";
	
	// parameters

	private static final String ITEM_LAST_RUN = "last_run";
	private static final String THIS_TASK = "ds.EmailScheduledTask";
	
	private static final String EVALUATION_WELCOME_MESSAGE_FILE = "evaluation_welcome.html";
	private static final String EVALUATION_NEW_SERVICENOW_FILE = "new_servicenow.html"; 
	private static final String EVALUATION_FINAL_DAYS_FILE = "evaluation_final_days.html";
	private static final String EVALUATION_LAST_DAY_FILE = "evaluation_last_day.html";
	private static final String EVALUATION_WEEK_AFTER_FILE = "evaluation_week_after.html";
	private static final String RENEWAL_REMINDER_FILE = "renewal_reminder.html";
	private static final String RENEWAL_REMINDER_LAST_DAY_FILE = "renewal_reminder_last_day.html";
	private static final String RENEWAL_REMINDER_NOTIFICATION_TO_SALES = "renewal_notification_to_sales.html";
	
	private static final String EXPIRES = "expires";
	
	// error messages
	
	private static final String RENEWAL_CANT_FIND_ADMIN = "Renewal Reminder Email: could not find tenant admin for this subscription";
	
	private static final String NEW_SERVICENOW_EMAIL_SUBJECT = "All the reports you need for ServiceNow";
	
	// members
	
	private String fNow;
	
	public EmailScheduledTask()
	{
		super();
	}
	
	@Override
	public void process(IRow job) throws QueryException
	{
		try
		{
			String p = job.getValue("parameters");
			// A malformed parameters string or a missing job_type throws here and is wrapped in
			// the QueryException below.
			JSONObject parameters = new JSONObject(p);
			String jobType = parameters.getString("job_type");
			
			Email mailer = new Email();
			// Captured once per run, so every window's upper bound equals the value later saved as
			// the next run's lower bound.
			fNow = StringUtil.now();

			// Job types are checked independently; an unrecognized type matches none and the run
			// does nothing.
			if (jobType.equals("evaluation_welcome")) 
			{
				processEvaluationWelcome(mailer);
				processEvaluationDaysRemaining(mailer,10,EVALUATION_FINAL_DAYS_FILE,"10 days left for evaluation","service");
				processEvaluationDaysRemaining(mailer,3,EVALUATION_FINAL_DAYS_FILE,"3 days left for evaluation","service");
				processEvaluationDaysRemaining(mailer,1,EVALUATION_LAST_DAY_FILE,"your evaluation expires tomorrow","service");
				// A negative count looks backwards: -7 selects evaluations whose end fell a week
				// ago.
				processEvaluationDaysRemaining(mailer,-7,EVALUATION_WEEK_AFTER_FILE,"Evaluation feedback","sales");
				// Must follow every call above, because the days-remaining queries also read the
				// evaluation_welcome marker; updating it first would make their windows empty.
				updateLastRun("evaluation_welcome");
			}
			if (jobType.equals("renewal_letters"))
			{
				// Sales is told 50 days ahead, before the customer reminders at 30, 7 and 1 days.
				processRenewalNotificationToSales(mailer,50,RENEWAL_REMINDER_NOTIFICATION_TO_SALES);			
				processRenewalReminder(mailer,30,RENEWAL_REMINDER_FILE,"your subscription expires in 30 days");
				processRenewalReminder(mailer,7,RENEWAL_REMINDER_FILE,"your subscription expires in 7 days");
				processRenewalReminder(mailer,1,RENEWAL_REMINDER_LAST_DAY_FILE,"your subscription expires tomorrow");		
				updateLastRun("renewal_letters");
			}

			if (jobType.equals("notice_email"))
			{
				// Notice mail tracks progress through each notice row's status rather than a
				// last-run marker.
				processNoticeEmail(mailer);
			}
			
			if (jobType.equals("new_servicenow"))
			{
				processNewServiceNowEmail(mailer);
				updateLastRun("new_servicenow");
			}
			
		} 
		catch (Exception e)
		{
			throw new QueryException(e);
		}
	}
	
	/**
	 * Sends each pending notice whose date has arrived to its recipient list, then marks it
	 * processed. On failure the notice is marked error and the rethrown exception stops the loop,
	 * so later notices stay pending for the next run.
	 */
	private void processNoticeEmail(Email mailer) throws DataServerException
	{
		RowSet noticeEmails = getNoticeEmails();
		for (IRow noticeEmail : noticeEmails)
		{
			try
			{
				String messageFile = noticeEmail.getValue("file");
				String templateMessage = DataServer.readResource(RESOURCE_LOCATION+messageFile);
				// One template serves all recipients; setting both name variables each time
				// overwrites the previous recipient's values.
				TextTemplate template = new TextTemplate();
				String subject = noticeEmail.getValue("subject");
	
				RowSet recipients = getNoticeEmailRecipientList(noticeEmail.getValue("list"));
				
				for (IRow user : recipients)
				{
					String email = user.getValue("email");
					String firstName = user.getValue("first_name");
					String lastName = user.getValue("last_name");
					
					template.setVariable("first_name",firstName);
					template.setVariable("last_name",lastName);
	
					String message = template.process(templateMessage);
	
					mailer.queueMail(email,null,null,null,subject,message);
				}
				noticeEmail.setValue("status","processed");
				noticeEmail.update();
			}
			catch (DataServerException e)
			{
				noticeEmail.setValue("status","error");
				noticeEmail.update();
				throw(e);
			}
		}
	}

	/**
	 * Only the list name admins is supported: it gathers the admins of every active tenant into
	 * rows shaped like ds_user, so callers read email and names the same way. Any other name
	 * throws.
	 */
	private RowSet getNoticeEmailRecipientList(String list) throws DataServerException
	{
		if (list.equals("admins"))
		{
			TableDescriptor userTable = DataServer.getSystemTableDescriptor("ds_user");
			RowSet users = new RowSet(userTable);
			StringSet tenants = new Subscription().getAllActiveTenants(false);
			for (String tenantId : tenants)
			{
				RowSet admins = new Tenant().getTenantAdmins(tenantId);
				for (IRow admin : admins)
				{
					Row user = new Row(userTable);
					user.setValue("first_name",admin.getValue("first_name")); 
					user.setValue("last_name",admin.getValue("last_name")); 
					user.setValue("email",admin.getValue("email")); 
					users.add(user);
				}
			}
			return(users);
		}
		else
		{
			throw new QueryException("Unknown notice email list type: "+list);
		}
	}

	private RowSet getNoticeEmails() throws QueryException
	{
		Query query = new Query("ds_notice_email");
		try
		{
			// LE now picks notices scheduled up to the current moment, overdue ones included.
			query.addCondition(new PredicateCondition("date",Operator.LE,StringUtil.now()));			
			query.addCondition("status","pending");
			query.query();
			return(query.getRowSet());
		} finally
		{
			query.close();
		}
	}

	/**
	 * Mails evaluators chosen by getNewServiceNowRecipientList under the sales sender, also
	 * passing the sales address to queueMail.
	 */
	private void processNewServiceNowEmail(Email mailer) throws DataServerException, ParseException
	{
		String messageFile = EVALUATION_NEW_SERVICENOW_FILE;
		String templateMessage = DataServer.readResource(RESOURCE_LOCATION+messageFile);
		TextTemplate template = new TextTemplate();

		RowSet recipients = getNewServiceNowRecipientList();		
		for (IRow user : recipients)
		{
			String email = user.getValue("email");
			String firstName = user.getValue("first_name");
			String lastName = user.getValue("last_name");
			
			template.setVariable("first_name",firstName);
			template.setVariable("last_name",lastName);

			String message = template.process(templateMessage);

			mailer.queueMail("sales",email,null,new Email().getSalesEmailAddress(),null,NEW_SERVICENOW_EMAIL_SUBJECT,message);
		}
	}

	private RowSet getNewServiceNowRecipientList() throws DataServerException, ParseException
	{
		// find users to whom this email should be sent:
		//	evaluation in progress
		//	no prior purchases
		//	servicenow data source created since the last run

		Query query = new Query("rs_subscription");
		RowSet users = new RowSet(DataServer.getSystemTableDescriptor("ds_user"));
		try
		{
			query.addCondition("type","evaluation");
			query.addCondition(new PredicateCondition("user",Operator.IS_NOT_NULL));
			// Only evaluations that have not yet ended qualify.
			query.addCondition(new PredicateCondition("end",Operator.GT,fNow));
			query.query();
			while (query.next())
			{
				IRow user = new User().getUser(query.getValue("user"));
				if (user == null)
				{
					continue;
				}
				
				if (new Subscription().anyPriorPurchase(user))
				{
					continue;
				}
				
				// servicenow account created recently
					
				RowSet serviceNowDataSources = getServiceNowDataSources(user);
				// A tenant qualifies only if it has at least one such data source and all of them
				// were created since the last run. One older source excludes the user, and a
				// tenant with none is excluded too.
				boolean newDataSource = false;
				boolean oldDataSource = false;
				for (IRow dataSource : serviceNowDataSources)
				{
					// was the account created in the last time period
					
					String created = dataSource.getValue("ds_created");
					// A non-negative comparison counts the source as created at or after the
					// previous run of this job.
					int diff = StringUtil.compareDates(created,lastRun("new_servicenow"));
					if (diff >= 0)
					{
						newDataSource = true;
					}
					else
					{
						oldDataSource = true;
					}
				}
				
				if (newDataSource && !oldDataSource)
				{
					users.add(user);			
				}
			}
			return(users);
		} finally
		{
			query.close();
		}
	}

	private RowSet getServiceNowDataSources(IRow user) throws QueryException
	{
		Query query = new Query("ds_data_source");
		try
		{
			// Matches on the user's tenant, so data sources created by other users of that tenant
			// count as well.
			query.addCondition("ds_tenant",user.getValue("ds_tenant"));
			query.addCondition("type","servicenow");
			query.query();
			return(query.getRowSet());
		} finally
		{
			query.close();
		}
	}
	
	
	private void processEvaluationWelcome(Email mailer) throws DataServerException, ParseException, QueryException
	{
		String messageFile = EVALUATION_WELCOME_MESSAGE_FILE;
		String templateMessage = DataServer.readResource(RESOURCE_LOCATION+messageFile);
		TextTemplate template = new TextTemplate();

		RowSet recipients = getEvaluationWelcomeRecipientList();		
		for (IRow user : recipients)
		{
			String email = user.getValue("email");
			String firstName = user.getValue("first_name");
			String lastName = user.getValue("last_name");
			
			template.setVariable("first_name",firstName);
			template.setVariable("last_name",lastName);

			String message = template.process(templateMessage);

			// Every recipient gets the same fixed subject; only the name variables vary.
			mailer.queueMail(email,null,null,null,"Explore Analytics evaluation",message);
		}
	}

	private RowSet getEvaluationWelcomeRecipientList() throws DataServerException, ParseException
	{
		// find users to whom the evaluation welcome email should be sent:
		// evaluation subscriptions that started about a week ago, since the last run,
		// excluding users with a prior purchase
		
		Query query = new Query("rs_subscription");
		RowSet users = new RowSet(DataServer.getSystemTableDescriptor("ds_user"));
		try
		{
			query.addCondition("type","evaluation");
			query.addCondition(new PredicateCondition("user",Operator.IS_NOT_NULL));
		
			// Together these select evaluations that began in (lastRun − 7 days, now − 7 days].
			// For example, last run on day 10 and now on day 11 picks begins after day 3 up to day
			// 4, so an evaluation is welcomed a week after it starts.
			query.addCondition(new PredicateCondition("begin",Operator.LE,daysBefore(7,fNow)));
			query.addCondition(new PredicateCondition("begin",Operator.GT,daysBefore(7,lastRun("evaluation_welcome"))));
	
			query.query();
			
			while (query.next())
			{
				IRow user = new User().getUser(query.getValue("user"));
				if (user == null)
				{
					continue;
				}
				
				if (new Subscription().anyPriorPurchase(user))
				{
					continue;
				}
				users.add(user);
			}
			return(users);
		} finally
		{
			query.close();
		}
	}

	/**
	 * The user lookup needs no null check here because getEvaluationFinalDaysList already dropped
	 * subscriptions without a user row.
	 */
	private void processEvaluationDaysRemaining(Email mailer, int days, String messageFile, String subject, String sender) throws DataServerException, ParseException, QueryException
	{
		String templateMessage = DataServer.readResource(RESOURCE_LOCATION+messageFile);
		TextTemplate template = new TextTemplate();

		// get the list of evaluation subscriptions with n days left
		
		RowSet subscriptions = getEvaluationFinalDaysList(days);		
		for (IRow subscription : subscriptions)
		{
			String expiration = subscription.getValue("end");
			IRow user = new User().getUser(subscription.getValue("user"));
			String email = user.getValue("email");
			String firstName = user.getValue("first_name");
			String lastName = user.getValue("last_name");

			template.setVariable(EXPIRES,StringUtil.formatDate(expiration));
			template.setVariable("first_name",firstName);
			template.setVariable("last_name",lastName);

			String message = template.process(templateMessage);

			mailer.queueMail(sender,email,null,null,null,subject,message);
		}
	}

	/**
	 * Returns subscription rows rather than users because the caller needs the end date. It uses
	 * the evaluation_welcome marker because these mailings run in that same job.
	 */
	private RowSet getEvaluationFinalDaysList(int days) throws DataServerException, ParseException
	{
		Query query = new Query("rs_subscription");
		RowSet evaluations = new RowSet(DataServer.getSystemTableDescriptor("rs_subscription"));
		try
		{
			query.addCondition("type","evaluation");
			query.addCondition(new PredicateCondition("user",Operator.IS_NOT_NULL));
		
			query.addCondition(new PredicateCondition("end",Operator.LE,daysHence(days,fNow)));
			// The window is (lastRun + days, now + days]; with days = 3, last run on day 10 and
			// now on day 11, ends after day 13 up to day 14 are chosen.
			query.addCondition(new PredicateCondition("end",Operator.GT,daysHence(days,lastRun("evaluation_welcome"))));
	
			query.query();
			
			while (query.next())
			{
				IRow user = new User().getUser(query.getValue("user"));
				if (user == null)
				{
					continue;
				}
				
				if (new Subscription().anyPriorPurchase(user))
				{
					continue;
				}
				evaluations.add(query.getRow());
			}
			return(evaluations);
		} finally
		{
			query.close();
		}
	}

	/**
	 * Every renewal contact of each subscription ending days ahead gets the message, with the
	 * expiration reformatted into the shared template per contact.
	 */
	private void processRenewalReminder(Email mailer, int days, String messageFile, String subject) throws DataServerException, ParseException
	{
		String templateMessage = DataServer.readResource(RESOURCE_LOCATION+messageFile);
		TextTemplate template = new TextTemplate();

		// get the list of subscriptions with n days left
		
		RowSet subscriptions = getRenewalReminderList(days);		
		for (IRow subscription : subscriptions)
		{
			String expiration = subscription.getValue("end");
			IRowArray contacts = getRenewalContacts(subscription);
			for (IRow contact : contacts)
			{
				String email = contact.getValue("email");
				String firstName = contact.getValue("first_name");
				String lastName = contact.getValue("last_name");
	
				template.setVariable(EXPIRES,StringUtil.formatDate(expiration));
				template.setVariable("first_name",firstName);
				template.setVariable("last_name",lastName);
	
				String message = template.process(templateMessage);
	
				mailer.queueMail(email,null,null,null,subject,message);
			}
		}
	}

	private void processRenewalNotificationToSales(Email mailer, int days, String messageFile) throws DataServerException, ParseException
	{
		String templateMessage = DataServer.readResource(RESOURCE_LOCATION+messageFile);
		TextTemplate template = new TextTemplate();

		// get the list of subscriptions with n days left
		
		RowSet subscriptions = getRenewalReminderList(days);		
		for (IRow subscription : subscriptions)
		{
			String expiration = subscription.getValue("end");
			// The dotted name reads the name field of the referenced tenant row.
			String tenant = subscription.getValue("ds_tenant.name");
			{
				String email = new Email().getSalesEmailAddress();
				template.setVariable(EXPIRES,StringUtil.formatDate(expiration));
				template.setVariable("tenant_name",tenant);
	
				String message = template.process(templateMessage);
				// One sales message is queued per selected subscription, with the tenant name in
				// the subject.
				String subject = "Subscription coming up for renewal - "+tenant;
				mailer.queueMail(email,null,null,null,subject,message);
			}
		}
	}

	/**
	 * Collects recipients in order: the purchaser if still active, then a tenant admin when the
	 * purchaser is missing or not an admin, then all tenant contacts of type subscription. A
	 * missing admin is only logged, so the other recipients still get mail.
	 */
	private IRowArray getRenewalContacts(IRow subscription) throws DataServerException
	{
		IRowArray list = new IRowArray();
		
		// add the user who purchased the subscription
		
		IRow user = new User().getUser(subscription.getValue("user"));
		if (user != null && user.getBooleanValue("active"))
		{
			list.add(user);
		}
		
		// if the purchaser is not a tenant admin, add a tenant admin

		if (user == null || !DataServer.isTenantAdmin(user))
		{
			IRow admin = new Tenant().getTenantAdmin(subscription.getValue("ds_tenant"));
			if (admin == null)
			{
				DataServer.logErrorEvent(RENEWAL_CANT_FIND_ADMIN,subscription.getUniqueId(),null);				
			}
			else
			{
				list.add(admin);				
			}
		}

		// if there are any subscription contacts notify them.

		Query query = new Query("rs_tenant_contact");
		try
		{
			query.addCondition("ds_tenant",subscription.getValue("ds_tenant"));
			query.addCondition("type","subscription");	
			query.query();
		
			list.addAll(query.getRowSet());
		} finally
		{
			query.close();
		}
	
		return(list);
	}

	/**
	 * Keeps at most one subscription per tenant. The ordering puts each tenant's latest end and
	 * effective date first, so only that first row is considered.
	 */
	private RowSet getRenewalReminderList(int days) throws DataServerException, ParseException
	{
		Query query = new Query("rs_subscription");
		RowSet subscriptions = new RowSet(DataServer.getSystemTableDescriptor("rs_subscription"));
		try
		{
			query.addCondition("active","true");
			query.addCondition(new PredicateCondition("type",Operator.NOT_EQ,"evaluation"));
			query.addCondition(new PredicateCondition("user",Operator.IS_NOT_NULL));
			
			query.addCondition(new PredicateCondition("end",Operator.LE,daysHence(days,fNow)));
			query.addCondition(new PredicateCondition("end",Operator.GT,daysHence(days,lastRun("renewal_letters"))));
	
			query.addOrderBy("ds_tenant");
			query.addOrderBy("end","descending");
			query.addOrderBy("effective_date","descending");
			query.query();
			
			String lastTenant = "";
			while (query.next())
			{
				String tenant = query.getValue("ds_tenant");
				
				// Rows of one tenant are adjacent because of the ordering, so comparing with the
				// previous tenant is enough.
				if (tenant.equals(lastTenant))
				{
					continue;
				}
				lastTenant = tenant;
				
				// make sure this is the very last lined up subscription so that we don't
				// send multiple emails
				
				String latestExpiration = new Subscription().getPaidExpiration(tenant);
				// If getPaidExpiration reports an end different from this row's, the row is
				// dropped and no reminder is queued.
				if (latestExpiration.equals(query.getValue("end")))
				{
					subscriptions.add(query.getRow());
				}
			}
			return(subscriptions);
		} finally
		{
			query.close();
		}
	}
			

	// task status methods
	
	private String lastRun(String jobType) throws QueryException, ParseException
	{
		IRow row = getLastRun(jobType);
		if (row != null)
		{
			return(row.getValue("value"));
		}
		// With no stored marker the window starts one day before the current time, so a job's
		// first run covers the previous day.
		return(daysBefore(1,StringUtil.now()));
	}
		
	private IRow getLastRun(String jobType) throws QueryException, ParseException
	{
		// Finds the marker row for the job type's key and returns the first match, or null when
		// none exists.
		Query query = new Query("ds_task_status");
		try
		{
			query.addCondition("task",getTaskStatusTaskKey(jobType));
			query.addCondition("item",ITEM_LAST_RUN);
			query.query();
			if (!query.next())
			{
				return(null);
			}
			return(query.getRow());
		} finally 
		{
			query.close();
		}
	}

	/**
	 * Stores fNow, the time this run started, so the next run's lower bound equals this run's
	 * upper bound. Windows are open below and closed above, so they neither overlap nor leave
	 * gaps. The row is inserted on the first run and updated afterwards.
	 */
	private void updateLastRun(String jobType) throws QueryException, ParseException
	{
		IRow row = getLastRun(jobType);
		if (row == null)
		{
			row = new Query("ds_task_status");
			row.setValue("task",getTaskStatusTaskKey(jobType));
			row.setValue("item",ITEM_LAST_RUN);
			row.setValue("value",fNow);
			row.insert();
		}
		else
		{
			row.setValue("value",fNow);
			row.update();
		}
	}

	private String getTaskStatusTaskKey(String jobType)
	{
		// For example, renewal_letters gives ds.EmailScheduledTask/renewal_letters, keeping a
		// separate marker per job type.
		return(THIS_TASK+"/"+jobType);
	}
	
	// date methods
	
	private String daysHence(int days, String date) throws ParseException
	{
		// Negating the count reuses daysBefore: daysHence(3, d) is d plus three days.
		return(daysBefore(-1*days,date));
	}
	
	/**
	 * Parses the date string, shifts it back by the given number of calendar days (forward for
	 * negative values) and formats it back with StringUtil.
	 */
	private String daysBefore(int days, String date) throws ParseException
	{
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(StringUtil.dateFromString(date));
		calendar.add(GregorianCalendar.DATE, -1*days);
		return(StringUtil.stringFromDate(calendar.getTime()));
	}
}
