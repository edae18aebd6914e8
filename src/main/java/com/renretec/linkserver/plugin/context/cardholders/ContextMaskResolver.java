/*
 * Binds a caller to context mask lookups, so CardholdersHelper can resolve masks into
 * CardholderContext instances through the server context manager.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.Server;

import java.util.List;

public class ContextMaskResolver {
  private CallerController caller;
  
  public ContextMaskResolver(CallerController caller) {
    this.caller = caller;
  }
  
  public List<Context> resolveMask(String contextMask) {
    List<Context> cons = ContextUtils.findChildren(  contextMask, getContextClass(), Server.getContextManager(), 
                                                     caller, true);
    
    return cons;
  }
  
  /**
   * resolveMask passes this class to findChildren, so a subclass overriding it changes which
   * contexts are returned.
   */
  public Class getContextClass() {
    return CardholderContext.class;
  }
}
