/*
 * Checks and stores user secrets: login passwords in ds_user and security-question answers in
 * ds_user_security_question, each kept as a base64 digest beside a base64 salt. getHash is the one
 * digest routine. SaltAndDigest pairs a fresh salt from randomSalt with its digest for writing.
 * authenticate and authenticateUserSecurityAnswer rehash the offered value with the stored salt
 * and compare bytes. Login outcomes go to LoginFailureLocker, and every Query is closed in a
 * finally block.
 */
package ds;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  User authenticator class
 */

public class UserAuthenticator implements IConstants
{
  /**
   * Extra digest rounds after the first salted hash, shared by passwords, answers and tokens;
   * stored digests only verify under the count they were made with.
   */
  public static final int ITERATIONS = 549;
 
  /**
   * Returns the active ds_user row whose digest matches, else null. Unknown users and wrong
   * passwords take the same path: a bad attempt is recorded against userId and the thread waits
   * 400 ms before returning null.
   */
  public IRow authenticate(String userId, String password)
    throws DataServerException
  {
    Query query = new Query("ds_user");
        
    try
    {
      query.addCondition("user_id", userId);
      query.addCondition("active", "true");
      query.query();

      if (query.next())
      {
        String digest = query.getValue("password");
        String salt = query.getValue("salt");

        if (StringUtil.empty(digest) || StringUtil.empty(salt))
          throw new QueryException("Database password or salt missing for user " + userId);
        // Checked only after both values are read, since advancing the cursor leaves the first
        // row; a second active row with the same user_id aborts the login.
        if (query.next())
          throw new QueryException("Database inconsistent: two users with the same user id");
        byte[] bDigest = StringUtil.base64ToByte(digest);
        byte[] bSalt = StringUtil.base64ToByte(salt);
        byte[] proposedDigest = getHash(ITERATIONS, password, bSalt);
        if (Arrays.equals(proposedDigest, bDigest))
        {
          IRow user = query.getRow();
          // The lock is consulted only after the password matched, so a locked account with the
          // right password ends in an exception rather than null.
          if (LoginFailureLocker.isLocked(user))
            throw new UserLockedException();
          
          LoginFailureLocker.clearUser(user);
          return user;
        }
      }
      LoginFailureLocker.badLoginAttemptByUserId(userId);
      Thread.sleep(400);
      
      return null;
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new QueryException(e);
    }
    catch (IOException e)
    {
      throw new QueryException(e);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    finally
    {
      query.close();
    }

    return null;
  }
  
  /**
   * Resets a user password
   * @param userId user id for which password will be reset
   * @param password new password
   * @return true if successful, false otherwise
   * @throws DataServerException
   */
  public boolean resetUserPassword(final String userId, final String password)
    throws DataServerException
  {
    // A null request makes userPasswordChanged return at once, so nothing is logged or raised.
    return resetUserPassword(userId, password, null);
  }

  /**
   * Resets a user password
   * @param userId user id for which password will be reset
   * @param password new password
   * @return true if successful, false otherwise
   * @throws DataServerException 
   */
  public boolean resetUserPassword(final String userId, final String password, final HttpServletRequest request)
    throws DataServerException
  {
    // Matches user_id without the active condition used by authenticate and returns false when no
    // row exists. It stores a freshly salted digest, sets status to active, and deletes the user's
    // security tokens before reporting the change.
    Query query = new Query("ds_user");
    try
    {
      query.addCondition("user_id", userId);
      query.query();
      
      if (!query.next())
        return false;
      
      SaltAndDigest sad = new SaltAndDigest(password);
      query.setValue("password", sad.sDigest);
      query.setValue("salt", sad.sSalt);
      query.setValue("status", "active");
      query.update();
      
      // Invalidate tokens
      SecurityToken.deleteAllUserTokens(query.getUniqueId());
      
      userPasswordChanged(query.getRow(), request);
      
      return true;
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new QueryException(e);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new QueryException(e);
    }
    finally
    {
      query.close();
    }
  }
  
  private void userPasswordChanged(IRow user, HttpServletRequest request) throws DataServerException
  {
    if (request == null)
      return;

    UserSession.logPasswordChange(request, Query.getActorName(user));

    // Generate event for all system tenant users, so they can be notified.
    if (DataServer.isSystemTenantUser(user))
    {
      try
      {
        // Payload read by UserProfileChanged; password_changed true selects the password notice,
        // which never reads old_email, and blanks replace missing optional values so getString
        // finds them.
        JSONObject parameters = new JSONObject();
        parameters.put("ds_id", user.getUniqueId());
        parameters.put("email", StringUtil.nullToBlank(user.getValue("email")));
        parameters.put("user_id", user.getValue("user_id"));
        parameters.put("first_name", StringUtil.nullToBlank(user.getValue("first_name")));
        parameters.put("last_name", StringUtil.nullToBlank(user.getValue("last_name")));
        parameters.put("sms_email", StringUtil.nullToBlank(user.getValue("sms_email")));
        parameters.put("password_changed", true);
        parameters.put("server_name", StringUtil.nullToBlank(request.getServerName()));
        new SystemEvent().registerEvent("user profile changed", parameters);
      }
      catch (JSONException e)
      {
        throw new DataServerException(e);
      }
    }
  }
  
  /**
   * Base64 salt and digest of one secret, computed in the constructor with a new salt each time;
   * inner because it calls the instance method getHash.
   */
  class SaltAndDigest
  {
    String sDigest;
    String sSalt;
    
    SaltAndDigest(String message)
      throws NoSuchAlgorithmException, UnsupportedEncodingException, DataServerException
    {
      byte[] bSalt = randomSalt();
      byte[] bDigest = getHash(ITERATIONS, message, bSalt);
      sDigest = StringUtil.byteToBase64(bDigest);
      sSalt = StringUtil.byteToBase64(bSalt);
    }
  }

  public String getRandomToken()
    throws NoSuchAlgorithmException, DataServerException
  {
    return StringUtil.byteToBase64(randomSalt());
  }
  
  /**
   * Applies the password scheme to a token with a base64 salt and returns base64, comparable as a
   * string with digests stored here.
   */
  public String hash(String token, String salt)
    throws NoSuchAlgorithmException, UnsupportedEncodingException, IOException, DataServerException
  {
    byte[] bDigest = getHash(UserAuthenticator.ITERATIONS, token, StringUtil.base64ToByte(salt));
    return StringUtil.byteToBase64(bDigest);
  }
  
  /**
   * SHA-1 over salt then the UTF-8 password, then the output is rehashed iterations times: with
   * 549 that is 550 SHA-1 calls, ending in a 20-byte digest.
   */
  private byte[] getHash(int iterations, String password, byte[] salt)
    throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    digest.reset();
    digest.update(salt);
    byte[] input = digest.digest(password.getBytes("UTF-8"));
    for (int i = 0; i < iterations; i++)
    {
      digest.reset();
      input = digest.digest(input);
    }
    return input;
  }
  
