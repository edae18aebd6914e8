/*
 * Starts a full server on a free client port, gives a virtual device a counter variable, connects
 * and logs in a client, then drives the client's Swing windows directly. Each test opens an editor
 * or event log through InvokeActionOperation and right-clicks a label or table cell with a
 * synthetic mouse press. It then clicks menu items and accepts the DataTableEditorDialogs that
 * follow. Helpers walk every window's component tree depth-first, and TestUtils.wait polls until a
 * condition holds or TIMEOUT passes. tearDown disposes every window on the event thread before
 * disconnecting, so the next test's find and count see no leftovers.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.SwingWidgetComponent;
import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.AbstractEventLogModel;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.eventlog.EventsTable;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;
import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.context.EntityRelatedActionsHelper;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.view.JasperViewer;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;

/**
 * The desktop client's menus of a variable (a device's custom property) and of an event (in the
 * device's event log) list the server's actions for them, as a start outside testing mode
 * registers them (needs a display). Create chart's usage choice, run from the menu after the
 * counter's values came in a past hour, shows what the counter rose by in that day's bar, and in
 * that hour's bar alone once its period selector is set to hours and Update is pressed; a chart of
 * its last values takes its toolbar's History, Realtime, period and unit at Update; View event
 * definition shows the event's definition, and Create report asks its options and shows the
 * event's report.
 */
public class TestClientEntityActions extends ServerTestCase
{
  /**
   * Upper limit in milliseconds for every TestUtils.wait here, one minute.
   */
  private static final int TIMEOUT = 60000;
  
  /**
   * Format of the counter variable with its single integer field value, used both for the
   * definition and for every value fed to the device.
   */
  private static final TableFormat COUNTER_FORMAT = new TableFormat(1, 1, "<value><I>");
  
  /**
   * Chosen in patchConfig and read in setUp, so setUp's client relies on patchConfig having run
   * first.
   */
  private int clientPort;
  
  private RemoteServerController client;
  
  private DefaultDeviceContext device;
  
