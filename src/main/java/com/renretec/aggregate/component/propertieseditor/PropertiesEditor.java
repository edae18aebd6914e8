/*
 * Loads a context's variables as properties, shows each one in a data table editor or in a button
 * that opens one in a dialog, saves changes back, and exports or imports them as XML files. A
 * small state machine (idle, read-only, loading, saving) is driven by integer event codes through
 * processEvent. It enables or disables the toolbar and starts a PropertiesLoader or
 * PropertiesSaver worker, and each worker sends EVENT_STOP when it finishes. The loader subscribes
 * to context events whose handlers keep statuses, values and the set of properties current, and
 * shutdown unsubscribes them. Reference writes aimed at properties that are not loaded yet are
 * queued in the model and replayed when the idle or read-only state is entered. Callers construct
 * the editor, then call run() to build the widgets and start the first load.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.thoughtworks.xstream.XStream;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.macro.PlatformEventMulticaster;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.client.util.State;
import com.renretec.aggregate.client.util.WorkerManager;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.BindingException;
import com.renretec.aggregate.common.binding.ReferenceWriter;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.property.PropertiesEditorModel;
import com.renretec.aggregate.common.property.PropertiesManager;
import com.renretec.aggregate.common.property.PropertyInfo;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.aggregate.common.util.PersistentProperties;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorMenuAction;
import com.renretec.aggregate.component.datatableeditor.TableEditorAdapter;
import com.renretec.aggregate.component.datatableeditor.TableEditorEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Swing component hosting all property editors for one context. It also acts as the external
 * reference writer for every data table editor it creates, so bindings inside one table can reach
 * other properties.
 */
public class PropertiesEditor extends DmfComponent implements PropertiesManager, PropertiesEditorControllable, ReferenceWriter
{
  /**
   * Event codes passed to state.processEvent. Each state's nextState maps a code to the next
   * state, and any code a state does not list leaves that state unchanged.
   */
  private static final int EVENT_STOP = 1;
  private static final int EVENT_LOAD = 2;
  private static final int EVENT_SAVE = 3;
  private static final int EVENT_TOGGLE_READ_ONLY = 4;
  
  /**
   * One shared XStream for export and import. Default security is set up, then only types under
   * com.renretec.aggregate and java.awt.Color are allowed, so importing a file can only rebuild
   * objects of those types.
   */
  private static final XStream XSTREAM = createXStream();
  
  private static XStream createXStream()
  {
    XStream xstream = new XStream();
    XStream.setupDefaultSecurity(xstream);
    xstream.allowTypesByWildcard(new String[] { "com.renretec.aggregate.**" });
    xstream.allowTypes(new Class[] { Color.class });
    return xstream;
  }
    
  /**
   * Tab icons show what the next click does. The button starts with the "off" icon while tabs are
   * on, and toggleTabs swaps the icon before flipping the layout flag.
   */
  private static final Icon ICON_TABS_ON = ResourceManager.getImageIcon("pe_tabs_on");
  private static final Icon ICON_TABS_OFF = ResourceManager.getImageIcon("pe_tabs_off");
  
  /**
   * Lock "on" marks an editable editor and lock "off" the read-only state; ReadOnlyState.enter and
   * exit swap them.
   */
  private static final Icon ICON_LOCK_ON = ResourceManager.getImageIcon("pe_lock_on");
  private static final Icon ICON_LOCK_OFF = ResourceManager.getImageIcon("pe_lock_off");
  
  /**
   * Owns the running loader, the saver and the per-property load callables of async mode. reset
   * and shutdown stop all of them together.
   */
  private final WorkerManager workerManager = new WorkerManager();  
  /**
   * Current state, replaced by the return value of processEvent on every event. The four fixed
   * instances below are the only states it moves between after init.
   */
  private State state;
  private final ReadOnlyState readonlyState = new ReadOnlyState();
  private final IdleState idleState = new IdleState();
  private final LoadingState loadingState = new LoadingState();
  private final SavingState savingState = new SavingState();
  /**
   * Set by load() when a loader is still running. PropertiesLoader.done clears it and starts one
   * more load, because EVENT_LOAD is ignored while in the loading state.
   */
  private boolean reloadPending;
  
  /**
   * Holds the loaded properties, the mode flags, the settings and the queue of delayed reference
   * writes. It is shared with the workers, the listeners and the state hooks.
   */
  private final PropertiesEditorModel<ClientPropertyInfo> model;
  
  /**
   * Menu actions registered by callers; they are exposed only as an unmodifiable view through
   * getCustomMenuActions.
   */
  private final List<EditorMenuAction> customMenuActions = new LinkedList<EditorMenuAction>();
  private final EventListenerList listenerList = new EventListenerList();
  
  /**
   * Parent window for dialogs and error messages. It is public and can also be replaced through
   * setOwner.
   */
  public Window owner;

  private final JPanel mainPanel = new JPanel();
  private final JToolBar toolBar = new JToolBar();
  private final JPanel statusPanel = new JPanel();
  private final JLabel statusLabel = new JLabel();
  /**
   * Hidden except while loading or saving. Its maximum is the property count during a load and the
   * changed count times one plus the slave count during a save.
   */
  public JProgressBar progressBar = new JProgressBar();      
    
  private final JButton saveButton = new JButton();
  private final JButton reloadButton = new JButton();
  private final JButton toggleTabsButton = new JButton();  
  private final JButton toggleReadonlyButton = new JButton();
  private final JButton exportButton = new JButton();
  private final JButton importButton = new JButton();
  private final JButton helpButton = new JButton();  
  
  /**
   * Root panel from the last layout build. It is kept so that initLayout can restore the selected
   * tab when it rebuilds.
   */
  private JComponent propertiesHolder;
    
  /**
   * Selects properties by group name. Widgets are not built here; run() must be called to build
   * them and start loading.
   */
  public PropertiesEditor(Frame owner, Context context, List<Context> slaves, UserSettings userSettings, boolean readOnly, boolean singleWindowMode, boolean dynamic,
      boolean async, String propertiesGroup)
  {
    this.model = new PropertiesEditorModel<ClientPropertyInfo>(propertiesGroup);
    
    init(owner, context, slaves, userSettings, readOnly, singleWindowMode, dynamic, async);
  }
  
  /**
   * Selects properties by explicit variable names and otherwise behaves like the group
   * constructor.
   */
  public PropertiesEditor(Frame owner, Context context, List<Context> slaves, UserSettings userSettings, boolean readOnly, boolean singleWindowMode,
      boolean dynamic, boolean async, String ... properties)
  {
    this.model = new PropertiesEditorModel<ClientPropertyInfo>(Arrays.asList(properties));
    
    init(owner, context, slaves, userSettings, readOnly, singleWindowMode, dynamic, async);
  }  
  
  /**
   * The widgets are built first, then leftovers of any previous load are cleared, then the load
   * event is sent. The hierarchy listener and multicaster registration come last.
   */
  public void run()
  {
    jbInit();
    reset();
    
    loadProperties();
    
    initControllable();
  }
  
