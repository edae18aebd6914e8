/*
 * Represents one user script as a child context. Its child-info variable holds a name, a
 * description, Java source and an autorun flag, and the context offers an execute function plus
 * actions to run the script and edit its source. Running checks engineer permission and compiles
 * the source on first use, with the placeholder class name replaced by a name derived from the
 * context path. The compiled class is cached, and each run calls a fresh instance with an
 * environment that carries the caller and this context. Saving new child info clears the cache so
 * the next run recompiles, and on start a script with autorun set runs once as its owning user.
 */
package com.renretec.linkserver.script;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.extensions.script.ScriptCompiler;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.user.UserContext;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.log4j.Logger;

public class ScriptContext extends EditableChildContext
{
  /**
   * F_EXECUTE names the function, and A_EXECUTE names the action that calls it. Both share the
   * value "execute".
   */
  public static final String F_EXECUTE = "execute";
  
  public static final String A_EDIT_SOURCE = "editSource", A_EXECUTE = "execute";
  
  private static final String RESULT_FIELD_NAME = "result";
  
  /**
   * Cached compiled class. Null means the next run must compile the current source, and
   * setVchildInfo resets it to null.
   */
  private Class compiledScript;
  /**
   * The owning user, whose caller controller is used for autorun in start.
   */
  private final UserContext userContext;
  
