/*
 * Loads a user's permissions from stored property data, addressed by the user's context path and
 * the permissions property. getPermissionsTable fetches the raw table and turns DAO failures into
 * ContextException. getUserPermissions builds the Permissions object from that table through
 * UserUtils.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.user.UserUtils;

// Reads user permissions directly from the property DAO
public class PreliminaryPermissionsContext implements PermissionsContext
{
  private String name;
  private ServerContextManager contextManager;

  // ////////////////////////////////////////////////////////
  // Constructors
  // ////////////////////////////////////////////////////////

  public PreliminaryPermissionsContext(ServerContextManager contextManager, String name)
  {
    this.contextManager = contextManager;
    this.name = name;
  }

  // ////////////////////////////////////////////////////////
  // Public operations
  // ////////////////////////////////////////////////////////

  public String getName()
  {
    return name;
  }

  /**
   * Wraps ContextException in ContextRuntimeException because this interface method declares no
   * checked exception. A missing table therefore reaches the caller as a runtime error that keeps
   * the original message.
   */
  public Permissions getUserPermissions()
  {
    try
    {
      DataTable permissions = getPermissionsTable();

      return UserUtils.buildPermissionsFromTable(permissions);
    }
    catch (ContextException ex)
    {
      throw new ContextRuntimeException(ex.getMessage(), ex);
    }
  }

  public DataTable getPermissionsTable() throws ContextException
  {
    try
    {
        // The property is addressed by the user context path built from name, together with the
        // property name permissions.
        DataTable permissionsTable = contextManager.getDaoFactory().getPropertyDao().getDataTable(new EntityReference(ContextUtils.userContextPath(name), "permissions"));

        // A null table is reported with the invalid-inherit-user message, so callers never receive
        // null.
        if (permissionsTable == null)
        {
          throw new ContextException(Lsres.get().getString("userInvalidInheritUser"));
        }

        return permissionsTable;
    }
    catch (DaoException ex)
    {
      throw new ContextException(ex);
    }
  }
  
}