  /**
   * Copies every flag into the model. The initial state is assigned directly from the read-only
   * flag, so no enter hook runs at construction.
   */
  private void init(Frame owner, Context context, List<Context> slaves, UserSettings userSettings, boolean readOnly,
      boolean singleWindowMode, boolean dynamic, boolean async)
  {    
    this.owner = owner;
    
    model.setUserSettings(userSettings);
    model.setContext(context);
    model.setSlaves(slaves);
    model.setReadOnly(readOnly);
    model.setSingleWindowMode(singleWindowMode);
    model.setDynamic(dynamic);
    model.setAsync(async);    
    
    state = new ComponentState().start();
  }
  
  /**
   * Called before every new load, from the reload button and from load(). The editors are shut
   * down and the model is reset after the workers stop, so a stopped worker does not keep filling
   * the panel being emptied.
   */
  void reset()
  {
    // Writes queued for the properties of the last load go with them, before its stopped loader
    // would replay them
    model.getCachedReferenceWrites().clear();
    workerManager.stopWorkers();
    mainPanel.removeAll();
    shutdownDataTableEditors();
    model.reset();    
  }
  
  /**
   * Iterates over a copy because the model's list can change while editors shut down. Entries may
   * be null for properties that have not been loaded, so they are skipped.
   */
  private void shutdownDataTableEditors()
  {
    for(ClientPropertyInfo pi : new LinkedList<ClientPropertyInfo>(model.getProperties()))
      if(pi != null && pi.getEditor() != null)
        pi.getEditor().shutdown();
  }
      
