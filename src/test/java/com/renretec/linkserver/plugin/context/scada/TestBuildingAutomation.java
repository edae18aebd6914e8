package com.renretec.linkserver.plugin.context.scada;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The building automation model sets its variables on a device it makes: the temperature from the
 * device's sine, ventilation above 25 degrees, and the demo's alert fires when a device's
 * ventilation turns on.
 */
public class TestBuildingAutomation extends ServerTestCase
{
  public TestBuildingAutomation()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(ScadaContextPlugin.ID);
  }
  
  public void testModelVariablesAndAlert() throws Exception
  {
    RepositoryManager.get().build(new BuildingAutomationBuilder(), DEFAULT_OWNER);
    
    final Context device = getServerContext(ContextUtils.deviceContextPath(DEFAULT_OWNER, "buildingAutomationDevice1"));
    // The expected temperature is computed from the sine read once, and then polled until the
    // variable matches it.
    waitFor(device, "temperature", "temperature", 20 + device.getVariable("sine", getCaller()).rec().getFloat("value"));
    
    for (int i = 1; i <= BuildingAutomationBuilder.DEMO_DEVICES_NUMBER; i++)
    {
      Context unit = getServerContext(ContextUtils.deviceContextPath(DEFAULT_OWNER, "buildingAutomationDevice" + i));
      // the sine (amplitude 10, the same phase on every unit) would take a unit's temperature over 25
      // at its next synchronization, and the alert would be right to fire for it
      unit.setVariableField("sineSettings", "amplitude", 0f, getCaller());
      unit.setVariableField("temperature", "temperature", 20f, getCaller());
      waitFor(unit, "ventilation", "ventilation", false);
    }
    
    Context alert = getServerContext(ContextUtils.alertContextPath(DEFAULT_OWNER, BuildingAutomationBuilder.BUILDING_AUTOMATION_WIDGET));
    // Written by the listener while the test thread reads it, hence a thread-safe list.
    final List<String> alerted = new CopyOnWriteArrayList<String>();
    alert.addEventListener("alert", new DefaultContextEventListener()
    {
      @Override
      public void handle(Event event)
      {
        alerted.add(event.getData().rec().getString("context"));
      }
    });
    // raised as soon as the state holds, as its user may set it
    alert.setVariableField("variableTriggers", "delay", 0L, getCaller());
    
    device.setVariableField("temperature", "temperature", 30f, getCaller());
    waitFor(device, "ventilation", "ventilation", true);
    TestUtils.wait(20000, 100, "the alert for the first device", new Condition()
    {
      public boolean check()
      {
        return alerted.contains(device.getPath());
      }
    });
    // Exactly one alert, for the first device only. The other units are held at 20 and must not
    // fire.
    assertEquals("[" + device.getPath() + "]", alerted.toString());
  }
  
  /**
   * Polls every 50 ms for up to 10 s. A failed read counts as not matched yet.
   */
  private void waitFor(final Context context, final String variable, final String field, final Object value)
  {
    TestUtils.wait(10000, 50, variable + " of " + context.getPath() + " is not " + value, new Condition()
    {
      public boolean check()
      {
        try
        {
          // equals compares boxed values, so the expected value's type must match the stored
          // field's: Float, Boolean.
          return value.equals(context.getVariable(variable, getCaller()).rec().getValue(field));
        }
        catch (Exception ex)
        {
          return false;
        }
      }
    });
  }
}
