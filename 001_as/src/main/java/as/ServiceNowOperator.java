/*
 * Defines named Operator constants for ServiceNow-specific conditions such as upstream, downstream
 * and service membership, each built from its label text; the class adds no behavior beyond the
 * Operator constructor.
 */
package as;

import ds.Operator;

public class ServiceNowOperator extends Operator
{
	public static final Operator IS_DOWNSTREAM_FROM = new Operator("IS DOWNSTREAM FROM");
	public static final Operator IS_UPSTREAM_FROM = new Operator("IS UPSTREAM FROM");
	public static final Operator BELONGS_TO_SERVICE = new Operator("BELONGS TO SERVICE");
	public static final Operator BELONGS_TO_SERVICES = new Operator("BELONGS TO SERVICES");
	public static final Operator BELONGS_TO = new Operator("BELONGS TO");
	public static final Operator BELONGS_TO_ANY_BUSINESS_SERVICE = new Operator("BELONGS TO ANY BUSINESS SERVICE");
	public static final Operator NOT_BELONGS_TO = new Operator("NOT BELONGS TO");
	
	public ServiceNowOperator(String operator) {
		super(operator);
	}

}
