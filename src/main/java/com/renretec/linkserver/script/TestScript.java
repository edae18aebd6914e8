/*
 * Server integration test for script contexts. setUp looks up the admin scripts context and the
 * debug context, then registers on the debug context a function that only increments
 * scriptExecutionCounter. Each test creates a script through the scripts context's create function
 * and removes it through delete. The script body calls the registered function and returns an
 * empty-format table, so one execute call should leave the counter at 1 and return that table.
 * tearDown unregisters the function.
 */
package com.renretec.linkserver.script;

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
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestScript extends ServerTestCase {
    private static final String SCRIPT_NAME = "testScript";

    /**
     * Built once in the static block: the body statements are joined with no line breaks, relying
     * on semicolons and braces, then passed to ScriptContext.getDefaultScriptText to form the text
     * stored in the script.
     */
    private static final String SCRIPT_TEXT;
    
    private static final String FUNCTION_NAME = "testScriptFunction";
    
    static {
        String text = "";
        text += "CallerController cc = Server.getCallerController();";
        text += "ServerContextManager cm = Server.getContextManager();";
        text += "try";
        text += "{";
        text += "  ServerContext debugContext = cm.get(Contexts.CTX_DEBUG, cc);";
        // FUNCTION_NAME is pasted inside quotes in the generated source, so it must not contain a
        // double quote.
        text += "  debugContext.callFunction(\"" + FUNCTION_NAME + "\", cc);";
        text += "}";
        text += "catch(ContextException ex)";
        text += "{";
        // Wraps a lookup or call failure with the original exception as its cause, so the failure
        // leaves the script instead of being swallowed.
        text += "  throw new ScriptException(\"Failed to call function: \"+ex.getMessage(),ex);";
        text += "}";
        text += "DataTable dt = new DataTable(TableFormat.EMPTY_FORMAT);";
        text += "return dt;";
        
        SCRIPT_TEXT = ScriptContext.getDefaultScriptText(text);       
    }
    
    /**
     * Only the function registered in setUp increments this, so it counts how often the script
     * reached that function.
     */
    private int scriptExecutionCounter = 0; 

    //context where scripts are located
    private ServerContext scriptsContext;   

    private ServerContext debugContext;
        
    public TestScript() throws Exception
    {
        super(SetupType.NORMAL);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        ServerContextManager contextManager = Server.getContextManager();
        String contextName = ContextUtils.createName(new String[] {"users", "admin", "scripts"});
        scriptsContext = contextManager.get(contextName, Server.getCallerController());
        
        contextManager = Server.getContextManager();
        debugContext = contextManager.get("debug", Server.getCallerController());
        
        FunctionDefinition testFunction = new FunctionDefinition(FUNCTION_NAME, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, FUNCTION_NAME);
        testFunction.setImplementation(new FunctionImplementation()
            {
                public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException 
                {
                    // The count is the tests' only evidence that the script ran; the script
                    // ignores this null result.
                    scriptExecutionCounter++;
                    return null; 
                }        
            });
        debugContext.addFunctionDefinition(testFunction);        
    }
    
    public void testCreationAndDelete() throws ContextException
    {
        String supposedPath = ContextUtils.createName(new String[] {"users", "admin", "scripts", SCRIPT_NAME});
        ScriptContext scriptConext = createScript();
        assertNotNull(scriptConext);
        assertEquals(supposedPath, scriptConext.getPath());
        
        assertNotNull(scriptsContext.getChild(SCRIPT_NAME, Server.getCallerController()));
        
        deleteScript();
        
        ServerContextManager contextManager = Server.getContextManager();
        scriptConext = (ScriptContext)contextManager.get(supposedPath, Server.getCallerController());        
        assertNull(scriptConext); 
        // Assumes the scripts context had no other children beforehand, since exactly zero are
        // expected after deletion.
        assertEquals(0, scriptsContext.getChildren().size());
    }
    
    public void testScriptExecution() throws ContextException
    {
        try {
            ScriptContext scriptContext = createScript();
            
            DataTable result = scriptContext.callFunction("execute", Server.getCallerController());
            
            assertEquals(1, scriptExecutionCounter);
            assertNotNull(result);
            assertEquals(TableFormat.EMPTY_FORMAT, result.getFormat());                     
        }
        finally
        {
            // Deleting in finally keeps a failed assertion from leaving the script behind, where
            // testCreationAndDelete's zero-children check would see it.
            deleteScript();            
        }
    }
    
    private ScriptContext createScript() throws ContextException
    {
        // One record in ScriptsContext.VFT_CHILD_INFO format describes the script; SCRIPT_NAME is
        // reused later for lookup and deletion.
        DataTable params = new DataTable(ScriptsContext.VFT_CHILD_INFO);
        DataRecord record = params.addRecord();        
        record.setValue("name", SCRIPT_NAME);
        record.setValue("description", SCRIPT_NAME);        
        record.setValue("autorun", false);        
        record.setValue("text", SCRIPT_TEXT);
                
        scriptsContext.callFunction("create", Server.getCallerController(), params);
        
        return (ScriptContext)scriptsContext.getChild(SCRIPT_NAME, Server.getCallerController());
    }

    @Override
    protected void tearDown() throws Exception {
        // Undoes the addFunctionDefinition from setUp before the base tear-down runs.
        debugContext.removeFunctionDefinition(FUNCTION_NAME);
        
        super.tearDown();
    }

    public void deleteScript() throws ContextException
    {
        // The script name is the only argument passed to delete.
        scriptsContext.callFunction("delete", Server.getCallerController(), new Object[] {SCRIPT_NAME});        
    }    
}
