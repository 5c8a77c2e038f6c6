/*
 * Creates, looks up and changes rows of the rs_subscription table, which hold a tenant's
 * subscription term, type, quotas and feature flags. The create methods build one Query for the
 * new row, fill it from defaults, pricing results or an earlier row, insert it and return it. The
 * lookup methods pick one row by filtering on active and dates, then ordering so the wanted row
 * comes first. Instance methods that act on one row need it passed to the constructor, and
 * otherwise throw a bad-usage RegistrationException. Permission checks let system admins through
 * and otherwise read flags from the currently effective subscription.
 */
package rs;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.StringSet;
import ds.StringUtil;
import ds.Tenant;

import java.text.ParseException;
import java.util.Calendar;

/**
 * One instance can serve as a stateless helper for the create and lookup methods, or wrap a single
 * subscription row for getProduct, getUser, delete, extendEvaluation and setGracePeriodEndDate.
 */
public class Subscription implements IRegConstants, IConstants
{
	private static final String			SUBSCRIPTION_BAD_USAGE						= "Bad usage: you must specify a subscription in the constructor";
	private static final String			SUBSCRIPTION_INAPPROPRIATE_SUBSCRIPTION		= "Error: the specified subscription is not appropiate for this type of request.";
	private static final String			PROFESSIONAL_LABEL						= "Professional";
	private static final String			ENTERPRISE_LABEL						= "Enterprise";
	private static final String			ENTERPRISE_PLUS_LABEL					= "Enterprise Plus";
	/**
	 * These settings are read once, when the class loads, so later property changes do not reach
	 * them.
	 */
	private static final boolean		PAYMENT_SYSTEM_ENABLED					= DataServer.getBooleanProperty("rs.payment_system_enabled",true);
	private static final String			DEFAULT_USER_QUOTA						= DataServer.getProperty("rs.default_user_quota","15");
	
	/**
	 * The table and data length defaults are per-user amounts; the paid create methods multiply
	 * them by the user count.
	 */
	public static final String			DEFAULT_TABLE_QUOTA						= DataServer.getProperty("rs.default_table_quota","20");
	public static final String			DEFAULT_DATA_LENGTH_QUOTA				= DataServer.getProperty("rs.default_data_length_quota","250000");

	/**
	 * Stays null under the no-argument constructor, and each row-bound method checks for that
	 * first.
	 */
	private IRow						fSubscription;

	/**
	 * Only createUpgradeSubscription sets this, so getPriceComment returns null until an upgrade
	 * has been priced on this instance.
	 */
	private String						fPriceComment;

	public Subscription()
	{
	}

	public Subscription(IRow subscription)
	{
		fSubscription = subscription;
	}

