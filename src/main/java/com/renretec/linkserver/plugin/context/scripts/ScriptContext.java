/*
 * Represents one stored Java script as a server context. Its childInfo variable holds the name,
 * description, source text and an autorun flag, and its execute function compiles and runs the
 * source. setupMyself registers the variable, function and actions, and start runs the script once
 * when autorun is set. The compiled class is cached in compiledScript and cleared whenever
 * setVchildInfo stores a new value, so the next run recompiles. Each execution checks engineer
 * rights, creates a fresh script instance, and wraps failures in a ScriptException or
 * ContextException.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.Log;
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
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ScriptContextConstants;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.extensions.script.ScriptCompiler;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;
import com.renretec.linkserver.user.UserContext;

import java.io.IOException;
import java.net.MalformedURLException;

public class ScriptContext extends EditableChildContext implements ScriptContextConstants
{
  /**
   * Cached compiled class; null means the next run recompiles it. Reads and writes happen under
   * the instance lock in run, and setVchildInfo clears the cache under that lock after storing.
   */
  private Class compiledScript;
  /**
   * Owning user; start runs autorun scripts with this user's caller controller, so the script is
   * checked against that user's rights.
   */
  private final UserContext userContext;
  
  /**
   * Registers two permission masks for this context type: one for a script path with the % user
   * placeholder, described as user resources, and one for any user's scripts, described as all
   * resources.
   */
  static
  {
    String type = ContextUtils.getTypeForClass(ScriptContext.class);

    Server.getMaskRepository().registerMask(type, ContextUtils.scriptContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.scriptContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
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

    // Clones the shared format so that un-hiding the text field changes only this context's
    // variable, not the static table the parent list also uses.
    TableFormat rf = ScriptsContext.VFT_CHILD_INFO.clone();
    rf.getField("text").setHidden(false);    
    VariableDefinition vd = this.addChildInfoVariable(rf, false, null, "ls_scripts_properties");
    
    // Writing these properties needs manager rights, and setVchildInfo also demands admin rights
    // when the source text changes.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    FunctionDefinition fd = new FunctionDefinition("execute", (TableFormat) null, null, Lsres.get().getString("scrExecuteScript"), "default");
    
    // Marked concurrent so several callers can execute at once; run serializes only the permission
    // check and the compile step, not the script body.
    fd.setConcurrent(true);
    fd.setPermissions(ServerPermissionChecker.getEngineerPermissions());
        
    this.addFunctionDefinition(fd);

    addConfigureAction(false);
    
    addDeleteAction();
    
    // Default action: it calls the execute function and shows the returned table in a dockable
    // result frame.
    CallFunctionAction execOp = new CallFunctionAction("execute", Lsres.get().getString("scrExecuteScript"), this, "execute");
    execOp.setPermissions(ServerPermissionChecker.getEngineerPermissions());
    execOp.setShowResult(true);
    execOp.setShowResultInDockableFrame(true);
    execOp.setResultDialogHeader(Lsres.get().getString("scrExecutionResult"));
    execOp.setDefault(true);

    addActionDefinition(execOp);
    
    // Opening the source editor needs admin rights, matching the rule setVchildInfo applies to
    // text changes.
    ServerActionDefinition editSourceOp = new ServerActionDefinition("editSource", EditScriptSourceAction.class);
    editSourceOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    editSourceOp.setDescription(Lsres.get().getString("scrEditSource"));

    addActionDefinition(editSourceOp);
    
    addReplicateAction(false, new String[] {getType()});

    setIconId("st_script");
    
    addHelpAction("ls_scripts");
  }

  @Override
  public void start()
  {
    super.start();

    try
    {
      // Autorun is read with the context manager's controller, while the run itself uses the
      // owning user's controller.
      boolean autorun = getVariable("childInfo", getContextManager().getCallerController()).rec().getBoolean("autorun");
      if (autorun)
      {
        // Script failures become a warning event and a log entry so that a bad script does not
        // abort start; only a failure reading the variable reaches the outer catch.
        try
        {
          run(userContext.getCallerController(), null);
        } catch (Exception ex)
        {
          EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("scrScriptExecutionFailed") + ex.getMessage());
          Log.SCRIPTS.warn(Lsres.get().getString("scrScriptExecutionFailed") + ex.getMessage(), ex);
        }
      }
    } catch (ContextException ex)
    {
      Log.SCRIPTS.error("Error starting script " + this.getPath(), ex);
    }
  }

  /**
   * Derives the class name passed to the compiler from this context's path.
   */
  private String getScriptClassName()
  {
    return ContextUtils.contextPathToContextName(getPath());
  }
  
  /**
   * Builds a skeleton Script class whose name is the literal %ScriptClassNamePattern% text. A null
   * body yields a method that just returns null.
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
      StringUtils.appendLine(sb, body);
    else
      StringUtils.appendLine(sb, "    return null;");
    
    StringUtils.appendLine(sb, "  }");
    StringUtils.appendLine(sb, "}");
    
    return sb.toString();
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // An empty incoming text is replaced with the skeleton in the value being stored, so the
    // stored record holds source code.
    String text = value.rec().getString("text");
    
    if (text.length() == 0)
    {
      value.rec().setValue("text", getDefaultScriptText(null));
    }

    // Reads the stored text so the check below can tell whether this write changes the source.
    String oldText = getVariable("childInfo", getContextManager().getCallerController()).rec().getString("text");

    boolean checking = caller.isPermissionCheckingEnabled();
    boolean admin = Server.getPermissionChecker().has(caller, ServerPermissionChecker.getAdminPermissions(), this);
    
    // Non-admins may still change the name, description or autorun as long as the text matches the
    // stored one, and with permission checking off anyone may edit.
    if (!admin && checking && !Util.equals(text, oldText))
    {
      throw new ContextException(Lsres.get().getString("scrScriptEditingNotAllowed"));
    }
    
    super.setVchildInfo(def, caller, request, value);
    
    // Clearing comes after the store, so the next run compiles the new text; if the superclass
    // throws, the old cached class stays.
    synchronized (this)
    {
      compiledScript = null;
    }
  }
    
  /**
   * Turns every failure from run, checked or not, into a ContextException for the function caller.
   */
  public DataTable callFexecute(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    try
    {
      return run(caller, parameters);
    }
    catch (Exception ex)
    {
      throw new ContextException(ex);
    }
  }

  /**
   * The permission check and lazy compile run under the instance lock, so concurrent calls compile
   * at most once per text change. The script body then runs outside the lock on a local copy of
   * the class.
   */
  private DataTable run(CallerController caller, DataTable parameters) throws IOException, ScriptException, IllegalAccessException, InstantiationException, ClassNotFoundException, MalformedURLException
  {
    try
    {
      Class scriptClass;
      synchronized (this)
      {
        boolean checking = caller.isPermissionCheckingEnabled();
        // Execution needs engineer rights on this context unless the caller has permission
        // checking disabled.
        boolean admin = Server.getPermissionChecker().has(caller, ServerPermissionChecker.getEngineerPermissions(), this);
        
        if (!admin && checking)
        {
          throw new ScriptException(Lsres.get().getString("scrScriptExecNotAllowed"));
        }
        
        if (compiledScript == null)
        {
          // Source is read with the context manager's controller, so once execution is allowed the
          // caller's read rights on childInfo are not checked again.
          DataRecord scriptRec = getVariable("childInfo", getContextManager().getCallerController()).rec();
          String text = scriptRec.getString("text");
          
          // Each compile uses a new compiler rooted at the server's home directory.
          ScriptCompiler compiler = new ScriptCompiler(Server.getRuntimeConfig().getHomeDirectory());
          compiledScript = compiler.compile(getScriptClassName(), text);
        }
        scriptClass = compiledScript;
      }
      
      return execute(scriptClass, caller, parameters);
    }
    catch (ContextException ex)
    {
      // A ContextException raised while reading the variable is rethrown as a ScriptException,
      // matching run's declared failures.
      throw new ScriptException(ex);
    }
  }

  private DataTable execute(Class scriptClass, CallerController caller, DataTable parameters) throws IllegalAccessException, InstantiationException, ScriptException, ClassNotFoundException, MalformedURLException
  {
    // Rejects a compiled class that does not implement Script before any instance is created.
    if (!Script.class.isAssignableFrom(scriptClass))
      throw new ScriptException(Lsres.get().getString("scrDoesntImplementScript"));

    // Each execution, autorun included, is announced as a notice event in the administration
    // context.
    EventHelper.fireInfoEvent("administration", EventLevel.NOTICE, Lsres.get().getString("scrExecutingScript") + toString() + " (" + getPath() + ")");
    
    // A new instance per call keeps script fields from carrying over between runs; newInstance
    // needs an accessible no-argument constructor.
    Script script = (Script) scriptClass.newInstance();
    ScriptExecutionEnvironment environment = new DefaultScriptExecutionEnvironment(caller, this);
    
    try
    {
      return script.execute(environment, parameters);
    }
    catch (Throwable ex)
    {
      throw new ScriptException(Lsres.get().getString("scrScriptException") + ex.getMessage(), ex);
    }
  }
  
  /**
   * Opens the stored source in a Java code editor and writes the edited text back into the
   * childInfo text field. If the editor returns null, the stored text is left unchanged.
   */
  public static class EditScriptSourceAction extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput params) throws ContextException
    {
      ScriptContext ctx = (ScriptContext) getDefiningContext();
      
      String code = ctx.getVariable("childInfo", getCallerController()).rec().getString("text");
      String newCode = getProcessor().editCode(ctx.getDescription(), code, "java");
      
      if (newCode == null)
        return null;

      ctx.setVariableField("childInfo", "text", newCode, getCallerController());
      
      return null;
    }
  }
}