  public TestClientEntityActions()
  {
    super(SetupType.FULL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.netmanagement");
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    // Binding port 0 lets the operating system pick a free port; try-with-resources closes the
    // socket so the server can bind that port itself.
    try (ServerSocket socket = new ServerSocket(0))
    {
      clientPort = socket.getLocalPort();
    }
    catch (Exception ex)
    {
      // A port that can't be found stops the server configuration instead of leaving clientPort at
      // 0.
      throw new IllegalStateException(ex);
    }
    config.setClientPort(clientPort);
    config.setNonSecureClientCommunicationEnabled(false);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    // The variable and event actions are registered before the device exists, so the menus built
    // later can list them.
    EntityRelatedActionsHelper.initVariableActions();
    EntityRelatedActionsHelper.initEventActions();
    // as a first start builds them for admin
    RepositoryManager rm = RepositoryManager.get();
    // The usageCalculator model and periodSelector widget are built before any test opens Create
    // chart's usage choice.
    rm.build(rm.getBuilder(ContextUtils.modelsContextPath("%") + ".usageCalculator"), DEFAULT_OWNER);
    rm.build(rm.getBuilder(ContextUtils.widgetsContextPath("%") + ".periodSelector"), DEFAULT_OWNER);
    device = createVirtualDevice(DEFAULT_OWNER, "meter");
    device.addVariableDefinition(new VariableDefinition("counter", COUNTER_FORMAT, true, true, "Counter", "custom"));
    
    ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);
    // The client talks to the port from patchConfig; connect has to come before login.
    client = new RemoteServerController(new RemoteServer("localhost", clientPort, DEFAULT_OWNER, DEFAULT_OWNER), true);
    client.connect();
    client.login();
    // Executors are registered after login, before any test invokes an action through the client.
    DefaultExecutors.registerAll();
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // Windows are disposed on the event thread and waited for, so no dialog or chart remains
    // showing for the next test.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (Window window : Window.getWindows())
        {
          window.dispose();
        }
      }
    });
    // The client is null when setUp failed before creating it, and then there is nothing to
    // disconnect.
    if (client != null)
    {
      client.disconnect();
    }
    super.tearDown();
  }
  
  public void testVariableMenu() throws Exception
  {
    InvokeActionOperation.invoke("editCustomProperties", client.getContextManager().get(device.getPath()), client, null);
    final PropertiesEditor editor = find(PropertiesEditor.class);
    // The label has to be showing before popup sends it a mouse press, else no menu appears.
    TestUtils.wait(TIMEOUT, 100, "the counter shown", new Condition()
    {
      public boolean check()
      {
        return editor.getModel().getPropertyInfo("counter") != null && editor.getModel().getPropertyInfo("counter").getNameLabel().isShowing();
      }
    });
    JComponent label = editor.getModel().getPropertyInfo("counter").getNameLabel();
    // The expected text is the items helper's form: each item text followed by "|", with one "|"
    // in front.
    assertEquals("|Create alert|Create update history filter|SQL create query|Create report|Create tracker|Create chart|Create widget|View change history|View variable information|View statistics|",
        items(popup(label, 5, 5).getSubElements()));
    
    // the first usage chart makes the usage channel, then the values come; the next shows them
    chartUsage(label);
    long hour = 3600000L;
    // Start of the hour three hours before the current one; at 10:25, for example, the hour index
    // is 10 and start is 07:00.
    long start = (System.currentTimeMillis() / hour - 3) * hour;
    // Values at start plus 0, 1, 2 and 3 minutes rise from 1000 to 1360, a total rise of 360
    // inside that one hour.
    int[] counter = { 1000, 1060, 1180, 1360 };
    for (int i = 0; i < counter.length; i++)
    {
      device.processHistoricalValue("counter", new Date(start + i * 60000L), new SimpleDataTable(COUNTER_FORMAT, new Object[] { counter[i] }));
    }
    // A repeat of 1360 one hour and one minute later adds no rise, so the following hour's usage
    // is zero.
    device.processHistoricalValue("counter", new Date(start + hour + 60000L), new SimpleDataTable(COUNTER_FORMAT, new Object[] { 1360 }));
    chartUsage(label);
    // Waits over all shown charts for one whose bctWorkTime sourceData has a bar of exactly 360.
    final SwingWidgetComponent chart = bar(null, null);
    
    // the chart's period selector set to hours, then Update: the chart's bars are the hours'; the
    // chart's data may come before its controls show
    final List<Component> controls = new ArrayList<Component>();
    TestUtils.wait(TIMEOUT, 100, "the usage chart's period selector and Update shown", new Condition()
    {
      public boolean check()
      {
        controls.clear();
        collect(chart, controls);
        // Exactly two controls must be showing, the combo box and the Update button, before the
        // test touches them.
        int shown = 0;
        for (Component c : controls)
        {
          shown += c.isShowing() && (c instanceof JComboBox || c instanceof JButton && "Update".equals(((JButton) c).getText())) ? 1 : 0;
        }
        return shown == 2;
      }
    });
    // Both steps run in one event-thread task, hours first, so Update reads the new period.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (Component c : controls)
        {
          if (c instanceof JComboBox)
          {
            ((JComboBox) c).setSelectedItem("hours");
          }
        }
        for (Component c : controls)
        {
          if (c instanceof JButton && "Update".equals(((JButton) c).getText()))
          {
            ((JButton) c).doClick();
          }
        }
      }
    });
    // one hour used what the counter rose by, the hours before and after it none
    DataTable bars = bar(3600000L, chart).getEngine().getViewer().getComponentContextByName("bctWorkTime").getVariable("sourceData");
    // bar with 3600000 waits on this same chart until its 360 bar spans exactly one hour between
    // fromDate and toDate; the loop then counts the non-zero bars.
    int used = 0;
    for (int i = 0; i < bars.getRecordCount(); i++)
    {
      used += bars.getRecord(i).getDouble("value") != 0d ? 1 : 0;
    }
    assertEquals(1, used);
  }
  
  public void testVariableChartToolbar() throws Exception
  {
    InvokeActionOperation.invoke("editCustomProperties", client.getContextManager().get(device.getPath()), client, null);
    final PropertiesEditor editor = find(PropertiesEditor.class);
    TestUtils.wait(TIMEOUT, 100, "the counter shown", new Condition()
    {
      public boolean check()
      {
        return editor.getModel().getPropertyInfo("counter") != null && editor.getModel().getPropertyInfo("counter").getNameLabel().isShowing();
      }
    });
    // One value ten minutes old gives the chart history to show; shown is taken before the click
    // so the wait can tell the new widget apart.
    device.processHistoricalValue("counter", new Date(System.currentTimeMillis() - 600000L), new SimpleDataTable(COUNTER_FORMAT, new Object[] { 1000 }));
    final int shown = count(SwingWidgetComponent.class);
    click(item(popup(editor.getModel().getPropertyInfo("counter").getNameLabel(), 5, 5), "Create chart"));
    // The first option is chosen in the first dialog, and the next two are accepted as they stand.
    answer(0);
    answer(null);
    answer(null);
    final List<Component> controls = new ArrayList<Component>();
    final SwingWidgetComponent[] widget = new SwingWidgetComponent[1];
    TestUtils.wait(TIMEOUT, 100, "the chart with the counter's history and its toolbar shown", new Condition()
    {
      public boolean check()
      {
        controls.clear();
        // Until a new widget shows, the list is empty; afterwards widget keeps the last
        // SwingWidgetComponent met in traversal order.
        for (Component c : count(SwingWidgetComponent.class) > shown ? components() : Collections.<Component>emptyList())
        {
          widget[0] = c instanceof SwingWidgetComponent ? (SwingWidgetComponent) c : widget[0];
          if (c.isShowing() && (c instanceof JCheckBox || c instanceof JComboBox || c instanceof JButton && "Update".equals(((JButton) c).getText())))
          {
            controls.add(c);
          }
        }
        // Five controls in traversal order, which the next step relies on: checkboxes at 0 and 1,
        // combo boxes at 2 and 3, Update at 4; items above 0 means history points are plotted.
        return widget[0] != null && controls.size() == 5 && items(widget[0]) > 0;
      }
    });
    
    // History and Realtime off, the last day by the hour, then Update
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JCheckBox) controls.get(0)).doClick();
        ((JCheckBox) controls.get(1)).doClick();
        ((JComboBox) controls.get(2)).setSelectedItem("days");
        ((JComboBox) controls.get(3)).setSelectedItem("hours");
      }
    });
    // Update is clicked after the settings task has finished, so it reads all four settings.
    click((JButton) controls.get(4));
    final WXYItemRendererChart chart = (WXYItemRendererChart) widget[0].getEngine().getViewer().getComponentContextByName("chart").getComponent();
    TestUtils.wait(TIMEOUT, 100, "the chart's history, realtime, time unit and range set, its data without the history", new Condition()
    {
      public boolean check()
      {
        // 86400000 ms is 24 times 3600000, one day; with history off the series is expected to
        // hold no items.
        return !chart.isIncludeHistory() && !chart.isIncludeRealtime() && chart.getTimeUnit() == TimeHelper.HOUR && chart.getTimeRange() == 86400000L && items(widget[0]) == 0;
      }
    });
  }
  
  public void testEventMenu() throws Exception
  {
    // The event is generated before the monitor opens, so the event history loads it with its
    // rows.
    device.callFunction("generateEvent", getCallerController(), new Object[] { "event1", 2, "Ada", 36, null });
    InvokeActionOperation.invoke("monitor", client.getContextManager().get(device.getPath()), client, null);
    // A one-element array lets the anonymous Condition hand the found table back.
    final EventsTable[] history = new EventsTable[1];
    TestUtils.wait(TIMEOUT, 200, "the event in the device's event history", new Condition()
    {
      public boolean check()
      {
        for (Component c : components())
        {
          if (c instanceof EventsTable && ((EventsTable) c).getRowCount() > 0)
          {
            history[0] = (EventsTable) c;
            return true;
          }
        }
        return false;
      }
    });
    int row = 0;
    // The view row is mapped to the model row because the view's order can differ; the loop stops
    // at the first event named event1.
    while (!"event1".equals(history[0].getEventsTableModel().getEventInfo(history[0].convertRowIndexToModel(row)).getEvent().getName()))
    {
      row++;
    }
    // The right click lands two pixels inside the event's first cell.
    Rectangle cell = history[0].getCellRect(row, 0, true);
    JPopupMenu menu = popup(history[0], cell.x + 2, cell.y + 2);
    assertEquals("|Show event data|Related actions|Acknowledgement event|Delete event|", items(menu.getSubElements()));
    // The second entry is the Related actions submenu, whose popup menu holds the actions.
    JMenu related = (JMenu) menu.getSubElements()[1];
    // the server's actions for it, then those of its context
    assertTrue(items(related.getPopupMenu().getSubElements()), items(related.getPopupMenu().getSubElements()).startsWith("|Create alert|Create filter|Create report|Create chart|View event definition|Edit device properties|"));
    
    click(item(related.getPopupMenu(), "View event definition"));
    // View event definition opens a dialog whose table's first record carries the definition's
    // name and description.
    DataTable info = find(DataTableEditorDialog.class).getDataTableEditor().getDataTable();
    assertEquals("event1", info.rec().getString("name"));
    assertEquals("Event 1", info.rec().getString("description"));
    answer(null);
    
    // Create report asks its period and limit in a record, then the report's template, and shows it
    related = (JMenu) popup(history[0], cell.x + 2, cell.y + 2).getSubElements()[1];
    click(item(related.getPopupMenu(), "Create report"));
    assertEquals(1, (int) find(DataTableEditorDialog.class).getDataTableEditor().getDataTable().getRecordCount());
    answer(null);
    answer(null);
    // Waits until the report viewer window shows after both dialogs are accepted.
    find(JasperViewer.class);
    
    // Delete event takes the event out of the log on the event thread
    final Boolean[] onEventThread = new Boolean[1];
    // The listener records whether the deletion notice arrives on the event dispatch thread; null
    // means it hasn't arrived yet.
    history[0].getSection().getModel().addPropertyChangeListener(AbstractEventLogModel.PROPERTY_EVENT_DELETED, new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        onEventThread[0] = SwingUtilities.isEventDispatchThread();
      }
    });
    click(item(popup(history[0], cell.x + 2, cell.y + 2), "Delete event"));
    TestUtils.wait(TIMEOUT, 100, "the event deleted", new Condition()
    {
      public boolean check()
      {
        return onEventThread[0] != null;
      }
    });
    assertTrue(onEventThread[0]);
  }
  
  /**
   * Create chart from the variable's menu, answered with its usage choice and its options as they
   * come.
   */
  private void chartUsage(JComponent label) throws Exception
  {
    // Counted before the click so the wait can see the new chart.
    final int shown = count(SwingWidgetComponent.class);
    click(item(popup(label, 5, 5), "Create chart"));
    // Option index 2 goes in the first dialog; the second dialog is accepted as it stands.
    answer(2);
    answer(null);
    TestUtils.wait(TIMEOUT, 100, "the chart launched", new Condition()
    {
      public boolean check()
      {
        return count(SwingWidgetComponent.class) > shown;
      }
    });
  }
  
  /**
   * Waits for a usage chart (of those shown, or the one given) with a bar of 360, as long as the
   * period if one is given.
   */
  private static SwingWidgetComponent bar(final Long period, final SwingWidgetComponent shown)
  {
    final SwingWidgetComponent[] found = new SwingWidgetComponent[1];
    // Charts not laid out yet throw or have no sampleDate field and are skipped; a null period
    // accepts a bar of any length.
    TestUtils.wait(TIMEOUT, 200, "a usage chart's bar of 360 over " + period + " ms", new Condition()
    {
      public boolean check()
      {
        for (Component c : shown != null ? Collections.<Component>singletonList(shown) : components())
        {
          try
          {
            Context chart = c instanceof SwingWidgetComponent ? ((SwingWidgetComponent) c).getEngine().getViewer().getComponentContextByName("bctWorkTime") : null;
            DataTable bars = chart != null ? chart.getVariable("sourceData") : null;
            for (int i = 0; bars != null && bars.hasField("sampleDate") && i < bars.getRecordCount(); i++)
            {
              if (bars.getRecord(i).getDouble("value") == 360d && (period == null || bars.getRecord(i).getDate("toDate").getTime() - bars.getRecord(i).getDate("fromDate").getTime() == period))
              {
                found[0] = (SwingWidgetComponent) c;
                return true;
              }
            }
          }
          catch (Exception ex)
          {
            // not laid out yet
          }
        }
        return false;
      }
    });
    return found[0];
  }
  
  /**
   * The items of the first series of the widget's chart, -1 while none is shown.
   */
  private static int items(SwingWidgetComponent widget)
  {
    // Uses the first showing ChartPanel in the widget; 0 when its dataset has no series.
    List<Component> all = new ArrayList<Component>();
    collect(widget, all);
    for (Component c : all)
    {
      if (c instanceof ChartPanel && c.isShowing())
      {
        XYDataset data = ((ChartPanel) c).getChart().getXYPlot().getDataset();
        return data.getSeriesCount() > 0 ? data.getItemCount(0) : 0;
      }
    }
    return -1;
  }
  
  private static int count(Class<?> type)
  {
    int count = 0;
    for (Component c : components())
    {
      // Only showing components are counted, so disposed or hidden ones don't change the result.
      count += type.isInstance(c) && c.isShowing() ? 1 : 0;
    }
    return count;
  }
  
  private void answer(final Integer choice) throws Exception
  {
    final DataTableEditorDialog dialog = find(DataTableEditorDialog.class);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Any cell edit is stopped first so the value set next and onOk see the table as the test
        // leaves it.
        dialog.getDataTableEditor().cancelEditing();
        if (choice != null)
        {
          // The choice is written into the first field of the first record.
          dialog.getDataTableEditor().getDataTable().rec().setValue(0, choice);
        }
        dialog.onOk();
      }
    });
    // Returns only after the dialog is gone, so the next find doesn't pick up the same dialog.
    TestUtils.wait(TIMEOUT, 100, "the dialog closed", new Condition()
    {
      public boolean check()
      {
        return !dialog.isShowing();
      }
    });
  }
  
  /**
   * The menu a right click on the component shows.
   */
  private static JPopupMenu popup(final JComponent component, final int x, final int y) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // A right-button press flagged as popup trigger, sent on the event thread, makes the
        // component open its context menu.
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, true, MouseEvent.BUTTON3));
      }
    });
    // Returns the first showing popup menu in traversal order.
    return find(JPopupMenu.class);
  }
  
  private static String items(MenuElement[] elements)
  {
    // For items A and B the result is "|A|B|".
    StringBuilder items = new StringBuilder("|");
    for (MenuElement element : elements)
    {
      items.append(((JMenuItem) element).getText()).append('|');
    }
    return items.toString();
  }
  
  private static JMenuItem item(JPopupMenu menu, String text)
  {
    for (MenuElement element : menu.getSubElements())
    {
      if (text.equals(((JMenuItem) element).getText()))
      {
        return (JMenuItem) element;
      }
    }
    // The failure message lists the menu's actual items.
    throw new AssertionError("No item '" + text + "' in " + items(menu.getSubElements()));
  }
  
  private static void click(final AbstractButton item) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        item.doClick();
      }
    });
  }
  
  /**
   * Waits for a showing component of the type.
   */
  private static <T extends Component> T find(final Class<T> type) throws Exception
  {
    // Holds the match found inside the anonymous Condition; the first showing instance in
    // traversal order wins.
    final Object[] found = new Object[1];
    TestUtils.wait(TIMEOUT, 100, "a " + type.getSimpleName() + " shown", new Condition()
    {
      public boolean check()
      {
        for (Component c : components())
        {
          if (type.isInstance(c) && c.isShowing())
          {
            found[0] = c;
            return true;
          }
        }
        return false;
      }
    });
    return type.cast(found[0]);
  }
  
  private static List<Component> components()
  {
    List<Component> all = new ArrayList<Component>();
    // Takes every window the application knows, showing or not; callers filter with isShowing.
    for (Window window : Window.getWindows())
    {
      collect(window, all);
    }
    return all;
  }
  
  private static void collect(Component component, List<Component> all)
  {
    // Depth-first, each parent before its children, so traversal order follows the containment
    // tree.
    all.add(component);
    if (component instanceof Container)
    {
      for (Component child : ((Container) component).getComponents())
      {
        collect(child, all);
      }
    }
  }
}
