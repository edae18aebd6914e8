/*
 * Singleton entry point for script contexts addressed by user name. It resolves each user's
 * scripts container and script paths through the context manager with the server's caller
 * controller. It creates and deletes scripts by calling that container's create and delete
 * functions.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.Server;

public class ScriptManager
{
  private static ScriptManager INSTANCE = new ScriptManager();

  private ScriptManager()
  {
  }

  public static ScriptManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String user, String script)
  {
    // True only when the context manager resolves the user's script path to a context.
    return Server.getContextManager().get(ContextUtils.scriptContextPath(user, script), Server.getCallerController()) != null;
  }

  public ScriptContext create(String username, String name, String description, String code) throws ContextException
  {
    ScriptsContext scriptsContext = getScriptsContext(username);
    
    // The create function can only be called on an existing container, so a missing one fails here
    // with its path in the message.
    if (scriptsContext == null)
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.scriptsContextPath(username));
    
    scriptsContext.callFunction("create", Server.getCallerController(), new Object[] {name, description, code});
    // Looks the new child up by name once create returns; the cast relies on
    // ScriptsContext.buildChild always producing ScriptContext children.
    return (ScriptContext) scriptsContext.getChild(name, Server.getCallerController());
  }
    
  public void delete(String username, String script) throws ContextException
  {
    ScriptsContext con = getScriptsContext(username);
    con.callFunction("delete", Server.getCallerController(), new Object[] {script});
  }

  public ScriptsContext getScriptsContext(String username)
  {
    return (ScriptsContext) Server.getContextManager().get(ContextUtils.scriptsContextPath(username), Server.getCallerController());
  }
}
