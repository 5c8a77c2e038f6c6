/*
 * Computes subscription prices from per-user rates that are read once from DataServer properties
 * when the class loads, kept as strings and parsed at each use. calculateTermPrice prices a new
 * month or year term. calculateUpgradePrice prices users added to an existing subscription, either
 * prorated by the days left until expiration or at the full annual rate, and then raises the
 * result to any minimum purchase. The upgrade path also stores an explanatory sentence in an
 * instance field that getPriceComment returns, so that getter only has a value after
 * calculateUpgradePrice has run on the same object.
 */
package rs;

import ds.DataServer;
import ds.QueryException;
import ds.StringUtil;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;

public class SubscriptionPricing implements IRegConstants {
	/**
	 * Each rate is null when its property is not set; checkPricingAvailability rejects pricing
	 * when any of the four full-user rates is missing.
	 */
	protected static final String USER_PRICE_PER_MONTH = DataServer
			.getProperty("rs.user_price_per_month");
	protected static final String USER_PRICE_PER_YEAR = DataServer
			.getProperty("rs.user_price_per_year");
	protected static final String USER_PRICE_PER_MONTH_ENTERPRISE = DataServer
			.getProperty("rs.user_price_per_month_enterprise");
	protected static final String USER_PRICE_PER_YEAR_ENTERPRISE = DataServer
			.getProperty("rs.user_price_per_year_enterprise");
	protected static final String LIMITED_USER_PRICE_PER_YEAR = DataServer
			.getProperty("rs.limited_user_price_per_year");
	/**
	 * When this is null, calculateUpgradePrice applies no minimum.
	 */
	protected static final String MINIMUM_PURCHASE = DataServer
			.getProperty("rs.minimum_purchase");
	/**
	 * Divisor that turns a millisecond difference into whole days.
	 */
	private static int MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
	private static final String PRICING_NOT_AVAILABLE = "Pricing not available";
	private static final String COMMENT_PRORATED = "The price is prorated based on {0} days remaining.";
	private static final String COMMENT_ANNUAL_PRICE = "The price is based on $ {0} per user per year.";
	private static final String COMMENT_ANNUAL_PRICE_WITH_LIMITED = "The price is based on $ {0} per full user per year, and $ {1} per limited user per year.";
	private static final String COMMENT_MINIMUM_PURCHASE = "The price is based on a minimum purchase of $ {0}.";
	private static final String ANNUAL_TERM_REQUIRED = "When renewing with limited users, annual term is required.";
	/**
	 * Set only by calculateUpgradePrice, where the last matching case wins; null until then.
	 */
	private String fPriceComment;

	public double calculateTermPrice(String term, String subscriptionType,
			int userCount) throws RegistrationException {
		return calculateTermPrice(term, subscriptionType, userCount, 0);
	}

	/**
	 * Full users pay the monthly rate when term is exactly "month" and the yearly rate for any
	 * other term, while limited users only have a yearly rate. Example: 3 users at a yearly "100"
	 * plus 2 limited users at "20" gives 3*100 + 2*20 = 340.
	 */
	public double calculateTermPrice(String term, String subscriptionType,
			int userCount, int limitedUserCount) throws RegistrationException {
		checkPricingAvailability();
		String pricePerMonth = getPricePerMonth(subscriptionType);
		String pricePerYear = getPricePerYear(subscriptionType);
		double price = userCount
				* Double.parseDouble(term.equals("month") ? pricePerMonth
						: pricePerYear);
		// Limited users have only a yearly rate, so a monthly term with any limited user is
		// refused.
		if (limitedUserCount > 0) {
			if (term.equals("month"))
				throw new RegistrationException(ANNUAL_TERM_REQUIRED, null);
			String limitedPricePerYear = getLimitedUserPricePerYear();
			price += limitedUserCount * Double.parseDouble(limitedPricePerYear);
		}
		return price;
	}

