/*
 * Defines the admin-only "rediscover services" action and adds it only to device contexts that use
 * the IP driver.
 */
package com.renretec.linkserver.plugin.context.netmanagement.discovery;

import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.discovery.Lres;

public class ReDiscoverServicesActionDefinition extends ServerActionDefinition
{
  private static final String A_REDISCOVER = "rediscoverServices";

  public static void createActionDefinition(ServerContext aContext)
  {
    aContext.addActionDefinition(new ReDiscoverServicesActionDefinition());
  }

  /**
   * Returns without adding anything unless the context is a DefaultDeviceContext, has a driver,
   * and that driver's id matches the IP driver id exactly.
   */
  public static void createActionIfNeeded(ServerContext aContext)
  {
    if (!(aContext instanceof DefaultDeviceContext))
    {
      return;
    }

    DefaultDeviceContext deviceContext = (DefaultDeviceContext) aContext;
    if (deviceContext.getDriver() == null)
    {
      return;
    }

    String driverType = deviceContext.getDriver().getId();
    if (!driverType.equals("com.renretec.linkserver.plugin.device.ip"))
    {
      return;
    }

    createActionDefinition(aContext);
  }

  public ReDiscoverServicesActionDefinition()
  {
    // Binds the action name to ReDiscoverServicesAction, which runs when the action is invoked.
    super(A_REDISCOVER, ReDiscoverServicesAction.class);
    setDescription(Lres.get().getString(A_REDISCOVER));
    setPermissions(ServerPermissionChecker.getAdminPermissions());
  }

}
