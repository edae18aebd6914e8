/*
 * Base listener that always reports the server's own caller controller, so every subclass handles
 * events under that caller.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.linkserver.Server;

public abstract class ServerEventListener extends DefaultContextEventListener<CallerController<ServerCallerData>>
{
  @Override
  public CallerController<ServerCallerData> getCallerController()
  {
    return Server.getCallerController();
  }

}
