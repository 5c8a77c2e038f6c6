/*
 * Decides whether the current user may copy, read, write, delete, drill through or drill down into
 * one view, given the view's stored row. Each check reads columns from that row (tenant, name,
 * owner "user" and the role lists) and combines them with the current user's roles and identity
 * from DataServer. canCopy builds on canRead and canWrite, and canDelete builds on canWrite. The
 * ownership helpers treat a row with no owner as shared. Role-lookup failures surface as
 * QueryException in most public checks, but canDelete and isOwnedByCurrentUser pass
 * DataServerException straight through.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.StringUtil;
import ds.TableDescriptor;

public class ViewSecurity
   implements IConstants,IAppConstants
{
   /**
    * The view row that every check reads; it is set once by the constructor.
    */
   private IRow fViewRow;
   
   public ViewSecurity(IRow viewRow)
   {
      fViewRow = viewRow;
   }

   public boolean canCopy()
      throws QueryException
   {
      try
      {
         // A row with no tenant takes its own path: the two user-list views need tenant_admin, and
         // every other such view is copyable exactly when it is writable.
         if (fViewRow.getValue("ds_tenant") == null)
         {
            if (fViewRow.getValue("name").equals("as_users") ||
                fViewRow.getValue("name").equals("as_active_users"))
            {
               return (DataServer.userHasRole("tenant_admin"));
            }
            
            return (canWrite());
         }
         
         if (DataServer.isSystemAdmin())
         {
            // A system admin may copy tenant views from only one fixed tenant id; for any other
            // tenant the answer is false before any role is examined.
            if (!fViewRow.getValue("ds_tenant").equals("505085b4920e4e9baffcc1260db09f65"))
            {
               return (false);
            }
         }
         
         // Every remaining case needs the explorer role, so a tenant_admin without explorer is
         // refused before the tenant_admin shortcut below.
         if (!DataServer.userHasRole("explorer"))
         {
            return (false);
         }
         
         if (DataServer.userHasRole("tenant_admin"))
         {
            return (true);
         }
         
         if (!canRead())
         {
            return (false);
         }
         
         // Authors may copy whatever they can read; other readers must also be able to read every
         // source table of the view.
         if (isOwnedByCurrentUser()) // user is "author"
         {
            return (true);
         }
         
         return (userCanReadViewTables());
      }
      catch (DataServerException e)
      {
         throw new QueryException(e);
      }
   }
   
   private boolean userCanReadViewTables()
      throws QueryException,DataServerException
   {  
      // Builds the View from the row and returns false at the first table descriptor the user
      // cannot read; a view with no tables yields true.
      View thisView = (new ViewFactory()).getView(fViewRow);

      for (TableDescriptor td : thisView.getViewTableDescriptors())
      {
         if (!td.canRead())
         {
            return (false);
         }
      }

      return (true);
   }

   // tenant admins can read every view; others need ownership, sharing or publishing plus the view's read roles
   public boolean canRead()
      throws QueryException
   {
      String readRoles = fViewRow.getValue("read_roles");
      
      try
      {
         if (DataServer.userHasRole("tenant_admin"))
         {
            return (true);
         }
         
         // A view owned by someone else, not shared and not published, is refused before its read
         // roles are consulted.
         if (!isOwnedByCurrentUserOrSharedOrPublished())
         {
            return (false);
         }
         
         return (DataServer.userHasRole(readRoles));
      }
      catch (DataServerException e)
      {
         throw new QueryException(e);
      }
   }
   
   public boolean canWrite()
      throws QueryException
   {
      String readRoles = fViewRow.getValue("read_roles");
      String writeRoles = fViewRow.getValue("write_roles");

      // Unlike canRead, publishing grants no write access: only owned rows or rows with no owner
      // pass the first test.
      try
      {
         // non-owners of a view without write roles must be able to read all of its source tables
         if (!isOwnedByCurrentUserOrShared())
            return (false);
         if (!isOwnedByCurrentUser() && StringUtil.empty(writeRoles) && !userCanReadViewTables())
            return (false);
         // Both role lists go to userHasWriteRole, which decides from them, and the explorer role
         // is required as well.
         return (DataServer.userHasWriteRole(readRoles,writeRoles) && DataServer.userHasRole("explorer"));
      }
      catch (DataServerException e)
      {
         throw new QueryException(e);
      }
   }
   
   // system admins, or the same criteria as for editing:
   public boolean canDelete()
      throws DataServerException
   {
      return (DataServer.isSystemAdmin() || canWrite());
   }
   
   public boolean canDrillThrough()
      throws QueryException
   {
      String drillThroughRoles = fViewRow.getValue("drill_through_roles");
      
      try
      {
         // Drill-through needs only the view's drill-through roles or tenant_admin; ownership and
         // sharing are not checked.
         return (DataServer.userHasRole(drillThroughRoles) || DataServer.userHasRole("tenant_admin"));
      }
      catch (DataServerException e)
      {
         throw new QueryException(e);
      }
   }

   public boolean canDrillDown()
      throws QueryException
   {
      String drillDownRoles = fViewRow.getValue("drill_down_roles");
      
      try
      {
         // Same rule as drill-through, using the drill-down role list.
         return (DataServer.userHasRole(drillDownRoles) || DataServer.userHasRole("tenant_admin"));
      }
      catch (DataServerException e)
      {
         throw new QueryException(e);
      }
   }

   public boolean isOwnedByCurrentUser()
      throws DataServerException
   {
      String owner = fViewRow.getValue("user");
      
      // A row with no owner is never owned by the current user, even though the helpers below
      // count such a row as shared.
      return (owner != null && owner.equals(DataServer.getUserDsId()));
   }
   
   private boolean isOwnedByCurrentUserOrSharedOrPublished()
      throws DataServerException
   {
      String owner = fViewRow.getValue("user");
      
      // A null owner counts as shared; published status is consulted only when the owner is
      // someone else.
      return (owner == null ||
              owner.equals(DataServer.getUserDsId()) ||
              View.isPublished(fViewRow));
   }
   
   /**
    * Checks if a view belongs to the user or is shared.
    * Unlike isOwnedByCurrentUserOrSharedOrPublished,this method does not check if a view is published
    * 
    * @return true if a view belongs to the user or is shared
    * @throws DataServerException
    */
   private boolean isOwnedByCurrentUserOrShared()
      throws DataServerException
   {
      String owner = fViewRow.getValue("user");
      
      return (owner == null ||
              owner.equals(DataServer.getUserDsId()));
   }
}
