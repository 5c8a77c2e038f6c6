/*
 * Base for tasks processed with both a job row and an event row.
 */
package ds;

public abstract class EventTask extends Task
{
	public abstract void process(IRow job, IRow event) throws QueryException;
}
