/*
 * Checks the creation, deletion and execution of a script under the admin user's scripts
 * container. setUp registers a counting function on the debug context, and the generated
 * SCRIPT_TEXT calls that function. Each test creates the script through the container's "create"
 * function and removes it through "delete". The counter therefore proves the script body actually
 * ran, not just that execute returned. tearDown removes the function definition so the next setUp
 * can register it again.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestScript extends ServerTestCase
{
  private static final String SCRIPT_NAME = "testScript";
  
  private static final String FUNCTION_NAME = "testScriptFunction";
  
  public static final String SCRIPT_TEXT;
  /**
   * The statements are concatenated without line breaks and passed as a body to
   * ScriptContext.getDefaultScriptText, which produces the full script source.
   */
  static
  {
    String text = "";
    text = text + "CallerController cc = Server.getCallerController();";
    text = text + "ServerContextManager cm = Server.getContextManager();";
    text = text + "try";
    text = text + "{";
    text = text + "  ServerContext debugContext = (ServerContext) cm.get(Contexts.CTX_DEBUG, cc);";
    // FUNCTION_NAME is embedded as a quoted literal, so the script calls the same function that
    // setUp adds to the debug context.
    text = text + "  debugContext.callFunction(\"" + FUNCTION_NAME + "\", cc);";
    text = text + "}";
    text = text + "catch(ContextException ex)";
    text = text + "{";
    // A ContextException from the call is rethrown as a ScriptException, so a failed lookup or
    // call makes execute fail instead of returning the empty table.
    text = text + "  throw new ScriptException(\"Failed to call function: \"+ex.getMessage(),ex);";
    text = text + "}";
    text = text + "DataTable dt = new DataTable(TableFormat.EMPTY_FORMAT);";
    text = text + "return dt;";
    SCRIPT_TEXT = ScriptContext.getDefaultScriptText(text);
  }
  
  /**
   * Incremented only by the function implementation registered in setUp; testScriptExecution
   * expects exactly 1 after one execute.
   */
  private int scriptExecutionCounter = 0;
  private ServerContext scriptsContext;
  // to call the function on it
  private ServerContext debugContext;
  
  public TestScript() throws Exception
  {
    super(SetupType.FULL);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    scriptsContext = Server.getContextManager().get(ContextUtils.createName("users", "admin", "scripts"), getCallerController());
    
    debugContext = Server.getContextManager().get("debug", getCallerController());
    // add function
    FunctionDefinition testFunction =
        new FunctionDefinition(FUNCTION_NAME, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, "testScriptFunction");
    // The implementation only counts calls and returns null; the script ignores that value and
    // returns its own empty table.
    testFunction.setImplementation(new FunctionImplementation()
    {
      
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
          throws ContextException
      {
        scriptExecutionCounter++;
        return null;
      }
    });
    debugContext.addFunctionDefinition(testFunction);
  }
  
  protected void patchConfig(DefaultServerConfig config)
  {
    // disable web server
    config.setWebServerEnabled(false);
  }
  
  public void testCreationAndDelete() throws ContextException
  {
    // Expected location is users.admin.scripts.testScript, the same name setUp used plus the
    // script name.
    String supposedPath = ContextUtils.createName("users", "admin", "scripts", SCRIPT_NAME);
    ScriptContext scriptContext = createScript();
    assertNotNull(scriptContext);
    assertEquals(supposedPath, scriptContext.getPath());
    assertNotNull(scriptsContext.getChild(SCRIPT_NAME, getCallerController()));
    
    // now delete it
    deleteScript();
    
    // After "delete", a lookup of the former path is expected to return null.
    scriptContext = (ScriptContext) Server.getContextManager().get(supposedPath, getCallerController());
    assertNull(scriptContext);
    // Zero children holds only if no other scripts exist under admin when this test runs.
    assertEquals(0, scriptsContext.getChildren().size());
  }
  
  public void testScriptExecution() throws ContextException
  {
    try
    {
      ScriptContext scriptContext = createScript();
      DataTable result = scriptContext.callFunction("execute", getCallerController());
      // A count of 1 shows that the script reached the debug function exactly once during execute.
      assertEquals(1, scriptExecutionCounter);
      assertNotNull(result);
      assertEquals(TableFormat.EMPTY_FORMAT, result.getFormat());
    }
    finally
    {
      // Deleting in finally lets the next test create a script with the same name even after an
      // assertion fails.
      deleteScript();
    }
    
  }
  
  private ScriptContext createScript() throws ContextException
  {
    // One VFT_CHILD_INFO record supplies the name, description, autorun flag and text that
    // "create" reads; autorun is false, so only the explicit execute runs the body.
    DataTable params = new DataTable(ScriptsContext.VFT_CHILD_INFO);
    DataRecord record = params.addRecord();
    record.setValue("name", SCRIPT_NAME);
    record.setValue("description", SCRIPT_NAME);
    record.setValue("autorun", false);
    record.setValue("text", SCRIPT_TEXT);
    scriptsContext.callFunction("create", Server.getCallerController(), params);
    return (ScriptContext) scriptsContext.getChild(SCRIPT_NAME, getCallerController());
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // The function is removed while debugContext is still reachable, before the base tearDown
    // runs.
    debugContext.removeFunctionDefinition(FUNCTION_NAME);
    super.tearDown();
  }
  
  public void deleteScript() throws ContextException
  {
    scriptsContext.callFunction("delete", getCallerController(), SCRIPT_NAME);
  }
  
}
