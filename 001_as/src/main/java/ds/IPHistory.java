/*
 * Records and checks the IP addresses seen for one user in the ds_ip_history table, keyed by the
 * user id given to the constructor. contains looks up a user and address pair, and save inserts
 * one.
 */
package ds;

//----------------------------------------------------------------------------

//----------------------------------------------------------------------------

public class IPHistory implements IConstants {
  private String fUserDsId;

  //--------------------------------------------------------------------------

  public IPHistory(String userDsId) {
    fUserDsId = userDsId;
  }

  //--------------------------------------------------------------------------

  public boolean contains(String ip) throws QueryException {
    Query ipQuery = new Query("ds_ip_history");
    try {
      ipQuery.addCondition("user", fUserDsId);
      ipQuery.addCondition("ip_address", ip);
      ipQuery.query();
      // One matching row is enough; the finally block closes the query on the true return, the
      // false return and an exception alike.
      if (ipQuery.next()) {
        return true;
      }
    } finally {
      ipQuery.close();
    }
    return false;
  }

  //--------------------------------------------------------------------------

  public void save(String ip) throws QueryException {
    Query query = new Query("ds_ip_history");
    query.setValue("user", fUserDsId);
    query.setValue("ip_address", ip);
    query.insert();
  }
}

//----------------------------------------------------------------------------
