/*
 * Finds the nearest common table of a given name by walking up from the base context. At each
 * level it looks for a table child under that level's "common" child, returns the first match, and
 * returns null once it has gone past the top context.
 */
package com.renretec.linkserver.cdata;

import com.renretec.aggregate.common.context.Context;
import com.renretec.linkserver.Server;

public class CommonDataUtils
{
  public static Context findCommonTable(Context base, String variable)
  {
    Context commonTable = null;
    
    while (base != null)
    {
      Context cdata = base.getChild("common", Server.getCallerController());
      
      if (cdata != null)
      {
        Context table = cdata.getChild(variable, Server.getCallerController());
        
        if (table != null)
        {
          commonTable = table;
          break;
        }
      }
      
      base = base.getParent();
    }
    
    return commonTable;
  }
}
