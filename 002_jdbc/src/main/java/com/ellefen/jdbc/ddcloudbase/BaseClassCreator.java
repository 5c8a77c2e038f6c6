/*
 * Declares the factory that the driver base layer uses to build its connections, statements,
 * proxies, row sets, metadata, exception sets and value objects, along with the jdbcx wrapper
 * objects around standard JDBC interfaces. BaseDriver reaches it through
 * DriverFactory.classCreator to create exception sets and database metadata. Some methods declare
 * SQLException and others declare none, so callers of the latter handle no checked failure.
 */
package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.jdbcx.ddcloudbase.PooledConnectionSource;
import com.ellefen.jdbcx.ddcloudbase.WrappedCallableStatement;
import com.ellefen.jdbcx.ddcloudbase.WrappedConnection;
import com.ellefen.jdbcx.ddcloudbase.WrappedDatabaseMetaData;
import com.ellefen.jdbcx.ddcloudbase.WrappedPooledConnection;
import com.ellefen.jdbcx.ddcloudbase.WrappedPreparedStatement;
import com.ellefen.jdbcx.ddcloudbase.WrappedResultSet;
import com.ellefen.jdbcx.ddcloudbase.WrappedStatement;
import com.ellefen.jdbcx.ddcloudbase.WrapperUtilities;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public interface 		BaseClassCreator 
{
	/**
	 * A revision keyword string. As an interface field it is implicitly static and final.
	 */
	static public final String footprint = "$Revision: #1 $";

	public BaseConnection				createConnection();
	public WrappedPooledConnection
		createWrappedPooledConnection(PooledConnectionSource source, BaseConnection conn)
			throws SQLException;
	/**
	 * BaseDriver.getMessages calls this once, passing the driver key, and caches the result.
	 */
	public BaseExceptions			   createExceptions(String url)
		throws SQLException;
	/**
	 * BaseDriver calls this on every connect to get an exception set built from the cached base
	 * messages and their UTF-8 setting.
	 */
	public BaseExceptions			   
	   createEncodedExceptions(BaseMessages messages, boolean utf8Encoding)
		throws SQLException;
	public WrappedStatement				   
	    createWrappedStatement(WrappedConnection connectionProps, Statement stmt);
	public WrappedConnection 				   
		createWrappedConnection(WrapperUtilities utils, BaseExceptions messages);
	/**
	 * BaseDriver.printDriverVersion calls this with a null ConnectionInternal, only to read the
	 * driver version.
	 */
	public BaseDatabaseMetaData
		createDatabaseMetaData(BaseConnection conn, ConnectionInternal connectionInternal)
			throws SQLException;
	public BaseStatement 			   
		createStatement(
			BaseConnection 	conn,
			String 					schema, 
			int 					i,
			int 					j) 
			throws SQLException;
	/**
	 * The proxy pairs a statement with its StatementOptions and declares no SQLException.
	 */
	public StatementProxy 				   
		createStatementProxy(
			BaseStatement 				stmt,
			StatementOptions  			props);
	public RowSetImpl 					   
		createRowSet(BaseConnection conn, int i, int j)
			throws SQLException;
	public ConnectionHandle 				   
		createConnectionHandle(Connection conn);
	/**
	 * The wrapper takes both its owning WrappedStatement and the wrapped connection's properties.
	 */
	public WrappedResultSet				   
	     createWrappedResultSet(WrappedStatement stmt, ResultSet sjResultSet, 
	     						 WrappedConnection connectionProps)
	     	throws SQLException;
	/**
	 * Same as createWrappedResultSet, but without an owning WrappedStatement.
	 */
	public WrappedResultSet 				   
	    wrapResultSet(ResultSet sjResultSet, WrappedConnection connectionProps)
	    	throws SQLException;
	public ParameterValues
		createParameterValues(ParameterDescriptor parameterDescriptor);
	/**
	 * isCallableSQL tells callable statements from plain prepared ones. The parameter row and name
	 * list are passed along with the SQL text.
	 */
	public BasePreparedStatement 					
		createPreparedStatement(BaseConnection conn,
		  String stmt,
		  int i,
		  int j,
		  boolean isCallableSQL, 
		  ResultRow params,
		  String[] paramNameList) 
			throws SQLException;
	/**
	 * Counterpart of createStatementProxy for prepared statements, also declaring no SQLException.
	 */
	public PreparedStatementProxy
		createPreparedStatementProxy(
			BasePreparedStatement 		stmt,
			StatementOptions  			props);
	public RowSetResultSet 						
		createRowSetResultSet(
			RowSetImpl 				rowSetImpl,
			ResultRow 		resultsRow,
			BaseResultSetMetaData 				rsetMetaData)
			throws SQLException;
	public WrappedCallableStatement
		createWrappedCallableStatement(
			WrappedConnection connectionProps,
			CallableStatement statement);
	public WrappedDatabaseMetaData
		createWrappedDatabaseMetaData(
			DatabaseMetaData metaData,
			WrappedConnection connectionProps);
	public WrapperUtilities
		createWrapperUtilities(BaseConnection conn);
	public WrappedPreparedStatement
		createWrappedPreparedStatement(
			WrappedConnection connectionProps,
			PreparedStatement statement);
	/**
	 * Builds a value from any Java object and is handed the exception set to use.
	 */
	public ObjectValue 
		createObjectValue(
			Object sourceObject,
			BaseExceptions messages)
	;
}
