/*
 * Names the registration tables, their column keys and the stored value strings as constants.
 * Classes implement this interface, as `Fulfillment` does, to use the names unqualified.
 */
package rs;

public interface IRegConstants 
{
	/**
	 * Table names; the tenant table is not here and `Fulfillment` names it as a literal.
	 */
	String SUBSCRIPTION = "rs_subscription";
	String PAYMENT = "rs_payment";
	String PRODUCT = "rs_product";
	String PDT = "rs_pdt";
	String QUOTE = "rs_quote";
	String TENANT_CONTACT = "rs_tenant_contact";

	/**
	 * Column keys of the subscription row; `Fulfillment` writes ACTIVE as the text "true",
	 * EFFECTIVE_DATE as the current time and PAYMENT as the payment row's unique id.
	 */
	String SUBSCRIPTION_USER = "user";
	String SUBSCRIPTION_BEGIN = "begin";
	String SUBSCRIPTION_END = "end";
	String SUBSCRIPTION_GRACE_PERIOD_END = "grace_period_end";
	String SUBSCRIPTION_TYPE = "type";
	String SUBSCRIPTION_USER_QUOTA = "user_quota";
	String SUBSCRIPTION_USER_QUOTA_GRACE = "user_quota_grace";
	String SUBSCRIPTION_LIMITED_USER_QUOTA = "limited_user_quota";
	String SUBSCRIPTION_LIMITED_USER_QUOTA_GRACE = "limited_user_quota_grace";
	String SUBSCRIPTION_TABLE_QUOTA = "table_quota";
	String SUBSCRIPTION_DATA_LENGTH_QUOTA = "data_length_quota";
	String SUBSCRIPTION_EFFECTIVE_DATE = "effective_date";
	String SUBSCRIPTION_PRODUCT = "product";
	String SUBSCRIPTION_PAYMENT = "payment";
	String SUBSCRIPTION_CALCULATED_PRICE = "calculated_price";
	String SUBSCRIPTION_ACTIVE = "active";
	String SUBSCRIPTION_REPLACEMENT_FOR = "replacement_for";
	String SUBSCRIPTION_ITEM_NAME = "item_name";
	String SUBSCRIPTION_CAN_PUBLISH_WITHOUT_LOGIN = "can_publish_without_login";
	String SUBSCRIPTION_CAN_DASHBOARD = "can_dashboard";

	/**
	 * Stored text values named for the subscription's type column.
	 */
	String SUBSCRIPTION_TYPE_PROFESSIONAL = "professional";
	String SUBSCRIPTION_TYPE_EVALUATION = "evaluation";
	String SUBSCRIPTION_TYPE_ENTERPRISE = "enterprise";
	String SUBSCRIPTION_TYPE_ENTERPRISE_PLUS = "enterprise_plus";
	
	/**
	 * Column keys of the payment row. Several share their text with other tables' keys:
	 * payer_email, first_name and item_name also appear under PDT, and item_name also under
	 * SUBSCRIPTION and QUOTE. Each constant therefore only means something alongside its table.
	 */
	String PAYMENT_SUBSCRIPTION = "subscription";
	String PAYMENT_TRANSACTION_ID = "transaction_id";
	String PAYMENT_PAYER_EMAIL = "payer_email";
	String PAYMENT_PAYMENT_STATUS = "payment_status";
	String PAYMENT_CURRENCY = "currency";
	String PAYMENT_FIRST_NAME = "first_name";
	String PAYMENT_LAST_NAME = "last_name"; 
	String PAYMENT_ADDRESS_STREET = "address_street";
	String PAYMENT_ADDRESS_CITY = "address_city";
	String PAYMENT_ADDRESS_STATE = "address_state";
	String PAYMENT_ADDRESS_ZIP = "address_zip";
	String PAYMENT_RESIDENCE_COUNTRY = "residence_country";
	String PAYMENT_ITEM_NAME = "item_name";
	String PAYMENT_ITEM_NUMBER = "item_number";
	String PAYMENT_QUANTITY = "quantity";
	String PAYMENT_PAYMENT_GROSS = "payment_gross";
	String PAYMENT_VALIDATION_STATUS = "validation_status";
	String PAYMENT_FEE = "fee";
	String PAYMENT_MESSAGE = "message";
	String PAYMENT_PROCESSOR = "processor";
	
	/**
	 * Product column keys; `Fulfillment` reads CATEGORY to pick the wording of the confirmation
	 * mail.
	 */
	String PRODUCT_CATEGORY = "category";
	String PRODUCT_NAME = "name";
	
