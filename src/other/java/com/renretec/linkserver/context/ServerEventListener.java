/*
 * Abstract server-side context event listener whose caller controller is always the one returned
 * by LinkServer.getCallerController().
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.linkserver.LinkServer;

public abstract class ServerEventListener extends DefaultContextEventListener<CallerController<ServerCallerData>>
{
  @Override
  public CallerController<ServerCallerData> getCallerController()
  {
    return LinkServer.getCallerController();
  }
}