	public String calculateUpgradePrice(String subscriptionType,
			int addedUserCount, int limitedAddedUsers, String expiration)
			throws RegistrationException, QueryException, ParseException {
		int daysRemaining = getDaysRemaining(expiration);
		double price;
		// Prorated case: each added user pays the rounded daily rate for each remaining day, e.g.
		// 0.33 * 200 days * 2 users = 132.
		if (needToProrate(daysRemaining)) {
			double pricePerDay = getPricePerDay(daysRemaining, subscriptionType);
			price = pricePerDay * daysRemaining * addedUserCount;
			double limitedUserPricePerDay = getLimitedUserPricePerDay();
			price += limitedUserPricePerDay * daysRemaining * limitedAddedUsers;
			fPriceComment = MessageFormat.format(COMMENT_PRORATED,
					daysRemaining);
		} else {
			// The remaining term is close to a full year, so added users pay the whole annual
			// rate.
			String pricePerYear = getPricePerYear(subscriptionType);
			price = Double.parseDouble(pricePerYear) * addedUserCount;
			if (limitedAddedUsers > 0) {
				String limitedUserPricePerYear = getLimitedUserPricePerYear();
				price += Double.parseDouble(limitedUserPricePerYear)
						* limitedAddedUsers;
				fPriceComment = MessageFormat.format(
						COMMENT_ANNUAL_PRICE_WITH_LIMITED,
						StringUtil.formatPriceWithSeparators(pricePerYear),
						StringUtil.formatPriceWithSeparators(limitedUserPricePerYear));
			} else
				fPriceComment = MessageFormat.format(COMMENT_ANNUAL_PRICE,
						StringUtil.formatPriceWithSeparators(pricePerYear));
		}
		// The floor replaces both the price and the comment, so the comment explains the amount
		// actually returned. Example: a computed 40 with a minimum of "100" returns 100.
		if (MINIMUM_PURCHASE != null) {
			double minPurchase = Double.parseDouble(MINIMUM_PURCHASE);
			if (price < minPurchase) {
				price = minPurchase;
				fPriceComment = MessageFormat.format(COMMENT_MINIMUM_PURCHASE,
						StringUtil.formatPriceWithSeparators(minPurchase));
			}
		}
		return StringUtil.formatPriceWithoutSeparator(price);
	}

	public String getPriceComment() {
		return fPriceComment;
	}

	/**
	 * Only 339 through 365 remaining days skip proration. A year or more, anything under 339, zero
	 * and negative values all prorate. Example: 350 days gives false.
	 */
	private boolean needToProrate(int daysRemaining) {
		if (daysRemaining > 365 - 27 && daysRemaining < 366)
			return false;
		return true;
	}

	/**
	 * Counts from the current moment to the start of the expiration's date part, so the result
	 * becomes negative once that date has passed.
	 */
	public static int getDaysRemaining(String expiration) throws QueryException, ParseException {
		Date begin = new Date();
		Date end = StringUtil.dateFromString(StringUtil.dateOnly(expiration));
		return getDurationDays(begin, end);
	}

	/**
	 * Integer division truncates toward zero, so 1.9 days give 1 and -0.5 days give 0.
	 */
	private static int getDurationDays(Date begin, Date end) {
		long duration = end.getTime() - begin.getTime();
		return (int) (duration / MILLISECONDS_PER_DAY);
	}

	/**
	 * Up to 30 days uses the monthly rate divided by 30; more days use the yearly rate divided by
	 * 365. The result is rounded to cents. Example: a yearly "120" gives 120/365 = 0.3287...,
	 * which rounds to 0.33.
	 */
	public double getPricePerDay(int daysRemaining, String subscriptionType)
			throws RegistrationException {
		checkPricingAvailability();
		String pricePerMonth = getPricePerMonth(subscriptionType);
		String pricePerYear = getPricePerYear(subscriptionType);
		double pricePerDay = daysRemaining <= 30 ? Double
				.parseDouble(pricePerMonth) / 30 : Double
				.parseDouble(pricePerYear) / 365;
		pricePerDay = (Math.round(pricePerDay * 100) * 1.0) / 100.0;
		return pricePerDay;
	}

	private double getLimitedUserPricePerDay() {
		String pricePerYear = getLimitedUserPricePerYear();
		double pricePerDay = Double.parseDouble(pricePerYear) / 365;
		pricePerDay = (Math.round(pricePerDay * 100) * 1.0) / 100.0;
		return pricePerDay;
	}

	public static String getLimitedUserPricePerYear() {
		return LIMITED_USER_PRICE_PER_YEAR;
	}

	/**
	 * Any type other than exactly "professional" gets the enterprise rate.
	 */
	public static String getPricePerYear(String subscriptionType) {
		return subscriptionType.equals("professional") ? USER_PRICE_PER_YEAR
				: USER_PRICE_PER_YEAR_ENTERPRISE;
	}

	public static String getPricePerMonth(String subscriptionType) {
		return subscriptionType.equals("professional") ? USER_PRICE_PER_MONTH
				: USER_PRICE_PER_MONTH_ENTERPRISE;
	}

	private void checkPricingAvailability() throws RegistrationException {
		if (USER_PRICE_PER_MONTH == null
				|| USER_PRICE_PER_MONTH_ENTERPRISE == null
				|| USER_PRICE_PER_YEAR == null
				|| USER_PRICE_PER_YEAR_ENTERPRISE == null)
			throw new RegistrationException(PRICING_NOT_AVAILABLE);
	}
}