	/**
	 * Column keys of the PDT table; USER and CLIENT_IP have no payment-table counterpart.
	 */
	String PDT_TRANSACTION_ID = "transaction_id";
	String PDT_PAYER_EMAIL = "payer_email";
	String PDT_PAYMENT_STATUS = "payment_status";
	String PDT_CURRENCY = "currency";
	String PDT_FIRST_NAME = "first_name";
	String PDT_LAST_NAME = "last_name"; 
	String PDT_RESIDENCE_COUNTRY = "residence_country";
	String PDT_ITEM_NAME = "item_name";
	String PDT_PAYMENT_GROSS = "payment_gross";
	String PDT_MESSAGE = "message";
	String PDT_PROCESSOR = "processor";
	String PDT_USER = "user";
	String PDT_CLIENT_IP = "client_ip";
	String PDT_TRANSACTION_MESSAGE = "transaction_message";
	
	/**
	 * Quote column keys.
	 */
	String QUOTE_NUMBER = "number";
	String QUOTE_ITEM_NAME = "item_name";
	String QUOTE_SUBSCRIPTION = "subscription";
	String QUOTE_EXPIRATION = "expiration";

	/**
	 * Tenant contact column keys, with one value for TYPE below.
	 */
	String TENANT_CONTACT_TYPE = "type";
	String TENANT_CONTACT_FIRST_NAME = "first_name";
	String TENANT_CONTACT_LAST_NAME = "last_name";
	String TENANT_CONTACT_EMAIL = "email";
	
	String TENANT_CONTACT_TYPE_SUBSCRIPTION = "subscription";
	
	/**
	 * Values for the payment's validation_status column; some contain spaces, so they must be
	 * matched as exact strings.
	 */
	String PAYMENT_VALIDATION_STATUS_VERIFIED = "verified";
	String PAYMENT_VALIDATION_STATUS_HTTPS_ERROR = "https error";
	String PAYMENT_VALIDATION_STATUS_WRONG_CURRENCY = "wrong currency";
	String PAYMENT_VALIDATION_STATUS_WRONG_AMOUNT = "wrong amount";
	String PAYMENT_VALIDATION_STATUS_NOT_COMPLETED = "not completed";
	String PAYMENT_VALIDATION_STATUS_EMPTY_RESPONSE = "empty response";
	String PAYMENT_VALIDATION_STATUS_BAD_SUBSCRIPTION = "bad subscription";
	String PAYMENT_VALIDATION_STATUS_ALREADY_FULFILLED = "already fulfilled";
	String PAYMENT_VALIDATION_STATUS_BAD_SIGNATURE = "bad signature";
	String PAYMENT_VALIDATION_STATUS_INVALID = "invalid";

	/**
	 * Values for the payment_status column.
	 */
	String PAYMENT_STATUS_COMPLETED = "completed";
	String PAYMENT_STATUS_REFUNDED = "refunded";

	/**
	 * Values for the payment's processor column.
	 */
	String PAYMENT_PROCESSOR_PAYPAL = "paypal";
	String PAYMENT_PROCESSOR_AMAZON = "amazon";
	String PAYMENT_PROCESSOR_CHECK = "check";
	
	/**
	 * Values for the product's category column; `Fulfillment` treats NEW the same as any unlisted
	 * value and calls it a purchase.
	 */
	String PRODUCT_CATEGORY_NEW = "new";
	String PRODUCT_CATEGORY_RENEW = "renew";
	String PRODUCT_CATEGORY_UPGRADE = "upgrade";

	/**
	 * Term values.
	 */
	String PRODUCT_TERM_MONTH = "month";
	String PRODUCT_TERM_YEAR = "year";
	
	/**
	 * Full product names as exact text; the renewal names extend the subscription names, so a
	 * prefix match on the subscription name would also accept the renewal.
	 */
	String PRODUCT_NAME_1_YEAR_SUBSCRIPTION = "Explore Analytics 1-Year Subscription";
	String PRODUCT_NAME_1_MONTH_SUBSCRIPTION = "Explore Analytics 1-Month Subscription";
	String PRODUCT_NAME_1_YEAR_RENEWAL = "Explore Analytics 1-Year Subscription Renewal";
	String PRODUCT_NAME_1_MONTH_RENEWAL = "Explore Analytics 1-Month Subscription Renewal";
	String PRODUCT_NAME_UPGRADE = "Explore Analytics Upgrade";

	/**
	 * Parameter names, for the term and the subscription type.
	 */
	String PARAM_TERM = "term";
	String PARAM_SUBSCRIPTION_TYPE = "subscription_type";

	/**
	 * Key and message text for debug mode.
	 */
	String PAYMENT_DEBUG = "payment_debug";
	
	String DEBUG_MODE_IS_ON = "Debug mode is on";
	
	/**
	 * Three-letter currency code in ISO 4217 form.
	 */
	String CURRENCY_USD = "USD";
	
	/**
	 * Further key names used by registration.
	 */
	String REGISTRATION_PDT_USER_ID = "registration_pdt_user_id";
	
	String PARAM_LOOK_FOR_ACTIVATION_EMAIL = "look_for_activation_email";
}
