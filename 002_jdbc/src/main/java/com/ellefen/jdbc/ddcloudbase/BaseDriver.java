/*
 * Implements java.sql.Driver for the driver key that DriverFactory links to the concrete subclass.
 * connect parses the URL into DriverProperties and merges the caller's properties. It then lets
 * the connection's configurator apply them, fills defaults, validates, and opens the connection
 * with a new logger. When SpyAttributes is set, the connection is wrapped for spy logging.
 * acceptsURL and getPropertyInfo use the same URL parser without a property set, and subclasses
 * call register and printDriverVersion.
 */
package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.DefaultLogTarget;
import com.ellefen.ddcloudutil.DriverLogger;
import com.ellefen.jdbcspyddcloud.SpyClassUtility;
import com.ellefen.jdbcspyddcloud.SpyLoggerForDriver;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;

public abstract class BaseDriver implements java.sql.Driver
{
	private static String footprint = "$Revision: #1 $";

	/**
	 * Builds a connection and metadata object only to print message 6016 with the driver version.
	 * Any failure prints just the exception message to standard error.
	 */
	protected static void printDriverVersion(BaseDriver me)
	{
		try
		{
			String cloudurl = DriverFactory.getDriverKey(me);
			BaseMessages messages = new BaseMessages(cloudurl);
			BaseConnection wc = DriverFactory.createConnection(cloudurl);
			System.out.println(messages.getMessage(6016, 
								new String[]{DriverFactory.classCreator.createDatabaseMetaData(wc, null).getDriverVersion()}, false));
			
			System.out.flush();
		}
		catch(Exception ex)
		{
			System.err.println(ex.getMessage());
		}
	}
	
	/**
	 * Registration failures are ignored, so nothing here shows that a driver failed to register.
	 */
	protected static void register(BaseDriver d)
	{
		try 
		{
	        java.sql.DriverManager.registerDriver(d);
		}
		catch (Exception e)
		{
		}
	}
	
    /**
     * Determines if a driver can open a connection for a given URL
     *
     * @param url
     * @return true if this driver can connect to the given URL
     */
    public final boolean acceptsURL(String url) throws SQLException 
    {
		// Parsing with null only tests whether the URL matches; no properties are filled.
		String cloudurl = DriverFactory.getDriverKey(this);
		return DriverFactory.getUrlParser(cloudurl).parseURL(cloudurl, url, null);
	}
	
    //-----------------------------------------------------------------------
    // Opens a connection for the given URL.
    //
    // @param url JDBC URL
    // @param properties A list of key-value pairs
    // @return the connection, or null if this driver does not accept the URL
    // @exception SQLException for a badly formed URL, or a database access
    // failure
    //-----------------------------------------------------------------------
    public final java.sql.Connection connect(String url, java.util.Properties properties)
    	throws java.sql.SQLException
    {
    	String cloudurl = DriverFactory.getDriverKey(this);
    	BaseConnection wc = DriverFactory.createConnection(cloudurl);
    	DriverProperties cp = new DriverProperties(wc.propertyTemplate);
    	Connection cc = null;
    	String spyAttributes = null;
    	
    	BaseExceptions messages = getMessages();
    	
    	// The login timeout is put in before parsing, so it is present even when neither the URL
    	// nor the caller sets it.
    	cp.putValue("loginTimeout", 
        		String.valueOf(
        			java.sql.DriverManager.getLoginTimeout()));

    	BaseURLParser urlParser = DriverFactory.getUrlParser(cloudurl);
    	if(urlParser.parseURL(cloudurl, url, cp))
    	{
    		spyAttributes = cp.getValue("SpyAttributes");
    		String propSpyAttributes = null;
            
            if(properties != null)
            {
                Enumeration e = properties.propertyNames();

                while (e.hasMoreElements())
                {
                    String name = (String)e.nextElement();

                    // The name is matched without regard to case after trimming. If several names
                    // match, the last one enumerated wins.
                    if(name.trim().equalsIgnoreCase("SPYATTRIBUTES"))	 
                    	propSpyAttributes = properties.getProperty(name);
                }
            }
            
            // A caller-supplied value overrides the URL's value. The URL entry is removed from cp
            // before the caller's properties are merged in.
            if(spyAttributes==null)
            	spyAttributes = propSpyAttributes;
            else
            {
            	cp.remove("SpyAttributes");
            	
            	if(propSpyAttributes!=null)
            		spyAttributes = propSpyAttributes;
            }
            
            // Copy in the properties of properties
    		if(properties != null)
    			cp.addAll(properties);
	    	// Returns the value unchanged unless a subclass overrides processConnectionString.
	    	spyAttributes = processConnectionString(spyAttributes, cp);
    		
    		// Order matters: the configurator sees the merged properties, then defaults come from
    		// the connection's property set, and validation runs before open.
    		wc.configurator.configure(cp, wc, messages);
    		
			ConnectionPropertySet connectionProps = wc.getConnectionProperties();
			cp.applyDefaults(connectionProps);

			try 
			{
				cp.validate(connectionProps, messages);

				DriverLogger Logger = createLogger(cp);
    		
			  	wc.open(
					cp, 
					messages, 
					Logger);
			}	
			catch(SQLException sqe)
			{
				throw sqe;
			}
    	}
    	else
    	{
    		// A second parse without properties separates a URL this driver owns but cannot fully
    		// parse, which fails with error 6030, from a foreign URL, which makes connect return
    		// null as java.sql.Driver expects.
    		if(urlParser.parseURL(cloudurl, url, null))
    			throw  messages.create(6030);
    		else
    			wc = null;
    	}

    	// Check for use of SpyAttributes for JDBCSpy
    	if(spyAttributes != null)
    	{
    		try
    		{
    			// The final spy value is recorded in cp under the upper-case key.
    			cp.putValue("SPYATTRIBUTES", spyAttributes);
    		
    			// Now strip off leading and trailing parentheses and such.
    			if(spyAttributes.charAt(0)=='(')
    				spyAttributes = spyAttributes.substring(1);
    			// Example: (a=b) becomes a=b. An empty value makes charAt throw, and the catch
    			// below then returns the plain connection.
    			if(spyAttributes.charAt(spyAttributes.length()-1)==')')
    				spyAttributes = spyAttributes.substring(0, spyAttributes.length()-1);
    	    	
    			SpyLoggerForDriver spyLogger = new SpyLoggerForDriver();
    			spyLogger.setOptions(BaseConnection.parseAttributes(spyAttributes));
        		cc = SpyClassUtility.wrapConnection(wc, spyLogger);
    		}
    		catch(Exception e)
    		{
    			// Any failure while wrapping falls back to the unwrapped connection.
    			cc = wc;
    		}
    	}
    	else
    	{
    		cc = wc;
    	}

        return cc;
    }

