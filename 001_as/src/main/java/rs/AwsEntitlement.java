package rs;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.marketplaceentitlement.AWSMarketplaceEntitlement;
import com.amazonaws.services.marketplaceentitlement.AWSMarketplaceEntitlementClientBuilder;
import com.amazonaws.services.marketplaceentitlement.model.Entitlement;
import com.amazonaws.services.marketplaceentitlement.model.EntitlementValue;
import com.amazonaws.services.marketplaceentitlement.model.GetEntitlementsRequest;
import com.amazonaws.services.marketplaceentitlement.model.GetEntitlementsResult;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.StringArray;
import ds.StringUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class AwsEntitlement implements IConstants, IRegConstants
	{
	private static final String AWS_ACCESS_KEY = DataServer.getProperty("rs.aws_marketplace_access_key", "");
	private static final String AWS_SECRET_KEY = DataServer.getProperty("rs.aws_marketplace_secret_key", "");
	private static final String AWS_ENTITLEMENT_ENDPOINT = DataServer.getProperty("rs.aws_marketplace_entitlement_endpoint", "https://entitlement.marketplace.us-east-1.amazonaws.com");
	private static final String AWS_FILTER_KEY_CUSTOMER_IDENTIFIER = "CUSTOMER_IDENTIFIER";  // key used to search on a customer identifer when calling GetEntitlements
	private static final String DIMENSION_FULL_USER = "full_user";
	private static final String DIMENSION_LIMITED_50 = "limited_50";
	private static final String DIMENSION_LIMITED_100 = "limited_100";
	private static final String DIMENSION_LIMITED_250 = "limited_250";

	private AWSMarketplaceEntitlement fClient;
	private boolean fDebug;

	/**
	 * Synchronizes local subscription information with AWS entitlement information:
	 * if the local subscription is not newer than the AWS one and differs from it, 
	 * a new subscription is created from AWS data. 
	 * The customer identifier parameter is a product-specific Id created by AWS for each new customer.
	 * Application products are uniquely identified by a productCode assigned by AWS.
	 * @param aTenantId
	 * @param aCustomerIdentifier
	 * @param aProductCode
	 * @throws DataServerException
	 * @throws ParseException
	 */
	public void sync (String aTenantId, String aCustomerIdentifier, String aProductCode) throws DataServerException, ParseException
		{
		IRow fromAWS = getCustomerEntitlement(aCustomerIdentifier, aProductCode);
		fromAWS.setValue("ds_tenant", aTenantId);
		
		String fromAWSEnd = fromAWS.getValue("end");
		
		IRow current = new Subscription().getLastPaidSubscription(aTenantId);
		if (current != null)
			{
			String currentEnd = current.getValue("end");
			if (StringUtil.compareDates(currentEnd, fromAWSEnd) > 0)
				return;  // our local version is current
			
			// Within the same billing period, refresh only if the entitlements differ from the
			// local subscription (e.g. the user upgraded the subscription).
			if (StringUtil.compareDates(currentEnd, fromAWSEnd) == 0  // same billing period
				&& entitlementsEqualToExisting(fromAWS, current))
				return;
			}
		
		new Subscription().createSubscription(fromAWS);
		}
	
	/**
	 * Returns true if the entitlements data (what we receive from AWS) is of the same type and has the same quotas as the 
	 * subscription record we already have in our database.
	 * @param aFromAWS
	 * @param aCurrent
	 * @return true if type and quotas match
	 * @throws QueryException 
	 */
	private boolean entitlementsEqualToExisting (IRow aFromAWS, IRow aCurrent) throws QueryException
		{
		String fromAWSType = aFromAWS.getValue("type");
		String currentType = aCurrent.getValue("type");
		if (!fromAWSType.equals(currentType)
			&& !(fromAWSType.equals("enterprise") && "enterprise_plus".equals(currentType)) )
			return false;
		
		String fromAWSUsers = aFromAWS.getValue("user_quota");
		String currentUsers = aCurrent.getValue("user_quota");
		if (StringUtil.compareStrings(fromAWSUsers, currentUsers) != 0)
			return false;
		
		String fromAWSLimitedUsers = aFromAWS.getValue("limited_user_quota");
		String currentLimitedUsers = aCurrent.getValue("limited_user_quota");
		if (StringUtil.compareStrings(fromAWSLimitedUsers, currentLimitedUsers) != 0)
			return false;
		
		return true;
		}

	/**
	 * Gets the entitlements of a customer from AWS; returns a subscription row 
	 * filled with information from these entitlements (not saved in our db yet). 
	 * The row contains the end date (the latest expiration among the entitlements), the subscription type
	 * and the user quotas.
	 * @param aCustomerIdentifier
	 * @param aProductCode
	 * @return the subscription row, or null if AWS reports no entitlements
	 * @throws DataServerException
	 */
	public IRow getCustomerEntitlement (String aCustomerIdentifier, String aProductCode) throws DataServerException
		{
		// Get a client instance
		createClient();

		// Prepare request data
		GetEntitlementsRequest request = new GetEntitlementsRequest(); 
		request.setProductCode(aProductCode); 
		
		StringArray customerIds = new StringArray();
		customerIds.add(aCustomerIdentifier);
		request.addFilterEntry(AWS_FILTER_KEY_CUSTOMER_IDENTIFIER, customerIds);
		
		// Get entitlement data for the customer identifier
		GetEntitlementsResult result = fClient.getEntitlements(request);

		List<Entitlement> entitlements = result.getEntitlements();
		if (entitlements == null || entitlements.size() == 0)
			return null;
		else
			{
			if (isDebug())
				logEntitlementList(entitlements);
			
			// Find the latest expiration date among these entitlements:
			Date latest = null;
			for (Entitlement entitlement: entitlements)
				if (latest == null || latest.compareTo(entitlement.getExpirationDate()) < 0)
					latest = entitlement.getExpirationDate();
			Row row = new Row(DataServer.getSystemTableDescriptor("rs_subscription"));
			row.setValue("end", StringUtil.stringFromDate(latest));
			String subType = subscriptionType(aProductCode);
			row.setValue("type", subType);
	
			// Get users:
			int limited = 0;
			for (Entitlement entitlement: entitlements)
				{
				String dimension = entitlement.getDimension();
				EntitlementValue value = entitlement.getValue();
				
				if (dimension.equals(DIMENSION_FULL_USER))
					{
					int users = value.getIntegerValue();
					row.setValue("user_quota", String.valueOf(users));
					}
				
				if (dimension.equals(DIMENSION_LIMITED_50))
					{
					int users = value.getIntegerValue();
					limited += (users * 50);
					row.setValue("limited_user_quota", String.valueOf(limited));
					}
				
				if (dimension.equals(DIMENSION_LIMITED_100))
					{
					int users = value.getIntegerValue();
					limited += (users * 100);
					row.setValue("limited_user_quota", String.valueOf(limited));
					}
				
				if (dimension.equals(DIMENSION_LIMITED_250))
					{
					int users = value.getIntegerValue();
					limited += (users * 250);
					row.setValue("limited_user_quota", String.valueOf(limited));
					}
				}
			
			return (row);
			}
		}
	
	/**
	 * Fetches all entitlements for a product and logs them when debug is on
	 * @param aProductCode
	 */
	public void getAllEntitlements (String aProductCode)
		{
		// Get a client instance
		createClient();

		// Prepare request data
		GetEntitlementsRequest request = new GetEntitlementsRequest(); 
		request.setProductCode(aProductCode); 

		// Get entitlement data for the product
		GetEntitlementsResult result = fClient.getEntitlements(request);

		List<Entitlement> entitlements = result.getEntitlements();
		if (entitlements != null && isDebug())
			logEntitlementList(entitlements);
		}
	
	private void createClient ()
		{
		// client uses the configured marketplace access and secret keys
		AWSCredentials awsCreds = new BasicAWSCredentials(AWS_ACCESS_KEY, AWS_SECRET_KEY);		
		fClient = AWSMarketplaceEntitlementClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(AWS_ENTITLEMENT_ENDPOINT, Regions.US_EAST_1.getName())).withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
		}

	private void logEntitlementList (List<Entitlement> aEntitlements)
		{
		for (Entitlement entitlement: aEntitlements)
			{
			String customerIdentifier = entitlement.getCustomerIdentifier();
			String dimension = entitlement.getDimension();
			String productCode = entitlement.getProductCode();
			EntitlementValue value = entitlement.getValue();
			Date expiration = entitlement.getExpirationDate();
			DataServer.log("AWS Marketplace Customer Entitlement: customerIdentifier=" + customerIdentifier + " dimension=" + dimension + " productCode=" + productCode + " expiration=" + expiration.toString() + " value=" + value.toString());
			}
		}

	private String subscriptionType (String aProductCode)
		{
		if (aProductCode.equals("YOUR_PROFESSIONAL_PRODUCT_CODE"))
			return ("professional");
		else if (aProductCode.equals("YOUR_ENTERPRISE_PRODUCT_CODE"))
			return ("enterprise");
		else  // unknown product code
			return (null);
		}

	public boolean isDebug()
		{
		return fDebug;
		}

	public void setDebug(boolean aDebug)
		{
		fDebug = aDebug;
		}
}
