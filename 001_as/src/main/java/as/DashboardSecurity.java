/*
 * Decides what the current session user may do with one dashboard row. It combines the row's owner
 * ("user"), tenant, "published" flag and read and write role lists with role checks from
 * DataServer. A row with no owner counts as shared: canRead also admits published rows, while
 * canWrite and canCopy need the row to be owned by the caller or unowned. canCopy and canDelete
 * build on canRead and canWrite, and a DataServerException from a role lookup is rethrown as
 * QueryException.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.StringUtil;

//----------------------------------------------------------------------------------------------------------------------------
public class DashboardSecurity implements IConstants, IAppConstants
	{
	private IRow fDashboardRow;

	//--------------------------------------------------------------------------------------------------------------------------
	public DashboardSecurity( IRow dashboardRow)
		{
		fDashboardRow = dashboardRow;
		}
	
	//--------------------------------------------------------------------------------------------------------------------------
	public boolean canCopy() throws QueryException
		{
		try
			{
			// A row without a tenant is copyable exactly when it is writable; the role rules below
			// are skipped.
			if ( fDashboardRow.getValue( "ds_tenant") == null)
				{
				return canWrite();
				}
			// A system admin may copy only rows of this one fixed tenant id, the same id that
			// DatasourceauthProcessor.validateTenant refuses as a login tenant.
			if ( DataServer.isSystemAdmin() && ! fDashboardRow.getValue( "ds_tenant").equals( "505085b4920e4e9baffcc1260db09f65"))
				{
				return false;
				}
			// The explorer check comes before the tenant_admin shortcut, so a tenant admin without
			// the explorer role is still refused.
			if ( ! DataServer.userHasRole( "explorer"))
				{
				return false;
				}
			if ( DataServer.userHasRole( "tenant_admin"))
				{
				return true;
				}
			// Other users need read access, and the row must also be theirs or unowned; being
			// published is enough to read but not to copy.
			if ( ! canRead())
				{
				return false;
				}
			return isOwnedByCurrentUserOrShared();
			}
		catch ( DataServerException e)
			{
			throw new QueryException( e);
			}
		}
	
	//--------------------------------------------------------------------------------------------------------------------------
	public boolean canRead() throws QueryException
		{
		String readRoles = fDashboardRow.getValue( "read_roles");
		try
			{
			// tenant_admin bypasses both the owner test and read_roles.
			if ( DataServer.userHasRole( "tenant_admin"))
				{
				return true;
				}
			if ( ! isOwnedByCurrentUserOrSharedOrPublished())
				{
				return false;
				}
			// Passing the owner test is not enough: the user must also hold read_roles, so a
			// published row can still be unreadable.
			return DataServer.userHasRole( readRoles);
			}
		catch ( DataServerException e)
			{
			throw new QueryException( e);
			}
		}
	
	//--------------------------------------------------------------------------------------------------------------------------
	public boolean canWrite() throws QueryException
		{
		String readRoles = fDashboardRow.getValue( "read_roles");
		String writeRoles = fDashboardRow.getValue( "write_roles");
		try
			{
			// Published rows do not qualify for writing; after the owner test, both the read/write
			// role check and the explorer role must pass.
			if ( ! isOwnedByCurrentUserOrShared())
				{
				return false;
				}
			return DataServer.userHasWriteRole( readRoles, writeRoles) && DataServer.userHasRole( "explorer");
			}
		catch ( DataServerException e)
			{
			throw new QueryException( e);
			}
		}
	
	//--------------------------------------------------------------------------------------------------------------------------
	public boolean canDelete() throws DataServerException
		{
		// System admins may delete any row; everyone else needs canWrite.
		return DataServer.isSystemAdmin() || canWrite();
		}
	
	//--------------------------------------------------------------------------------------------------------------------------
	public boolean isOwnedByCurrentUser() throws DataServerException
		{
		String owner = fDashboardRow.getValue( "user");
		// Unlike the private helpers below, a row with no owner does not count as owned here.
		return owner != null && owner.equals( DataServer.getUserDsId());
		}
	
	//--------------------------------------------------------------------------------------------------------------------------
	private boolean isOwnedByCurrentUserOrSharedOrPublished() throws DataServerException
		{
		String owner = fDashboardRow.getValue( "user");
		// For example, a null owner gives true, and a row owned by someone else gives true only
		// when "published" is a true value.
		return owner == null || owner.equals( DataServer.getUserDsId()) ||
			   StringUtil.checkTrue( fDashboardRow.getValue( "published"));
		}
	
	//--------------------------------------------------------------------------------------------------------------------------
	private boolean isOwnedByCurrentUserOrShared() throws DataServerException
		{
		String owner = fDashboardRow.getValue( "user");
		return owner == null || owner.equals( DataServer.getUserDsId());
		}
	}
