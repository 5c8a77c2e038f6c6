/*
 * Enforces subscription limits for a tenant. It decides whether the latest paid subscription or
 * evaluation has expired, whether adding, reactivating or promoting users would push active user
 * counts past the subscription's quotas plus grace, and whether a data load would exceed the table
 * or data-length quota. Checks read the subscription row through Subscription, count rows with
 * Query, and record blocked actions through DataServer.logEvent. Quota and expiry checks store the
 * limits, counts and dates they computed in instance fields, so the getters and message builders
 * must be called on the same instance after a check has run.
 */
package rs;

import ds.DataServer;
import ds.DataServerException;
import ds.Email;
import ds.IConstants;
import ds.IRow;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringUtil;
import ds.Tenant;
import ds.UserSession;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public  class Enforcement implements IConstants, IRegConstants {
				
	/**
	 * The user templates take {0} as the allowed count and {1} as the count already in use, and
	 * are filled through MessageFormat by the message methods at the end of the class; the table
	 * and storage texts have no placeholders.
	 */
	public static final String ADDING_USER_WILL_EXCEED_QUOTA = 
		"Adding this user would exceed the number of users in your subscription. Your subscription allows for {0} users and you already have {1} users. To add additional users you will need to deactivate some users or upgrade your subscription.";
	public static final String ADDING_LIMITED_USER_WILL_EXCEED_QUOTA = 
		"Adding this user would exceed the number of limited users in your subscription. Your subscription allows for {0} limited users and you already have {1} limited users. To add additional users you will need to deactivate some users or upgrade your subscription.";
	public static final String CHANGING_USER_TYPE_WILL_EXCEED_QUOTA = 
		"Turning this user into a full user would exceed the number of full users in your subscription. Your subscription allows for {0} full users and you already have {1} full users. To add additional users you will need to deactivate some users or upgrade your subscription.";
	public static final String REACTIVATING_USER_WILL_EXCEED_QUOTA = 
		"Reactivating this user would exceed the number of full users in your subscription. Your subscription allows for {0} full users and you already have {1} full users. To add additional users you will need to upgrade your subscription.";
	public static final String REACTIVATING_LIMITED_USER_WILL_EXCEED_QUOTA = 
		"Reactivating this user would exceed the number of limited users in your subscription. Your subscription allows for {0} limited users and you already have {1} limited users. To add additional users you will need to upgrade your subscription.";
	public static final String REACTIVATING_USERS_WILL_EXCEED_QUOTA = 
		"Reactivating these users would exceed the number of users in your subscription. Please check your current active user counts against the number of users in your subscription. To add additional users you will need to upgrade your subscription.";
	public static final String ADDING_TABLE_WILL_EXCEED_QUOTA = 
		"Creating a new table will exceed your subscription's tables limit. To load additional tables you will need to delete some tables or upgrade your subscription";
	public static final String LOADING_FILE_WILL_EXCEED_QUOTA = 
		"Loading this file will exceed your subscription's storage limit. To load more data you will need to delete some tables or upgrade your subscription";
	
	/**
	 * Used only when the limited quota has no grace: with a limited quota of 20, the admin notice
	 * fires once more than 18 limited users are active.
	 */
	private static final double APPROACHING_LIMIT_RATIO = 0.9;

	/**
	 * Read once when the class loads; setting the property to false makes both
	 * isSubscriptionExpired variants return false.
	 */
	private static final boolean SUBSCRIPTION_ENFORCED = DataServer.getBooleanProperty("rs.subscription_enforced", true);
	/**
	 * Read once when the class loads; setting the property to false makes every quota check return
	 * false.
	 */
	private static final boolean QUOTA_ENFORCED = DataServer.getBooleanProperty("rs.quota_enforced", true);

	/**
	 * Session key: once a session-based check finds the subscription current, "true" is stored
	 * under this key, and later checks in that session return early without querying.
	 */
	private static final String SUBSCRIPTION_NOT_EXPIRED = "subscription_not_expired";

	private static final String NO_SUBSCRIPTION_FOUND = "No current subscription found. If your subscription expired, you'll need to renew it first.";

	private static final String MESSAGE_USER_BLOCKED = "user blocked due to subscription expiration";
	private static final String EVENT_SUBSCRIPTION_EXPIRED = "subscription expired";
	private static final String EVENT_FAILED_USER_ACTION = "user action blocked";
	private static final String EVENT_FAILED_TABLE_UPLOAD = "table upload blocked";
	private static final String MESSAGE_USER_ACTION_BLOCKED = "This action would exceed the number of users in the subscription. Allowed: {0}, already used: {1}";
	private static final String MESSAGE_UPLOAD_ACTION_BLOCKED = "This upload would exceed the number of {0} in the subscription. Allowed: {1}, already used: {2}";
	private static final String USER_LIMIT_APPROACHING_ADMIN_MESSAGE = "Dear Acme Insight admin,\n\nA user record for \"{0}\" was successfully added. Your current active limited-user count is {1}. Once you reach the limit of {2}, users will no longer be added via single sign-on.\n\nAcme Insight Support\nsupport@acme-insight.example";
	private static final String USER_LIMIT_APPROCHING_EMAIL_SUBJECT = "Warning: user added but approaching the subscription limit";

	/**
	 * End date of the last subscription or evaluation examined, before any grace period; it is
	 * null until an expiry check has found one.
	 */
	private String fExpiration;
	private boolean fEvaluation;
	/**
	 * These four counts and limits are filled by addingUsersWillExceedQuota and read back by the
	 * message methods.
	 */
	private int fUserQuotaUsed;
	private int fUserQuota;
	private int fLimitedUserQuotaUsed;
	private int fLimitedUserQuota;
  /**
   * Records whether the last subscription checked had a positive limited-user quota; it selects
   * between the limited and full message templates.
   */
  private boolean fAllowLimitedUsers;

	/**
	 * Looks at the last paid subscription first and falls back to the last evaluation only when
	 * there is none; with neither, the subscription is treated as not expired. A current result is
	 * cached in the session, but an expired one is logged and rechecked on every call.
	 */
	public boolean isSubscriptionExpired() throws DataServerException, ParseException {
		if (!SUBSCRIPTION_ENFORCED) return false;
		if (DataServer.isSystemAdmin()) return false;

		UserSession session = DataServer.getUserSession();
		if (session == null) return false;
		if (StringUtil.checkTrue(session.get(SUBSCRIPTION_NOT_EXPIRED))) return false;

		// Comparing against now minus 24 hours gives a one-day allowance: an end date twelve hours
		// in the past is still later than this value, so it does not count as expired.
		String ago24Hours = ago24hours();
		
		IRow paidSubscription = (new Subscription()).getLastPaidSubscription();
		if (paidSubscription != null) {
			String expiration = paidSubscription.getValue("end");
			// The contract end is recorded before any grace extension, so getExpiration reports
			// the end date rather than the grace end.
			setExpiration(expiration);
			String gracePeriodEnd = paidSubscription.getValue("grace_period_end");
			// A grace period end replaces the end date only when it is present and later than the
			// end date.
			if (!StringUtil.empty(gracePeriodEnd) && StringUtil.compareDates(gracePeriodEnd, expiration) > 0) {
				expiration = gracePeriodEnd;
			}
			boolean expired = StringUtil.compareDates(ago24Hours, expiration) > 0;
			if (!expired) {
				session.put(SUBSCRIPTION_NOT_EXPIRED, "true");
			} else {
				logExpiration(expiration);
			}
			return expired;
		}
		
		// Evaluations get no grace period, and a found evaluation also sets the evaluation flag.
		IRow evaluation = (new Subscription()).getLastEvaluation();
		if (evaluation != null) {
			String expiration = evaluation.getValue("end");
			setExpiration(expiration);
			setEvaluation(true);
			boolean expired = StringUtil.compareDates(ago24Hours, expiration) > 0;
			if (!expired) {
				session.put(SUBSCRIPTION_NOT_EXPIRED, "true");
			} else {
				logExpiration(expiration);
			}
			return expired;
		}

		return false;		

	}

	/**
	 * Tenant-scoped variant for use without a user session: it does not exempt system admins, does
	 * not cache in the session and does not log. ParseException is wrapped in DataServerException.
	 */
	public boolean isSubscriptionExpired(String tenantDsId) throws DataServerException {
		if (!SUBSCRIPTION_ENFORCED) return false;
		if (tenantDsId == null) return false;
		// this tenant is exempt from subscription checks
		if (tenantDsId.equals("505085b4920e4e9baffcc1260db09f65")) return false;
		
		try {
			String ago24Hours = ago24hours();
			
			IRow paidSubscription = (new Subscription()).getLastPaidSubscription(tenantDsId);		
			if (paidSubscription != null) {
				String expiration = paidSubscription.getValue("end");
				setExpiration(expiration);
				String gracePeriodEnd = paidSubscription.getValue("grace_period_end");
				if (!StringUtil.empty(gracePeriodEnd) && StringUtil.compareDates(gracePeriodEnd, expiration) > 0) {
					expiration = gracePeriodEnd;
				}
				boolean expired = StringUtil.compareDates(ago24Hours, expiration) > 0;
				return expired;				
			}

			IRow evaluation = (new Subscription()).getLastEvaluation(tenantDsId);		
			if (evaluation == null) {
				return false;
			}
			
			String expiration = evaluation.getValue("end");
			setExpiration(expiration);
			setEvaluation(true);
			boolean expired = StringUtil.compareDates(ago24Hours, expiration) > 0;
			return expired;
		} catch (ParseException e) {
			throw new DataServerException(e);
		}

	}

	/**
	 * A "readonly" user type counts as one limited user; any other type counts as one full user.
	 * System admins bypass the check, and a missing subscription raises RegistrationException.
	 */
	public boolean addingUserWillExceedUserQuota(String userType) throws QueryException, RegistrationException {
		if (!QUOTA_ENFORCED) return false;
		if (isSystemAdmin()) return false;
		IRow subscription = getEffectiveSubscription();
		int fullUsersAdded = 0;
		int limitedUsersAdded = 0;
		if (userType.equals("readonly")) {
			limitedUsersAdded = 1;
		} else {
			fullUsersAdded = 1;
		}
		return addingUsersWillExceedQuota(fullUsersAdded, limitedUsersAdded, subscription, "add user");
	}

	/**
	 * Variant for a named tenant. It does not exempt system admins, and the action label passed on
	 * is what appears in the blocked-action log.
	 */
	public boolean addingUserWillExceedUserQuota(String tenant, String userType) throws RegistrationException, QueryException {
		if (!QUOTA_ENFORCED) return false;
		IRow subscription = getEffectiveSubscription(tenant);
		int fullUsersAdded = 0;
		int limitedUsersAdded = 0;
		if (userType.equals("readonly")) {
			limitedUsersAdded = 1;
		} else {
			fullUsersAdded = 1;
		}
		return addingUsersWillExceedQuota(fullUsersAdded, limitedUsersAdded, subscription, "add limited user");
	}

	/**
	 * Granting the role adds one full user. It is checked only when the subscription allows
	 * limited users, because otherwise every user already counts against the single user quota.
	 */
	public boolean grantingExplorerRoleWillExceedUserQuota() throws QueryException, RegistrationException {
		if (!QUOTA_ENFORCED) return false;
		if (isSystemAdmin()) return false;
		IRow subscription = getEffectiveSubscription();
		if (!allowLimitedUsers(subscription)) return false;
		return addingUsersWillExceedQuota(1, 0, subscription, "grant explorer");
	}

	/**
	 * Service accounts are never counted, so reactivating one is always allowed.
	 */
	public boolean reactivatingUserWillExceedUserQuota(IRow user) throws QueryException, RegistrationException {
		if (!QUOTA_ENFORCED) return false;
		if (isSystemAdmin()) return false;
		if (StringUtil.checkTrue(user.getValue("service"))) return false;
		IRow subscription = getEffectiveSubscription();
		int fullUsersAdded = 0;
		int limitedUsersAdded = 0;
		if (StringUtil.checkTrue(user.getValue("limited"))) {
			limitedUsersAdded = 1;
		} else {
			fullUsersAdded = 1;
		}
		return addingUsersWillExceedQuota(fullUsersAdded, limitedUsersAdded, subscription, "reactivate user");
	}

	/**
	 * Tallies each non-service user as limited or full. An empty set adds nothing, so it returns
	 * true only when the tenant is already above quota plus grace.
	 */
	public boolean reactivatingUsersWillExceedUserQuota(RowSet users) throws QueryException, RegistrationException {
		if (!QUOTA_ENFORCED) return false;
		if (isSystemAdmin()) return false;
		IRow subscription = getEffectiveSubscription();
		int fullUsersAdded = 0;
		int limitedUsersAdded = 0;
		for (IRow user : users) {
			if (StringUtil.checkTrue(user.getValue("service"))) continue;
			if (StringUtil.checkTrue(user.getValue("limited"))) {
				limitedUsersAdded++;
			} else {
				fullUsersAdded++;
			}
		}
		return addingUsersWillExceedQuota(fullUsersAdded, limitedUsersAdded, subscription, "reactivate user");
	}

	/**
	 * Without a limited quota, limited additions are folded into the full count. Example: 12
	 * active non-service users, 3 of them limited, user quota 10 with grace 1, limited quota 5.
	 * Full used is 9 and limited used is 12 - 9 = 3. One more full user gives 10, which does not
	 * exceed 11, and one more limited user gives 4, which does not exceed 5.
	 */
	private boolean addingUsersWillExceedQuota(int fullUsersAdded, int limitedUsersAdded, IRow subscription, String action) throws QueryException {

  	fAllowLimitedUsers = allowLimitedUsers(subscription);

		if (!fAllowLimitedUsers) {
			fullUsersAdded += limitedUsersAdded;
			limitedUsersAdded = 0;
		}

		// When limited users are allowed, this counts only non-limited users; otherwise it counts
		// every active user.
		int userQuotaUsed = userQuotaUsed(subscription, fAllowLimitedUsers);

		int limitedQuotaUsed = 0;
		if (fAllowLimitedUsers) {
			int total = userQuotaUsed(subscription, false);
			limitedQuotaUsed = total - userQuotaUsed;
		}
		
		int userQuota = subscription.getIntValue("user_quota", 0);
		int userQuotaGrace = subscription.getIntValue("user_quota_grace", 0);
		int limitedQuota = subscription.getIntValue("limited_user_quota", 0);
		int limitedQuotaGrace = subscription.getIntValue("limited_user_quota_grace", 0);

		// Stored before the comparison so the message methods have current figures whichever way
		// the check turns out.
		setUserQuota(userQuota);
		setUserQuotaUsed(userQuotaUsed);
		setLimitedUserQuota(limitedQuota);
		setLimitedUserQuotaUsed(limitedQuotaUsed);

		// The full-user limit is tested first; if it trips, the limited limit is not examined. The
		// logged quota excludes grace.
		if (userQuotaUsed + fullUsersAdded > userQuota + userQuotaGrace) {
			logAddingUserWillExceedQuota(userQuotaUsed, userQuota, action, subscription.getValue("ds_tenant.name"));
			return true;
		}

		if (fAllowLimitedUsers && limitedQuotaUsed + limitedUsersAdded > limitedQuota + limitedQuotaGrace) {
			logAddingUserWillExceedQuota(limitedQuotaUsed, limitedQuota, action, subscription.getValue("ds_tenant.name"));
			return true;
		}
		
		return false;
	}

	/**
	 * Emails tenant admins when the limited-user count is near its limit. With a limited grace
	 * above zero, it fires once usage passes the base quota, for example 11 used against a quota
	 * of 10. With no grace, it fires above 90 percent of the quota. The values are doubles so the
	 * ratio product is not truncated.
	 */
	public void notifyAdminsIfApproachingLimitedUserQuota(String exploreUserId) throws DataServerException {
		IRow subscription = getEffectiveSubscription();
		if (!allowLimitedUsers(subscription)) return;

		double limitedQuota = subscription.getIntValue("limited_user_quota", 0);
		double limitedQuotaGrace = subscription.getIntValue("limited_user_quota_grace", 0);
		
		double nonLimitedUserQuotaUsed = userQuotaUsed(subscription, true);
		double allUserQuotaUsed = userQuotaUsed(subscription, false);
		double limitedQuotaUsed = allUserQuotaUsed - nonLimitedUserQuotaUsed;

		boolean approaching = false;
		if (limitedQuotaGrace > 0) {
			approaching = limitedQuotaUsed > limitedQuota;
		} else {
			approaching = limitedQuotaUsed > APPROACHING_LIMIT_RATIO * (limitedQuota + limitedQuotaGrace);
		}

		if (!approaching) return;

		String subject = USER_LIMIT_APPROCHING_EMAIL_SUBJECT;
		// The limit shown to admins is quota plus grace, cast back to whole numbers.
		String message = MessageFormat.format(USER_LIMIT_APPROACHING_ADMIN_MESSAGE, exploreUserId, (int)limitedQuotaUsed, (int)limitedQuota + (int)limitedQuotaGrace);
		Email mailer = new Email();
		// Recipients are the tenant's admins, taken from the subscription's ds_tenant value, and
		// this list is null when the tenant has no admins.
		mailer.queueMail(getAdminEmailList(subscription.getValue("ds_tenant")), null, null, null, subject, message);
	}

	/**
	 * Builds a comma-separated list of admin email addresses, with no trailing comma, or returns
	 * null when the tenant has none.
	 */
	public static String getAdminEmailList(String tenant) throws DataServerException {
		RowSet admins = new Tenant().getTenantAdmins(tenant);
		if (admins.size() == 0) return null;

		boolean first = true;
		StringBuilder list = new StringBuilder();
		for (IRow admin : admins) {
			if (!first) {
				list.append(",");
			}
			list.append(admin.getValue("email"));
			first = false;
		}

		return list.toString();
	}

	/**
	 * Counts active, non-service users of the subscription's tenant, with tenant separation
	 * overridden so the subscription's tenant is counted. Missing or empty results count as 0.
	 */
	public int userQuotaUsed(IRow subscription, boolean excludingLimited) throws QueryException {
		String tenantId = subscription.getValue("ds_tenant");

		Query query = new Query("ds_user");
		try {
			query.setOverrideTenantSeparation(true);
			query.addCondition("ds_tenant", tenantId);
			query.addGroupExpression("ds_id", "count rows", "ds_id");
			query.addCondition(new PredicateCondition("ds_tenant", Operator.IS_NOT_NULL));
			query.addCondition("service", "false");
			query.addCondition("active", "true");
			if (excludingLimited) {
				// Excluding limited users keeps every row whose limited value is not "true", so
				// those users count as full users.
				query.addCondition(new PredicateCondition("limited", Operator.NOT_EQ, "true"));
			}
			query.query();
			if (!query.next()) return 0;
			String value = query.getValue("ds_id");
			if (StringUtil.empty(value)) return 0;
			return Integer.parseInt(value);
		} finally {
			query.close();
		}
	}
	/**
	 * The table allowance scales with the user quota: table_quota 5 and user_quota 4 allow 20
	 * tables, so with 20 existing tables a new one gives 21 > 20 and is blocked. user_quota
	 * defaults to 1, while table_quota goes through Integer.parseInt and throws
	 * NumberFormatException if it is not numeric.
	 */
	public boolean dataLoadWillExceedTableQuota() throws DataServerException {
		if (!QUOTA_ENFORCED) return false;
		if (DataServer.isSystemAdmin()) return false;
		IRow subscription = getEffectiveSubscription();
		int tableQuotaUsed = tableQuotaUsed();
		int tableQuota = Integer.parseInt(subscription.getValue("table_quota"));
		int userQuota = subscription.getIntValue("user_quota", 1);
		boolean exceed = tableQuotaUsed + 1 > tableQuota * userQuota;
		if (exceed) {
			logDataLoadWillExceedTableQuota(tableQuotaUsed, tableQuota * userQuota);
		}
		return exceed;
	}

	/**
	 * Allows 10 percent grace by integer division: with a quota of 1000 the grace is 100, so 950
	 * used plus a 200 load gives 1150 > 1100 and is blocked. The logged quota excludes grace.
	 */
	public boolean dataLoadWillExceedDataLengthQuota(int dataLength) throws QueryException, RegistrationException {
		if (!QUOTA_ENFORCED) return false;
		if (isSystemAdmin()) return false;
		IRow subscription = getEffectiveSubscription();
		int dataLengthQuotaUsed = dataLengthQuotaUsed();
		int dataLengthQuota = Integer.parseInt(subscription.getValue("data_length_quota"));
		int grace = dataLengthQuota / 10;
		boolean exceed = dataLengthQuotaUsed + dataLength > dataLengthQuota + grace;
		if (exceed) {
			logDataLoadWillExceedDataLengthQuota(dataLengthQuotaUsed, dataLengthQuota);
		}
		return exceed;
	}

	/**
	 * Counts tables whose data source has explore set to true; unlike userQuotaUsed it does not
	 * override tenant separation.
	 */
	private int tableQuotaUsed() throws QueryException {
		Query query = new Query("ds_table");
		try {
			query.addCondition("data_source.explore", "true");
			query.addGroupExpression("ds_id", "count rows", "ds_id");
			query.query();
			if (!query.next()) return 0;
			String value = query.getValue("ds_id");
			if (StringUtil.empty(value)) return 0;
			return Integer.parseInt(value);
		} finally {
			query.close();
		}
	}

	/**
	 * Sums data_length over the same explore tables; no rows or an empty sum gives 0.
	 */
	private int dataLengthQuotaUsed() throws QueryException {
		Query query = new Query("ds_table");
		try {
			query.addCondition("data_source.explore", "true");
			query.addGroupExpression("data_length", "sum", "data_length");
			query.query();
			if (!query.next()) return 0;
			String value = query.getValue("data_length");
			if (StringUtil.empty(value)) return 0;
			return Integer.parseInt(value);
		} finally {
			query.close();
		}
	}

	/**
	 * Only the enterprise, enterprise_plus and evaluation subscription types may create enterprise
	 * data sources.
	 */
	public boolean canCreateEnterpriseDataSource() throws QueryException, RegistrationException {
		IRow subscription = getEffectiveSubscription();
		String subscriptionType = subscription.getValue("type");
		return subscriptionType.equals("enterprise") || subscriptionType.equals("enterprise_plus") || subscriptionType.equals("evaluation");
	}

	/**
	 * Formats now minus 24 hours with StringUtil's date format so it can be compared with the
	 * stored end dates through StringUtil.compareDates.
	 */
	private String ago24hours() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.HOUR, -24);	
		return StringUtil.stringFromDate(cal.getTime());
	}

	/**
	 * Turns a missing subscription into a RegistrationException carrying the user-facing text, so
	 * callers never receive null.
	 */
	private IRow getEffectiveSubscription() throws QueryException, RegistrationException {
		IRow subscription = (new Subscription()).getEffectiveSubscription();
		if (subscription == null) {
			throw new RegistrationException(NO_SUBSCRIPTION_FOUND, null);
		}
		return subscription;
	}

	private IRow getEffectiveSubscription(String tenant) throws QueryException, RegistrationException {
		IRow subscription = (new Subscription()).getEffectiveSubscription(tenant);
		if (subscription == null) {
			throw new RegistrationException(NO_SUBSCRIPTION_FOUND, null);
		}
		return subscription;
	}

  /**
   * Limited users are supported only when limited_user_quota is positive; a missing value defaults
   * to 0, which means no.
   */
  private boolean allowLimitedUsers(IRow subscription) throws QueryException {
  	return subscription.getIntValue("limited_user_quota", 0) > 0;
  }
	private void logExpiration(String expiration) {
		DataServer.logEvent(EVENT_SUBSCRIPTION_EXPIRED, MESSAGE_USER_BLOCKED, expiration);
	}

	/**
	 * The template expects the allowed count first and the used count second, so the arguments are
	 * reordered here.
	 */
	private void logAddingUserWillExceedQuota(int userQuotaUsed, int userQuota, String action, String tenantName) {
		String message = MessageFormat.format(MESSAGE_USER_ACTION_BLOCKED, userQuota, userQuotaUsed);
		DataServer.logEvent(EVENT_FAILED_USER_ACTION, message, action, tenantName);
	}

	private void logDataLoadWillExceedTableQuota(int used, int quota) {
		String message = MessageFormat.format(MESSAGE_UPLOAD_ACTION_BLOCKED, "tables", quota, used);
		DataServer.logEvent(EVENT_FAILED_TABLE_UPLOAD, message, null);
	}

	private void logDataLoadWillExceedDataLengthQuota(int used, int quota) {
		String message = MessageFormat.format(MESSAGE_UPLOAD_ACTION_BLOCKED, "dataLength", quota, used);
		DataServer.logEvent(EVENT_FAILED_TABLE_UPLOAD, message, null);
	}

	/**
	 * Wraps DataServerException in QueryException so the quota methods can keep their
	 * QueryException throws clauses.
	 */
	private boolean isSystemAdmin() throws QueryException {
		try {
			return DataServer.isSystemAdmin();
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	public void setExpiration(String expiration) {
		fExpiration = expiration;
	}

	public String getExpiration() {
		return fExpiration;
	}

	public void setEvaluation(boolean evaluation) {
		fEvaluation = evaluation;
	}

	public boolean isEvaluation() {
		return fEvaluation;
	}

	public void setUserQuota(int userQuota) {
		fUserQuota = userQuota;
	}

	public int getUserQuota() {
		return fUserQuota;
	}

	public void setUserQuotaUsed(int userQuotaUsed) {
		fUserQuotaUsed = userQuotaUsed;
	}

	public int getUserQuotaUsed() {
		return fUserQuotaUsed;
	}

	public void setLimitedUserQuotaUsed(int limitedUserQuotaUsed) {
		fLimitedUserQuotaUsed = limitedUserQuotaUsed;
	}

	public int getLimitedUserQuotaUsed() {
		return fLimitedUserQuotaUsed;
	}

	public void setLimitedUserQuota(int limitedUserQuota) {
		fLimitedUserQuota = limitedUserQuota;
	}

	public int getLimitedUserQuota() {
		return fLimitedUserQuota;
	}

	/**
	 * Depends on fields set by the last quota check on this instance. "readonly" picks the limited
	 * template only when that check allowed limited users; otherwise the full counts, which then
	 * include limited users, are reported.
	 */
	public String getUserWillExceedQuotaMessage(String userType) {
		if (fAllowLimitedUsers && userType.equals("readonly")) {
			return MessageFormat.format(ADDING_LIMITED_USER_WILL_EXCEED_QUOTA, getLimitedUserQuota(), getLimitedUserQuotaUsed());
		}
		return MessageFormat.format(ADDING_USER_WILL_EXCEED_QUOTA, getUserQuota(), getUserQuotaUsed());
	}

	/**
	 * Maps the user's limited flag to "readonly" or "regular" so template selection matches the
	 * check done in reactivatingUserWillExceedUserQuota.
	 */
	public String getReactivitingUserWillExceedQuotaMessage(IRow user) throws QueryException {
		String userType = StringUtil.checkTrue(user.getValue("limited")) ? "readonly" : "regular";
		if (fAllowLimitedUsers && userType.equals("readonly")) {
			return MessageFormat.format(REACTIVATING_LIMITED_USER_WILL_EXCEED_QUOTA, getLimitedUserQuota(), getLimitedUserQuotaUsed());
		}
		return MessageFormat.format(REACTIVATING_USER_WILL_EXCEED_QUOTA, getUserQuota(), getUserQuotaUsed());
	}
}