	public final int getMajorVersion()
	{ 
		// Looked up by property name for this driver through BaseDatabaseMetaData.
		return BaseDatabaseMetaData.getVersionNumber("driverMajorVersion", this);
	}

	public final int getMinorVersion() 
	{
		return BaseDatabaseMetaData.getVersionNumber("driverMinorVersion", this);
	}
	
    //----------------------------------------------------------------------
    // gets information about possible properties for a driver based
    // on a URL and connection properties
    //
    // @param url the URL of the database
    // @param info a proposed list of properties
    //----------------------------------------------------------------------
	public final java.sql.DriverPropertyInfo[] getPropertyInfo(
			String url, 
			java.util.Properties info) throws SQLException
	{
		DriverPropertyInfo [] dpi = null;

		String cloudurl = DriverFactory.getDriverKey(this);
		
		if(DriverFactory.getUrlParser(cloudurl).parseURL(cloudurl, url, null))
		{
			// Property info comes only for an accepted URL; otherwise the result is null.
			dpi = DriverFactory.getTemplateConnection(this).getConnectionProperties().getDriverPropertyInfo();
		}
		
		return dpi;
	}

    //----------------------------------------------------------------------
    // returns true if this Driver is JDBC compliant
    //----------------------------------------------------------------------
    public final boolean jdbcCompliant() 
    {
    	return true;
    }

    public  static 
	    	DriverLogger createLogger(DriverProperties cp)
	{
		DriverLogger Logger = new DriverLogger();
		DefaultLogTarget ljl = null;
		
		try
		{
			String lv = cp.getValue("debug_to_standard_out");
			
			if(lv!=null && lv.equalsIgnoreCase("true"))
			{
				ljl = new DefaultLogTarget();
			}
			else
				ljl = new DefaultLogTarget();
			
			// Any exception here is ignored, leaving a logger with no target.
			Logger.addTarget(ljl);
		}
		catch(Exception ex)
		{
		}
		
		return Logger;
	}
		
	/**
	 * Base exception set, filled lazily by getMessages and then reused.
	 */
	public BaseExceptions messages;
	
	/**
	 * Synchronized so concurrent connects load the messages only once. Each call still returns a
	 * new encoded exception set built from the cached messages.
	 */
	private synchronized BaseExceptions getMessages()
		throws SQLException
	{	
		// Load the driver's messages once
		if(messages == null)
		{
			try
			{
				messages = DriverFactory.classCreator.createExceptions(DriverFactory.getDriverKey(this));
			}
			catch(SQLException sqe)
			{
				throw sqe;
			}
		}

		try
		{
			return
				 DriverFactory.classCreator.createEncodedExceptions(
					messages.getBaseMessages(),
					messages.isUtf8Encoding());
		}
		catch(SQLException sqe)
		{
			throw sqe;
		}
	}

	/**
	 * Hook that returns the spy attributes unchanged; cp is passed so a subclass can adjust
	 * either.
	 */
	protected String processConnectionString(String spyAttributes, DriverProperties cp) {
		return spyAttributes;
	}
}
