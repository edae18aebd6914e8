/*
 * Declares a named source of user permissions that can return them either as a built Permissions
 * object or as the raw table.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.security.Permissions;

public interface PermissionsContext
{
  String getName();

  Permissions getUserPermissions();

  DataTable getPermissionsTable() throws ContextException;
}
