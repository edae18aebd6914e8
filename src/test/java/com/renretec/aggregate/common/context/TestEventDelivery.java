package com.renretec.aggregate.common.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.security.Permissions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TestEventDelivery
{
  private static final TableFormat FORMAT = new TableFormat(1, 1, "<value><I>");
  
  static class EventContext extends AbstractContext<Context, ContextManager>
  {
    EventContext(String name)
    {
      super(name);
    }
    
    @Override
    public void setupMyself() throws ContextException
    {
      super.setupMyself();
      addVariableDefinition(new VariableDefinition("v", FORMAT, true, true));
      EventDefinition ed = new EventDefinition("alarm", FORMAT);
      // Alarms default to level 3 and reach only listeners whose caller has manager level.
      ed.setLevel(3);
      ed.setPermissions(new Permissions("manager"));
      addEventDefinition(ed);
    }
  }
  
  static class Collector extends DefaultContextEventListener<CallerController>
  {
    /**
     * Copy-on-write, since handle may run on a dispatcher thread while the test reads.
     */
    final List<Event> events = new CopyOnWriteArrayList<Event>();
    
    /**
     * A null code takes only events fired without a listener code. A set code takes only events
     * fired with that code.
     */
    Collector(CallerController caller, Integer code)
    {
      super(caller, code);
    }
    
    @Override
    public void handle(Event event) throws EventHandlingException
    {
      events.add(event);
    }
  }
  
  private static CallerController caller(String permissions)
  {
    DefaultCallerController cc = new DefaultCallerController(null);
    cc.login("u", null, new Permissions(permissions));
    return cc;
  }
  
  @Test
  public void testUpdatedEventCarriesVariableAndValue() throws Exception
  {
    EventContext con = new EventContext("");
    // The manager is built only to attach itself to the context; the reference is not kept.
    new DefaultContextManager<Context>(con, false);
    
    final List<DataTable> values = new CopyOnWriteArrayList<DataTable>();
    con.addEventListener("updated", new VariableUpdateListener("v")
    {
      @Override
      public void handleUpdate(Event event, DataTable value) throws EventHandlingException
      {
        values.add(value);
      }
    });
    
    // Setting the variable fires "updated" once. The listener filtered to "v" gets the new value
    // as a table.
    con.setVariable("v", new UncheckedCallerController(), 9);
    
    assertEquals(1, values.size());
    assertEquals(9, values.get(0).rec().getInt("value").intValue());
  }
  
  @Test
  public void testLevelsCodesAndPermissionsDecideDelivery() throws Exception
  {
    EventContext con = new EventContext("");
    new DefaultContextManager<Context>(con, false);
    
    Collector manager = new Collector(caller("manager"), null);
    Collector observer = new Collector(caller("observer"), null);
    // Admin with code 5 gets only the event fired with code 5.
    Collector coded = new Collector(caller("admin"), 5);
    con.addEventListener("alarm", manager);
    con.addEventListener("alarm", observer);
    con.addEventListener("alarm", coded);
    // All three are registered regardless of permissions; filtering happens when events are
    // delivered.
    assertEquals(3, con.getEventData("alarm").getListeners().size());
    
    // No level given, so the definition's level 3 applies.
    Event ev = con.fireEvent("alarm", new SimpleDataTable(FORMAT, new Object[] { 1 }));
    assertEquals(3, ev.getLevel());
    // Fired at level 4 with code 5, so only the coded listener gets it.
    con.fireEvent("alarm", null, 4, null, null, 5, null, null);
    
    assertEquals(1, manager.events.size());
    // Observer is below the manager level the event requires, so it receives nothing.
    assertEquals(0, observer.events.size());
    assertEquals(1, coded.events.size());
    assertEquals(4, coded.events.get(0).getLevel());
    
    // Once removed, a listener gets no further events.
    assertTrue(con.removeEventListener("alarm", manager));
    con.fireEvent("alarm", new SimpleDataTable(FORMAT, new Object[] { 2 }));
    assertEquals(1, manager.events.size());
  }
  
  @Test
  public void testAsyncListenersAndMaskListenersGetEventsThroughTheQueue() throws Exception
  {
    EventContext root = new EventContext("");
    DefaultContextManager<Context> cm = new DefaultContextManager<Context>(root, true, 10);
    // The manager is started so queued events are dispatched; it is stopped at the end.
    cm.start();
    
    final CountDownLatch latch = new CountDownLatch(1);
    final List<String> threads = new CopyOnWriteArrayList<String>();
    // The mask listener is added before any matching context exists. It still gets events from d1,
    // which is added later.
    cm.addMaskEventListener("devices.*", "alarm", new DefaultContextEventListener<CallerController>(cm.getCallerController())
    {
      @Override
      public boolean isAsync()
      {
        return true;
      }
      
      @Override
      public void handle(Event event) throws EventHandlingException
      {
        threads.add(Thread.currentThread().getName());
        latch.countDown();
      }
    });
    
    EventContext devices = new EventContext("devices");
    root.addChild(devices);
    EventContext device = new EventContext("d1");
    devices.addChild(device);
    
    device.fireEvent("alarm", new SimpleDataTable(FORMAT, new Object[] { 1 }));
    
    // Delivery happens on another thread, so the test waits on the latch rather than checking at
    // once.
    assertTrue(latch.await(5, TimeUnit.SECONDS));
    assertTrue(threads.get(0).startsWith("EventDispatcher"));
    cm.stop();
  }
}
