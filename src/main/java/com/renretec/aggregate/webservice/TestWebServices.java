/*
 * Tests each web service operation against a full server: reading and setting variables, calling
 * functions with XML or positional strings, adding records and setting a single field. setUp opens
 * a web service client and a separate remote controller. Each test acts through the client, then
 * reads the result back through the controller's context manager and compares. Tests create a
 * user, a widget and a job, and change the admin's last name. tearDown deletes those objects and
 * writes back the last name saved in setUp, so the tests do not depend on the order they run in.
 */
package com.renretec.aggregate.webservice;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.EncodingUtils;
import com.renretec.aggregate.common.datatable.field.DateFieldFormat;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.URLEncoder;
import java.util.Date;

import org.apache.axis.AxisProperties;

 /**
  * Integration tests running the web service against a full server; a separate remote connection
  * reads results directly to cross-check each call.
  */
 public class TestWebServices extends ServerTestCase
 {
 
   private static final String USERNAME = "admin";
   private static final String PASSWORD = "admin";
   private static final String TEST_USER_NAME = "webServicesTestUser";
   private static final String TEST_USER_PWD = "12345";
   private static final String TEST_WIDGET_NAME = "testWidget";
   /**
    * Contains characters that need URL-encoding, to check that encoding and decoding work end to
    * end.
    */
   private static final String TEST_LASTNAME = "Jones #$&%;'|\\";
   private static final String JOB_NAME = "testJob";
   /**
    * Set in setUp, together with cm and userContext, and used again in tearDown, so each test runs
    * on a fresh connection.
    */
   private RemoteServerController rlc;
   private ContextManager cm;
   private Context userContext;
   private String savedLastName;
   private WebServiceClient client;
   /**
    * Public and static so the command-line helper in this package builds date strings the same
    * way; both pass its output to addRecordByStringArray.
    */
   public static final DateFieldFormat DATE_TO_STRING_CONVERTER =
       new DateFieldFormat("valueToStringMethodIsNotStatic");


   public TestWebServices() throws Exception {
     // Builds the fixture with the full setup and adds the web server plugin to its load list in
     // the constructor, ahead of setUp, which reaches the service through the web service
     // endpoint.
     super(SetupType.FULL);
     getFixture().addPluginToLoad("com.renretec.linkserver.plugin.context.webserver");
   }

   @Override
   protected void setUp() throws Exception
   {
     super.setUp();
     
     // Accepts any server certificate, so the self-signed local HTTPS endpoint can be reached.
     AxisProperties.setProperty ("axis.socketSecureFactory", "org.apache.axis.components.net.SunFakeTrustSocketFactory");
     
     String endPoint = "https://localhost:8443/ws/services/ServerWebService";
     
     client = new WebServiceClient(endPoint, USERNAME, PASSWORD);
     
     RemoteServer rls = new RemoteServer("localhost", RemoteServer.DEFAULT_PORT, USERNAME, PASSWORD);
     rlc = new RemoteServerController(rls, true);
     // The controller is connected, then logged in, before its context manager is fetched.
     rlc.connect();
     rlc.login();
 
     cm = rlc.getContextManager();
      userContext = cm.get(ContextUtils.userContextPath(USERNAME));
     DataTable directVal = userContext.getVariable("childInfo");
     // Saved so tearDown can restore the admin's last name that several tests change.
     savedLastName = directVal.rec().getString("lastname");
   }
   
   public void testGetVariable() throws Exception
   {
     DataTable receivedDt = client.getVariable(ContextUtils.userContextPath(USERNAME), "childInfo");
     // The direct read uses the caller controller, giving an independent value to compare with
     // what the client returned.
     DataTable directVal = userContext.getVariable("childInfo", getCallerController());
     assertEquals(directVal.rec().getValue("name"), receivedDt.rec().getValue("name"));
   }
   
   public void testCallXML() throws Exception
   {
     // Builds a one-record table in the register format, with both password fields holding the
     // same value.
     DataTable dt = new DataTable(RootContext.FIFT_REGISTER);
     DataRecord rec = dt.addRecord();
     rec.setValue("name", TEST_USER_NAME);
     rec.setValue("password", TEST_USER_PWD);
     rec.setValue("passwordRe", TEST_USER_PWD);
     // The XML is URL-encoded as UTF-8 before sending. The call counts as successful only if the
     // new user's context can then be found.
     String st = EncodingUtils.encodeToXML(dt, null, null);
     // An empty context path addresses the root context, where "register" is defined.
     client.callXML("", "register", URLEncoder.encode(st, StringUtils.UTF8_CHARSET.name()));
     Context query = cm.get(ContextUtils.userContextPath(TEST_USER_NAME), getCallerController());
     assertNotNull(query);    
   }
   
   public void testCallByStringArray() throws Exception
   {
     // The widget name fills both positional arguments of create. The test checks only that the
     // widget context exists afterwards.
     client.callByStringArray(ContextUtils.widgetsContextPath(USERNAME), "create", TEST_WIDGET_NAME, TEST_WIDGET_NAME);
     Context widget = cm.get(ContextUtils.widgetContextPath(USERNAME, TEST_WIDGET_NAME), getCallerController());
     assertNotNull(widget);     
   }
   
   public void testCallByStringArrayQuery() throws Exception
   {
     // Selects childInfo from every user context, so the admin's record alone gives at least one
     // row.
     String query = "SELECT * FROM users.*:childInfo";
     DataTable res = client.callByStringArray("", "executeQuery", query);
     assertTrue(res.getRecordCount() >= 1);
     // Only the shape of the result is checked, not its values.
     assertTrue(res.getFieldCount() > 10);
   }
 
   public void testSetByStringArray() throws Exception
   {
     DataTable directVal = userContext.getVariable("childInfo", getCallerController());
     String firstName = directVal.rec().getString("firstname");
     String lastName = directVal.rec().getString("lastname");
     // Builds a last name that differs from the stored one: "Smith" becomes "Smith-" followed by
     // TEST_LASTNAME, and an empty field becomes TEST_LASTNAME alone.
     if (lastName == null)
     {
       lastName = TEST_LASTNAME;
     }
     else
     { 
       lastName += "-" + TEST_LASTNAME;
     }
     // Positional values follow the childInfo field order; only the last name is URL-encoded,
     // since the server decodes every entry.
     client.setByStringArray(ContextUtils.userContextPath(USERNAME), "childInfo", USERNAME, firstName, URLEncoder.encode(lastName, StringUtils.UTF8_CHARSET.name()));
     directVal = userContext.getVariable("childInfo", getCallerController());
     assertEquals(lastName, directVal.rec().getString("lastname"));
 
   }
   
   public void testSetXML() throws Exception
   {
     DataTable value = userContext.getVariable("childInfo", getCallerController());
     String lastName = value.rec().getString("lastname");
     if (lastName == null)
     {
       lastName = TEST_LASTNAME;
     }
     else
     { 
       lastName += "-" + TEST_LASTNAME;
     }
 
     // Only the last name changes; the other fields go back with the values just read, so the
     // whole record is set through XML.
     value.rec().setValue("lastname", lastName);
     String xml = EncodingUtils.encodeToXML(value, null, null);
     client.setXML(ContextUtils.userContextPath(USERNAME), "childInfo", URLEncoder.encode(xml, StringUtils.UTF8_CHARSET.name()));
     DataTable directVal = userContext.getVariable("childInfo", getCallerController());
     assertEquals( directVal.rec().getString("lastname"), lastName);
 
   }
   
    public void testAddRecord() throws Exception
    {
      // The job name is encoded like the other string arguments; "testJob" has no characters that
      // encoding changes.
      client.callByStringArray(ContextUtils.jobsContextPath(USERNAME), "create",  URLEncoder.encode(JOB_NAME, StringUtils.UTF8_CHARSET.name()));
  
      String  date = DATE_TO_STRING_CONVERTER.valueToString(new Date());
      
      // Reading the count before adding keeps the assertion valid whatever triggers the new job
      // already has.
      DataTable prevTriggers = client.getVariable(ContextUtils.jobContextPath(USERNAME, JOB_NAME), "triggersView");
      // The two date strings fill the first two fields of a new triggersView record; the test
      // checks only that the record count grows by one.
      client.addRecordByStringArray(ContextUtils.jobContextPath(USERNAME, JOB_NAME), "triggersView",
                                    date, date);
      DataTable receivedDt = client.getVariable(ContextUtils.jobContextPath(USERNAME, JOB_NAME), "triggersView");
      // getRecordCount returns a boxed value here, so it is unboxed before the comparison;
      // prevTriggers' count is unboxed automatically by the addition.
      assertEquals(prevTriggers.getRecordCount() + 1, receivedDt.getRecordCount().intValue());
      }
  
   public void testSetField() throws Exception
   {
     DataTable value = userContext.getVariable("childInfo", getCallerController());
     String lastName = value.rec().getString("lastname");
     if (lastName == null)
     {
       lastName = TEST_LASTNAME;
     }
     else
     { 
       lastName += "-" + TEST_LASTNAME;
     }
     // Index 0 names the single childInfo record, the same one that rec() returns.
     client.setVariableField(ContextUtils.userContextPath(USERNAME), "childInfo", 0, "lastname", URLEncoder.encode(lastName, StringUtils.UTF8_CHARSET.name()));
     DataTable directVal = userContext.getVariable("childInfo", getCallerController());
     assertEquals( directVal.rec().getString("lastname"), lastName);
     // Passing null clears the field, because the server skips decoding for null.
     client.setVariableField(ContextUtils.userContextPath(USERNAME), "childInfo", 0, "lastname", null);
     // A fresh read confirms that the null reached the stored value rather than just the client.
     DataTable anotherTimeData = userContext.getVariable("childInfo", getCallerController());
     assertEquals( anotherTimeData.rec().getString("lastname"), null);
 
   }
   
   @Override
   protected void tearDown() throws Exception
   {
     // Deletes the user, job and widget any test may have created; each container is checked for
     // null first, so cleanup skips missing ones.
     Context users = cm.get("users");
     // Runs after every test, even though each test creates at most one of these objects.
     if (users != null)
     {
       users.callFunction("delete", getCallerController(),TEST_USER_NAME);
     }
     
     Context jobs = cm.get(ContextUtils.jobsContextPath(USERNAME));
     if (jobs != null)
     {
       jobs.callFunction("delete", getCallerController(), JOB_NAME);
     }
     
     Context widgets = cm.get(ContextUtils.widgetsContextPath(USERNAME));
     if (widgets != null)
     {
       widgets.callFunction("delete", getCallerController(), TEST_WIDGET_NAME);
     }
     // Read without a caller controller, unlike the reads in the tests. The record is set back
     // whole, with only the last name replaced by the value saved in setUp.
     DataTable directVal = userContext.getVariable("childInfo");
     directVal.rec().setValue("lastname", savedLastName);
     userContext.setVariable("childInfo", getCallerController(), directVal);
     // Disconnecting comes last because the cleanup above uses the context manager obtained
     // through this connection.
     if (rlc != null)
     {
       rlc.disconnect();
     }
   }
 
 }
