/*
 * Handles the AWS Marketplace registration redirect, and both accepted path values run the same
 * flow. Any logged-in session is first logged out and the request is forwarded again through this
 * servlet path. Then the marketplace token parameter is resolved through the metering service into
 * a customer identifier and product code, which are held in instance fields, and unknown product
 * codes are rejected. If a tenant attribute already holds that customer identifier, the
 * entitlement is synced and the user is sent to /home; otherwise both values go into the session
 * and the user is redirected to /registration.
 */
package rs;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMetering;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClientBuilder;
import com.amazonaws.services.marketplacemetering.model.ResolveCustomerRequest;
import com.amazonaws.services.marketplacemetering.model.ResolveCustomerResult;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;
import ds.UserSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AwsProcessor extends Processor implements IConstants, IRegConstants {

	private final static String AWS_PROFESSIONAL = "professional";
	private final static String AWS_ENTERPRISE = "enterprise";

	private final static String PARAM_MARKETPLACE_TOKEN = "x-amzn-marketplace-token";

	/**
	 * These settings are read once, when the class loads; the endpoint falls back to the us-east-1
	 * metering host.
	 */
	private final static String AWS_ACCESS_KEY = DataServer.getProperty("rs.aws_marketplace_access_key", "");
	private final static String AWS_SECRET_KEY = DataServer.getProperty("rs.aws_marketplace_secret_key", "");
	private final static String AWS_METERING_ENDPOINT = DataServer.getProperty("rs.aws_marketplace_metering_endpoint", "https://metering.marketplace.us-east-1.amazonaws.com");

	public final static String AWS_CUSTOMER_IDENTIFIER = "aws_customer_identifier";
	public final static String AWS_PRODUCT_CODE = "aws_product_code";

	/**
	 * Only these two product codes pass validateProductCode; any other code returned by AWS stops
	 * registration.
	 */
	public final static String AWS_PRODUCT_CODE_PROFESSIONAL = "AWS_PRODUCT_CODE_PROFESSIONAL_PLACEHOLDER";
	public final static String AWS_PRODUCT_CODE_ENTERPRISE = "AWS_PRODUCT_CODE_ENTERPRISE_PLACEHOLDER";

	/**
	 * Filled by resolveToken and read afterwards by getExistingTenant, sync and
	 * redirectToRegistration, so the token must be resolved before any of those run.
	 */
	private String fCustomerIdentifier;
	private String fProductCode;

	public AwsProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public AwsProcessor(Processor proc, String servletPath) {
		super(proc, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// Path item 1 chooses the handler; any other value throws RegistrationException, which
			// the catch below turns into a logged error page, as it does every other failure.
			if ( checkPathItem(1, AWS_PROFESSIONAL) ) {
				professional(request, response);
			} else if ( checkPathItem(1, AWS_ENTERPRISE) ) {
				enterprise(request, response);
			} else {
				throw new RegistrationException("Error: invalid AWS Marketplace Registration request", null);
			}
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e, "An error occurred during AWS Marketplace registration");
		}
	}

	private void enterprise(HttpServletRequest request, HttpServletResponse response)
			throws NoSuchAlgorithmException,	UnsupportedEncodingException, DataServerException, IOException, ServletException, ParseException {
		// When a session was logged in, redespatch has already forwarded the request after logout,
		// so the forwarded pass does the work and this pass must stop rather than resolve the
		// token a second time.
		if ( redespatch(request, response) ) {
			return;
		}
		getToken(request, response);
		// The tenant lookup uses fCustomerIdentifier, so getToken has to run first.
		String existingTenant = getExistingTenant();
		if ( existingTenant == null ) {
			redirectToRegistration(request, response);
		} else {
			sync(existingTenant);
			response.sendRedirect("/home");
		}
	}

	private void professional(HttpServletRequest request, HttpServletResponse response)
			throws NoSuchAlgorithmException,	UnsupportedEncodingException, DataServerException, IOException, ServletException, ParseException {
		// Both tiers take the same path; which one was bought is only known from the product code
		// AWS returns.
		enterprise(request, response);
	}

	private void getToken(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException, IOException, RegistrationException {
		String token = getParameter(request, PARAM_MARKETPLACE_TOKEN);
		// A missing or empty token aborts before any AWS call is made.
		if ( StringUtil.empty(token) ) {
			throw new RegistrationException("Marketplace Registration: Token expected", null);
		}
		resolveToken(token);
	}

	private void resolveToken(String token) throws RegistrationException {
		DataServer.log("AWS Marketplace redirect: token received");
		AWSCredentials credentials = new BasicAWSCredentials(AWS_ACCESS_KEY, AWS_SECRET_KEY);
		// A new client is built on each call with static credentials; the endpoint can be changed
		// by property, but the signing region stays us-east-1.
		AWSMarketplaceMetering metering = AWSMarketplaceMeteringClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(AWS_METERING_ENDPOINT, Regions.US_EAST_1.getName())).withCredentials(new AWSStaticCredentialsProvider(credentials)).build();
		ResolveCustomerRequest awsRequest = new ResolveCustomerRequest();
		awsRequest.setRegistrationToken(token);
		// The one-time registration token is exchanged here for the customer identifier and
		// product code; SDK errors are unchecked and reach the catch in process.
		ResolveCustomerResult awsResult = metering.resolveCustomer(awsRequest);
		fCustomerIdentifier = awsResult.getCustomerIdentifier();
		fProductCode = awsResult.getProductCode();
		DataServer.log("AWS Marketplace redirect: productCode=" + fProductCode + " customerIdentifier=" + fCustomerIdentifier);
		// Validation runs after the fields are set and logged, so rejected codes still show up in
		// the log.
		validateProductCode();
	}

	private void validateProductCode() throws RegistrationException {
		if ( StringUtil.empty(fProductCode) || ! (fProductCode.equals(AWS_PRODUCT_CODE_PROFESSIONAL) || fProductCode.equals(AWS_PRODUCT_CODE_ENTERPRISE)) ) {
			throw new RegistrationException("Marketplace Registration: Invalid Product Code (" + fProductCode + ")", null);
		}
	}

	private void sync(String existingTenant) throws DataServerException, ParseException {
		AwsEntitlement ae = new AwsEntitlement();
		ae.setDebug(true);
		ae.sync(existingTenant, fCustomerIdentifier, fProductCode);
	}

	/**
	 * Logs out an existing session and forwards the request to this processor again.
	 */
	private boolean redespatch(HttpServletRequest request, HttpServletResponse response) throws NoSuchAlgorithmException, UnsupportedEncodingException, DataServerException, IOException, ServletException {
		UserSession session = new UserSession(request.getSession());
		if ( session.isLoggedIn(request, response) ) {
			session.logout(request, response);
			// Forwarding to the same path re-enters process with a logged-out session, so on that
			// pass this check returns false and the flow carries on.
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(getServletPath());
			dispatcher.forward(request, response);
			return true;
		}
		return false;
	}

	private void redirectToRegistration(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserSession session = new UserSession(request.getSession());
		// The values go into the session because the redirect ends this request.
		session.put(AWS_CUSTOMER_IDENTIFIER, fCustomerIdentifier);
		session.put(AWS_PRODUCT_CODE, fProductCode);
		response.sendRedirect("/registration");
	}

	private String getExistingTenant() throws QueryException {
		// Matches attribute rows whose name is the customer-identifier key and whose value is the
		// resolved identifier; the first row's ds_tenant is returned, or null if no row matches,
		// and the finally block closes the query even when it fails.
		Query query = new Query("ds_tenant_attribute");
		try {
			query.addCondition("name", AWS_CUSTOMER_IDENTIFIER);
			query.addCondition("value", fCustomerIdentifier);
			query.query();
			if ( ! query.next() ) {
				return null;
			}
			return query.getValue("ds_tenant");
		} finally {
			query.close();
		}
	}

}