  private byte[] randomSalt()
    throws NoSuchAlgorithmException
  {
    // 8-byte random salt
    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
    byte[] bSalt = new byte[8];
    random.nextBytes(bSalt);
    return bSalt;
  }
  
  /**
   * Deletes all existing rows first, then inserts one per question, pairing questions[i] with
   * answers[i].
   */
  public void setUserSecurityQuestions(String userDsId, String[] questions, String[] answers)
    throws NoSuchAlgorithmException, UnsupportedEncodingException, DataServerException
  {
    deleteUserSecurityQuestions(userDsId);
    insertUserSecurityQuestions(userDsId, questions, answers);
  }

  public void deleteUserSecurityQuestions(String userDsId)
    throws QueryException
  {
    Query query = new Query("ds_user_security_question");

    try
    {
      query.addCondition("user", userDsId);
      query.query();
      while (query.next())
      {
        query.delete();
      }
    }
    finally
    {
      query.close();
    }
  }
  
  /**
   * At most three question texts because of the limit; an empty array when none are stored.
   */
  public String[] getUserSecurityQuestions(String userDsId)
    throws QueryException
  {
    StringArray questions = new StringArray();
    
    Query query = new Query("ds_user_security_question");

    try
    {
      query.addCondition("user", userDsId);
      query.setLimit(3);
      query.query();
      while (query.next())
      {
        questions.add(query.getValue("question"));
      }  
      return questions.toArray();
    }
    finally
    {
      query.close();
    }
  }
  
  /**
   * Passes when at least two of the pairs are right: three questions with two correct give true,
   * one correct gives false after a 400 ms pause. A single question can never pass.
   */
  public boolean authenticateUserSecurityAnswers(String userDsId, String[] questions, String[] answers)
    throws QueryException
  {
    int correctAnswers = 0;
    for (int i = 0; i < questions.length; i++)
    {
      if (authenticateUserSecurityAnswer(userDsId, questions[i], answers[i]))
        correctAnswers++;
    }
    
    if (correctAnswers >= 2)
      return true;
    
    try
    {
      Thread.sleep(400);
    } 
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    return false;
  }
  
  /**
   * Rehashes the answer with the salt of the row for this exact question. Stored answers are
   * lower-cased, so 'BLUE' against one saved from 'Blue' fails the first compare and passes the
   * lower-cased one. No row gives false.
   */
  private boolean authenticateUserSecurityAnswer(String userDsId, String question, String answer)
    throws QueryException
  {
    Query query = new Query("ds_user_security_question");
    
    try
    {
      query.addCondition("user", userDsId);
      query.addCondition("question", question);
      query.query();

      if (query.next())
      {
        String digest = query.getValue("answer");
        String salt = query.getValue("salt");

        byte[] bDigest = StringUtil.base64ToByte(digest);
        byte[] bSalt = StringUtil.base64ToByte(salt);
        byte[] proposedDigest = getHash(ITERATIONS, answer, bSalt);
        if (Arrays.equals(proposedDigest, bDigest))
          return true;

        // Check lower-case version of answer
        proposedDigest = getHash(ITERATIONS, answer.toLowerCase(), bSalt);
        if (Arrays.equals(proposedDigest, bDigest))
          return true;
      }
      return false;
    }
    catch (DataServerException e)
    {
      throw new QueryException(e);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new QueryException(e);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new QueryException(e);
    }
    finally
    {
      query.close();
    }
  }
  
  /**
   * One Query serves every insert: user is set once, and each pass overwrites question, answer and
   * a fresh salt. Answers are lower-cased to suit the case-insensitive check.
   */
  private void insertUserSecurityQuestions(String userDsId, String[] questions, String[] answers)
    throws DataServerException, NoSuchAlgorithmException, UnsupportedEncodingException
  {
    Query insert = new Query("ds_user_security_question");
    insert.setValue("user", userDsId);
    
    for (int i = 0; i < questions.length; i++)
    {
      SaltAndDigest sad = new SaltAndDigest(answers[i].toLowerCase());
      insert.setValue("question", questions[i]);
      insert.setValue("answer", sad.sDigest);
      insert.setValue("salt", sad.sSalt);
      insert.insert();
    }
  }
}
