/*
 * Offers server-wide helpers to check for, create, delete and look up user scripts. Each looks up
 * contexts by names built from a username and script name, and each makes its calls with the
 * server's caller controller. Creation and deletion go through the functions of the user's scripts
 * container rather than building contexts directly.
 */
package com.renretec.linkserver.script;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.Server;

public class ScriptManager
{
  /**
   * Created eagerly and reached only through get, since the constructor is private.
   */
  private static ScriptManager INSTANCE = new ScriptManager();
  
  private ScriptManager()
  {
  }
  
  public static ScriptManager get()
  {
    return INSTANCE;
  }
  
  /**
   * True when a context exists under the script context name built from the user and script names.
   */
  public boolean exists(String user, String script)
  {
    if(Server.getContextManager().get(ContextUtils.scriptContextName(user, script),Server.getCallerController())!=null)
    {
      return true;
    }
    return false;
  }
  
  public ScriptContext create(String username, String name, String description, String code) throws ContextException
  {
    // Returns null when the user has no scripts container, and that case is reported as an
    // unavailable context.
    ScriptsContext scriptsContext = getScriptsContext(username);
    
    if (scriptsContext == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.scriptsContextName(username));
    }
    
    // The container's create function builds the child. The new script is then looked up by its
    // name and returned.
    scriptsContext.callFunction("create", Server.getCallerController(), new Object[] { name, description, code });
    
    return (ScriptContext) scriptsContext.getChild(name, Server.getCallerController());
  }
  
  public void delete(String username, String script) throws ContextException
  {
    ScriptsContext con = getScriptsContext(username);
    con.callFunction("delete", Server.getCallerController(), new Object[] { script });
  }
  
  public ScriptsContext getScriptsContext(String username)
  {
    return (ScriptsContext) Server.getContextManager().
        get(ContextUtils.scriptsContextName(username), Server.getCallerController());
  }
}