	/**
	 * Tenant separation is overridden so the row can be written for the given tenant rather than
	 * the caller's. The row starts now and ends 30 calendar days later, with the default quotas
	 * and active=true.
	 */
	public void create30DayEvaluation(String tenantId, String userDsId) throws QueryException
	{
		Query query = new Query("rs_subscription");
		query.setOverrideTenantSeparation(true);
		query.setValue("ds_tenant",tenantId);
		query.setValue("user", userDsId);
		// The same timestamp is used for begin and effective_date, so both fields agree exactly.
		String currentTime = StringUtil.now();
		query.setValue("begin", currentTime);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 30);
		String daysHence30 = StringUtil.stringFromDate(cal.getTime());
		query.setValue("end", daysHence30);
		query.setValue("type", "evaluation");
		query.setValue("user_quota", String.valueOf(DEFAULT_USER_QUOTA));
		query.setValue("table_quota",String.valueOf(DEFAULT_TABLE_QUOTA));
		query.setValue("data_length_quota",String.valueOf(DEFAULT_DATA_LENGTH_QUOTA));
		query.setValue("effective_date",currentTime);
		query.setValue("active","true");
		query.insert();
	}

	/**
	 * Prices the term first, so a RegistrationException from pricing stops the method before any
	 * row is written. The row belongs to the given user's tenant, and its quotas scale with
	 * userCount.
	 */
	public IRow createNewSubscription(IRow user, String term, String subscriptionType, int userCount, String itemName) throws QueryException, RegistrationException
	{
		double price = new SubscriptionPricing().calculateTermPrice(term,subscriptionType,userCount);

		Query query = new Query("rs_subscription");
		query.setValue("user",user.getUniqueId());
		query.setOverrideTenantSeparation(true);
		query.setValue("ds_tenant",user.getValue("ds_tenant"));
		query.setValue("begin", StringUtil.now());
		Calendar cal = Calendar.getInstance();
		// Any term other than exactly "month" gets a one-year length, both here and in the product
		// lookup.
		if (term.equals("month"))
			cal.add(Calendar.MONTH, 1);
		else
			cal.add(Calendar.YEAR, 1);
		String endTime = StringUtil.stringFromDate(cal.getTime());
		query.setValue("end", endTime);
		query.setValue("type", subscriptionType);
		query.setValue("product", getNewProduct(term));
		query.setValue("item_name",itemName);
		query.setValue("user_quota", String.valueOf(userCount));
		// The quotas are computed in double and written with String.valueOf; for example, 3 users
		// give "60.0" tables and "750000.0" data length with the shipped defaults.
		query.setValue("table_quota", String.valueOf(Double.parseDouble(DEFAULT_TABLE_QUOTA)*userCount));
		query.setValue("data_length_quota", String.valueOf(Double.parseDouble(DEFAULT_DATA_LENGTH_QUOTA)*userCount));
		query.setValue("calculated_price", StringUtil.formatPriceWithoutSeparator(price));
		// Only the enterprise_plus type turns on publishing without login and dashboards; every
		// other type gets "false" for both.
		query.setValue("can_publish_without_login", subscriptionType.equals("enterprise_plus") ? "true" : "false");
		query.setValue("can_dashboard", subscriptionType.equals("enterprise_plus") ? "true" : "false");
		query.insert();
		return query;
	}

	/**
	 * The upgrade row ends on the same date as the last paid subscription, so it only adds users
	 * for the rest of the current paid term. Its type, grace quotas and feature flags are copied
	 * from the effective subscription. No ds_tenant is set here, unlike the new-subscription
	 * paths.
	 */
	public IRow createUpgradeSubscription(IRow effectiveSubscription, int currentUserCount, int addedUserCount, int currentLimitedUserCount, int limitedAddedUsers, String itemName) throws QueryException, ParseException, RegistrationException
	{
		// The new quotas are totals, not increments; for example, 5 current users plus 2 added
		// gives a user_quota of 7 and a table_quota of 140.0.
		int totalUserCount = currentUserCount + addedUserCount;
		int totalLimitedUserCount = currentLimitedUserCount + limitedAddedUsers;
		String expiration = getPaidExpiration();
		String currentSubscriptionType = effectiveSubscription.getValue("type");
		SubscriptionPricing pricing = new SubscriptionPricing();
		// The pricing is prorated against the paid expiration, and its explanatory comment is
		// captured right after, from the same pricing object.
		String price = pricing.calculateUpgradePrice(currentSubscriptionType,addedUserCount,limitedAddedUsers,expiration);
		fPriceComment = pricing.getPriceComment();

		Query query = new Query("rs_subscription");
		query.setValue("user",DataServer.getUserDsId());
		query.setValue("begin", StringUtil.now());
		query.setValue("end", expiration);
		query.setValue("type", currentSubscriptionType);
		query.setValue("product", getUpgradeProduct());
		query.setValue("item_name",itemName);
		query.setValue("user_quota", String.valueOf(totalUserCount));
		query.setValue("user_quota_grace",effectiveSubscription.getValue("user_quota_grace"));
		query.setValue("limited_user_quota",String.valueOf(totalLimitedUserCount));
		query.setValue("limited_user_quota_grace",effectiveSubscription.getValue("limited_user_quota_grace"));
		query.setValue("table_quota", String.valueOf(Double.parseDouble(DEFAULT_TABLE_QUOTA)*totalUserCount));
		query.setValue("data_length_quota", String.valueOf(Double.parseDouble(DEFAULT_DATA_LENGTH_QUOTA)*totalUserCount));
		query.setValue("calculated_price", price);
		query.setValue("can_publish_without_login", effectiveSubscription.getValue("can_publish_without_login"));
		query.setValue("can_dashboard",effectiveSubscription.getValue("can_dashboard"));
		query.insert();
		return query;
	}

	public String getPriceComment()
	{
		return fPriceComment;
	}

	/**
	 * The renewal picks up exactly where the last paid subscription ends. It begins at that row's
	 * end and runs one month or one year past it, carrying over that row's user counts, grace
	 * quotas and flags. A paid row must exist, and both quota fields must parse as integers, or
	 * this throws before anything is inserted.
	 */
	public IRow createRenewSubscription(String term, String subscriptionType) throws QueryException, RegistrationException, ParseException
	{
		IRow lastPaidSubscription = getLastPaidSubscription();
		String userCount = lastPaidSubscription.getValue("user_quota");
		int userCountInt = Integer.parseInt(userCount);
		String limitedUserCount = lastPaidSubscription.getValue("limited_user_quota");
		int limitedUserCountInt = Integer.parseInt(limitedUserCount);
		String expiration = lastPaidSubscription.getValue("end");
		Calendar cal = Calendar.getInstance();
		cal.setTime(StringUtil.dateFromString(expiration));
		if (term.equals("month"))
			cal.add(Calendar.MONTH, 1);
		else
			cal.add(Calendar.YEAR, 1);
		String endTime = StringUtil.stringFromDate(cal.getTime());
		double price = new SubscriptionPricing().calculateTermPrice(term,subscriptionType,userCountInt,limitedUserCountInt);

		Query query = new Query("rs_subscription");
		query.setValue("user",DataServer.getUserDsId());
		// Begin is the old expiration, not now, so renewing early does not lose the remaining days
		// of the current term.
		query.setValue("begin", expiration);
		query.setValue("end", endTime);
		query.setValue("type", subscriptionType);
		query.setValue("product", getRenewProduct(term));
		query.setValue("user_quota", userCount);
		query.setValue("limited_user_quota", limitedUserCount);
		query.setValue("user_quota_grace",lastPaidSubscription.getValue("user_quota_grace"));
		query.setValue("limited_user_quota_grace",lastPaidSubscription.getValue("limited_user_quota_grace"));
		query.setValue("table_quota", String.valueOf(Double.parseDouble(DEFAULT_TABLE_QUOTA)*userCountInt));
		query.setValue("data_length_quota", String.valueOf(Double.parseDouble(DEFAULT_DATA_LENGTH_QUOTA)*userCountInt));
		query.setValue("calculated_price", StringUtil.formatPriceWithoutSeparator(price));
		query.setValue("can_publish_without_login", lastPaidSubscription.getValue("can_publish_without_login"));
		query.setValue("can_dashboard", lastPaidSubscription.getValue("can_dashboard"));
		query.insert();
		return query;
	}

	/**
	 * Builds a subscription from a supplied row holding ds_tenant, end, type and quota fields, at
	 * a price of zero. The tenant's admin becomes the owning user, or null if the tenant has none.
	 */
	public IRow createSubscription(IRow info) throws ParseException, QueryException
	{
		Query query = new Query("rs_subscription");
		IRow user = new Tenant().getTenantAdmin(info.getValue("ds_tenant"));
		query.setValue("user",user == null ? null : user.getUniqueId());
		query.setOverrideTenantSeparation(true);
		query.setValue("ds_tenant",info.getValue("ds_tenant"));

		String begin = StringUtil.now();
		String end = info.getValue("end");
		query.setValue("effective_date",begin);
		query.setValue("begin",begin);
		query.setValue("end",end);
		// The threshold is computed as a long because 32*24*3600*1000 is 2,764,800,000 ms, which
		// would overflow an int.
		String term;
		// Anything longer than 32 days counts as a yearly term
		if (StringUtil.dateFromString(end).getTime() - StringUtil.dateFromString(begin).getTime() > 32L*24*3600*1000)
			term = "year";
		else
			term = "month";
		query.setValue("product", getNewProduct(term));

		// An empty user_quota becomes 0, which also makes the table and data length quotas "0.0".
		int userCount = StringUtil.empty(info.getValue("user_quota")) ? 0 : Integer.valueOf(info.getValue("user_quota"));
		query.setValue("user_quota",String.valueOf(userCount));
		query.setValue("table_quota", String.valueOf(Double.parseDouble(DEFAULT_TABLE_QUOTA)*userCount));
		query.setValue("data_length_quota", String.valueOf(Double.parseDouble(DEFAULT_DATA_LENGTH_QUOTA)*userCount));

		int limitedUserCount = StringUtil.empty(info.getValue("limited_user_quota")) ? 0 : Integer.valueOf(info.getValue("limited_user_quota"));
		query.setValue("limited_user_quota", String.valueOf(limitedUserCount));

		// This path records no price, unlike the purchase paths, which store a calculated one.
		query.setValue("calculated_price", "0");
		String subscriptionType = info.getValue("type");
		// A supplied enterprise type is promoted when both counts are large enough. For example,
		// 10 users with 50 limited users become enterprise_plus, while 9 users with 50 limited
		// users stay enterprise.
		if (subscriptionType.equals("enterprise") && limitedUserCount >= 50 && userCount >= 10)
			subscriptionType = "enterprise_plus";
		query.setValue("type",subscriptionType);
		query.setValue("can_publish_without_login", subscriptionType.equals("enterprise_plus") ? "true" : "false");
		query.setValue("can_dashboard", subscriptionType.equals("enterprise_plus") ? "true" : "false");
		query.setValue("active","true");
		// The item name is built after the term is inferred and the type is possibly promoted, so
		// it describes what was actually stored.
		String itemName = SubscriptionBuyProcessor.getItemName(userCount,subscriptionType,term);
		query.setValue("item_name",itemName);
		query.insert();
		return query;
	}

	/**
	 * Every value other than professional and enterprise_plus, evaluation included, is shown with
	 * the Enterprise label.
	 */
	public static String getSubscriptionTypeName(String subscriptionType)
	{
		if (subscriptionType.equals("professional"))
			return PROFESSIONAL_LABEL;
		else if (subscriptionType.equals("enterprise_plus"))
			return ENTERPRISE_PLUS_LABEL;
		else
			return ENTERPRISE_LABEL;
	}

	/**
	 * Finds the new-purchase product matching the term and returns its id, or null if none
	 * matches. The query is closed in every case.
	 */
	private String getNewProduct(String term) throws QueryException
	{
		Query query = new Query("rs_product");
		try
		{
			query.addCondition("category","new");
			query.addCondition("name",term.equals("month") ? "Explore Analytics 1-Month Subscription" : "Explore Analytics 1-Year Subscription");
			query.query();
			if (!query.next())
				return null;
			return query.getUniqueId();
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * Returns the id of the single named upgrade product, or null if it is absent.
	 */
	private String getUpgradeProduct() throws QueryException
	{
		Query query = new Query("rs_product");
		try
		{
			query.addCondition("category","upgrade");
			query.addCondition("name","Explore Analytics Upgrade");
			query.query();
			if (!query.next())
				return null;
			return query.getUniqueId();
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * Works like getNewProduct but searches the renew category, with monthly and yearly names
	 * chosen by term.
	 */
	private String getRenewProduct(String term) throws QueryException
	{
		Query query = new Query("rs_product");
		try
		{
			query.addCondition("category","renew");
			query.addCondition("name",term.equals("month") ? "Explore Analytics 1-Month Subscription Renewal" : "Explore Analytics 1-Year Subscription Renewal");
			query.query();
			if (!query.next())
				return null;
			return query.getUniqueId();
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * Matches the name loosely, with a contains test on term, except in the upgrade category,
	 * where the category alone decides. If several rows match, the first one the query returns
	 * wins.
	 */
	public String getProduct(String category, String term) throws QueryException
	{
		Query query = new Query("rs_product");
		try
		{
			query.addCondition("category",category);
			if (!category.equals("upgrade"))
				query.addCondition(new PredicateCondition("name",Operator.CONTAINS,term));
			query.query();
			if (!query.next())
				return null;
			return query.getUniqueId();
		}
		finally
		{
			query.close();
		}
	}

	public IRow getEffectiveSubscription() throws QueryException
	{
		return getEffectiveSubscription(null);
	}

	/**
	 * When tenant is null, no tenant filter or override is added, so the query runs under the
	 * caller's normal tenant separation.
	 */
	public IRow getEffectiveSubscription(String tenant) throws QueryException
	{
		Query query = new Query("rs_subscription");
		try
		{
			if (tenant != null)
			{
				query.setOverrideTenantSeparation(true);
				query.addCondition("ds_tenant",tenant);
			}
			query.addCondition("active","true");
			// The subscription "asOf" now is one that has started and whose end date or grace period end date has not passed
			query.addCondition(new PredicateCondition("begin",Operator.LE,StringUtil.now()));
			query.addCondition(new LogicalCondition(new PredicateCondition("end",Operator.GE,StringUtil.now()),Operator.OR,new PredicateCondition("grace_period_end",Operator.GE,StringUtil.now())));

			// Several rows can be effective at once, for example an upgrade overlapping its base
			// term. The one with the latest effective_date is returned.
			query.addOrderBy("effective_date","descending");
			query.query();
			if (!query.next())
				return null;
			return query.getRow();
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * Returns null when the tenant has never had a paid subscription.
	 */
	public String getPaidExpiration() throws QueryException
	{
		IRow lastPaid = getLastPaidSubscription();
		return lastPaid == null ? null : lastPaid.getValue("end");
	}

	/**
	 * Sorting by end descending returns the paid row that runs furthest into the future. When two
	 * rows share an end date, as an upgrade and its base term do, the one with the later
	 * effective_date wins.
	 */
	public IRow getLastPaidSubscription() throws QueryException
	{
		Query query = new Query("rs_subscription");
		try
		{
			query.addCondition("active","true");
			query.addCondition(new PredicateCondition("type",Operator.NOT_EQ,"evaluation"));
			query.addOrderBy("end","descending");
			query.addOrderBy("effective_date","descending");
			query.query();
			if (!query.next())
				return null;
			return query.getRow();
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * Mirrors getLastPaidSubscription, but it only considers evaluation rows.
	 */
	public IRow getLastEvaluation() throws QueryException
	{
		Query query = new Query("rs_subscription");
		try
		{
			query.addCondition("active","true");
			query.addCondition("type","evaluation");
			query.addOrderBy("end","descending");
			query.addOrderBy("effective_date","descending");
			query.query();
			if (!query.next())
				return null;
			return query.getRow();
		}
		finally
		{
			query.close();
		}
	}

	public String getPaidExpiration(String tenantDsId) throws QueryException
	{
		IRow subscription = getLastPaidSubscription(tenantDsId);
		return subscription == null ? null : subscription.getValue("end");
	}

	/**
	 * Same ordering as the no-argument form, but it overrides tenant separation to read the named
	 * tenant's rows.
	 */
	public IRow getLastPaidSubscription(String tenantDsId) throws QueryException
	{
		Query query = new Query("rs_subscription");
		try
		{
			query.setOverrideTenantSeparation(true);
			query.addCondition("ds_tenant",tenantDsId);
			query.addCondition("active","true");
			query.addCondition(new PredicateCondition("type",Operator.NOT_EQ,"evaluation"));
			query.addOrderBy("end","descending");
			query.addOrderBy("effective_date","descending");
			query.query();
			if (!query.next())
				return null;
			return query.getRow();
		}
		finally
		{
			query.close();
		}
	}

	public IRow getLastEvaluation(String tenantDsId) throws QueryException
	{
		Query query = new Query("rs_subscription");
		try
		{
			query.setOverrideTenantSeparation(true);
			query.addCondition("ds_tenant",tenantDsId);
			query.addCondition("active","true");
			query.addCondition("type","evaluation");
			query.addOrderBy("end","descending");
			query.addOrderBy("effective_date","descending");
			query.query();
			if (!query.next())
				return null;
			return query.getRow();
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * Only checks whether at least one active non-evaluation row exists for the user's tenant; the
	 * rows themselves are not read.
	 */
	public boolean anyPriorPurchase(IRow user) throws QueryException
	{
		Query query = new Query("rs_subscription");
		try
		{
			query.addCondition("ds_tenant",user.getValue("ds_tenant"));
			query.addCondition("active","true");
			query.addCondition(new PredicateCondition("type",Operator.NOT_EQ,"evaluation"));
			query.query();
			return query.next();
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * An upgrade needs a paid subscription that has not yet expired. The end is compared with now
	 * as strings, and it must be strictly later.
	 */
	public boolean okToUpgrade() throws QueryException
	{
		IRow lastPaid = getLastPaidSubscription();
		if (lastPaid == null)
			return false;
		String expiration = lastPaid.getValue("end");
		return expiration.compareTo(StringUtil.now()) > 0;
	}

	/**
	 * If enforcement raises a RegistrationException, this answers true instead of blocking
	 * creation.
	 */
	public boolean canCreateEnterpriseDataSource() throws QueryException
	{
		try
		{
			return new Enforcement().canCreateEnterpriseDataSource();
		}
		catch (RegistrationException e)
		{
			return true;
		}
	}

	public boolean isPaymentSystemEnabled()
	{
		return PAYMENT_SYSTEM_ENABLED;
	}

	/**
	 * Looks up the product row referenced by the wrapped subscription's product field.
	 */
	public IRow getProduct() throws RegistrationException, QueryException
	{
		if (fSubscription == null)
			throw new RegistrationException(SUBSCRIPTION_BAD_USAGE);
		return Query.querySingleRow("rs_product",fSubscription.getValue("product"));
	}

	public IRow getUser() throws RegistrationException, QueryException
	{
		if (fSubscription == null)
			throw new RegistrationException(SUBSCRIPTION_BAD_USAGE);
		return Query.querySingleRow("ds_user",fSubscription.getValue("user"));
	}

	/**
	 * Deletes the wrapped row itself, so this instance must not be used to update it afterwards.
	 */
	public void delete() throws DataServerException
	{
		if (fSubscription == null)
			throw new RegistrationException(SUBSCRIPTION_BAD_USAGE);
		fSubscription.delete();
	}

	/**
	 * Only evaluation rows may be extended this way. Paid rows are rejected, and they use the
	 * grace period instead.
	 */
	public void extendEvaluation(String end) throws DataServerException
	{
		if (fSubscription == null)
			throw new RegistrationException(SUBSCRIPTION_BAD_USAGE);
		if (!fSubscription.getValue("type").equals("evaluation"))
			throw new RegistrationException(SUBSCRIPTION_INAPPROPRIATE_SUBSCRIPTION,null);
		fSubscription.setValue("end",end);
		fSubscription.update();
	}

	/**
	 * The grace end date keeps a paid row effective past its end, because the
	 * effective-subscription queries accept either date.
	 */
	public void setGracePeriodEndDate(String gracePeriodEnd) throws DataServerException
	{
		if (fSubscription == null)
			throw new RegistrationException(SUBSCRIPTION_BAD_USAGE);
		if (fSubscription.getValue("type").equals("evaluation"))
			throw new RegistrationException(SUBSCRIPTION_INAPPROPRIATE_SUBSCRIPTION,null);
		fSubscription.setValue("grace_period_end",gracePeriodEnd);
		fSubscription.update();
	}

	/**
	 * A null tenant never requires enterprise. Otherwise, one data source of either of the two
	 * listed kinds is enough to return true.
	 */
	public boolean tenantRequiresEnterpriseSubscription(String tenantId) throws QueryException
	{
		if (tenantId == null)
			return false;
		Query query = new Query("ds_data_source");
		try
		{
			query.setOverrideTenantSeparation(true);
			query.addCondition("ds_tenant",tenantId);
			query.addCondition(new LogicalCondition(new PredicateCondition("type","servicenow"),Operator.OR,new PredicateCondition("rdbms","data_direct_cloud")));
			query.query();
			if (!query.next())
				return false;
			return true;
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * Applies the same "effective now" filter as getEffectiveSubscription across all tenants, and
	 * collects each matching row's tenant id. When payingOnly is set, evaluations are excluded.
	 */
	public StringSet getAllActiveTenants(boolean payingOnly) throws QueryException
	{
		StringSet tenants = new StringSet();
		Query query = new Query("rs_subscription");
		try
		{
			query.addCondition("active","true");
			// The subscription "asOf" now is one that has started and whose end date or grace period end date has not passed
			query.addCondition(new PredicateCondition("begin",Operator.LE,StringUtil.now()));
			query.addCondition(new LogicalCondition(new PredicateCondition("end",Operator.GE,StringUtil.now()),Operator.OR,new PredicateCondition("grace_period_end",Operator.GE,StringUtil.now())));
			if (payingOnly)
				query.addCondition(new PredicateCondition("type",Operator.NOT_EQ,"evaluation"));
			query.query();
			while (query.next())
				tenants.add(query.getValue("ds_tenant"));
			return tenants;
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * System admins always pass. Everyone else needs an effective subscription whose
	 * publish-without-login flag is true, so a lapsed tenant gets false.
	 */
	public boolean canPublishWithoutRequiringLogin() throws DataServerException
	{
		if (DataServer.isSystemAdmin())
			return true;
		IRow subscription = getEffectiveSubscription();
		return subscription != null && subscription.getBooleanValue("can_publish_without_login");
	}

	/**
	 * Accepts either the publish-without-login flag or an enterprise_plus type, so older
	 * enterprise_plus rows without the flag still qualify.
	 */
	public boolean canScheduleExportAndAttach() throws DataServerException
	{
		if (DataServer.isSystemAdmin())
			return true;
		IRow subscription = getEffectiveSubscription();
		return subscription != null && (subscription.getBooleanValue("can_publish_without_login") || subscription.getValue("type").equals("enterprise_plus"));
	}

	/**
	 * Like canScheduleExportAndAttach, the enterprise_plus type grants dashboards even when
	 * can_dashboard is false.
	 */
	public boolean canCreateDashboards() throws DataServerException
	{
		if (DataServer.isSystemAdmin())
			return true;
		IRow subscription = getEffectiveSubscription();
		return subscription != null && (subscription.getBooleanValue("can_dashboard") || subscription.getValue("type").equals("enterprise_plus"));
	}
}
