/*
 * Base type for the parameter writers; each one is a ColumnDescriptor that puts one DataValue on a
 * message.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ColumnDescriptor;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.sql.SQLException;

abstract class ValueWriter extends ColumnDescriptor
{
	final DDCloudImplConnection connection;
	boolean lastNull;

	ValueWriter(DDCloudImplConnection connection)
	{
		this.connection = connection;
		// Starting at true makes each new writer send its first non-null value in full.
		this.lastNull = true;
	}
	
	abstract void writeValue(
		DataValue cd,
		com.ellefen.cloud.message.MessageWriter outputStream,
		CloudExecutor cloudStatement
		)
		throws SQLException;
}
