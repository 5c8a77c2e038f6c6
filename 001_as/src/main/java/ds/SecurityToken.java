package ds;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

// Manage security tokens for users

public class SecurityToken implements IConstants {

   private static final String  REMEMBER_ME_SALT = "REMEMBER_ME_SALT_PLACEHOLDER";
   private static final int     HOURS_TO_STILL_HONOR_A_USED_SECURITY_TOKEN = 1;

   public SecurityToken() {
   }

   // Create a new random token, salt it with the remember me salt and store in database for future use
   // Return the token (this is the 'raw' token, ie non-salted)
   public String getNewSecurityToken(String userDsId) throws DataServerException {
      // Only the salted hash is stored. The raw token is returned once to the caller and cannot be
      // read back from the table.
      try {
         UserAuthenticator auth = new UserAuthenticator();
         String            token = auth.getRandomToken();
         String            hashToken = auth.hash(token, REMEMBER_ME_SALT);
         Query             insert = new Query("ds_security_token");
         insert.setValue("user", userDsId);
         insert.setValue("token", hashToken);
         insert.insert();
         return token;
      }
      catch (IOException e) {
         throw new DataServerException(e);
      }
      catch (NoSuchAlgorithmException e) {
         throw new DataServerException(e);
      }
   }

   // Get a security token row
   public IRow getSecurityToken(String userDsId, String token) throws DataServerException {
      Query   query = new Query("ds_security_token");
      try {
         // Hashing with the same salt as on creation lets the lookup compare against the stored
         // value.
         String            hashToken = new UserAuthenticator().hash(token, REMEMBER_ME_SALT);
         // With a null user id, the token is matched across all users.
         if (userDsId != null)
            query.addCondition("user", userDsId);
         query.addCondition("token", hashToken);
         // A token is accepted if it is unused, or if it was first used within the last
         // HOURS_TO_STILL_HONOR_A_USED_SECURITY_TOKEN hours.
         query.addCondition(new LogicalCondition(
               new PredicateCondition("used", Operator.IS_NULL),
               Operator.OR,
               new PredicateCondition("used", Operator.DURING_LAST, HOURS_TO_STILL_HONOR_A_USED_SECURITY_TOKEN, Duration.HOURS)
         ));
         // The lookup ignores tenant separation, so tokens are found regardless of the current
         // tenant.
         query.setOverrideTenantSeparation(true);
         query.query();
         if (! query.next())
            return null;
         else
            return query.getRow();
      }
      catch (IOException e) {
         throw new DataServerException(e);
      }
      catch (NoSuchAlgorithmException e) {
         throw new DataServerException(e);
      }
      finally {
         // Also runs on the early null return and when hashing fails.
         query.close();
      }
   }

   // Mark a security token as used (so that it cannot be used again later)
   public void markAsUsed(IRow securityTokenRow) throws QueryException {
      // Only the first use is recorded, so the grace period is always measured from the first use.
      if (StringUtil.empty(securityTokenRow.getValue("used"))) {
         securityTokenRow.setValue("used", StringUtil.now());
         securityTokenRow.update();
      }
   }

   // Delete all security token for specified user
   public static void deleteAllUserTokens(String userDsId) throws QueryException {
      Query    query = new Query("ds_security_token");
      try {
         query.addCondition("user", userDsId);
         query.query();
         while(query.next())
            query.delete();
      }
      finally {
         query.close();
      }
   }
}
