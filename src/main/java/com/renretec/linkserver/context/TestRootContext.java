/*
 * Tests functions and variables of the server's root context with a fully set up server: the
 * version variable, the login, logout and register functions, and the sessionSet and sessionGet
 * functions that keep per-caller session variables. Most tests build their own caller controller
 * around a fresh ServerCallerData, whose session variable map the assertions inspect directly. Two
 * tests rewrite the shared authentication variable of the config context to switch the login mode
 * or add a new-user activation expression, and these changes go into the server-wide config rather
 * than into a per-test copy. Login always uses admin/admin filled into the function's own input
 * format.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CheckedCallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.server.ConfigContextConstants;
import com.renretec.aggregate.common.util.SocketBlockingChannel;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.client.ClientController;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestRootContext extends ServerTestCase
{
    public TestRootContext() throws Exception
    {
        super(SetupType.FULL);
    }

    public void testGetVversion() throws Exception
    {
        CallerController cc = Server.getCallerController();

        RootContext rc = (RootContext) Server.getContextManager().getRoot();

        VariableDefinition def = rc.getVariableDefinition("version");

        assertNotNull(def);

        // Called directly with the definition instead of going through getVariable; the expected
        // value is the version string this server reports.
        DataTable res = rc.getVversion(def, cc, null);

        assertEquals("5.61.21", res.rec().getString("version"));
    }

    public void testCallFlogin() throws Exception
    {
        CallerController cc = new DefaultCallerController(new ServerCallerData());
        // Logging out first makes the controller start unauthenticated before callFlogin runs.
        cc.logout();

        RootContext rc = (RootContext) Server.getContextManager().getRoot();

        FunctionDefinition def = rc.getFunctionDefinition("login");

        assertNotNull(def);

        // The two addString calls fill the login input format in order, both with admin; the test
        // passes if no exception is thrown.
        rc.callFlogin(def, cc, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));
    }

    public void testCallFlogout() throws Exception
    {
        CallerController cc = new DefaultCallerController(new ServerCallerData());
        cc.logout();

        RootContext rc = (RootContext) Server.getContextManager().getRoot();

        FunctionDefinition def = rc.getFunctionDefinition("login");

        rc.callFlogin(def, cc, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));

        def = rc.getFunctionDefinition("logout");

        // Logout takes an empty table, as its only job here is to end the session opened just
        // above.
        rc.callFlogout(def, cc, null, new SimpleDataTable());
    }

    public void testCallFregister() throws ContextException
    {
    	CallerController cc = new DefaultCallerController(new ServerCallerData());
    	RootContext rc = (RootContext) Server.getContextManager().getRoot();
    	FunctionDefinition def = rc.getFunctionDefinition("register");
    	
    	// The three values fill the register input format in field order.
    	DataTable parameters = new SimpleDataTable(def.getInputFormat(), 
    									new Object[]{"register_user_test", "test", "test"});
    	rc.callFregister(def, cc, null, parameters);
    }
    
    public void testConcurrentLogin() throws ContextException
    {
        // Two separate client controllers give two distinct callers that log in as the same user,
        // which is what the connection modes act on.
        CallerController cc1 = new ClientController(null, null, new SocketBlockingChannel(), (ContextManager) Server.getContextManager(), Server.getClientThreadsPool(),
                Server.getFormatCache(), Server.getDataTableRegistry(), Integer.MAX_VALUE).getCallerController();
        cc1.logout();

        CallerController cc2 = new ClientController(null, null, new SocketBlockingChannel(), (ContextManager) Server.getContextManager(), Server.getClientThreadsPool(),
                Server.getFormatCache(), Server.getDataTableRegistry(), Integer.MAX_VALUE).getCallerController();
        cc2.logout();

        Context config = Server.getContextManager().get("config", Server.getCallerController());

        // Cloned so the edit below changes a copy, which is then written back through setVariable.
        DataTable auth = config.getVariable("authentication", Server.getCallerController()).clone();

        auth.rec().setValue("userConnectionMode", ConfigContextConstants.AUTHENTICATION_ALLOW_CONCURRENT);

        config.setVariable("authentication", Server.getCallerController(), auth);

        // A fresh clone after each write, so the next mode change edits a new table instead of the
        // instance just stored.
        auth = auth.clone();

        RootContext rc = (RootContext) Server.getContextManager().getRoot();

        FunctionDefinition def = rc.getFunctionDefinition("login");

        rc.callFlogin(def, cc1, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));

        rc.callFlogin(def, cc2, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));

        // In the allow-concurrent mode both sessions of the same user stay logged in.
        assertTrue(cc1.isLoggedIn());
        assertTrue(cc2.isLoggedIn());

        cc1.logout();
        cc2.logout();

        auth.rec().setValue("userConnectionMode", ConfigContextConstants.AUTHENTICATION_DISCONNECT_LAST);

        config.setVariable("authentication", Server.getCallerController(), auth);

        auth = auth.clone();

        rc.callFlogin(def, cc1, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));

        rc.callFlogin(def, cc2, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));

        // In this mode the second login ends the earlier session: cc1 is logged out and only cc2
        // stays logged in.
        assertFalse(cc1.isLoggedIn());

        assertTrue(cc2.isLoggedIn());

        cc2.logout();

        auth.rec().setValue("userConnectionMode", ConfigContextConstants.AUTHENTICATION_RESTRICT_CONCURRENT);

        config.setVariable("authentication", Server.getCallerController(), auth);

        // In the restrict mode cc1 logs in first; the second login by cc2 is wrapped in a try, and
        // any exception from it is ignored.
        rc.callFlogin(def, cc1, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));

        try
        {
            rc.callFlogin(def, cc2, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));
        }
        catch (Exception e)
        {

        }

    }
       public void testNewUserActivationExpression() throws ContextException

    {
    	CallerController cc = new DefaultCallerController(new ServerCallerData()); 
    	RootContext rc = (RootContext) Server.getContextManager().getRoot();
        Context config = Server.getContextManager().get("config", Server.getCallerController());
    	 	
       	DataTable auth = config.getVariable("authentication", Server.getCallerController()).clone();
    	// The expression yields a message of the form No entry for: plus the name when the new
    	// user's name starts with bad, and null otherwise; good_user_test gives null,
    	// bad_user_test gives No entry for: bad_user_test.
    	auth.rec().setValue("newUserActivationExpression", "startsWith({.:childInfo$name}, \"bad\") ? (\"No entry for: \" + {.:childInfo$name}) : null");
    	config.setVariable("authentication", Server.getCallerController(), auth); 
    	
    	
    	FunctionDefinition def = rc.getFunctionDefinition("register");
    	DataTable parameters1 = new SimpleDataTable(def.getInputFormat(), 
    			new Object[]{"good_user_test", "test1", "test1"});
    	DataTable parameters2 = new SimpleDataTable(def.getInputFormat(), 
    			new Object[]{"bad_user_test", "test2", "test2"});
    	// With the expression yielding null, registration returns a null table.
    	DataTable result1 = rc.callFregister(def, cc, null, parameters1);
    	assertNull(result1);
    	
    try {
       rc.callFregister(def, cc, null, parameters2);
    	// Reached only if registration did not throw, which fails the test.
    	assertFalse("Exception should work",  true);
    	} catch(ContextException ex) { 
    		// The exception message must contain the text produced by the activation expression.
    		assertEquals(ex.getMessage().contains("No entry for:"), true);
    	}
    }
       
      public void testSessionVariablesOnlySet() throws ContextException
    {
    	String variablePrefix = "test_";
    	CheckedCallerController callerController = new DefaultCallerController(new ServerCallerData());
    	
    	// One table grows by one record per pass, so pass i stores a table of i + 1 records under
    	// test_i.
    	DataTable varTable = new SimpleDataTable(new TableFormat(FieldFormat.create("superStr", 'S')));    	
    	for (int i = 0; i < 10; ++i)
    	{
    		varTable.addRecord().addString("superStr" + i);
    		
    		DataTable setData = new SimpleDataTable(RootContext.FIFT_SESSION_SET, 
    				new Object[]{variablePrefix + i, varTable});
    		Server.getContextManager().getRoot().callFunction("sessionSet", (CallerController) callerController, setData);    		
    		
    		DataTable getData = new SimpleDataTable(RootContext.FIFT_SESSION_GET, new Object[]{variablePrefix + i});
    		DataTable result = Server.getContextManager().getRoot().callFunction("sessionGet", (CallerController) callerController, getData);
    		
    		// The table returned by sessionGet must equal the one just stored under that name.
    		assertEquals(result, varTable);    		    		
    	}    	    	   
    }

      public void testSessionVariablesSetWithReplace() throws ContextException
    {
    	String variablePrefix = "test_";
    	CheckedCallerController callerController = new DefaultCallerController(new ServerCallerData());
    	
    	DataTable varTable = new SimpleDataTable(new TableFormat(FieldFormat.create("superStr", 'S')));    	
    	for (int i = 0; i < 5; ++i)
    	{
    		varTable.addRecord().addString("superStr" + i);
    		
    		DataTable setData = new SimpleDataTable(RootContext.FIFT_SESSION_SET, 
    				new Object[]{variablePrefix + i, varTable});
    		Server.getContextManager().getRoot().callFunction("sessionSet", (CallerController) callerController, setData);    		    		
    	}
    
    	// Names test_3 and test_4 are written again and test_5 and test_6 are new, so the five
    	// earlier names plus two new ones give seven entries.
    	for (int i = 3; i < 7; ++i)
    	{
    		varTable.addRecord().addString("newSuperStr" + i);
    		
    		DataTable setData = new SimpleDataTable(RootContext.FIFT_SESSION_SET, 
    				new Object[]{variablePrefix + i, varTable});
    		Server.getContextManager().getRoot().callFunction("sessionSet", (CallerController) callerController, setData);    		    		
    	}
    	assertEquals(((ServerCallerData)callerController.getCallerData()).getSessionVariables().size(), 7);
    	
    	// Three malformed requests follow: a null name with a table, a table built from a name and
    	// a null value, and a record holding a null string and a null table; after each the count
    	// must stay at seven.
    	DataTable setDataNULL = new SimpleDataTable(RootContext.FIFT_SESSION_SET, new Object[]{null, varTable});
		Server.getContextManager().getRoot().callFunction("sessionSet", (CallerController) callerController, setDataNULL); 
		assertEquals(((ServerCallerData)callerController.getCallerData()).getSessionVariables().size(), 7);
		
		setDataNULL = new SimpleDataTable(RootContext.FIFT_SESSION_SET, "name", null);
		Server.getContextManager().getRoot().callFunction("sessionSet", (CallerController) callerController, setDataNULL); 
		assertEquals(((ServerCallerData)callerController.getCallerData()).getSessionVariables().size(), 7);		
		
		setDataNULL = new SimpleDataTable(RootContext.FIFT_SESSION_SET);
		setDataNULL.addRecord().addString(null).addDataTable(null);
		Server.getContextManager().getRoot().callFunction("sessionSet", (CallerController) callerController, setDataNULL); 
		assertEquals(((ServerCallerData)callerController.getCallerData()).getSessionVariables().size(), 7);
    }

   
      public void testSessionVariablesClear() throws ContextException
    {
    	String variablePrefix = "test_";
    	CheckedCallerController callerController = new DefaultCallerController(new ServerCallerData());
    	
    	DataTable varTable = new SimpleDataTable(new TableFormat(FieldFormat.create("superStr", 'S')));    	
    	for (int i = 0; i < 10; ++i)
    	{
    		varTable.addRecord().addString("superStr" + i);
    		
    		DataTable setData = new SimpleDataTable(RootContext.FIFT_SESSION_SET, 
    				new Object[]{variablePrefix + i, varTable});
    		Server.getContextManager().getRoot().callFunction("sessionSet", (CallerController) callerController, setData);    		    		
    	}    	    	

    	assertEquals(((ServerCallerData)callerController.getCallerData()).getSessionVariables().size(), 10);
    	
    	// Logging out must empty the caller's session variables: ten entries before, none after.
    	callerController.logout();
    	
    	assertEquals(((ServerCallerData)callerController.getCallerData()).getSessionVariables().size(), 0);
    }

      public void testCountImmutableVariables() throws ContextException
    {
    	
    	CheckedCallerController callerController = new DefaultCallerController(new ServerCallerData());
    	// The caller type is set before login so it is in place when the login runs.
    	callerController.setType("test");
    	
    	RootContext rc = (RootContext) Server.getContextManager().getRoot();     
        FunctionDefinition def = rc.getFunctionDefinition("login");

        assertNotNull(def);
        
        rc.callFlogin(def, (CallerController) callerController, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));

        // The result is not read; after this call the test expects exactly three session
        // variables.
        getContextManager().getRoot().callFunction("sessionGet", (CallerController) callerController, new Object[]{"type"});
    	assertEquals(((ServerCallerData)callerController.getCallerData()).getSessionVariables().size(), 3);
    }

      public void testChangeImmutableVariables() throws ContextException
    {
    	
    	CheckedCallerController callerController = new DefaultCallerController(new ServerCallerData());
    	callerController.setType("test");
    	
    	RootContext rc = (RootContext) Server.getContextManager().getRoot();     
        FunctionDefinition def = rc.getFunctionDefinition("login");

        assertNotNull(def);
        
        rc.callFlogin(def, (CallerController) callerController, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));

 
    	DataTable varTable = new SimpleDataTable(new TableFormat("<<strField><S>>", new ClassicEncodingSettings(true)));    	
		 varTable.addRecord().addString("testTable");   	
		 
		 // Values of username, login and type are read after login so they can be compared once
		 // the overwrite attempts are done.
		 DataTable oldUser = rc.callFunction("sessionGet", (CallerController) callerController, new SimpleDataTable(RootContext.FIFT_SESSION_GET, new Object[]{"username"}));
		 DataTable oldLogin = rc.callFunction("sessionGet", (CallerController) callerController, new SimpleDataTable(RootContext.FIFT_SESSION_GET, new Object[]{"login"}));
	     DataTable oldType = rc.callFunction("sessionGet", (CallerController) callerController, new SimpleDataTable(RootContext.FIFT_SESSION_GET, new Object[]{"type"}));
		 // Each overwrite attempt sits in its own try with the exception ignored, so all three are
		 // tried whether they throw or are silently refused.
		 try {
		 rc.callFunction("sessionSet", (CallerController) callerController, new SimpleDataTable(RootContext.FIFT_SESSION_SET,
			        new Object[]{"username", varTable}));
		 } catch(Exception e){}
	 try {
		 rc.callFunction("sessionSet", (CallerController) callerController, new SimpleDataTable(RootContext.FIFT_SESSION_SET,
			        new Object[]{"login", varTable}));
		 } catch(Exception e){}
	 try {
		 rc.callFunction("sessionSet", (CallerController) callerController, new SimpleDataTable(RootContext.FIFT_SESSION_SET,
			        new Object[]{"type", varTable}));
     } catch(Exception e){}

	 // All three values must be unchanged, so none of these names can be overwritten through
	 // sessionSet.
	 assertEquals(rc.callFunction("sessionGet", (CallerController) callerController, new SimpleDataTable(RootContext.FIFT_SESSION_GET, new Object[]{"username"})), oldUser);
	 assertEquals(rc.callFunction("sessionGet", (CallerController) callerController, new SimpleDataTable(RootContext.FIFT_SESSION_GET, new Object[]{"login"})), oldLogin);
	 assertEquals(rc.callFunction("sessionGet", (CallerController) callerController, new SimpleDataTable(RootContext.FIFT_SESSION_GET, new Object[]{"type"})), oldType);
    }
}
