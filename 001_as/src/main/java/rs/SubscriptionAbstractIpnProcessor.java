/*
 * Holds the shared state and checks for a payment notification handler. Subclasses fill the
 * protected fields from a request. validateData then loads the subscription named by fCustom and
 * sets fValidationStatus from the first check that fails. createPaymentRecord inserts an
 * rs_payment row from the same fields and keeps it in fPayment, and logPayment writes an event.
 * translatePaymentStatus must run before validateData, whose checks compare with lowercase
 * "completed" and "refunded". validateData must run before createPaymentRecord so the row gets the
 * subscription's tenant and the final status.
 */
package rs;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * process is left abstract, so each subclass reads its own notification and decides when to call
 * the steps below.
 */
public abstract class SubscriptionAbstractIpnProcessor extends Processor implements IConstants, IRegConstants
{
    private boolean fDebug;
    protected String fTxnId;
    protected String fItemName;
    protected String fItemNumber;
    protected String fQuantity;
    protected String fPaymentStatus;
    protected String fPaymentGross;
    protected String fCurrency;
    protected String fPayerEmail;
    protected String fFirstName;
    protected String fLastName;
    protected String fAddressStreet;
    protected String fAddressCity;
    protected String fAddressState;
    protected String fAddressZip;
    protected String fResidenceCountry;
    protected String fFee;
    /**
     * Carries the subscription id that validateData looks up and that is stored in the payment's
     * subscription column.
     */
    protected String fCustom;
    /**
     * validateData only overwrites this on a failed check, so the caller must set the passing
     * value, such as "verified", beforehand.
     */
    protected String fValidationStatus;
    /**
     * Raw request parameters, stored as the payment message and logged in place of the
     * subscription id when unverified.
     */
    protected String fParameters;
    /**
     * Set by validateData; null when no rs_subscription row matches fCustom.
     */
    protected IRow fSubscription;
    /**
     * The inserted rs_payment row, set by createPaymentRecord and handed to fulfillment by
     * subclasses.
     */
    protected IRow fPayment;
    
    public SubscriptionAbstractIpnProcessor(HttpServlet servlet, String servletPath)
    {
        super(servlet, servletPath);
    }
    
    public SubscriptionAbstractIpnProcessor(Processor processor, String servletPath)
    {
        super(processor, servletPath);
    }

    @Override
    public abstract void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    protected abstract String getPaymentProcessor();

    protected void createPaymentRecord() throws QueryException
    {
        Query payment = new Query("rs_payment");
        // The tenant is set explicitly from the subscription row, with tenant separation
        // overridden; when fSubscription is null the payment row gets a null tenant.
        payment.setOverrideTenantSeparation(true);
        payment.setValue("ds_tenant", fSubscription != null ? fSubscription.getValue("ds_tenant") : null);
        payment.setValue("subscription", fCustom);
        payment.setValue("transaction_id", fTxnId);
        payment.setValue("item_name", fItemName);
        payment.setValue("item_number", fItemNumber);
        // Empty numeric strings become null so the numeric columns get null instead of an empty
        // value.
        payment.setValue("quantity", StringUtil.emptyToNull(fQuantity));
        payment.setValue("payment_status", fPaymentStatus);
        payment.setValue("payment_gross", StringUtil.emptyToNull(fPaymentGross));
        payment.setValue("currency", fCurrency);
        payment.setValue("payer_email", fPayerEmail);
        payment.setValue("first_name", fFirstName);
        payment.setValue("last_name", fLastName);
        payment.setValue("address_street", fAddressStreet);
        payment.setValue("address_city", fAddressCity);
        payment.setValue("address_state", fAddressState);
        payment.setValue("address_zip", fAddressZip);
        payment.setValue("residence_country", fResidenceCountry);
        payment.setValue("validation_status", fValidationStatus);
        payment.setValue("fee", StringUtil.emptyToNull(fFee));
        payment.setValue("message", fParameters);
        payment.setValue("processor", getPaymentProcessor());
        payment.insert();
        fPayment = payment;
    }

    protected void validateData() throws QueryException
    {
        // A lookup miss sets "bad subscription" and skips the later checks, which all read
        // fSubscription.
        fSubscription = Query.querySingleRow("rs_subscription", fCustom);
        if (fSubscription == null)
		{
            fValidationStatus = "bad subscription";
		}
        else if (wrongCurrency())
        {
            fValidationStatus = "wrong currency";
        }
        else if (notCompleted())
        {
            fValidationStatus = "not completed";
        }
        else if (alreadyFulfilled())
        {
            fValidationStatus = "already fulfilled";
        }
        else if (wrongAmount())
        {
            fValidationStatus = "wrong amount";
        }
    }

    protected void translatePaymentStatus()
    {
        fPaymentStatus = fPaymentStatus.toLowerCase();
    }
    
    protected boolean wrongAmount() throws QueryException
    {
        // Only completed payments are checked against the price; refunds pass this check.
        return fPaymentStatus.equals("completed") && !isCorrectPaymentGross(fSubscription);
    }

    /**
     * Compares as doubles, so "19.9" and "19.90" match; a subscription without calculated_price
     * always counts as a wrong amount.
     */
    protected boolean isCorrectPaymentGross(IRow subscription) throws QueryException
    {
        String price = subscription.getValue("calculated_price");
        if (StringUtil.empty(price))
        {
            return false;
        }
        return Double.parseDouble(fPaymentGross) == Double.parseDouble(price);
    }

    protected boolean alreadyFulfilled() throws QueryException
    {
        // A completed payment for a subscription whose active flag is already true is rejected, so
        // fulfillment does not run a second time.
        return fPaymentStatus.equals("completed") && StringUtil.checkTrue(fSubscription.getValue("active"));
    }

    protected boolean notCompleted()
    {
        // Only completed and refunded pass; for example "failed" or "initiated" are flagged as not
        // completed.
        return !fPaymentStatus.equals("completed") && !fPaymentStatus.equals("refunded");
    }

    protected boolean wrongCurrency()
    {
        // Case-sensitive: only the exact code "USD" is accepted.
        return !fCurrency.equals("USD");
    }

    protected void logPayment(boolean verified)
    {
        String p = StringUtil.initcap(getPaymentProcessor());
        // Verified payments log the subscription's unique id; unverified ones log the raw
        // parameters, since the subscription may not have been loaded.
        DataServer.logEvent(p + " IPN", fTxnId, fValidationStatus, verified ? fSubscription.getUniqueId() : fParameters);
    }
    
    public void setDebug(boolean debug)
    {
        fDebug = debug;
    }
    
    public boolean isDebug()
    {
        return fDebug;
    }

}
