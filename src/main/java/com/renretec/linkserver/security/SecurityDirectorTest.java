/*
 * Tests device-limit enforcement in SecurityDirector against a license file read from disk. A stub
 * subclass runs the normal start, replaces the license with the test license, and exposes the
 * registered count for a context's group. Two inner context stubs report the device type with
 * different plugin ids, so the tests can fill one group and then check the limit of the other.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UsersContext;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SecurityDirectorTest
{
  private static final String PATH_TO_LICENSE_FILE = "./test/com/renretec/linkserver/security/";
  private static final String LICENSE_FILE = "test.license";
  /**
   * The limit the tests expect for the modbus plugin's group; they register exactly this many, and
   * then one more.
   */
  private static final int DEVICES_COUNT = 10;

  private SecurityDirectorStub securityDirector;

  @Before
  public void setUp() throws Exception
  {
    securityDirector = new SecurityDirectorStub();
    securityDirector.start();
  }

  @After
  public void tearDown() throws Exception
  {
    securityDirector = null;
  }

  @Test
  public void registerContextSuccess() throws Exception
  {
    // 110 snmp devices are registered first, so the modbus count below shows that the groups are
    // counted separately.
    for (int deviceOrdinal = 0; deviceOrdinal < 110; deviceOrdinal++)
    {
      Context networkManagerPluginGroupDevice = new SNMPStub("dev" + deviceOrdinal);
      securityDirector.registerContext(networkManagerPluginGroupDevice);
    }

    for (int deviceOrdinal = 0; deviceOrdinal < DEVICES_COUNT; deviceOrdinal++)
    {
      Context scadaPluginGroupDevice = new ModbusStub("dev" + deviceOrdinal);
      securityDirector.registerContext(scadaPluginGroupDevice);
    }

    // A fresh modbus stub resolves to the same group list, so the list's size is the number of
    // modbus registrations.
    Assert.assertEquals(DEVICES_COUNT, securityDirector.getRegisteredDevicesCountOfType(new ModbusStub("check")));
  }

  @Test(expected = SecurityException.class)
  public void registerContextFailure() throws Exception
  {
    // The eleventh modbus registration reaches the limit and has to throw SecurityException.
    for (int deviceOrdinal = 0; deviceOrdinal < DEVICES_COUNT + 1; deviceOrdinal++)
    {
      Context scadaPluginGroupDevice = new ModbusStub("dev" + deviceOrdinal);
      securityDirector.registerContext(scadaPluginGroupDevice);
    }
  }

  // Registering non-device contexts must not fail
  @Test
  public void registerContextsOnServerStartUp() throws Exception
  {
    UserContext admin = new UserContext("admin");

    Context[] contexts = new Context[]{admin, new DevicesContext<>(admin), new UsersContext<>()};
    for (Context context : contexts)
    {
      securityDirector.registerContext(context);
    }
  }

  @Test
  public void isDevice()  throws ContextException
  {
    Context testDevice =  new ModbusStub("test");
    Assert.assertTrue(securityDirector.isDevice(testDevice));

    // Replaces the plain device type with one built by createType, checking that such types also
    // count as devices.
    Context testDeviceWithCachedType = new ModbusStub("test") {
      @Override
      public String getType() {
        return ContextUtils.createType(DeviceContext.class, "modbus");
      }
    };

    Assert.assertTrue(securityDirector.isDevice(testDeviceWithCachedType));

    // The devices container is not itself a device.
    DevicesContext testDevicesContext = new DevicesContext(new UserContext("admin"));
    Assert.assertFalse(securityDirector.isDevice(testDevicesContext));
  }

  /**
   * Reports the device base type and a fixed modbus plugin id, the two inputs SecurityDirector
   * uses to decide whether to count the context and where.
   */
  private class ModbusStub extends BaseServerContext
  {
    public ModbusStub(String name)
    {
      super(name);
    }

    @Override
    public String getPluginId()
    {
      return "com.renretec.linkserver.plugin.device.modbus";
    }

    @Override
    public String getType() {
      return ContextUtils.getTypeForClass(DeviceContext.class);
    }

  }

  private class SNMPStub extends BaseServerContext
  {
    public SNMPStub(String name)
    {
      super(name);
    }

    @Override
    public String getPluginId()
    {
      return "com.renretec.linkserver.plugin.device.snmp";
    }

    @Override
    public String getType() {
      return ContextUtils.getTypeForClass(DeviceContext.class);
    }
  }

  private class SecurityDirectorStub extends SecurityDirector
  {
    int getRegisteredDevicesCountOfType(Context context)
    {
      // The protected lookup creates an empty list when none exists, so an unseen group counts 0
      // rather than failing.
      return super.getRegisteredContextsOfType(context).size();
    }

    @Override
    public void start() throws AggreGateException
    {
      // super.start reads the default license first, so the holder and plugin logs come from it,
      // while every later limit check uses the test license.
      super.start();

      try
      {
        license = LicenseManager.readLicenseImpl(PATH_TO_LICENSE_FILE + LICENSE_FILE);
      }
      catch (Exception ex)
      {
        throw new AggreGateException("Cannot read test license file " + PATH_TO_LICENSE_FILE+LICENSE_FILE);
      }
    }
  }

}