  /**
   * Lays out a north strip with the toolbar on the left, the status text in the middle and the
   * progress bar on the right, above the properties panel. The help button is added only when the
   * model has a help id.
   */
  private void jbInit()
  {
    mainPanel.setLayout(new BorderLayout());

    this.setLayout(new BorderLayout());
    statusPanel.setLayout(new BorderLayout());
    
    // Save button
    saveButton.setIcon(ResourceManager.getImageIcon("pe_save"));
    saveButton.setToolTipText(Cres.get().getString("peSaveTooltip"));
    saveButton.setEnabled(true);
    saveButton.setMnemonic(KeyEvent.VK_S);
    saveButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // A button click is a manual save; false tells the model it is not an auto-save.
        saveProperties(false);
      }
    });
    
    reloadButton.setIcon(ResourceManager.getImageIcon("pe_reload"));
    reloadButton.setToolTipText(Cres.get().getString("peReloadTooltip"));
    reloadButton.setMnemonic(KeyEvent.VK_L);
    reloadButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Unlike load(), this does not set reloadPending. The reload button is disabled while
        // loading, so no loader is running when it is clicked.
        reset();
        loadProperties();
      }
    });
    
    toggleTabsButton.setIcon(ICON_TABS_OFF);
    toggleTabsButton.setToolTipText(Pres.get().getString("peDisableTabs"));
    toggleTabsButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        toggleTabs();
      }
    });
    
    toggleReadonlyButton.setIcon(ICON_LOCK_ON);
    toggleReadonlyButton.setToolTipText(Pres.get().getString("peToggleRoTooltip"));
    toggleReadonlyButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Only the idle and read-only states react to this event. In loading and saving it leaves
        // the state unchanged.
        state = state.processEvent(EVENT_TOGGLE_READ_ONLY);
      }
    });
    
    exportButton.setIcon(ResourceManager.getImageIcon("pe_export"));
    exportButton.setToolTipText(Cres.get().getString("peExportTooltip"));
    exportButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        JFileChooser chooser = new JFileChooser();
        
        // Starts in the last directory used, when a main frame exists, and proposes the default
        // file name. The chosen directory is remembered for the next dialog.
        File dir = ComponentHelper.getMainFrame() != null ? ComponentHelper.getMainFrame().getPropertiesDirectory() : null;
        
        if(dir != null)
          chooser.setCurrentDirectory(dir);
        
        chooser.setSelectedFile(new File(getDefaultPropertiesFileName()));
        chooser.setFileFilter(getPropertiesFileFilter());
        
        int returnVal = chooser.showSaveDialog(PropertiesEditor.this);
        
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
          if(ComponentHelper.getMainFrame() != null)
            ComponentHelper.getMainFrame().setPropertiesDirectory(chooser.getCurrentDirectory());
          
          exportProperties(chooser.getSelectedFile());
        }
      }
    });
    
    importButton.setIcon(ResourceManager.getImageIcon("pe_import"));
    importButton.setToolTipText(Cres.get().getString("peImportTooltip"));
    importButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Opens in the home directory unless a remembered properties directory overrides it.
        JFileChooser chooser = new JFileChooser(ComponentHelper.getConfig().getHomeDirectory());
        
        File dir = ComponentHelper.getMainFrame() != null ? ComponentHelper.getMainFrame().getPropertiesDirectory() : null;
        
        if(dir != null)
          chooser.setCurrentDirectory(dir);
        
        chooser.setFileFilter(getPropertiesFileFilter());
        
        int returnVal = chooser.showOpenDialog(PropertiesEditor.this);
        
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
          if(ComponentHelper.getMainFrame() != null)
            ComponentHelper.getMainFrame().setPropertiesDirectory(chooser.getCurrentDirectory());
          
          importProperties(chooser.getSelectedFile());
        }
      }
    });
    
    helpButton.setIcon(ResourceManager.getImageIcon("dte_help"));
    helpButton.setToolTipText(Cres.get().getString("help"));
    helpButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ClientUtils.showHelp(getModel().getHelpId());
      }
    });
    
    this.add(mainPanel, BorderLayout.CENTER);
    
    statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
    statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    
    this.add(statusPanel, BorderLayout.NORTH);
    
    toolBar.setFloatable(false);    
    toolBar.add(reloadButton);
    toolBar.add(saveButton);
    toolBar.add(toggleTabsButton);
    toolBar.add(toggleReadonlyButton);
    toolBar.add(importButton);
    toolBar.add(exportButton);
    
    if(model.getHelpId() != null)
      toolBar.add(helpButton);
    
    statusPanel.add(toolBar, BorderLayout.WEST);
    statusPanel.add(statusLabel, BorderLayout.CENTER);
    statusPanel.add(progressBar, BorderLayout.EAST);
    progressBar.setVisible(false);
  }
  
  @Override
  public boolean canShutdown()
  {
    // A plain shutdown check keeps cell edits in progress.
    return canShutdown(true);
  }
  
  /**
   * Collects the properties whose editor reports changed data, skipping the one the model is
   * saving right now. With continueEditing false, cell edits are cancelled before the check, so
   * unfinished edits count as discarded. In dynamic mode each changed property is saved on the
   * spot and true is returned even if a save fails. Otherwise the user is asked to confirm only
   * when the model reports changes, and declining returns false.
   */
  public boolean canShutdown(boolean continueEditing)
  {
    // Checking if any data tables are in editing state
    List<ClientPropertyInfo> changedProperties = new LinkedList<ClientPropertyInfo>(); 
    
    for(ClientPropertyInfo pi : new LinkedList<ClientPropertyInfo>(model.getProperties()))
    {
      if(pi == null)
        continue;
      
      if(pi.getVariableDefinition().getName().equals(model.getPropertyBeingSaved()))    // Don't check if this data table is being saved
        continue;
      
      DataTableEditor dtEditor = pi.getEditor();
      
      if(dtEditor == null)
        continue;
      
      if(!continueEditing)
        dtEditor.cancelEditing();
      
      if(dtEditor.isDataChanged())
        changedProperties.add(pi);
    }
    
    // Save failures are swallowed here, so a dynamic editor never blocks closing.
    if(model.isDynamic())
    {
      for(Iterator<ClientPropertyInfo> iterator = changedProperties.iterator(); iterator.hasNext();)
      {
        ClientPropertyInfo pi = iterator.next();
        try
        {
          model.saveProperty(this, pi);
          iterator.remove();
        }
        catch (Exception e) {}
      }
      
      return true;
    }
      
    // For example, with two changed properties the message is the "not saved" text, a blank line,
    // the "changed properties" header, the two definitions indented by three spaces, then a blank
    // line.
    if(model.isDataChanged())
    {
      String message = Pres.get().getString("peChangesNotSaved");
      
      if(changedProperties.size() > 0)
      {
        message += "\n\n";
        message += Pres.get().getString("peChangedProperties") + "\n";
        
        for(PropertyInfo pi : changedProperties)
          message += "   " + pi.getVariableDefinition().toString() + "\n";
        
        message += "\n";
      }
      
      if(!ClientUtils.confirm(owner, message, Pres.get().getString("stConfirmation")))
        return false;
    }
    
    return true;    
  }
  
  @Override
  public void shutdown()
  {
    Logger.getLogger("ag.properties_editor").debug("Properties editor shutdown started");
    shutdownDataTableEditors();
    
    // In async mode the removal runs on the IO thread pool and shutdown does not wait for it, so
    // closed listeners can be notified before it finishes.
    if(model.isAsync())
      ComponentHelper.getIoThreadPool().submit(new Runnable()
      {
        public void run()
        {
          removeListeners();
        }
      });
    else
      removeListeners();
    
    workerManager.stopWorkers();
    
    fireClosed();
  }
  
  /**
   * Mirrors the subscriptions made by PropertiesLoader. The status listener is removed only when
   * the context defines that event, and the value listener only in dynamic mode.
   */
  private void removeListeners()
  {
    if(model.getContext().getEventDefinition("variableStatusChanged") != null)
      model.getContext().removeEventListener("variableStatusChanged", statusChangeListener);
    model.getContext().removeEventListener("variableAdded", variableAddedListener);
    model.getContext().removeEventListener("variableRemoved", variableRemovedListener);
    if(model.isDynamic())
      model.getContext().removeEventListener("updated", valueChangeListener);
  }
    
  private void loadProperties()
  {
    // From idle, read-only or saving this moves to loading. In loading it is ignored, which is why
    // load() records reloadPending.
    state = state.processEvent(EVENT_LOAD);
  }
  
  /**
   * Runs initLayout through an AggreGateSwingWorker; it is called both from the loader's
   * background thread and from event listeners. Interruption is ignored and any other failure is
   * only logged.
   */
  private void recreateLayout()
  {
    try
    {
      new AggreGateSwingWorker()
      {
        public void run()
        {
          initLayout(PropertiesEditor.this);
        }
      }.executeWithExceptions();
    }
    catch (InterruptedException e1)
    {      
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.properties_editor").warn("Error creating layout", ex);
    }
  }
  
  /**
   * Both labels get the properties context menu when the info object provides them; a label may be
   * null and is then skipped.
   */
  private ClientPropertyInfo createPropertyInfo(final VariableDefinition vd, final DataTable value)
  {
    final ClientPropertyInfo pi = new ClientPropertyInfo(vd, value);
    
    final JLabel status = pi.getStatusLabel();
    if (status != null)
      ContextMenuHelper.addListener(this, status, pi);
    final JLabel name = pi.getNameLabel();
    if (name != null)
      ContextMenuHelper.addListener(this, name, pi);
    
    return pi;
  }
  
  /**
   * An inline editor is used in single-window mode or when the model does not require full mode
   * for the table. Otherwise a button opens the editor in a modal dialog.
   */
  private void createEditorComponent(final ClientPropertyInfo pi)
  {
    if(model.isSingleWindowMode() || !model.shouldUseFullMode(pi.getDataTable()))
    {
      pi.fetchEditor(this);
      pi.setEditorComponent(pi.getEditor());
    }
    else
    {
      JButton editButton = new JButton();
      
      DataTable table = pi.getDataTable();
      
      String buttonText = Pres.get().getString("mClickToOpen");
      
      // A table with a naming expression shows its own description on the button instead of the
      // generic "click to open" text.
      if(table.getFormat().getNamingExpression() != null)
        buttonText = table.getDescription();
      
      editButton.setText(buttonText);
      // Keeps the natural width and adds 2 pixels of height.
      editButton.setPreferredSize(new Dimension(editButton.getPreferredSize().width, editButton.getPreferredSize().height + 2));
      
      editButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The editor is fetched only on the first click, so tables shown as buttons cost nothing
          // until opened.
          pi.fetchEditor(PropertiesEditor.this);
          
          DataTableEditor dte = pi.getEditor();
          
          DataTableEditorDialog ed = new DataTableEditorDialog(owner, pi.getVariableDefinition().toString(), true, false, dte);
          
          // In dynamic mode, confirming the dialog with changed data triggers an auto-save at
          // once. Otherwise the changes wait for a manual save.
          if(ed.run() == JOptionPane.OK_OPTION)
            if (model.isDynamic() && dte.isDataChanged()) 
              saveProperties(true);
        }
      });
      pi.setEditorComponent(editButton);
    }
  }
  
  /**
   * Builds a DataTableEditor inside an AggreGateSwingWorker and returns the value the worker
   * passes to set. The table is read-only when the variable is not writable, and the last flag is
   * true only when there are no slaves.
   */
  DataTableEditor createTableEditor(final ClientPropertyInfo pi)
  {
    return new AggreGateSwingWorker<DataTableEditor>()
    {
      @SuppressWarnings("synthetic-access")
      public void run()
      {
        final VariableDefinition vd = pi.getVariableDefinition();
        
        boolean fullMode = model.shouldUseFullMode(pi.getDataTable());
        
        final DataTableEditor dtEditor = new DataTableEditor(owner, pi.getDataTable(), model.getUserSettings(), !vd.isWritable(), fullMode, false, model.getSlaves() == null);
        
        // References written by this table that point at other properties come back through
        // writeReference on this editor.
        dtEditor.getModel().setExternalReferenceWriter(PropertiesEditor.this);
        dtEditor.getModel().setDynamic(model.isDynamic());
        dtEditor.getModel().setAsync(model.isAsync());
        dtEditor.getModel().setDataDescription(vd.toString());
        dtEditor.getModel().setHelpText(vd.getHelp());
        dtEditor.getModel().setHelpId(vd.getHelpId());
        dtEditor.getModel().setContextManager(getModel().getContextManager());
        dtEditor.getModel().setContext(getModel().getDefaultContext());
        dtEditor.getModel().setEntity(vd.getName());
        dtEditor.getModel().setDeviceController(getModel().getDeviceController());
        dtEditor.getModel().setReferenceResolvers(getModel().getReferenceResolvers());
        
        dtEditor.addListener(new TableEditorAdapter()
        {
          @Override
          public void cellEditingStarted(TableEditorEvent e)
          {
            // Starting a cell edit in one table stops editing in every other loaded table,
            // compared by variable name, so only one cell is edited at a time.
            for(ClientPropertyInfo pi : model.getProperties())
            {
              if(pi != null && pi.getEditor() != null && !pi.getVariableDefinition().getName().equals(vd.getName()))
                pi.getEditor().stopEditing();
            }
          }          
        });        
        
        dtEditor.addContextMenuActions(ContextMenuHelper.getVariableMenuActions(PropertiesEditor.this, pi.getVariableDefinition().getName()));
        
        dtEditor.start();
        
        // In dynamic mode every change in this table triggers an auto-save.
        if(model.isDynamic())
        {
          dtEditor.addPropertyChangeListener("changed", new PropertyChangeListener()
          {
            public void propertyChange(PropertyChangeEvent e) {                   
              saveProperties(true);
            }                      
          });
        }
        
        dtEditor.addPropertyChangeListener("changed", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
          {
            // When the property is shown as a button, the change is re-fired on the button so that
            // listeners on the visible component see it too.
            if(dtEditor != pi.getEditorComponent())
              pi.getEditorComponent().firePropertyChange("changed", false, true);
          }
        });
        
        set(dtEditor);
      }
    }.execute();
  }
  
  public DataTable editData(String header, DataTable data)
  {
    // Opens a modal dialog to edit the given table and returns what the dialog returns.
    return DataTableEditorDialog.editData(owner, header, data);
  }
      
  public void reportProgress()
  {
    // Adds one step to the progress bar whose maximum the loader or saver set.
    progressBar.setValue(progressBar.getValue() + 1);
  }

  public void reportError(String message, Exception ex)
  {
    ClientUtils.showError(owner, Level.INFO, null, message, ex);
  }
  
  /**
   * Rebuilds the root panel from the model's groups. The selected tab index is restored when the
   * new panel is tabbed and still has that many tabs; for example, index 3 is dropped when only 2
   * tabs remain.
   */
  private void initLayout(PropertiesEditor editor)
  {
    Logger.getLogger("ag.properties_editor").debug("Creating properties editor layout");
    
    boolean tabs = editor.getModel().isTabbedLayout();
    
    mainPanel.removeAll();
    
    Integer activeTab = null;        
    // getSelectedIndex returns -1 when no tab is selected, so -1 is excluded from restoring below.
    if (propertiesHolder != null && propertiesHolder instanceof JTabbedPane)
      activeTab = ((JTabbedPane) propertiesHolder).getSelectedIndex();
    
    propertiesHolder = LayoutHelper.createRootPanel(editor, model.getGroups(), tabs);
    
    if (propertiesHolder != null && propertiesHolder instanceof JTabbedPane && activeTab != null && activeTab != -1)
    {
      JTabbedPane tp = (JTabbedPane) propertiesHolder;
      
      if (activeTab < tp.getTabCount())
        tp.setSelectedIndex(activeTab);
    }
    
    // A tabbed panel is added directly. A flat panel is wrapped in a scroll pane with 10-pixel
    // scroll steps in both directions.
    if(tabs)
      mainPanel.add(propertiesHolder, BorderLayout.CENTER);
    else
    {      
      JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.getVerticalScrollBar().setUnitIncrement(10);
      scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
      scrollPane.setViewportView(propertiesHolder);
      
      mainPanel.add(scrollPane, BorderLayout.CENTER);
    }
    
    mainPanel.revalidate();
    mainPanel.repaint();
  }
  
  private void saveProperties(boolean auto)
  {
    // The auto flag must reach the model before the event, because the saver started by the event
    // reads the model.
    model.setAutoSaving(auto);
    state = state.processEvent(EVENT_SAVE);
  }
      
  private String getDefaultPropertiesFileName()
  {
    // The home directory string is joined directly to the name, so the file lands inside that
    // directory only when the string ends with a separator. The extension matches the file filter.
    return ComponentHelper.getConfig().getHomeDirectory() + model.getContext().getName() + "." + "prs";
  }
  
  private void exportProperties(File f)
  {
    try
    {
      // If the user declines to overwrite, nothing is written.
      if(f.exists())
        if(!ClientUtils.confirm(this, MessageFormat.format(Pres.get().getString("peConfirmOverwrite"), f), Pres.get().getString("peFileExists")))
          return;

      PersistentProperties pp = new PersistentProperties();
      
      for(ClientPropertyInfo pi : model.getProperties())
      {
        if(pi != null)
        {
          // Stopping editing commits any cell still being edited, so the exported table includes
          // it.
          if(pi.getEditor() != null)
            pi.getEditor().stopEditing();
          
          // Keyed by variable name. Each value is the property's current table, edited or not.
          pp.getProperties().put(pi.getVariableDefinition().getName(), pi.getDataTable());
        }
      }
      
      // Written as UTF-8, replacing the file. The writer is closed even if serialization fails;
      // only IOException is reported to the user.
      OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f, false), StringUtils.UTF8_CHARSET);
      try
      {
        XSTREAM.toXML(pp, writer);
      }
      finally
      {
        writer.close();
      }
    }
    catch(IOException ex)
    {
      ClientUtils.showError(owner, Level.INFO, null, Pres.get().getString("peErrExportingProps"), ex);
    }   
  }
  
  /**
   * Reads a PersistentProperties XML file and merges each stored table into the loaded, writable
   * property of the same name. Names that match nothing or a read-only property are ignored.
   * Merged tables are only marked changed, so a save is still needed to apply them. Any failure,
   * including a file of another type, is shown as an import error.
   */
  private void importProperties(File f)
  {
    try
    {
      InputStreamReader reader = new InputStreamReader(new FileInputStream(f), StringUtils.UTF8_CHARSET);
      PersistentProperties pp;
      try
      {
        pp = (PersistentProperties)XSTREAM.fromXML(reader);
      }
      finally
      {
        reader.close();
      }
      
      for(String name : pp.getProperties().keySet())
      {
        for(ClientPropertyInfo pi : model.getProperties())
        {
          if(pi != null && pi.getVariableDefinition().getName().equals(name) && pi.getVariableDefinition().isWritable())
          {
            // The editor is created if the property was shown as an unopened button, since the
            // merge goes through it.
            pi.fetchEditor(this);
            
            DataTableEditor editor = pi.getEditor();
            editor.stopEditing();
            
            // The imported values are copied into a clone of the current table, so the new table
            // keeps the current format.
            DataTable table = editor.getDataTable().clone();
            DataTableReplication.copy(pp.getProperties().get(name), table, false, true, true);
            
            editor.setDataTable(table);
            editor.setDataChanged(true);
            pi.setDataTable(table);
          }
        }
      }      
    }
    catch(Exception ex)
    {
      ClientUtils.showError(owner, Level.INFO, null, Pres.get().getString("peErrImportingProps"), ex);
    }
  }
  
  /**
   * Public entry used by table editors. A write to a property that is not loaded is queued, not
   * rejected.
   */
  public void writeReference(Reference ref, Object value) throws BindingException
  {
    writeReferenceImpl(ref, value, true);
  }
  
  /**
   * Only local references are accepted: no schema, server or context, and an entity that names a
   * property; anything else throws IllegalStateException. The entity is stripped from a clone
   * before the property's editor gets it. For example, a reference to a field of property "x"
   * reaches x's editor as the same field reference without an entity.
   */
  private void writeReferenceImpl(Reference ref, Object value, boolean doCache) throws BindingException
  {
    if(ref.getSchema() != null || ref.getServer() != null || ref.getContext() != null || ref.getEntity() == null)
      throw new IllegalStateException("Unable to change value referred by '" + ref + "'");
    
    ClientPropertyInfo pi = model.getPropertyInfo(ref.getEntity());
    
    if(pi != null)
    {
      Reference clone = ref.clone();
      clone.setEntity(null);

      pi.fetchEditor(this);
      
      pi.getEditor().writeReference(clone, value);
    }
    else
    {
      // When writes are replayed, doCache is false, so a property that is still missing throws
      // instead of being queued again into the map being replayed.
      if(!doCache)
        throw new IllegalStateException("Unable to change value referred by '" + ref + "': entity not available");
      else
        model.getCachedReferenceWrites().put(ref, value);
    }
  }
  
  /**
   * Runs on entering the idle or read-only state, after a load has filled the model. It holds the
   * queue's lock while replaying, logs each failed write instead of stopping, and empties the
   * queue afterwards, so every queued write is tried once.
   */
  private void executeDelayedReferenceWrites()
  {
    synchronized (model.getCachedReferenceWrites())
    {        
      for(Reference ref : model.getCachedReferenceWrites().keySet())
      {
        Object value = model.getCachedReferenceWrites().get(ref);        
        
        try
        {
          writeReferenceImpl(ref, value, false);
        }
        catch (Exception ex)
        {
          Logger.getLogger("ag.bindings").warn("Error executing write reference operation for '" + ref + "' (value to write: " + value + ")", ex);
        }
      }
      
      model.getCachedReferenceWrites().clear();
    }
  }
    
  public Window getOwner()
  {
    return owner;
  }

  public JToolBar getToolBar()
  {
    return toolBar;
  }  
  
  /**
   * The icon and tooltip are set from the current layout before the flag flips, so they describe
   * what the next click will do. The layout is then rebuilt.
   */
  private void toggleTabs()
  {
    if(model.isTabbedLayout())
    {
      toggleTabsButton.setIcon(ICON_TABS_ON);
      toggleTabsButton.setToolTipText(Pres.get().getString("peEnableTabs"));
    }
    else
    {
      toggleTabsButton.setIcon(ICON_TABS_OFF);
      toggleTabsButton.setToolTipText(Pres.get().getString("peDisableTabs"));
    }
    
    model.setTabbedLayout(!model.isTabbedLayout());
    
    recreateLayout();
  }
  
  /**
   * The help button is not among these, so help stays available during loading and saving.
   */
  private void disableAllButtons()
  {
    reloadButton.setEnabled(false);
    saveButton.setEnabled(false);
    toggleTabsButton.setEnabled(false);
    toggleReadonlyButton.setEnabled(false);
    exportButton.setEnabled(false);
    importButton.setEnabled(false);
  }
  
  private void enableAllButtons()
  {
    reloadButton.setEnabled(true);
    saveButton.setEnabled(true);
    toggleTabsButton.setEnabled(true);
    toggleReadonlyButton.setEnabled(true);
    exportButton.setEnabled(true);
    importButton.setEnabled(true);
  }  
  
  /**
   * Affects only editors that already exist. An editor fetched later, for example when its dialog
   * button is first clicked, is not locked by this call.
   */
  private void setReadOnlyForDataTableEditors(boolean readOnly)
  {
    for(ClientPropertyInfo pi : model.getProperties())
    {
      if(pi != null && pi.getEditor() != null)
      {
        pi.getEditor().getModel().setLockedByPropertiesEditor(readOnly);
        pi.getEditor().updateState();
      }
    }
  }
    
  /**
   * Base of the four states; it gives them access to the editor's fields. start only picks the
   * initial state from the model's read-only flag.
   */
  public class ComponentState extends State
  {
    private ComponentState start()
    {
      if(model.isReadOnly())
        return readonlyState;
      else
        return idleState;      
    }
  }
  
  /**
   * Read-only mode: a load or save leaves it, and a toggle goes to idle. A save started from here
   * ends in idle, because SavingState maps EVENT_STOP only to idle.
   */
  public class ReadOnlyState extends ComponentState
  {    
    @Override
    public State nextState(int event)
    {
      switch(event)
      {
        case EVENT_LOAD:
          return loadingState;
        case EVENT_SAVE:
          return savingState;
        case EVENT_TOGGLE_READ_ONLY:
          return idleState;
        default:
          return this;
      }
    }

    @Override
    public void enter()
    {
      // Queued writes are replayed before the editors are locked below.
      executeDelayedReferenceWrites();
      progressBar.setVisible(false);
      
      saveButton.setEnabled(false);
      importButton.setEnabled(false);
      
      toggleReadonlyButton.setIcon(ICON_LOCK_OFF);
      
      setReadOnlyForDataTableEditors(true);
    }

    @Override
    public void exit()
    {
      // The save button is not re-enabled here; it is enabled again when the next state's enter or
      // exit turns all buttons on.
      importButton.setEnabled(true);
      
      toggleReadonlyButton.setIcon(ICON_LOCK_ON);      
      
      setReadOnlyForDataTableEditors(false);
    }
  }
  
  /**
   * Editable mode, reached after a load or save or by toggling read-only off. Its transitions
   * mirror the read-only state.
   */
  public class IdleState extends ComponentState
  {
    @Override
    public State nextState(int event)
    {
      switch(event)
      {
        case EVENT_LOAD:
          return loadingState;
        case EVENT_SAVE:
          return savingState;
        case EVENT_TOGGLE_READ_ONLY:
          return readonlyState;
        default:
          return this;
      }
    }

    @Override
    public void enter()
    {
      // Delayed reference writes are replayed here so they apply to the properties the last load
      // created.
      executeDelayedReferenceWrites();
      progressBar.setVisible(false);
      
      enableAllButtons();
    }
  }
  
  /**
   * Active while a PropertiesLoader runs. EVENT_STOP returns to read-only or idle according to the
   * model flag, a save request moves straight to saving, and further load requests are ignored.
   */
  public class LoadingState extends ComponentState
  {
    @Override
    public State nextState(int event)
    {
      switch(event)
      {
        case EVENT_STOP:
          return model.isReadOnly() ? readonlyState : idleState;
        case EVENT_SAVE:
          return savingState;
        default:
          return this;
      }
    }

    @Override
    public void enter()
    {
      statusLabel.setText(Pres.get().getString("peLoadingProps"));
      disableAllButtons();
      
      // The loader is handed to the worker manager, which runs it and can stop it through reset or
      // shutdown.
      workerManager.addWorker(new PropertiesLoader());
    }

    /**
     * Loaded listeners are notified whenever this state is left, including when a save request
     * interrupts the load.
     */
    @Override
    public void exit()
    {      
      enableAllButtons();
      fireLoaded();         
      statusLabel.setText("");
    }
  }
  
  /**
   * Active while a PropertiesSaver runs. Save and toggle requests are ignored, a load request
   * moves to loading, and EVENT_STOP always goes to idle.
   */
  public class SavingState extends ComponentState
  {
    @Override
    public State nextState(int event)
    {
      switch(event)
      {
        case EVENT_LOAD:
          return loadingState;
        case EVENT_STOP:
          return idleState;
        default:
          return this;
      }
    }

    @Override
    public void enter()
    {
      disableAllButtons();
      
      // In non-dynamic mode the tables are locked so they cannot change while being saved. Dynamic
      // mode keeps them editable, since its auto-saves follow each change.
      if(!model.isDynamic())
        setReadOnlyForDataTableEditors(true);
      
      workerManager.addWorker(new PropertiesSaver());
    }    
    
    @Override
    public void exit()
    {
      enableAllButtons();      
      // The read-only toggle stays disabled after a save, even though all other buttons are
      // enabled again.
      toggleReadonlyButton.setEnabled(false);
      
      if(!model.isDynamic())
        setReadOnlyForDataTableEditors(false);
    }
  }
  
  /**
   * Background save. It returns true when every property saved, false when a cell edit could not
   * be finished or any save failed, and null when cancelled.
   */
  private class PropertiesSaver extends SwingWorker<Boolean, Object>
  {
    @SuppressWarnings("synthetic-access")
    @Override
    public Boolean doInBackground()
    {
      boolean errors = false;
      
      // The changed count is read before editing stops and only sizes the progress bar.
      final int changed = model.detectChangedProperties(PropertiesEditor.this);
      
      // Aborting save if some editor can't finish cell editing
      for(ClientPropertyInfo pi : model.getProperties())
      {
        if(pi != null && pi.getEditor() != null && !pi.getEditor().stopEditing())
          return false;
      }
      
      // Setting up progress bar
      new AggreGateSwingWorker()
      {
        @SuppressWarnings("synthetic-access")
        @Override
        public void run()
        {
          statusLabel.setText(Pres.get().getString("peSavingProps"));
          progressBar.setVisible(true);
          progressBar.setMinimum(0);
          // For example, 3 changed properties with 2 slaves give a maximum of 3 * (1 + 2) = 9
          // steps.
          progressBar.setMaximum(changed * (1 + (model.getSlaves() != null ? model.getSlaves().size() : 0)));
          progressBar.setValue(0);
        }
      }.execute();
      
      for(ClientPropertyInfo pi : new LinkedList<ClientPropertyInfo>(model.getProperties()))
      {
        if(isCancelled())
          return null;
        
        // Every property is passed to the model, changed or not; a failure marks the result false
        // but the remaining properties are still saved.
        if(!model.saveProperty(PropertiesEditor.this, pi))
          errors = true;
      }
      
      PropertiesEditor.this.revalidate();
      PropertiesEditor.this.repaint();
      
      return !errors;
    }
    
    @SuppressWarnings("synthetic-access")
    @Override
    public void done()
    {
      try
      {
        state = state.processEvent(EVENT_STOP);
        // A cancelled save is reported as failed, which also keeps get from being called on a
        // cancelled task.
        processPropertiesSaved(isCancelled() ? false : get());
      }
      catch (Exception ex)
      {
        throw new IllegalStateException(ex.getMessage(), ex);
      }
    }
    
    /**
     * Success shows a status message and fires saved. Failure clears the status and fires error.
     * saveSynchronously waits for exactly these events.
     */
    @SuppressWarnings("synthetic-access")
    private void processPropertiesSaved(boolean successful)
    {
      if(successful)
      {
        statusLabel.setText(Pres.get().getString("peSaveSuccessful"));
        fireSaved();
      }
      else
      {
        statusLabel.setText("");
        fireError();
      }
    }
  }
  
  /**
   * Background load. It subscribes to context events, initializes the model, loads every property
   * name either inline or as separate callables in async mode, waits for all of them, updates
   * statuses and rebuilds the layout. Interruption cancels the outstanding load tasks quietly,
   * while other failures are shown to the user.
   */
  private class PropertiesLoader extends SwingWorker<Object, Object>
  {
    @SuppressWarnings("synthetic-access")
    @Override
    public Object doInBackground()
    {      
      List<Future<Throwable>> loadTasks = new LinkedList<Future<Throwable>>();
      
      // Reset at each load so that the first failing property of this load shows a dialog.
      model.setErrorShown(false);
      
      try
      {
        if(model.getContext().getEventDefinition("variableStatusChanged") != null)
          model.getContext().addEventListener("variableStatusChanged", statusChangeListener);
        
        if(model.isDynamic())
          model.getContext().addEventListener("updated", valueChangeListener);
        
        model.getContext().addEventListener("variableAdded", variableAddedListener);
        model.getContext().addEventListener("variableRemoved", variableRemovedListener);
        
        model.initialize();
        
        Logger.getLogger("ag.properties_editor").debug("Loading properties: " + model.getProperties());
        
        // Setting up progress bar
        new AggreGateSwingWorker()
        {
          @SuppressWarnings("synthetic-access")
          @Override
          public void run()
          {
            progressBar.setVisible(true);
            progressBar.setMinimum(0);
            progressBar.setMaximum(model.getPropertyCount());
            progressBar.setValue(0);
          }      
        }.start();
        
        // Putting all tasks into a worker manager
        
        final CountDownLatch latch = new CountDownLatch(model.getProperties().size());
        
        for(final String propName : new LinkedList<String>(model.getPropertyNames()))
        {
          if(model.isAsync())
          {
            Future<Throwable> f = workerManager.addWorker(new Callable<Throwable>()
            {
              @SuppressWarnings("synthetic-access")
              @Override
              public Throwable call() throws Exception
              {
                if(isCancelled())
                  return null;
                
                return loadPropertyImpl(propName, latch);
              }
            });
            
            loadTasks.add(f);
          }
          else
          {
            // In non-async mode properties load one by one on this worker thread, and the latch is
            // already at zero by the time await is called.
            loadPropertyImpl(propName, latch);
          }           
        }        
        
        latch.await();
        
        try
        {
          model.updateStatuses();
        }
        catch(Exception ex)
        {
          // The status update may fail because the load was interrupted; such failures are dropped
          // and others are shown.
          Throwable root = ExceptionUtils.getRootCause(ex);
          // Don't show errors caused by interruption
          if(root != null && root instanceof InterruptedException)
            ;
          else
            ClientUtils.showError(owner, Level.INFO, null, Pres.get().getString("peErrUpdatingStatus"), ex);
        }
        
        // The layout is built once, after all properties are in the model, rather than per
        // property.
        recreateLayout();
      }
      catch (Exception ex)
      {
        Throwable cause = Util.getCause(ex, InterruptedException.class);
        
        if(cause != null)
        {          
          // Cancelling with true interrupts async load callables that are still running.
          for(Future f : loadTasks)
            f.cancel(true);
            
          return null;
        }
        
        ClientUtils.showError(owner, Level.INFO, null, Pres.get().getString("peErrLoadingProps"), ex);
      }
      
      return null;      
    }
    
    @SuppressWarnings("synthetic-access")
    @Override
    public void done()
    {
      state = state.processEvent(EVENT_STOP);
      if (reloadPending)
      {
        reloadPending = false;
        loadProperties();
      }
    }
    
    /**
     * Loads one property and returns its failure or null. Interruption is returned without
     * logging. An InvocationTargetException is unwrapped to its cause, and only the first failure
     * of a load gets an error dialog; later ones are only logged.
     */
    @SuppressWarnings("synthetic-access")
    private Throwable loadPropertyImpl(final String propName, CountDownLatch latch)
    {
      try
      {
        loadProperty(propName);
      }
      catch(Exception ex)
      { 
        Throwable res = ex;
        
        // Handling interrupted exceptions here
        Throwable cause = Util.getCause(res, InterruptedException.class);
        if(cause != null)
          return ex;
        
        Logger.getLogger("ag.properties_editor").error("Error loading property '" + propName + "'", ex);
        
        if(res instanceof InvocationTargetException)   // Unwrapping the InvocationTargetException
          res = res.getCause();
        
        if(!model.isErrorShown())
        {
          model.setErrorShown(true);
          
          VariableDefinition vd = model.getContext().getVariableDefinition(propName);
          
          ClientUtils.showError(owner, Level.INFO, null, MessageFormat.format(Cres.get().getString("peErrLoadingProperty"), vd.toString()), ex);
          return res;
        }
        else
          Logger.getLogger("ag.properties_editor").error("Error loading property '" + propName + "'", ex);
        
        return res;
      }
      finally
      {
        // The latch is counted down on every path, so a failing property does not block the
        // loader's await.
        latch.countDown();
      }
      return null;
    }
    
    /**
     * A name without a definition in the context is logged and skipped, so it never gets a model
     * entry. The value is read on the calling thread, while building the editor component,
     * registering it in the model and advancing the progress bar go through an
     * AggreGateSwingWorker.
     */
    private void loadProperty(String propName) throws InvocationTargetException, InterruptedException, ContextException
    {
      Logger.getLogger("ag.properties_editor").debug("Loading property '" + propName);
      
      VariableDefinition vd = model.getContext().getVariableDefinition(propName);
      
      if(vd == null)
      {
        Logger.getLogger("ag.properties_editor").warn("Property not available: " + propName);
        return;
      }
      
      final ClientPropertyInfo pi = createPropertyInfo(vd, model.getContext().getVariable(propName, getModel().getCallerController()));
      
      new AggreGateSwingWorker()
      {
        @SuppressWarnings("synthetic-access")
        @Override
        public void run()
        {
          createEditorComponent(pi);
          
          model.setPropertyInfo(propName, pi);
          
          progressBar.setValue(progressBar.getValue() + 1);
        }
      }.execute();
    }

  }
  
  /**
   * Directories are accepted so the user can navigate. Files must end in ".prs", compared
   * case-sensitively.
   */
  private static FileFilter getPropertiesFileFilter()
  {
    return new FileFilter()
    {
      @Override
      public boolean accept(File f)
      {
        if(f.isDirectory())
          return true;
        
        return f.getName().endsWith(".prs");
      }
      
      @Override
      public String getDescription()
      {
        return Pres.get().getString("pePropsFiles") + " (*." + "prs" + ")";
      }      
    };
  }
  
  /**
   * Applies status and comment from the event record to the named property; names with no loaded
   * property are ignored.
   */
  private final ContextEventListener statusChangeListener = new DefaultContextEventListener()
  {
    @SuppressWarnings("synthetic-access")
    public void handle(Event event) throws EventHandlingException
    {
      DataRecord rec = event.getData().rec();
      ClientPropertyInfo pi = model.getPropertyInfo(rec.getString("name"));
      
      if(pi != null)
      {
        pi.setStatus(rec.getString("status"));
        pi.setStatusComment(rec.getString("comment"));
      }
    }
  };
  
  /**
   * Registered only in dynamic mode. A server value is ignored while the property's table is being
   * edited or holds unsaved changes, so remote updates never overwrite the user's work.
   */
  private final ContextEventListener valueChangeListener = new DefaultContextEventListener()
  {
    @SuppressWarnings("synthetic-access")
    public void handle(Event event) throws EventHandlingException
    {
      try
      {
        DataRecord rec = event.getData().rec();
        
        String name = rec.getString("variable");
        
        final ClientPropertyInfo pi = model.getPropertyInfo(name);
        
        if(pi == null)
          return;
        
        if(pi.getEditor() != null)
          if(pi.getEditor().getTable().isEditing() || pi.getEditor().isDataChanged())
            return;
        
        final DataTable value = rec.getDataTable("value");
        
        // Applied later on the Swing event thread. It is also skipped if a save is running by
        // then, and a button editor gets its description refreshed when the table has a naming
        // expression.
        SwingUtilities.invokeLater(new Runnable()
        {
          @SuppressWarnings("synthetic-access")
          @Override
          public void run()
          {
            if(state != savingState)
            {
              pi.setDataTable(value);
              
              JComponent ec = pi.getEditorComponent();
              if(ec instanceof JButton && value.getFormat().getNamingExpression() != null)
                ((JButton)ec).setText(value.getDescription());
            }
          }
        });
      }
      catch(Exception ex)
      {
        Logger.getLogger("ag.properties_editor").error("Error updating value of variable", ex);
      }
    }
  };
  
  /**
   * Adds a property for a variable created on the context. The definition and value are read on
   * the event's thread, the editor component is built in an AggreGateSwingWorker, and the layout
   * is rebuilt only when the model reports it accepted the new entry.
   */
  private final ContextEventListener variableAddedListener = new DefaultContextEventListener()
  {
    @SuppressWarnings({ "synthetic-access", "rawtypes" })
    public void handle(Event event) throws EventHandlingException
    {
      try
      {
        DataRecord rec = event.getData().rec();
        String variable = rec.getString("name");
        final VariableDefinition vd = model.getContext().getVariableDefinition(variable);
        final DataTable data = model.getContext().getVariable(variable, model.getCallerController());
        
        new AggreGateSwingWorker()
        {
          public void run()
          {
            if(model.isPropertySuitable(vd.getName()))
            {
              ClientPropertyInfo pi = createPropertyInfo(vd, data);
              
              createEditorComponent(pi);
              
              if(model.setPropertyInfo(variable, pi))
                recreateLayout();
            }
          }
        }.execute();
      }
      catch(ContextException ex)
      {
        Logger.getLogger("ag.properties_editor").error("Error processing variable added event", ex);
      }
    }
  };
  
  /**
   * Rebuilds the layout only when the model actually had the removed variable.
   */
  private final ContextEventListener variableRemovedListener = new DefaultContextEventListener()
  {
    @SuppressWarnings("synthetic-access")
    public void handle(Event event) throws EventHandlingException
    {
      DataRecord rec = event.getData().rec();
      String variable = rec.getString("name");
      
      if(model.removePropertyInfo(variable))
        recreateLayout();
    }
  };  
  
  /**
   * Reverse lookup by editor identity among loaded properties; it returns null for an editor this
   * component did not create.
   */
  public String getPropertyName(DataTableEditor dte)
  {
    for(ClientPropertyInfo info : model.getProperties())
    {
      if(info != null)
      {
        if(dte == info.getEditor())
          return info.getVariableDefinition().getName();
      }
    }
    
    return null;
  }
  
  /**
   * Starts a manual save and blocks until saved, error or closed is fired, then returns false only
   * after an error. Those events come from SwingWorker.done on the Swing event thread, so calling
   * this on that thread would wait forever. The listener is removed even if the wait is
   * interrupted.
   */
  public boolean saveSynchronously() throws InterruptedException
  {
    final Holder<Boolean> errorHolder = new Holder<Boolean>(false);
    final CountDownLatch latch = new CountDownLatch(1);
    
    PropertiesEditorListener listener = new PropertiesEditorListener()
    {
      @Override
      public void closed(PropertiesEditorEvent e)
      {
        latch.countDown();
      }

      @Override
      public void editorHidden(PropertiesEditorEvent e)
      {         
      }

      @Override
      public void editorShown(PropertiesEditorEvent e)
      {      
      }

      @Override
      public void error(PropertiesEditorEvent e)
      {
        errorHolder.put(true);
        latch.countDown();
      }

      @Override
      public void loaded(PropertiesEditorEvent e)
      {
      }

      @Override
      public void saved(PropertiesEditorEvent e)
      {
        latch.countDown();
      }          
    };
    
    try
    {
      addListener(listener);
      saveProperties(false);
      
      latch.await();
    }
    finally
    {
      removeListener(listener);
    }    
    
    return !errorHolder.get();
  }
  
  @Override
  public void load()
  {
    // The model is cleared before the flag is computed, and the state itself is unchanged by
    // reset.
    reset();
    // A loader that has read its properties but not yet left the loading state can't be stopped:
    // loading starts again once it has
    reloadPending = state == loadingState;
    loadProperties();
  }
  
  @Override
  public void save()
  {
    // Same as the toolbar save button: a manual, non-auto save.
    saveProperties(false);
  }
  
  public PropertiesEditorModel<ClientPropertyInfo> getModel()
  {
    return model;
  }
  
  JLabel getStatusLabel()
  {
    return statusLabel;
  }
  
  JProgressBar getProgressBar()
  {
    return progressBar;
  }
  
  State getState()
  {
    return state;
  }
  
  void setState(State state)
  {
    this.state = state;
  }
  
  public UserSettings getSettings()
  {
    return model.getUserSettings();
  }
  
  @Override
  public String getIconId()
  {
    return model.getContext().getIconId();
  }
  
  public void addCustomMenuAction(EditorMenuAction action)
  {
    customMenuActions.add(action);
  }
  
  public List<EditorMenuAction> getCustomMenuActions()
  {
    return Collections.unmodifiableList(customMenuActions);
  }
  
  public void clearCustomMenuActions()
  {
    customMenuActions.clear();
  }

  public void setOwner(Window ownerFrame)
  {
    this.owner = ownerFrame;
  }

  /**
   * Only the idle state counts; read-only, loading and saving all return false.
   */
  public boolean isIdle()
  {
    if (state == idleState)
      return true;
    return false;
  }
  
  @Override
  public void addListener(PropertiesEditorListener listener)
  {
    listenerList.add(PropertiesEditorListener.class, listener);
  }
  
  @Override
  public void removeListener(PropertiesEditorListener listener)
  {
    listenerList.remove(PropertiesEditorListener.class, listener);
  }
  
  /**
   * Reports shown or hidden only when the change flags equal SHOWING_CHANGED exactly; events that
   * combine it with other flags are not reported.
   */
  private final HierarchyListener controllableHierarchiListener = new HierarchyListener()
  {
    @Override
    public void hierarchyChanged(HierarchyEvent e)
    {
      if (e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED)
      {
        if (e.getComponent().isShowing())
          fireEditorShown();
        else
          fireEditorHidden();
      }
    }
  };
  
  private void initControllable()
  {
    // Removing before adding keeps a repeated run() from registering the listener twice.
    removeHierarchyListener(controllableHierarchiListener);
    addHierarchyListener(controllableHierarchiListener);
    PlatformEventMulticaster.registerPropertiesEditor(this);
  }
  
  protected void fireSaved()
  {
    PropertiesEditorListener[] listeners = listenerList.getListeners(PropertiesEditorListener.class);
    
    // getListeners returns listeners in the order added, so this loop notifies the most recently
    // added first. Each listener gets its own event object.
    for (int i = listeners.length - 1; i >= 0; i--)
      listeners[i].saved(new PropertiesEditorEvent(this));
  }
  
  protected void fireLoaded()
  {
    PropertiesEditorListener[] listeners = listenerList.getListeners(PropertiesEditorListener.class);
    
    for (int i = listeners.length - 1; i >= 0; i--)
      listeners[i].loaded(new PropertiesEditorEvent(this));
  }
  
  protected void fireClosed()
  {
    PropertiesEditorListener[] listeners = listenerList.getListeners(PropertiesEditorListener.class);
    
    for (int i = listeners.length - 1; i >= 0; i--)
      listeners[i].closed(new PropertiesEditorEvent(this));
  }
  
  protected void fireError()
  {
    PropertiesEditorListener[] listeners = listenerList.getListeners(PropertiesEditorListener.class);
    
    for (int i = listeners.length - 1; i >= 0; i--)
      listeners[i].error(new PropertiesEditorEvent(this));
  }

  private void fireEditorShown()
  {
    PropertiesEditorListener[] lst = listenerList.getListeners(PropertiesEditorListener.class);
    // Unlike the other fire methods, shown and hidden notify listeners in the order they were
    // added.
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].editorShown(new PropertiesEditorEvent(this));
    }
  }

  private void fireEditorHidden()
  {
    PropertiesEditorListener[] lst = listenerList.getListeners(PropertiesEditorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].editorHidden(new PropertiesEditorEvent(this));
    }
  }
  

  
}