  /**
   * Opens the script source in the client's text editor in Java mode. A null result means the edit
   * was not completed, so the source is left as it was. Any other result is written back into the
   * text field.
   */
  public static class EditScriptSourceAction extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput params) throws ContextException
    {
      ScriptContext ctx = (ScriptContext) getDefiningContext();
      
      String code = ctx.getVariable("childInfo", getCallerController()).rec().getString(ScriptsContext.VF_CHILD_INFO_TEXT);
      
      String newCode = getProcessor().editText(ctx.getDescription(), code, "java");
      
      if (newCode == null)
        return null;
      
      ctx.setVariableField("childInfo", ScriptsContext.VF_CHILD_INFO_TEXT, newCode, getCallerController());
      
      return null;
    }
  }

  public ScriptContext(UserContext userContext, String name) throws ContextException
  {
    super(name, true);
    this.userContext = userContext;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // Unhides the text field on a clone of the shared child-info format, so only this variable
    // shows the source.
    TableFormat rf = ScriptsContext.VFT_CHILD_INFO.clone();
    rf.getField(ScriptsContext.VF_CHILD_INFO_TEXT).setHidden(false);
    VariableDefinition vd = addChildInfoVariable(rf, false, null, "ls_scripts_properties");
    // Changing a script needs manager permissions, while running it (below) needs engineer
    // permissions.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    
    FunctionDefinition fd = new FunctionDefinition(F_EXECUTE, null, null, Lsres.get().getString("scrExecuteScript"), "default");
    fd.setPermissions(ServerPermissionChecker.getEngineerPermissions());
    addFunctionDefinition(fd);
    
    addConfigureAction(false);
    addDeleteAction();
    
    CallFunctionAction execOp =
        new CallFunctionAction(A_EXECUTE,
            Lsres.get().getString("scrExecuteScript"), this, F_EXECUTE);
    execOp.setPermissions(ServerPermissionChecker.getEngineerPermissions());
    execOp.setShowResult(true);
    execOp.setShowResultInDockableFrame(true);
    execOp.setResultDialogHeader(Lsres.get().getString("scrExecutionResult"));
    // Makes running the script the default action, with its result shown in a dockable frame.
    execOp.setDefault(true);
    
    addActionDefinition(execOp);
    
    ServerActionDefinition editSourceOp = new ServerActionDefinition(A_EDIT_SOURCE, EditScriptSourceAction.class);
    editSourceOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    editSourceOp.setDescription(Lsres.get().getString("scrEditSource"));
    addActionDefinition(editSourceOp);
    
    addReplicateAction(false, getType());
    
    setIconId("st_script");
    
    addHelpAction("ls_conref_script");
  }
  
  @Override
  public void start()
  {
    super.start();
    
    try
    {
      // The autorun flag is read with the context manager's caller. The script itself then runs
      // with the owning user's caller.
      boolean autorun = getVariable("childInfo", getContextManager().getCallerController()).rec().getBoolean(
          ScriptsContext.VF_CHILD_INFO_AUTORUN);
      
      if (autorun)
      {
        try
        {
          // Called with no parameters, so the script receives a null parameters table.
          run(userContext.getCallerController());
        } catch (Exception ex)
        {
          EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("scrScriptExecutionFailed") + ex.getMessage());
          Logger.getLogger("ag.scripts").warn(Lsres.get().getString("scrScriptExecutionFailed") + ex.getMessage(), ex);
        }
      }
    } catch (ContextException ex)
    {
      Logger.getLogger("ag.scripts").error("Error starting script " + getPath(), ex);
    }
  }
  
  /**
   * Class name for the compiled script, derived from this context's path so each script gets its
   * own name.
   */
  private String getScriptClassName()
  {
    return ContextUtils.contextPathToContextName(getPath());
  }
  
  /**
   * Builds a Java source template whose class implements Script and declares an execute method.
   * The marker %ScriptClassNamePattern% stands in for the class name and is replaced in run. A
   * null body gives a method that just returns null; otherwise the body text is inserted as given.
   */
  public static String getDefaultScriptText(String body)
  {
    StringBuilder sb = new StringBuilder();
    
    StringUtils.appendLine(sb, "import com.renretec.aggregate.common.context.*;");
    StringUtils.appendLine(sb, "import com.renretec.aggregate.common.datatable.*;");
    StringUtils.appendLine(sb, "import com.renretec.aggregate.common.script.*;");
    StringUtils.appendLine(sb, "import com.renretec.aggregate.common.server.*;");
    
    StringUtils.appendLine(sb, "");
    
    StringUtils.appendLine(sb, "import com.renretec.linkserver.*;");
    StringUtils.appendLine(sb, "import com.renretec.linkserver.context.*;");
    StringUtils.appendLine(sb, "import com.renretec.linkserver.script.*;");
    
    StringUtils.appendLine(sb, "");
    
    StringUtils.appendLine(sb, "public class %ScriptClassNamePattern% implements Script");
    StringUtils.appendLine(sb, "{");
    StringUtils.appendLine(sb, "  public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException");
    StringUtils.appendLine(sb, "  {");
    
    if (body != null)
    {
      StringUtils.appendLine(sb, body);
    } else
    {
      StringUtils.appendLine(sb, "    return null;");
    }
    
    StringUtils.appendLine(sb, "  }");
    StringUtils.appendLine(sb, "}");
    
    return sb.toString();
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // Drops the cached class so the next run compiles the source being saved.
    compiledScript = null;
    
    String text = value.rec().getString(ScriptsContext.VF_CHILD_INFO_TEXT);
    
    // Empty source is replaced by the default template before it is stored.
    if (text.length() == 0)
    {
      value.rec().setValue(ScriptsContext.VF_CHILD_INFO_TEXT, getDefaultScriptText(null));
    }
    
    super.setVchildInfo(def, caller, request, value);
  }
  
  /**
   * Runs the script with the call's parameters table. A DataTable result is returned as is. Any
   * other result is wrapped in a one-row table with a result field and a type field, and any
   * failure is rethrown as a ContextException.
   */
  public DataTable callFexecute(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    try
    {
      Object result = run(caller, parameters);
      
      if (result instanceof DataTable)
      {
        return (DataTable) result;
      }
      
      // Example: a result of 5 is an Integer. If FieldFormat can build a field for that class, the
      // row holds the value 5 and the type "Integer"; otherwise it holds the text "5".
      TableFormat rf = new TableFormat(1, 1);
      
      FieldFormat resultField = FieldFormat.create(RESULT_FIELD_NAME, 'S');
      Object resultFieldValue = result != null ? result.toString() : null;
      
      // A null result gets a nullable string field, and both its value and its type are null.
      if (result == null)
      {
        resultField.setNullable(true);
        
      } else
      {
        try
        {
          resultField = FieldFormat.create(RESULT_FIELD_NAME, result.getClass());
          resultFieldValue = result;
          
        } catch (Exception e)
        {
          // Unsupported result type: keep its string form
        }
      }
      
      resultField.setDescription(Lsres.get().getString("conRetVal"));
      rf.addField(resultField);
      
      rf.addField(FieldFormat.create("<type><S><F=N><D=" + Cres.get().getString("type") + ">"));
      
      return new DataRecord(rf).addValue(resultFieldValue).addString(result != null ? result.getClass().getSimpleName() : null).wrap();
    }
    catch (Exception ex)
    {
      throw new ContextException(ex);
    }
  }
  
  private Object run(CallerController caller, Object... parameters) throws IOException, ScriptException, IllegalAccessException, InstantiationException,
      ClassNotFoundException, MalformedURLException
  {
    try
    {
      // Execution is refused only when permission checking is on and the caller lacks engineer
      // permissions on this context.
      boolean checking = caller.isPermissionCheckingEnabled();
      boolean admin = Server.getPermissionChecker().have(caller.getPerms(), ServerPermissionChecker.getEngineerPermissions(), this);
      
      if (!admin && checking)
      {
        throw new ScriptException(Lsres.get().getString("scrScriptExecNotAllowed"));
      }
      
      if (compiledScript == null)
      {
        // The source is read with the context manager's caller, not the script caller, so reading
        // it does not depend on the caller's rights.
        DataRecord scriptRec = getVariable("childInfo", getContextManager().getCallerController()).rec();
        
        String text = scriptRec.getString(ScriptsContext.VF_CHILD_INFO_TEXT);
        
        String className = getScriptClassName();
        
        // Puts the path-derived class name in place of the template marker before compiling.
        text = text.replace("%ScriptClassNamePattern%", className);
        
        // The compiler is rooted in the server's home directory.
        ScriptCompiler compiler = new ScriptCompiler(Server.getRuntimeConfig().getHomeDirectory());
        compiledScript = compiler.compile(getScriptClassName(), text);
      }
      
      return execute(compiledScript, caller, parameters);
    }
    catch (ContextException ex)
    {
      // ContextExceptions from permission or variable access reach the caller as ScriptExceptions.
      throw new ScriptException(ex);
    }
  }
  
  private Object execute(Class scriptClass, CallerController caller, Object... parameters)
      throws IllegalAccessException, InstantiationException, ScriptException, ClassNotFoundException, MalformedURLException
  {
    // Rejects compiled classes that do not implement Script before any instance is made.
    if (!Script.class.isAssignableFrom(scriptClass))
    {
      throw new ScriptException(Lsres.get().getString("scrDoesntImplementScript"));
    }
    
    EventHelper.fireInfoEvent("administration", EventLevel.INFO, Lsres.get().getString("scrExecutingScript") + toString() + " (" + getPath() + ")");
    
    // A new instance is created on every run, so fields set by one run are not seen by the next.
    Script script = (Script) scriptClass.newInstance();
    ScriptExecutionEnvironment environment = new DefaultScriptExecutionEnvironment(caller, this);
    
    try
    {
      // Only the first extra parameter is used, cast to DataTable. With no parameters the script
      // gets null.
      return script.execute(environment, parameters.length > 0 ? (DataTable) parameters[0] : null);
    } catch (Throwable ex)
    {
      throw new ScriptException(Lsres.get().getString("scrScriptException") + ex.getMessage(), ex);
    }
  }
}
