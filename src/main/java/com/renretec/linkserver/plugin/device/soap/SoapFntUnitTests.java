/*
 * Integration tests that load a live user-API WSDL through AxisSoapServiceBuilder and check the
 * service, operation and parameter metadata it exposes, the table formats built from its generated
 * classes, and real login and isAlive calls. The builder and its single service are built once in
 * initialize and shared by every test. Tests that log in store the returned session id in an
 * instance field, and closeInitializedSession then calls logout with it after that test. Every
 * test needs the remote WSDL to be reachable.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AggreGateFieldConverter;
import com.renretec.aggregate.common.datatable.converter.FormatConstructor;
import com.renretec.aggregate.common.datatable.converter.GenericTableConverter;
import com.renretec.linkserver.plugin.device.soap.services.FntUserApi;
import com.renretec.linkserver.plugin.device.soap.testDoubles.FakeSoapConnectionProperties;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashSet;

import javax.wsdl.Binding;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceFactory;

import org.apache.axis.wsdl.gen.Parser;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SoapFntUnitTests {

  static {
    // Runs once at class load, before initialize: BasicConfigurator attaches a console appender to
    // the root logger, the next lines quiet or silence noisy framework loggers, and the SOAP and
    // converter loggers are raised to DEBUG so conversion and invocation traces appear in test
    // output.
    BasicConfigurator.configure();
    LogManager.getLogger("ag").setLevel(Level.WARN);
    LogManager.getLogger("com.renretec.linkserver.scheduler").setLevel(Level.WARN);
    LogManager.getLogger("com.mchange").setLevel(Level.OFF);
    LogManager.getLogger("org.java.plugin").setLevel(Level.OFF);
    LogManager.getLogger("org.hibernate").setLevel(Level.OFF);
    LogManager.getLogger("org.apache.commons").setLevel(Level.OFF);
    LogManager.getLogger("org.quartz").setLevel(Level.OFF);
    LogManager.getLogger("net.sf").setLevel(Level.OFF);
    LogManager.getLogger("org.apache.axis").setLevel(Level.OFF);
    SoapLog.GENERIC.setLevel(Level.DEBUG);
    Log.CONVERTER.setLevel(Level.DEBUG);
  }

  /**
   * Static so the WSDL is parsed once in initialize and reused by all tests; later tests call
   * loadClass and getParser on this same builder.
   */
  private static AxisSoapServiceBuilder builder;
  private static AxisSoapService service;
  /**
   * JUnit 4 creates a new instance for each test, so this is null in closeInitializedSession
   * unless the current test logged in.
   */
  private String initializedSessionId;

  @BeforeClass
  public static void initialize() throws Exception {
    // The fake connection properties carry the WSDL location taken from FntUserApi.
    builder = new AxisSoapServiceBuilder(new FakeSoapConnectionProperties(new FntUserApi().getUrl()));
    service = builder.getService("UserApiWSImplService");
  }

  @Test
  public void testGettingService() throws Exception {
    // Uses the standard JAX-RPC factory directly, without the builder, to check that the WSDL
    // location and service QName resolve on their own.
    ServiceFactory factory = ServiceFactory.newInstance();
    Service testService = factory.createService(new URL(new FntUserApi().getUrl()),
            new QName("http://192.168.50.50/axis/services/UserApiWS", "UserApiWSImplService"));
    Assert.assertNotNull(testService);
  }

  @Test
  public void testListingServices() throws Exception {
    Collection<AxisSoapService> services = builder.getServices();
    // Exactly one service is expected, and its namespace must match the one passed to
    // getOperationParameters in testOperationParameters.
    Assert.assertEquals(1, services.size());
    SoapService soapService = services.iterator().next();
    Assert.assertEquals("UserApiWSImplService", soapService.getName().getLocalPart());
    Assert.assertEquals("http://192.168.50.50/axis/services/UserApiWS", soapService.getName().getNamespaceURI());
  }

  @Test
  public void testListingOperations() throws Exception {
    Collection<AxisSoapOperation> operations = service.getOperations();
    // Seven operations are expected, among them login, isAlive and logout, which the later tests
    // call.
    Assert.assertEquals(7, operations.size());
    SoapOperation operation = service.getOperation("login");
    Assert.assertEquals("login", operation.getName());
    Assert.assertEquals("UserApiWS", operation.getPort().getName());
  }

  @Test
  public void testOperationParameters() throws Exception {
    AxisSoapOperation operation = service.getOperation("login");

    Port port = service.getPort("UserApiWS");
    Binding binding = port.getBinding();

    Parser parser = builder.getParser();
    SymbolTable symbolTable = parser.getSymbolTable();
    BindingEntry bindingEntry = symbolTable.getBindingEntry(binding.getQName());

    PortType portType = binding.getPortType();
    // The port type lookup needs the binding input and output names as well as the operation name,
    // because a port type can hold overloaded operations that share a name; the names come from
    // the binding operation that the AxisSoapOperation holds.
    Operation wsdlOperation = portType.getOperation(operation.getName(), operation.getOperation().getBindingInput().getName(), operation.getOperation()
            .getBindingOutput().getName());
    // The Axis symbol table resolves parameters for the operation as seen through this binding
    // entry; a non-null result shows the parser kept the needed type information.
    Parameters parameters = symbolTable.getOperationParameters(wsdlOperation, "http://192.168.50.50/axis/services/UserApiWS", bindingEntry);
    Assert.assertNotNull(parameters);
  }

  @Test
  public void testClassLoginInIsLoaded() throws Exception {
    // The class is generated from the WSDL types and loaded through the builder, so this name must
    // match the generated package.
    Assert.assertNotNull(builder.loadClass("namespace.webservice.api.user.LoginInType"));
  }

  @Test
  public void testTableFormatForLoginInType() throws Exception {
    Class<?> clazz = builder.loadClass("namespace.webservice.api.user.LoginInType");
    TableFormat inFormat = FormatConstructor.constructFormat(clazz, null, true);
    // The format holds a single field whose default value is a nested DataTable; username and
    // password live in that inner table's format, each with type code 'S'.
    Assert.assertEquals(1, inFormat.getFieldCount());
    inFormat = ((DataTable) inFormat.getField(0).getDefaultValue()).getFormat();
    FieldFormat usernameFF = inFormat.getField("username");
    Assert.assertEquals('S', usernameFF.getType());
    FieldFormat passwordFF = inFormat.getField("password");
    Assert.assertEquals('S', passwordFF.getType());
  }

  @Test
  public void testCreatingLoginInTypeFromTable() throws Exception {
    SoapOperation operation = service.getOperation("login");
    Class<?> clazz = builder.loadClass("namespace.webservice.api.user.LoginInType");
    // The field name comes from the operation name, so the converter adds a field called login,
    // the name used in setValue below.
    AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(clazz, operation.getName(), null, true, Object.class);
    TableFormat inFormat = new TableFormat(1, 1);
    converter.addFieldFormatTo(inFormat, new LinkedHashSet<Class>());
    DataRecord loginRecord = new DataRecord(inFormat);
    // The inner record is created from the nested table that the login field carries as its
    // default value, so it already has the LoginInType format.
    DataRecord loginInnerRecord = ((DataTable) inFormat.getField(0).getDefaultValue()).rec();
    loginInnerRecord.setValue("username", "command");
    loginRecord.setValue("login", loginInnerRecord.wrap());

    // instantiateFrom builds a LoginInType from the record; the getter is called by reflection
    // because the class is loaded at run time and is unknown to the compiler.
    Object loginIn = converter.instantiateFrom(loginRecord);
    Method getUsername = clazz.getMethod("getUsername");
    Assert.assertEquals("command", getUsername.invoke(loginIn));
  }

  @Test
  public void testTableFormatForLoginOutType() throws Exception {
    Class<?> clazz = builder.loadClass("namespace.webservice.api.user.LoginOutType");
    TableFormat outFormat = FormatConstructor.constructFormat(clazz, null, true);
    DataTable innerTable = (DataTable) outFormat.getField(0).getDefaultValue();
    // The output type also wraps its fields in a nested table, here seven fields including
    // sessionId.
    Assert.assertEquals(7, innerTable.getFieldCount());
    FieldFormat sessionFF = innerTable.getFormat().getField("sessionId");
    Assert.assertEquals('S', sessionFF.getType());
  }

  @Test
  public void testCallingLogin() throws Exception {
    AxisSoapOperation operation = service.getOperation("login");
    TableFormat inFormat = operation.getInputFormat();
    DataRecord inParamRecord = new DataRecord(inFormat);
    // The operation supplies its own input format, whose inParam field holds a nested table for
    // the request fields.
    DataRecord loginInRecord = ((DataTable) inParamRecord.getFormat("inParam").getDefaultValue()).rec();
    loginInRecord.setValue("username", "command");
    loginInRecord.setValue("password", "<password>");
    inParamRecord.setValue("inParam", loginInRecord.wrap());

    DataTable resultTable = operation.invoke(inParamRecord.wrap());
    DataRecord resultRecord = resultTable.rec();

    // For login the data comes back in outParam, so returnValue is expected to stay null.
    Assert.assertNull(resultRecord.getDataTable("returnValue"));
    DataTable outParamTable = resultRecord.getDataTable("outParam");
    Assert.assertEquals(1, outParamTable.getRecordCount().intValue());
    String sessionId = outParamTable.rec().getString("sessionId");
    Assert.assertNotNull(sessionId);
    // Stored so closeInitializedSession logs this session out after the test.
    initializedSessionId = sessionId;
  }

  @Test
  public void testCheckingIsAlive() throws Exception {
    // Logs in again because each test runs on its own instance and no session carries over from
    // testCallingLogin.
    AxisSoapOperation loginOperation = service.getOperation("login");
    TableFormat loginInFormat = loginOperation.getInputFormat();
    DataRecord loginInParamRecord = new DataRecord(loginInFormat);
    DataRecord loginInRecord = ((DataTable) loginInParamRecord.getFormat("inParam").getDefaultValue()).rec();
    loginInRecord.setValue("username", "command");
    loginInRecord.setValue("password", "<password>");
    loginInParamRecord.setValue("inParam", loginInRecord.wrap());

    DataTable loginResultTable = loginOperation.invoke(loginInParamRecord.wrap());
    DataTable outParamTable = loginResultTable.rec().getDataTable("outParam");
    Assert.assertEquals(1, outParamTable.getRecordCount().intValue());
    String sessionId = outParamTable.rec().getString("sessionId");
    Assert.assertNotNull(sessionId);
    // Stored before isAlive is called so the session is still logged out if a later step fails.
    initializedSessionId = sessionId;

    AxisSoapOperation isAliveOperation = service.getOperation("isAlive");
    TableFormat isAliveInFormat = isAliveOperation.getInputFormat();
    DataRecord isAliveInParamRecord = new DataRecord(isAliveInFormat);
    DataRecord isAliveInRecord = ((DataTable) isAliveInParamRecord.getFormat("inParam").getDefaultValue()).rec();
    isAliveInRecord.setValue("sessionId", sessionId);
    isAliveInParamRecord.setValue("inParam", isAliveInRecord.wrap());

    DataTable isAliveResultTable = isAliveOperation.invoke(isAliveInParamRecord.wrap());
    Assert.assertEquals(1, isAliveResultTable.getRecordCount().intValue());
    isAliveResultTable.rec().getDataTable("returnValue");
  }

  @After
  public void closeInitializedSession() throws Exception {
    // Runs after every test but only acts when that test stored a session id; the logout input is
    // built like the login input, with inParam wrapping a record that holds the session id.
    if (initializedSessionId != null) {
      AxisSoapOperation operation = service.getOperation("logout");
      TableFormat logoutInFormat = operation.getInputFormat();
      DataRecord logoutInParamRecord = new DataRecord(logoutInFormat);
      DataRecord logoutInRecord = ((DataTable) logoutInParamRecord.getFormat("inParam").getDefaultValue()).rec();
      logoutInRecord.setValue("sessionId", initializedSessionId);
      logoutInParamRecord.setValue("inParam", logoutInRecord.wrap());
      operation.invoke(logoutInParamRecord.wrap());
    }
  }

}
