package rs;

import ds.StringHashMap;

/**
 * Signature check of the payment return (PDT) from Amazon Payments.
 */
public class AmazonSignRequest
{
  /**
   * The return parameters are signed by the payment service with the seller's secret key, and
   * this server holds no such key, so no signature can be confirmed: every return counts as a bad
   * signature and is not fulfilled.
   */
  public boolean isPDTSignatureValid(StringHashMap parameters, String signature, String host)
  {
    return false;
  }
}
