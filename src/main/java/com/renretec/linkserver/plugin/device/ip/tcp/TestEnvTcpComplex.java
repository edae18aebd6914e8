/*
 * Builds a device context for an IP host driver on a fresh context manager, with SNMP switched
 * off, and checks that the generic TCP service probes two ports on a remote host. The test writes
 * the device address and a two-row TCP settings table. It then polls a condition until both
 * per-port result variables exist and report success. Settings are always changed by reading a
 * variable table, editing its first record and writing the whole table back. The class is marked
 * to be skipped by JUnit.
 */
package com.renretec.linkserver.plugin.device.ip.tcp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

import org.junit.Before;
import org.junit.Ignore;

@Ignore()
public class TestEnvTcpComplex extends ServerTestCase {

  /**
   * Device under test, created anew by each setUp.
   */
  DefaultDeviceContext deviceContext;
  private DefaultContextManager testContextManager;

  public TestEnvTcpComplex() {
    super(SetupType.FULL);
  }

  
  /**
   * {@inheritDoc}
   */
  @Before
  @Override
  public void setUp() throws Exception {
    // Base class setup runs before the device environment is built on top of it.
    super.setUp();
    setupEnvironment();
  }

  protected void setupEnvironment() throws ContextException {
    // User context whose getUser returns a fresh empty User on every call.
    UserContext userContext = new UserContext("admin") {

      @Override
      public User getUser() {
        return new User();
      }
    };
    deviceContext = new DefaultDeviceContext(new IpHostDeviceDriver(), userContext, "deviceContext");
    BaseServerContext root = new BaseServerContext("");
    testContextManager = new DefaultContextManager(root, true);

    // Order matters: the device is attached to the manager, SNMP is turned off through its
    // variables, and only then is start called, so the SNMP setting is already off when the device
    // starts.
    deviceContext.setup(testContextManager);
    disableSnmp(deviceContext, getCallerController());
    deviceContext.start();

  }

  public void testComplex() throws Exception {
    DataTable connectionProperties = deviceContext.getVariable("connectionProperties", getCallerController());
    connectionProperties.rec().setValue("address", "192.168.75.163");
    deviceContext.setVariable("connectionProperties", getCallerController(), connectionProperties);

    DataTable dt = new DataTable(GenericTcpServiceDefinition.VFT_SETTINGS);
    // Two settings rows, for ports 7 and 22, each with a timeout of 5000 and empty data, built by
    // the shared helper in TestEnvTcpService.
    dt.addRecord(TestEnvTcpService.createSettingsRecord(7, 5000l));
    dt.addRecord(TestEnvTcpService.createSettingsRecord(22, 5000l));

    deviceContext.setVariable("tcpSettings", getCallerController(), dt);

    final IpHostDeviceDriver driver = (IpHostDeviceDriver) deviceContext.getDriver();
    final Service tcpService = driver.getService("genericTcp");

    // The condition is true only when the service is enabled, both the genericTcp7 and
    // genericTcp22 definitions exist, and both results have successful set. Any other state yields
    // false.
    Condition cond = new Condition() {

      @Override
      public boolean check() {
        if (tcpService.isEnabled()) {
          VariableDefinition def7 = deviceContext.getVariableDefinition("genericTcp7", getCallerController());
          VariableDefinition def22 = deviceContext.getVariableDefinition("genericTcp22", getCallerController());

          if (def7 != null && def22 != null) {
            DataTable result22;
            DataTable result7;
            try {
              result22 = deviceContext.getVariable("genericTcp22", getCallerController());
              result7 = deviceContext.getVariable("genericTcp7", getCallerController());
            } catch (ContextException e) {
              // check cannot throw checked exceptions, so a ContextException is rethrown
              // unchecked.
              throw new IllegalStateException(e);
            }

            Boolean successful22 = result22.rec().getBoolean("successful");
            Boolean successful7 = result7.rec().getBoolean("successful");
            return successful22 && successful7;
          }
        }
        return false;
      }
    };
    // When the wait returns false, both result variables are read once more before the test fails.
    if (!TestUtils.wait(5000, 300, cond)) {
      deviceContext.getVariable("genericTcp22", getCallerController());
      deviceContext.getVariable("genericTcp7", getCallerController());
      fail("Ports were not successfully scanned");
    }
  }

  /**
   * Turns on the device's SSH settings with the given script, user name and password. The script
   * is stored as bytes in the platform default charset.
   */
  public static void createSshScriptOnDevice(DeviceContext deciceContext, String script, CallerController caller, String username, String password) throws ContextException {
    DataTable settings = deciceContext.getVariable("sshSettings", caller);
    settings.rec().setValue("enabled", true);
    settings.rec().setValue("script", new Data(script.getBytes()));
    settings.rec().setValue("password", password);
    settings.rec().setValue("userName", username);
    
    deciceContext.setVariable("sshSettings", caller, settings);
  }

  /**
   * Same read-edit-write pattern, setting enabled to false in snmpSettings.
   */
  private void disableSnmp(DeviceContext deciceContext, CallerController caller) throws ContextException {
    DataTable settings = deciceContext.getVariable("snmpSettings", caller);
    settings.rec().setValue("enabled", false);
    deciceContext.setVariable("snmpSettings", caller, settings);
  }

}
