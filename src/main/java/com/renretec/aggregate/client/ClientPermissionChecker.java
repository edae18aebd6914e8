/*
 * Registers the client's three permission levels (none, manager and admin) on top of the default
 * checker. Each level gets a bit mask, a name and a localized description from the shared resource
 * bundle.
 */
package com.renretec.aggregate.client;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.PermissionType;
import com.renretec.aggregate.common.security.Permissions;

public class ClientPermissionChecker extends DefaultPermissionChecker
{
  public static final String MANAGER_PERM = "manager";
  public static final String ADMIN_PERM = "admin";

  /**
   * Ready-made Permissions built from the same level names as the table registered in the
   * constructor.
   */
  public static final Permissions ADMIN = new Permissions(ADMIN_PERM);
  public static final Permissions MANAGER = new Permissions(MANAGER_PERM);

  public ClientPermissionChecker()
  {
    super();

    // Masks are written in binary: none is 0, manager 1 and admin 3, so admin's mask contains
    // manager's bit as well as its own.
    PermissionType noPerms = new PermissionType(Integer.parseInt("00000000", 2), "", Cres.get().getString("secNoPerms"));
    PermissionType managerPerms = new PermissionType(Integer.parseInt("00000001", 2), MANAGER_PERM, Cres.get().getString("secManagerPerms"));
    PermissionType adminPerms = new PermissionType(Integer.parseInt("00000011", 2), ADMIN_PERM, Cres.get().getString("secAdminPerms"));

    setPermissions(new PermissionType[]{noPerms, managerPerms, adminPerms});
  }
}
