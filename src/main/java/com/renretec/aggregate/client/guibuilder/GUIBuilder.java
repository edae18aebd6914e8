/*
 * Runs a docking-window visual editor for widget templates on top of the Swing widget engine. The
 * constructor builds the window, menus, key bindings and docked frames. start() launches bindings
 * and renderers, shows the window and only then creates the TemplateChangesManager, so several
 * editing paths need start() to have run first. Selection is kept in step across the resource
 * tree, the work pane, the toolbar and the properties window, with the root resource identified by
 * the empty ID "". Multi-step edits suspend history saves and record one undo step at the end, and
 * stop() tears down every listener the editor registered.
 */
package com.renretec.aggregate.client.guibuilder;

import com.jidesoft.docking.DefaultDockableHolder;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.action.ClientReferredActionExecutor;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.client.guibuilder.renderers.WidgetComponentContextTransferHandler;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.client.util.WorkerManager;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.extensions.script.ScriptCompiler;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.LoadErrorProcessor;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WPropertyChangeSupport;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.widget.engine.WidgetDataModel;
import com.renretec.aggregate.common.widget.engine.WidgetViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.EntitySelector;
import com.renretec.aggregate.component.entityselector.TransferableReference;
import com.renretec.aggregate.component.eventlog.EventLog;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Acts both as the widget engine, using WorkFormViewer as its viewer, and as a clipboard owner.
 * The unchecked suppression covers the raw casts of component contexts and renderers made
 * throughout the class.
 */
@SuppressWarnings("unchecked")
public class GUIBuilder extends AbstractSwingWidgetEngine<WorkFormViewer> implements ClipboardOwner {
    
    /**
     * Each help link joins the documentation base URL from the common resource bundle with a fixed
     * page name and an "htm" extension. The help menu items open these in the desktop browser.
     */
    public static final String GUIBUILDER_HELP_URL = Cres.get().getString("urlDocumentation") + "cl_gui_builder" + "." + "htm"; // NOI18N
    public static final String WIDGETS_HELP_URL = Cres.get().getString("urlDocumentation") + "ls_widgets" + "." + "htm"; // NOI18N
    public static final String DEVICE_CONTEXT_TYPE = "device";
    
    /**
     * Static, so a single executor instance serves every GUIBuilder in the process.
     * getActionExecutor hands it out.
     */
    protected static final ReferredActionExecutor ACTION_EXECUTOR = new ClientReferredActionExecutor();    
        
    // Contexts contained here must be removed at the end of the Engine run!!!
    private final Map<WComponentContext, PropertyChangeListener> contextListeners = new LinkedHashMap<WComponentContext, PropertyChangeListener>();
    
    /**
     * The top-level docking window. getMainFrame returns it, and every dialog in this class uses
     * it as parent.
     */
    private final DefaultDockableHolder dockableHolder;
    /**
     * A java.util.Timer created eagerly for each builder and only exposed through
     * getDragStartTimer.
     */
    private final Timer dragStartTimer = new Timer();

    public static final String PROPERTIES_KEY = "properties";    
    public static final String WORK_FORM_KEY = "workForm";
    public static final String EVENT_LOG_FRAME_KEY = "eventLog";
    public static final String WIDGET_PREVIEW_FRAME_KEY = "widgetPreview";
    public static final String ENTITY_SELECTOR_KEY = "entitySelector";

    
    /**
     * A single reusable worker whose run repaints the work pane. elementPropertyChanged starts it
     * after every property change.
     */
    private final AggreGateSwingWorker workPaneRepainter;
    private final WidgetComponentContextTransferHandler teTransferHandler;
    /**
     * It is only for "confirm mode" purposes, to check if some changes has been made to the template since last save.
     */
    private String lastSavedWidget;

    public static final String DOWN_KEY_ACTION = "Down";
    public static final String DOWN_KEY_RELEASED_ACTION = "DownReleased";
    public static final String RIGHT_KEY_ACTION = "Right";
    public static final String RIGHT_KEY_RELEASED_ACTION = "RightReleased";
    public static final String LEFT_KEY_ACTION = "Left";
    public static final String LEFT_KEY_RELEASED_ACTION = "LeftReleased";
    public static final String UP_KEY_ACTION = "Up";
    public static final String UP_KEY_RELEASED_ACTION = "UpReleased";
    
    public static final String REDO_ACTION = "Redo";
    public static final String UNDO_ACTION = "Undo";
    public static final String RUN_ACTION = "run";    
    
    /**
     * Transfer handler for occupied container cells, built once in the constructor and handed out
     * through getContainerCellTransferHandler.
     */
    private final TransferHandler containerCellTransferHandler;
    
    /**
     * Built during field initialisation so that initView can dock it. reinitToolBar later swaps it
     * for a fresh instance.
     */
    private GBToolBar toolBar = new GBToolBar(this);
    
    public static final boolean CANCELED = false;
    public static final boolean DONE = true;
    
    /**
     * Starts as CANCELED and becomes DONE only in done() after a successful save. Callers read it
     * via isResultCode once the editor closes.
     */
    private boolean resultCode = CANCELED;    

    /**
     * Guards initView so that menus, frames and key bindings are created at most once.
     */
    private boolean inited;
    private final GBWorkPane workPane;
    /**
     * In confirm mode, saving writes into widgetContext instead of a file, the Save menu item is
     * omitted, and done()/cancel() are allowed.
     */
    private final boolean confirmMode;
    
    private TemplateResourcesTreeFrame resourcesFrame;
    private InternalFrame workFormFrame;
    private InternalFrame debugLogFrame;
    private PropertiesWindow propsWindow;
    private JFileChooser chooser;
    private JScrollPane wfScrollPane;
    
    /**
     * Stays null until start(). Methods that call it without a null check (delete, clone, arrow
     * moves, file open, size revalidation) must therefore run after start().
     */
    private TemplateChangesManager templateChangesManager;
    /**
     * Created lazily by getWorkerManager, and stopped in stop() only if it was ever created.
     */
    private WorkerManager workerManager;

    /**
     * Mirrors button-group additions and removals on the widget into the data model and the
     * resource tree. It is attached whenever a widget is installed and detached in
     * removeComponentListeners.
     */
    private final PropertyChangeListener buttonGroupsListener = new CollectionListenerAdapter(new CollectionChangeListener() {

        @Override
        public void collectionElementAdded(CollectionElementAddedEvent event) {
            if (event.getPropertyName().equals("buttonGroups")) {
                
                final WButtonGroup gr = (WButtonGroup) event.getAddedValue();
                // A new group is registered as a resource whose parent is the root container
                // resource, so it can be found by name like any other resource.
                getDataModel().addResource(new TemplateResource(gr.getName(), getDataModel().getRootContainerResource()));
                // The tree node is added later on the event thread, while the data-model resource
                // is added at once.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        getResourcesFrame().getResTree().getTreeModel().addResource("buttonGroups", gr.getName(), "buttonGroup");
                    }
                });
            }
        }

        @Override
        public void collectionElementRemoved(CollectionElementRemovedEvent event) {
            if (event.getPropertyName().equals("buttonGroups")) {
                WButtonGroup gr = (WButtonGroup) event.getRemovedValue();
                TemplateResourceNode node = getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, gr.getName());
                getResourcesFrame().getResTree().getTreeModel().removeNode(node);
            }
        }
    });

    
    
    
    /**
     * The file last chosen in the open dialog. Non-confirm saveTemplate exports to it and does
     * nothing when it is null.
     */
    private File sourceFile;
    
    /**
     * Set from the Shift key during a drag by both drag listeners and read through
     * isSymmetricMode.
     */
    protected boolean symmetricMode;
    /**
     * Used only by saveTemplate in confirm mode, where the template XML is written into its
     * childInfo variable.
     */
    private final Context widgetContext;
    private EventLog debugLog;


    /**
     * Builds an editor that starts with an empty template. Field initialisers, including
     * buttonGroupsListener and toolBar, have already run after the super call, so
     * createNewWidgetObject can attach the listener right away.
     */
    public GUIBuilder(String title, ContextManager contextManager, Context widgetContext, 
            Context defaultContext, boolean confirmMode, String widgetFunctionNamePrefix, AggreGateDeviceController controller, ExecutorService executorService) {
        super(null, contextManager, defaultContext, null, widgetFunctionNamePrefix, controller, executorService, true);
        createNewWidgetObject();
        this.widgetContext = widgetContext;
        this.confirmMode = confirmMode;
        dockableHolder = new DefaultDockableHolder();
                
        workPaneRepainter = new AggreGateSwingWorker() {
          @Override
            public void run() {
                getWorkPane().repaint();
            }     
        };
        
        dockableHolder.setTitle((title != null ? title + " - " : "") + Pres.get().getString("gbGUIBuilder"));
        dockableHolder.setIconImage(ResourceManager.getImageIcon("fr_gui_builder").getImage());
        
        dockableHolder.getDockingManager().setInitSplitPriority(0);
        dockableHolder.getDockingManager().setShowWorkspace(false);
        dockableHolder.getDockingManager().resetToDefault();               
        // The window is sized to the whole screen at the origin and then asked to maximize, so it
        // fills the screen either way.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        dockableHolder.setSize(screenSize);
        dockableHolder.setLocation(0, 0);
        dockableHolder.setExtendedState(Frame.MAXIMIZED_BOTH);
       
        teTransferHandler = new WidgetComponentContextTransferHandler(this);
        containerCellTransferHandler = new OccupiedCellTransferHandler(this);
                
        // Closing is vetoed by switching to DO_NOTHING_ON_CLOSE when the user declines to drop
        // unsaved changes. Otherwise the result is CANCELED, the window is disposed and the engine
        // stopped.
        dockableHolder.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                if (changesNotSavedDialog(Pres.get().getString("peChangesNotSaved"))) {
                    setResultCode(GUIBuilder.CANCELED);
                    dockableHolder.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    stop();
                } else {
                    dockableHolder.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                }
            }

        });
        
        workPane = new GBWorkPane(this);
                
        // Clears the model and viewer, then rebuilds both from the empty widget installed above.
        WidgetDataModel model = getDataModel();
        model.empty();
        getViewer().emptyContents(true);        
        model.rebuildFromWidget(getWidget()); 

        
        
        // initView must run before the tree rebuild, because resourcesFrame is created inside
        // initView and getResourcesFrame() returns null until then.
        initView();
        try {
            getResourcesFrame().getResTree().getTreeModel().rebuildFromModel();
        } catch (ContextException ex) {
            throw new IllegalStateException("Unexpected errror rebuilding components tree model", ex);
        }        
    }

    public DefaultDockableHolder getDockableHolder() {
        return dockableHolder;
    }    
    
    /**
     * Returns true, meaning go ahead, when there is no changes manager or nothing to undo.
     * Otherwise it asks a Yes/No question and returns true only on Yes.
     */
    private boolean changesNotSavedDialog(String message)  {
        if (getTemplateChangesManager() != null && getTemplateChangesManager().canUndo()) {
            int res = JOptionPane.showConfirmDialog(dockableHolder, message, Cres.get().getString("notice"), JOptionPane.YES_NO_OPTION);
            return (res == JOptionPane.YES_OPTION);
        }
        return true;
    }    

    /**
     * saveTemplate refuses to run on the event dispatch thread, so this wraps it in a worker. The
     * Boolean result is not read.
     */
    public void callSaveTemplate() {
        getWorkerManager().addWorker(new SwingWorker<Boolean, Object>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return saveTemplate();
            }
        });
    }
    
    /**
     * Removes the current toolbar from the window and docks a fresh GBToolBar in the north slot
     * with the same one-pixel top border.
     */
    private void reinitToolBar() {
        dockableHolder.remove(toolBar);
        toolBar = new GBToolBar(this);
        toolBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
        dockableHolder.add(toolBar, BorderLayout.NORTH);
    }
    
    /**
     * Always opens in confirm mode. A null template yields an empty one. An import failure is
     * reported and also falls back to an empty template, which in confirm mode skips the
     * unsaved-changes prompt.
     */
    public GUIBuilder(String title, ContextManager contextManager, Context widgetContext, 
            Context defaultContext, String template, String widgetFunctionNamePrefix, AggreGateDeviceController aggreGateDeviceController, ExecutorService executorService) {
        this(title, contextManager, widgetContext, defaultContext, true, widgetFunctionNamePrefix, aggreGateDeviceController, executorService);
        if (template != null) {
            try {   
                // The processor collects per-component and per-property load errors so that
                // openTemplate can replay them as loadError events.
                LoadErrorProcessor errorProcessor = new DefaultLoadErrorProcessor();
                WidgetTemplate widgetTemplate = WidgetExport.importWidget(template, null, errorProcessor);
                openTemplate(widgetTemplate, true, false, errorProcessor);
            } catch (Exception ex) {
                Exception e2 = new IOException("Failed to read widget: " + ex.getMessage(), ex);
                showErrorToClient(null, Pres.get().getString("gbFailedReadTemplate"), e2);
                newTemplate();
            }
        } else {
            newTemplate();
        }
        
        // Replaces the toolbar built during field initialisation once the template has been
        // loaded.
        reinitToolBar();

    }    
    
    
    /**
     * The window layout follows a fixed order: menus, toolbar, palette, resource tree, properties,
     * work form, key bindings, global drag listeners, event-log frame, and an optional entity
     * selector. The palette's drag source is set up last.
     */
    private void initView() {
        if (inited) {
            return;
        }

        workPane.initView();        
                            
        JMenuBar mainMenu = new JMenuBar();
        dockableHolder.setJMenuBar(mainMenu);                
                   
        JMenu fileMenu = new JMenu();
        fileMenu.setMnemonic('F');               
        fileMenu.setText(Pres.get().getString("mfFile"));
        JMenu viewMenu = new JMenu();
        viewMenu.setMnemonic('V');               
        viewMenu.setText(Pres.get().getString("mfView"));  
        
        JMenu helpMenu = new JMenu();
        helpMenu.setMnemonic('H');
        helpMenu.setText(Cres.get().getString("help"));        

        JMenuItem openTemplate = new JMenuItem(Pres.get().getString("gbOpenTemplate"));
        openTemplate.addActionListener(new ActionListener() {

              @Override
            public void actionPerformed(ActionEvent e) {
                openTemplateFromFile();
            }
        });
        
        JMenuItem newTemplate = new JMenuItem(Pres.get().getString("gbNewTemplate"));
        newTemplate.addActionListener(new ActionListener() {

              @Override
            public void actionPerformed(ActionEvent e) {
                newTemplate();
            }
        });
        
        JMenuItem saveTemplateToFile = new JMenuItem(Pres.get().getString("gbSaveToFile"));
        saveTemplateToFile.addActionListener(new ActionListener() {

              @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    saveTemplateToFile();
                } catch (FileNotFoundException ex) {
                    showErrorToClient(null, Pres.get().getString("gbFileDoesntExist"), ex);
                }
            }
        });
        
        fileMenu.add(newTemplate);
        fileMenu.add(openTemplate);
        // Confirm mode offers no Save item, because there the template is saved through done().
        if (!confirmMode) {
            JMenuItem saveTemplate = new JMenuItem(Pres.get().getString("gbSaveTemplate"));
            saveTemplate.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    callSaveTemplate();
                }
            });
            fileMenu.add(saveTemplate);
        }
        fileMenu.add(saveTemplateToFile);

        JMenuItem resetLayoutMenuItem = new JMenuItem(Pres.get().getString("mfResetLayout"));
        resetLayoutMenuItem.addActionListener(new ActionListener() {

              @Override
            public void actionPerformed(ActionEvent e) {
                getMainFrame().getDockingManager().resetToDefault();
            }
        });
        
        viewMenu.add(resetLayoutMenuItem);
        
        JCheckBoxMenuItem resourcesMItem = new JCheckBoxMenuItem(Pres.get().getString("gbResourcesWindow"));
        viewMenu.add(resourcesMItem);

        JCheckBoxMenuItem paletteMItem = new JCheckBoxMenuItem(Pres.get().getString("gbPaletteWindow"));
        viewMenu.add(paletteMItem);       
        
        JCheckBoxMenuItem propsMItem = new JCheckBoxMenuItem(Pres.get().getString("gbPropertiesWindow"));
        viewMenu.add(propsMItem);
        
        JCheckBoxMenuItem esMItem = new JCheckBoxMenuItem(Pres.get().getString("gbEntitySelectorWindow"));
        viewMenu.add(esMItem);
        
        JMenuItem guiBuilderHelp = new JMenuItem(Pres.get().getString("gbOpenBuilderHelp"));
        guiBuilderHelp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(GUIBUILDER_HELP_URL));
                } catch (Exception ex) {
                    Logger.getLogger("ag.gui_builder").warn("Failed to open GUI Builder Help page", ex);
                }
            }
        });
        JMenuItem widgetsHelp = new JMenuItem(Pres.get().getString("gbOpenWidgetsHelp"));
        widgetsHelp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(WIDGETS_HELP_URL));
                } catch (Exception ex) {
                    Logger.getLogger("ag.gui_builder").warn("Failed to open Widgets Help page", ex);
                }
            }
        });
        
        helpMenu.add(guiBuilderHelp);
        helpMenu.add(widgetsHelp);

        fileMenu.setOpaque(false);
        mainMenu.add(fileMenu);
        viewMenu.setOpaque(false);
        mainMenu.add(viewMenu);
        helpMenu.setOpaque(false);
        mainMenu.add(helpMenu);
        
        toolBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));        
        dockableHolder.add(toolBar, BorderLayout.NORTH);
        
        // Each docked frame gets a FrameWithMenuItemRelator, which keeps its View-menu checkbox
        // and its visibility in sync in both directions.
        WindowLocation wl = new WindowLocation(WindowLocation.STATE_DOCKED, 0, 0, InternalFrame.SIZE_GB_PALETTE);
        TemplateComponentsPalette palette = new TemplateComponentsPalette(wl);
        dockableHolder.getDockingManager().addFrame(palette);
        FrameWithMenuItemRelator palRelator = new FrameWithMenuItemRelator(paletteMItem, palette);        
        paletteMItem.addActionListener(palRelator);
        palette.addDockableFrameListener(palRelator);
        
        WindowLocation wlTree = new WindowLocation(WindowLocation.STATE_DOCKED, 1, 0, InternalFrame.SIZE_GB_RESOURCES);
        resourcesFrame = new TemplateResourcesTreeFrame(this, wlTree);    
        dockableHolder.getDockingManager().addFrame(resourcesFrame);
        FrameWithMenuItemRelator resRelator = new FrameWithMenuItemRelator(resourcesMItem, resourcesFrame);
        resourcesMItem.addActionListener(resRelator);
        resourcesFrame.addDockableFrameListener(resRelator);
        
        WindowLocation propslocation = new WindowLocation(WindowLocation.STATE_DOCKED, 3, 0, InternalFrame.SIZE_GB_PROPERTIES_EDITOR);
        propsWindow = new PropertiesWindow(propslocation);
        dockableHolder.getDockingManager().addFrame(propsWindow);
        FrameWithMenuItemRelator propsRelator = new FrameWithMenuItemRelator(propsMItem, propsWindow);
        propsMItem.addActionListener(propsRelator);
        propsWindow.addDockableFrameListener(propsRelator);
        
        WindowLocation workFormLocation = new WindowLocation(WindowLocation.STATE_DOCKED, 2, 0, InternalFrame.SIZE_GB_WORK_FORM);
        // The work form cannot be hidden, so it has no View-menu checkbox.
        workFormFrame = new InternalFrame(WORK_FORM_KEY, Pres.get().getString("gbWorkForm"), workFormLocation, null, false, false, "cl_gui_builder_work_form");
        workFormFrame.setHidable(false);
        
        // WHEN_IN_FOCUSED_WINDOW makes these shortcuts fire whenever the builder window has focus,
        // not only when the work form itself does.
        InputMap im = workFormFrame.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK, false), UNDO_ACTION);
        // Each arrow key is bound twice: press moves by one pixel with finishOperation false,
        // release calls with finishOperation true to close the move and record one undo step.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), DOWN_KEY_ACTION);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true), DOWN_KEY_RELEASED_ACTION);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, false), RIGHT_KEY_ACTION);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, true), RIGHT_KEY_RELEASED_ACTION);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, false), LEFT_KEY_ACTION);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, true), LEFT_KEY_RELEASED_ACTION);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), UP_KEY_ACTION);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, true), UP_KEY_RELEASED_ACTION);
        // F5 runs the toolbar's preview on key release rather than on press.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, true), RUN_ACTION);

        ActionMap am = workFormFrame.getActionMap();
        am.put(UNDO_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (getTemplateChangesManager() != null && getTemplateChangesManager().canUndo()) {
                    getTemplateChangesManager().undo();
                }
            }
        });
        am.put(RIGHT_KEY_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelectedComponents(1, 0, false);
            }
        });        
        am.put(RIGHT_KEY_RELEASED_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelectedComponents(1, 0, true);
            }
        });        
        am.put(LEFT_KEY_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelectedComponents(-1, 0, false);
            }
        });
        am.put(LEFT_KEY_RELEASED_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelectedComponents(-1, 0, true);
            }
        });        
        am.put(UP_KEY_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelectedComponents(0, -1, false);
            }
        });
        am.put(UP_KEY_RELEASED_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelectedComponents(0, -1, true);
            }
        });        
        am.put(DOWN_KEY_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelectedComponents(0, 1, false);
            }
        });        
        am.put(DOWN_KEY_RELEASED_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelectedComponents(0, 1, true);
            }
        });            
        
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK, false), REDO_ACTION);
        am.put(REDO_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (getTemplateChangesManager() != null && getTemplateChangesManager().canRedo()) {
                    getTemplateChangesManager().redo();
                }
            }
        });
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false), "RemoveResource");
        am.put("RemoveResource", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Delete removes resources only when the resource tree or the work form is the
                // active frame, so Delete typed elsewhere, such as in the properties editor,
                // leaves components alone.
                boolean res = resourcesFrame.isActive();
                res |= workFormFrame.isActive();
                if (res) {
                    removeSelectedResources();
                }
            }

        });
        
        am.put(RUN_ACTION, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getToolBar().runPreview();
            }
        });
        
        // These listeners are registered on the JVM-wide default DragSource, so they observe every
        // drag in the process. stop() must remove them, or they would outlive the editor.
        DragSource.getDefaultDragSource().addDragSourceMotionListener(dragSourceMotionListener);
        DragSource.getDefaultDragSource().addDragSourceListener(dragSourceListener);
               
        // The scroll pane is created here but added to the work form frame only in start().
        wfScrollPane = new JScrollPane(workPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        wfScrollPane.setBorder(null);
        workFormFrame.getContentPane().setLayout(new GridBagLayout());
        dockableHolder.getDockingManager().addFrame(workFormFrame);
        
        // The event-log frame is built now but is docked only when startDebugLog first runs.
        debugLogFrame = initEventLogFrame();
        
        // The entity selector frame exists only when the context manager has a root context.
        if (getContextManager().getRoot() != null) {
            initEntitySelector(esMItem);
        }
        
        palette.initDNDSource();
        inited = true;
    }


    /**
     * Drags from the selector's tree carry entity references, and drops onto its nodes
     * (DropMode.ON) are handled by EntitySelectorTransferHandler, which turns a dropped form
     * component into bindings.
     */
    public void initEntitySelector(JCheckBoxMenuItem esMItem) {
        EntitySelector esComponent = new EntitySelector(dockableHolder, getContextManager(), null, getContextManager().getRoot(), getDefaultContext(), null, true, false, true, true, true, true);
        esComponent.getTree().setDragEnabled(true);
        esComponent.getTree().setDropMode(DropMode.ON);
        esComponent.getTree().setTransferHandler(new EntitySelectorTransferHandler(esComponent));
        WindowLocation esLocation = new WindowLocation(WindowLocation.STATE_DOCKED, 1, 1, InternalFrame.SIZE_GB_ENTITY_SELECTOR);
        InternalFrame entitySelectorFrame = new InternalFrame(ENTITY_SELECTOR_KEY, Pres.get().getString("gbEntitySelector"), esLocation, esComponent, false, false, "cl_gui_builder_entity_selector");
        dockableHolder.getDockingManager().addFrame(entitySelectorFrame);
        FrameWithMenuItemRelator esRelator = new FrameWithMenuItemRelator(esMItem, entitySelectorFrame);
        esMItem.addActionListener(esRelator);
        entitySelectorFrame.addDockableFrameListener(esRelator);
                
        for (MouseListener ml : esComponent.getMouseListeners()) {
            ml.toString();
        }
    }
    
    /**
     * Gives the event log the same WindowLocation as the work form and a GridBagLayout content
     * pane, which startDebugLog fills later.
     */
    public InternalFrame initEventLogFrame() {
        WindowLocation workFormLocation = new WindowLocation(WindowLocation.STATE_DOCKED, 2, 0, InternalFrame.SIZE_GB_WORK_FORM);
        InternalFrame eventLogFrame = new InternalFrame(EVENT_LOG_FRAME_KEY, Cres.get().getString("elEventLog"), workFormLocation, null, false, false, null);
        eventLogFrame.getContentPane().setLayout(new GridBagLayout());
        return eventLogFrame;
    }    
    
    
    /**
     * Builds an event log for the given context manager with listener code ignored and server
     * event names hidden in its realtime view.
     */
    public static EventLog createWidgetEventLog(ContextManager contextManager) {
        EventLog el = new EventLog(contextManager, null, new UserSettings(), new EntityList("", "*"),
                true, false, false, true, false, true, false);

        el.setIgnoreListenerCode(true);
        el.getRealtime().getModel().setShowServerEventNames(false);
        return el;
    }

    /**
     * Sets cloneMode instead of returning it. A drag becomes a clone when it carries a component
     * from another GUIBuilder or when Ctrl is held. Example: a drag from a second builder without
     * Ctrl clones, while a drag within this builder clones only with Ctrl.
     */
    public void getCloneModeDependingOnDragEvent(DragSourceDragEvent dsde) {
        Transferable transferable = dsde.getDragSourceContext().getTransferable();
        boolean anotherGuiBuilder = false;
        // Drags that carry another data flavor fail to yield component data. The exception is
        // swallowed, so for them only the Ctrl key decides.
        try {
            TransferableComponentContext.ComponentAndGUIBuilder componentAndGuiBuilder =
                    (TransferableComponentContext.ComponentAndGUIBuilder) (transferable.getTransferData(
                    TransferableComponentContext.getFormComponentFlavor()));

            if (componentAndGuiBuilder != null) {
                anotherGuiBuilder = componentAndGuiBuilder.getGuiBuilder() != this;
            }
        } catch (Exception e) {
        }

        cloneMode = anotherGuiBuilder || ((dsde.getGestureModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0);
    }
    
    
    /**
     * Reacts when the user changes modifier keys mid-drag, updating cloneMode and symmetricMode
     * together.
     */
    private final DragSourceAdapter dragSourceListener = new DragSourceAdapter() {

        @Override
        public void dropActionChanged(DragSourceDragEvent dsde) {
            getCloneModeDependingOnDragEvent(dsde);
            boolean oldSymm = symmetricMode;
            symmetricMode = ((dsde.getGestureModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0);
            // The work pane is told to repaint only when Shift actually toggled, not on every
            // event.
            if (symmetricMode != oldSymm) {
                workPane.setRepaintSuggest(true);
            }
        }
    };
    /**
     * Applies the same clone and symmetry logic as the listener above on every mouse move during a
     * drag.
     */
    private final DragSourceMotionListener dragSourceMotionListener = new DragSourceMotionListener() {

        @Override
        public void dragMouseMoved(DragSourceDragEvent dsde) {
            getCloneModeDependingOnDragEvent(dsde);
            boolean oldSymm = symmetricMode;
            symmetricMode = ((dsde.getGestureModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0);
            if (symmetricMode != oldSymm) {
                workPane.setRepaintSuggest(true);
            }
        }

    };

    public boolean isSymmetricMode() {
        return symmetricMode;
    }

    /**
     * Shown in the shared file chooser for both open and save.
     */
    private class XmlFilesFilter extends FileFilter {

        public static final String XML_EXTENSION = "xml";
        public static final String FILE_EXTENSION_SEPARATOR = ".";

        @Override
        public boolean accept(File file) {
            // Directories are accepted so the user can still navigate into them.
            if (file.isDirectory()) {
                return true;
            }
            // Lower-casing with Locale.ENGLISH keeps the suffix check free of locale-specific case
            // rules, such as the Turkish dotless i.
            String fName = file.getName().toLowerCase(Locale.ENGLISH);
            return fName.endsWith(XML_EXTENSION);
        }

        @Override
        public String getDescription() {
            return Pres.get().getString("gbXMLFiles");
        }
    }
    
    /**
     * Logs each load problem and keeps it in insertion order for openTemplate to replay.
     */
    private final class DefaultLoadErrorProcessor implements LoadErrorProcessor {
        
        private final Map<EntityReference, Exception> errors = new LinkedHashMap<>();
        
        
        @Override
        public boolean processComponentLoadError(Exception e, String widgetName) {
            Logger.getLogger("ag.gui_builder").warn(MessageFormat.format(Pres.get().getString("gbErrorComponentLoad"), widgetName), e);
            // A component error is keyed by widget name with a null property, and a property error
            // by widget and property name. A repeated key replaces the earlier exception.
            errors.put(new EntityReference(widgetName, null), e);
            return true;
        }
        
        @Override
        public boolean processPropertyLoadError(Exception e, String propName, String widgetName) {
            Logger.getLogger("ag.gui_builder").warn(MessageFormat.format(Pres.get().getString("gbErrorLoadComponentProperty"), propName, widgetName), e);
            errors.put(new EntityReference(widgetName, propName), e);
            return true;
        }
        
        @Override
        public Map<EntityReference, Exception> getErrors() {
            return errors;
        }
    }
    
    private class FrameWithMenuItemRelator extends DockableFrameAdapter implements ActionListener {

        private final JMenuItem menuItem;
        private final InternalFrame frame;

        public FrameWithMenuItemRelator(JCheckBoxMenuItem menuItem, InternalFrame frame) {
            this.menuItem = menuItem;
            this.frame = frame;
            // The checkbox is ticked at once if the frame is already showing. Later show and hide
            // events keep it in step.
            if (frame.isShowing()) {
                menuItem.setSelected(true);
            }
        }

        @Override
        public void dockableFrameShown(DockableFrameEvent dockableFrameEvent) {
            menuItem.setSelected(true);
        }

        @Override
        public void dockableFrameHidden(DockableFrameEvent dockableFrameEvent) {
            menuItem.setSelected(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Toggles the frame by key through the docking manager. The dockableFrameShown and
            // dockableFrameHidden callbacks then update the checkbox.
            if (frame.isHidden()) {
                dockableHolder.getDockingManager().showFrame(frame.getKey());
            } else {
                dockableHolder.getDockingManager().hideFrame(frame.getKey());
            }

        }

    }

    public TemplateResourcesTreeFrame getResourcesFrame() {
        return resourcesFrame;
    }

    public PropertiesWindow getPropsWindow() {
        return propsWindow;
    }

    /**
     * A single chooser is created lazily and shared, so open and save dialogs remember the last
     * directory. It starts in the main frame's common directory when one is available.
     */
    protected JFileChooser getFileChooser() {
        if (chooser == null) {
            chooser = new JFileChooser();        
            chooser.addChoosableFileFilter(new XmlFilesFilter());
            File dir = (ComponentHelper.getMainFrame() != null ? ComponentHelper.getMainFrame().getCommonDirectory() : null);
            if (dir != null) {
                chooser.setCurrentDirectory(dir);
            }
        }
        return chooser;
    }
    
    
    /**
     * Replaces the edited widget with the given template and rebuilds the model, viewer, tree and
     * work pane. Any failure is reported and falls back to newTemplate. The forcePropsOpen
     * argument is not read here.
     */
    public void openTemplate(WidgetTemplate template, boolean forcePropsOpen, boolean startRenderers, LoadErrorProcessor errorProcessor) { 
        // History saves are suspended and the toolbar blocked while loading, so the load itself is
        // not recorded as an edit.
        if (templateChangesManager != null) {
            templateChangesManager.setStopSaves(true);
            getToolBar().setBlocked(true);            
        }
        try {
            WidgetDataModel model = getDataModel();
            model.empty();
            // The overridden setWidget first detaches every listener from the previous widget and
            // closes it.
            setWidget(template);
            getWidget().addPropertyChangeListener(buttonGroupsListener);
            getViewer().emptyContents(true);
            model.rebuildFromWidget(getWidget());            
            getWorkPane().setSelectedNode(null);
            try {
                
                getResourcesFrame().getResTree().getTreeModel().rebuildFromModel();
                
            } catch (ContextException ex) {
                // Wrapping the tree failure as IOException routes it to the outer catch, which
                // shows an error and starts a blank template.
                throw new IOException("Incorrect template document: " + ex.getMessage(), ex);
            } 
            resetMainComponent();
            
            // Each collected load error is replayed as a loadError event on the root component
            // context with arguments context, entity and message.
            if (errorProcessor != null) {
                for (Map.Entry<EntityReference, Exception> entry : errorProcessor.getErrors().entrySet()) {
                    String message = entry.getValue().getMessage();
                    // Falls back to toString when the exception has no message, so the event
                    // always carries some text.
                    if (message == null) {
                        message = entry.getValue().toString();
                    }
                    getViewer().getComponentContextManager().getRoot().fireEvent("loadError", new Object[]{entry.getKey().getContext(), entry.getKey().getEntity(), message});
                }
            }

            // Restarts the binding processor off the event thread for the new widget. A restart
            // failure is only logged, and renderers start in done() only when startRenderers is
            // true.
            getWorkerManager().addWorker(new SwingWorker<Exception, Object>() {
                @Override
                public Exception doInBackground() {
                    try {
                        getBindingProcessor().stop();
                        getBindingProcessor().start();
                    } catch (Exception ex) {
                        return ex;
                    }
                    return null;
                }

                @Override
                public void done() {
                    try {
                        Exception res = get();
                        if (res != null) {
                            Logger.getLogger("ag.bindings").warn("Failed to restart BindingProcessor", res);
                        }
                        if (startRenderers) {
                            getViewer().startRenderers();
                        }
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            showErrorToClient(null, Pres.get().getString("gbFailedReadTemplate"), ex);
            newTemplate();
        } finally {
            // Saves resume here, before the background binding restart has finished.
            if (templateChangesManager != null) {
                templateChangesManager.setStopSaves(false);
                getToolBar().setBlocked(false);
            }
        }

    }        
    
        
    /**
     * Picks a file, remembers its directory in the main frame, imports it and selects the root. A
     * missing file offers to reopen the dialog instead.
     */
    public void openTemplateFromFile() {
        JFileChooser chooser = getFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(Pres.get().getString("gbOpenTemplateFile"));
        int result = chooser.showOpenDialog(dockableHolder);
        if (result == JFileChooser.APPROVE_OPTION) {
            if (ComponentHelper.getMainFrame() != null) {
                ComponentHelper.getMainFrame().setCommonDirectory(chooser.getCurrentDirectory());
            }
            File file = chooser.getSelectedFile();

            if (file == null || !file.exists()) {
                        int ret = JOptionPane.showConfirmDialog(dockableHolder, Pres.get().getString("gbFileDoesntExist") + ". \n" + Pres.get().getString("gbReturnOpenDialog"),
                                Pres.get().getString("gbFileDoesntExist"), JOptionPane.YES_NO_OPTION);
                        if (ret == JOptionPane.YES_OPTION) {
                            // Re-enters this method to show the dialog again, then returns so that
                            // the outer call does nothing further.
                            openTemplateFromFile();
                        }
                        return;
            }

            // Set before the import, so non-confirm saves target this file from now on.
            sourceFile = file;
            try {
                WidgetTemplate template = WidgetExport.importWidget(file);
                openTemplate(template, true, true, null);
                setSelectedResourceID("", true, true);
            } catch (Exception ex) {
                Exception e2 = new IOException("Failed to read widget: " + ex.getMessage(), ex);
                showErrorToClient(null, Pres.get().getString("gbFailedReadTemplate"), e2);
                newTemplate();
            }
            // Records the open as an undo step named after the file. This needs start() to have
            // created the changes manager.
            templateChangesManager.addChangesStep(Pres.get().getString("gbOpenFromFile") + ": " + file.getName());
        }
    }
    
    /**
     * Installs a fresh widget whose root panel has the empty name "", which serves as the root
     * resource ID everywhere else. The button-group listener is attached right away.
     */
    private void createNewWidgetObject() {
        WidgetTemplate widget = new WidgetTemplate();
        WRootPanel root = new WRootPanel("");
        widget.setRootPanel(root);        
        widget.addPropertyChangeListener(buttonGroupsListener);
        setWidget(widget);
    }
    
    public void newTemplate() { 
        // In confirm mode the unsaved-changes prompt is skipped and the current template is
        // discarded without asking.
        if (!isConfirmMode()) {
            if (!changesNotSavedDialog(Pres.get().getString("peChangesNotSaved"))) {
                return;
            }
        }
        
        if (getTemplateChangesManager() != null) {
            getTemplateChangesManager().setStopSaves(true);
        }
        createNewWidgetObject();
        WidgetDataModel model = getDataModel();
        model.empty();
        getViewer().emptyContents(true);
        model.rebuildFromWidget(getWidget());
        workPane.removeAll();
        // Puts the viewer's new main component into the work pane using the root grid constraints.
        workPane.add(getViewer().getMainTemlateComponent(), GUIEngineUtilities.getRootGridConstraints());
        try {
            getResourcesFrame().getResTree().getTreeModel().rebuildFromModel();             
        } catch (ContextException ex) {
            Logger.getLogger("ag.gui_builder").warn("Failed to create new template: " + ex.getMessage(), ex);
        }
        
        workPane.revalidate();
        
        // Selects the root through an asynchronous worker rather than inline.
        new AggreGateSwingWorker() {
            @Override
            public void run() {
                setSelectedResourceID("", true, true);
            }
        }.start();
        
        // History saves stay suspended until the binding processor restart completes. Only then
        // does done() resume them and record "new template" as an undo step.
        getWorkerManager().addWorker(new SwingWorker<Exception, Object>() {
            @Override
            public Exception doInBackground() {
                try {
                    getBindingProcessor().stop();
                    getBindingProcessor().start();
                } catch (Exception ex) {
                    return ex;
                }
                return null;
            }

            @Override
            public void done() {
                try {
                    Exception res = get();
                    if (res != null) {
                        Logger.getLogger("ag.bindings").warn("Failed to restart BindingProcessor", res);
                    }
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                } finally {
                    if (getTemplateChangesManager() != null) {
                        getTemplateChangesManager().setStopSaves(false);
                        getTemplateChangesManager().addChangesStep(Pres.get().getString("gbNewTemplate"));
                    }
                }
            }
        });
    }     
    
    
    /**
     * Runs off the event thread. In confirm mode it writes the XML into the widget context's
     * childInfo.template field. Otherwise it exports to the opened file, doing nothing if there is
     * none. Returns false when the properties editor failed to save or the write failed, and a
     * write failure is also reported.
     */
    private boolean saveTemplate() {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Method 'saveTemplate' can not be called from EventDispatchThread. There is a special wrapper method 'callSaveTemplate' for this.");
        }
        
        boolean saved = true;
        // Pending edits in the properties editor are saved first, so the exported XML includes
        // them. A false result is carried to the return value even when the write succeeds.
        if (getPropsWindow().getMainComponent() instanceof PropertiesEditor) {
            PropertiesEditor pe = (PropertiesEditor) getPropsWindow().getMainComponent();
            try {
                saved = pe.saveSynchronously();
            } catch (InterruptedException ex) {
                Logger.getLogger("ag.gui_builder").error("Interrupted while saving properties", ex);
            }
        }

        try {
            if (isConfirmMode()) {
                // In confirm mode the XML goes into the template field of the widget context's
                // childInfo variable instead of a file.
                widgetContext.setVariableField("childInfo", "template", getResultTemplate(), null);
            } else {
                if (sourceFile == null) {
                    return saved;
                }
                WidgetExport.exportToFile(sourceFile, getWidget());
            }
        } catch (Exception e) {
            showErrorToClient(null, Pres.get().getString("gbFailedWriteTemplate"), e);
            return false;
        }
        
        // Reached only after a successful write, so cancel() treats the current state as saved.
        lastSavedWidget = getResultTemplate();
        return saved;
    }
      
    /**
     * Exports to a file chosen in a save dialog without changing sourceFile, so later plain saves
     * still target the opened file.
     */
    private void saveTemplateToFile() throws FileNotFoundException {
        JFileChooser chooser = getFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(Pres.get().getString("gbSaveFileAs"));
        int result = chooser.showSaveDialog(dockableHolder);
        if (result == JFileChooser.APPROVE_OPTION) {
            if (ComponentHelper.getMainFrame() != null) {
                ComponentHelper.getMainFrame().setCommonDirectory(chooser.getCurrentDirectory());
            }
            File file = chooser.getSelectedFile();
            // A name without a dot gets ".xml" appended. Example: "panel" becomes "panel.xml",
            // while "panel.v2" is kept as typed.
            file = addDefaultXMLExtension(file);
            if (file != null) {
                // An existing file is overwritten only after the user confirms.
                if (file.exists() && !ClientUtils.confirm(dockableHolder, Pres.get().getString("gbOverwriteFile"), Pres.get().getString("gbFileExists"))) {
                    return;
                }
                try {
                    WidgetExport.exportToFile(file, getWidget());
                } catch (Exception e) {
                    showErrorToClient(null, Pres.get().getString("gbFailedWriteTemplate"), e);
                }
            }
        }
    }
    
    private File addDefaultXMLExtension(File file) {
        if (!file.getName().contains(".")) {
            return new File(file.getAbsolutePath() + "." + XmlFilesFilter.XML_EXTENSION);
        } else {
            return file;
        }
    }     
    
    
    /**
     * Any export failure becomes an unchecked IllegalStateException, so callers such as cancel()
     * get no checked exception.
     */
    public String getResultTemplate() {
        try {
            return WidgetExport.exportToXML(getWidget());
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to transform widget to result xml document: " + ex.getMessage(), ex);
        }
    }    
    
     /**
      * False while an arrow-key move is in progress. moveSelectedComponents uses it to ignore
      * other directions until the current key is released.
      */
     private boolean moveFinished = true;
    
    
    /**
     * Written by getCloneModeDependingOnDragEvent during drags and read through isCloneMode.
     */
    private boolean cloneMode;
    
    /**
     * Built from the client configuration's home directory when the builder is created.
     */
    private final ScriptCompiler scriptCompiler = new ScriptCompiler(ComponentHelper.getConfig().getHomeDirectory());
    
    /**
     * The binding processor starts inside a binding session on a worker. The session is committed
     * in finally, so it is closed even if start fails, and a failure is only logged.
     */
    @Override
    public void start() {       
        getWorkerManager().addWorker(new SwingWorker<Exception, Object>() {
            @Override
            public Exception doInBackground() {
                try {
                    getBindingProvider().startBindingSession();
                    try {
                        getBindingProcessor().start();
                    } finally {
                        getBindingProvider().commitBindingSession();
                    }
                } catch (Exception ex) {
                    return ex;
                }
                return null;
            }

            @Override
            public void done() {
                try {
                    Exception res = get();
                    if (res != null) {
                        Logger.getLogger("ag.bindings").warn("Failed to start BindingProcessor", res);
                    }
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
            }
        });

        getViewer().startRenderers();
        // Clears the work form and adds the scroll pane made in initView, with weights 1/1 and
        // BOTH fill so it takes all the space.
        workFormFrame.getContentPane().removeAll();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        workFormFrame.getContentPane().add(wfScrollPane, constraints);
        
        new AggreGateSwingWorker() {
            @Override
            public void run() {
                setSelectedResourceID("", true, true);
            }
        }.start();
        // The window is shown, raised and focused after its contents are in place.
        dockableHolder.setVisible(true);
        dockableHolder.toFront();
        dockableHolder.requestFocus();
                
        try {
            // The changes manager is created last, so nothing done while starting becomes an undo
            // step. Undo and redo buttons are synced to its empty history.
            templateChangesManager = new TemplateChangesManager(this);
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException("Failed to create TemplateChangesManager: " + ex.getMessage(), ex);
        }
        getToolBar().syncUndoRedoButtons();
    }

    public WidgetComponentContextTransferHandler getWidgetComponentContextTransferHandler() {
        return teTransferHandler;
    }

    public TransferHandler getContainerCellTransferHandler() {
        return containerCellTransferHandler;
    }    

    /**
     * Created on first use, so stop() checks the field directly rather than creating a manager
     * just to stop it.
     */
    public WorkerManager getWorkerManager() {
        if (workerManager == null) {
            workerManager = new WorkerManager();            
        }
        return workerManager;
    }    
    
    
    @Override
    public DefaultDockableHolder getMainFrame() {
        return dockableHolder;
    }
    
    public ContextManager getContextManager() {
        return getServerContextManager();
    }
    
    public Context getDefaultContext() {
        return getDefaultServerContext();
    }
    
    /**
     * Stops the engine and workers, disposes the window through a worker, stops renderers and
     * empties the viewer. It then removes tree, global drag and component listeners and finally
     * reports any property listeners still registered.
     */
    @Override
    public void stop() {
        super.stop();
        
        if (workerManager != null) {
            workerManager.stopWorkers();
        }

        new AggreGateSwingWorker() {
            @Override
            public void run() {
                dockableHolder.dispose();
            }
        }.start();
        
        getViewer().stopRenderers();
        getViewer().emptyContents(false);
        getResourcesFrame().getResTree().getTreeModel().removeAllListeners();
        DragSource.getDefaultDragSource().removeDragSourceMotionListener(dragSourceMotionListener);
        DragSource.getDefaultDragSource().removeDragSourceListener(dragSourceListener);
        removeComponentListeners();
        
        WPropertyChangeSupport.getListenersMonitor().reportRemained();
    }
    
    /**
     * Detaches each listener recorded by addPropertyChangeListener and empties the map. It then
     * removes the button-group listener and closes the widget, which setWidget relies on before
     * installing a new one.
     */
    public void removeComponentListeners() {
        for (WComponentContext key : contextListeners.keySet()) {
            removePropertyChangeListener(key);
        }
        contextListeners.clear();

        getWidget().removePropertyChangeListener(buttonGroupsListener);
        getWidget().close();        
    }    
    
    /**
     * Only detaches the listener from the component. The map entry stays until
     * removeComponentListeners clears the whole map.
     */
    public void removePropertyChangeListener(WComponentContext context) {
        PropertyChangeListener listener = contextListeners.get(context);
        context.getComponent().removePropertyChangeListener(listener);
    }
    
    /**
     * Must run off the event thread, because saveTemplate requires that, and only in confirm mode.
     * The editor closes with DONE only when the save reports success, so a failed save leaves it
     * open.
     */
    public void done() {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Method 'done' can not be called from EventDispatchThread.");
        }        
        
        if (!isConfirmMode()) {
            throw new IllegalStateException("Can not perfom 'done' operation because not in 'confirm' mode");
        }       
        if (saveTemplate()) {
            setResultCode(GUIBuilder.DONE);
            stop();
        }
    }  

    public Timer getDragStartTimer() {
        return dragStartTimer;
    }

    public void cancel() {
        if (!isConfirmMode()) {
            throw new IllegalStateException("Can not perfom 'cancel' operation because not in 'confirm' mode");
        }
        
        // Closes without asking when there is nothing to undo or the current XML equals the last
        // saved XML. Otherwise it closes only when the user confirms. The checks short-circuit
        // left to right, so the dialog appears only when both fail.
        if ((getTemplateChangesManager() != null && !getTemplateChangesManager().canUndo()) || 
                (lastSavedWidget != null && lastSavedWidget.equals(getResultTemplate())) || 
                JOptionPane.showConfirmDialog(dockableHolder, Pres.get().getString("gbConfirmCancel"), Cres.get().getString("notice"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            setResultCode(GUIBuilder.CANCELED);
            stop();
        }
    }    
    
    
    /**
     * Deletes the resources selected in the tree. The root ("") and the "buttonGroups" holder are
     * skipped, so selecting only them deletes nothing.
     */
    public void removeSelectedResources() {
        Set<TemplateResourceNode> resources = getResourcesFrame().getResTree().getSelectedResourceNodes();
        
        Set<WComponentContext> children = nodeSetToComponentContextSet(resources, getViewer());
        // Nothing is selected, so there is nothing to delete.
        if (children.size() == 0) {
            return;
        }
        
        Set<TemplateResourceNode> elements = new HashSet<>();
        for (TemplateResourceNode resource : resources) {
            if (resource.getResource().getID().equals("")) {
                continue;
            }
            if (resource.getResource().getID().equals("buttonGroups")) {
                continue;
            }            
            elements.add(resource);            
        }
        deleteElementSet(elements);
    }    
    
    /**
     * Replaces the selection rather than adding to it.
     */
    public void setSelectedResourceID(String resourceID, boolean forcePropsOpen, boolean doScroll) {
        setSelectedResourceID(resourceID, false, forcePropsOpen, doScroll);
    }
    
    /**
     * Selects one resource, replacing the selection or adding to it when add is true. Unless it is
     * the root or a button group, every scrolling ancestor is scrolled to reveal it. Properties
     * are refreshed only when forcePropsOpen is set and the selection really changed.
     */
    public void setSelectedResourceID(String resourceID, boolean add, boolean forcePropsOpen, boolean doScroll) {       
        // An unknown resource ID leaves the selection untouched.
        TemplateResourceNode node = getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, resourceID);
        if (node == null) {
            return;
        }
        
        // Copies of the selection before the change, used at the end to detect whether anything
        // actually changed.
        Set<TemplateResourceNode> selectedInWorkPane = new HashSet<>(getWorkPane().getSelectedNodes());
        Set<TemplateResourceNode> selectedInTree = new HashSet<>(getResourcesFrame().getResTree().getSelectedResourceNodes());
        
        List<WComponentContext> widthChangedList = new LinkedList<>();
        
         
        // The root and button-group nodes have no on-screen representation to scroll to or
        // revalidate.
        if (!"".equals(resourceID) && 
            !"buttonGroup".equals(node.getKey()) &&
            !"buttonGroups".equals(node.getKey())){
            
            WComponentContext parCont = getViewer().getComponentContextByName(node.getResource().getParent().getID());
            WComponentContext pcc = parCont;
            WComponentContext cc = getViewer().getComponentContextByName(resourceID);
            // A headless component has no visual of its own, so its parent stands in as the scroll
            // target.
            if (cc.getComponent().isHeadless()) {
                cc = pcc;
            }
            
            JComponent target = getViewer().getComponentRepresentation(cc);
            Rectangle targetRect = new Rectangle();
            targetRect.setSize(target.getPreferredSize());

            WComponentContext curChild = cc;
            // Walks up from the parent to the root (""). Dependent container holders are queued
            // for size revalidation. Each scrolling ancestor scrolls its child's container to the
            // target. Example: selecting a button inside a scrolling panel under the root runs the
            // loop once for the panel, then stops at the root.
            while (!"".equals(pcc.getName())) {                
                WComponentContext ppcc = getViewer().getParentContext(pcc);
                if (pcc.getComponent().isDependentContainerHolder()) {
                    widthChangedList.add(pcc);                    
                } 
                if (pcc.getVariableDefinition("scrolling") != null) {
                    JComponent rep = getViewer().getComponentRepresentation(curChild);
                    if (rep.getParent() != null) {
                        targetRect.setLocation(SwingUtilities.convertPoint(target, 0, 0, rep.getParent()));
                        if (doScroll) {
                            ((JComponent) rep.getParent()).scrollRectToVisible(targetRect);
                        }
                    }
                }
                
                curChild = pcc;
                pcc = ppcc;
            }

            // Finally the work pane itself is scrolled, with the target rectangle converted into
            // work-pane coordinates.
            if (doScroll) {
                targetRect.setLocation(SwingUtilities.convertPoint(target, 0, 0, getWorkPane()));
                getWorkPane().scrollRectToVisible(targetRect);
            }
            if (WidgetComponentFactory.get(node.getKey()).isDependentContainer()) {
                cc = parCont;
            }
        }
        
        TemplateResourceNode selNode = getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, resourceID);
        if (!add) {
            getWorkPane().setSelectedNode(selNode);
            getResourcesFrame().getResTree().setSelectedResource(selNode.getResource());
        } else {
            getWorkPane().addSelectedNode(selNode);
            getResourcesFrame().getResTree().addSelectedResource(selNode.getResource());
        }
        

        toolBar.buttonsEnabledForElements(getWorkPane().getSelectedNodes());

        // Queued holders are revalidated through the changes manager, which start() must already
        // have created.
        for (WComponentContext c : widthChangedList) {
            getTemplateChangesManager().deferComponentSizeRevalidation(c.getComponent());
        }

        LinkedHashSet<TemplateResourceNode> newSelected = getResourcesFrame().getResTree().getSelectedResourceNodes();
        // The selection counts as changed when the new tree selection differs as a set from either
        // the old work-pane selection or the old tree selection.
        boolean selectionChanged = !selectedInWorkPane.containsAll(newSelected) || !newSelected.containsAll(selectedInWorkPane);
        selectionChanged |= !selectedInTree.containsAll(newSelected) || !newSelected.containsAll(selectedInTree);

        if (forcePropsOpen && (selectionChanged)) {
            getPropsWindow().showPropertiesForComponents(nodeSetToComponentContextSet(getResourcesFrame().getResTree().getSelectedResourceNodes(), getViewer()));
        }
        getWorkPane().repaint();
    }    
    
    
    /**
     * Keeps the iteration order of the given nodes, so the first node maps to the first context,
     * which the properties window treats as the main one.
     */
    public static LinkedHashSet<WComponentContext> nodeSetToComponentContextSet(Set<TemplateResourceNode> ress, WidgetViewer viewer) {
        LinkedHashSet<WComponentContext> children = new LinkedHashSet<>();
        for (TemplateResourceNode o : ress) {
            children.add(viewer.getComponentContextByName(o.getResource().getID()));
        }
        return children;
    }    
    
    
    public void setResultCode(boolean result) {
        resultCode = result;
    }


    public GBWorkPane getWorkPane() {
        return workPane;
    }

    public boolean isConfirmMode() {
        return confirmMode;
    }

    public boolean isResultCode() {
        return resultCode;
    }

    public InternalFrame getWorkFormFrame() {
        return workFormFrame;
    }

    public GBToolBar getToolBar() {
        return toolBar;
    }

    public TemplateChangesManager getTemplateChangesManager() {
        return templateChangesManager;
    }    
    
    
    /**
     * Binding errors are logged as warnings only and never shown to the user.
     */
    @Override
    public void errorInBindingProcessor(Binding binding, int method, String activator, Exception error) {
        Logger.getLogger("ag.bindings").warn("Error processing binding: " + binding + ": " + error.getMessage(), error);
    }    
    
    
    /**
     * Deletes the nodes with history saves suspended, asking before removing anything with
     * meaningful children. A refused confirmation or an undeletable dependent container returns at
     * once, resuming saves and keeping the nodes already deleted.
     */
    public void deleteElementSet(Set<TemplateResourceNode> components) {
        // Saves are suspended so that the whole deletion becomes one undo step, added at the end.
        getTemplateChangesManager().setStopSaves(true);
        
        List<ContainerEditableComponent> blockedContainers = new LinkedList<>();        
        // Iterates a copy, so the caller's set stays unchanged while nodes are removed from the
        // tree.
        for (TemplateResourceNode node : new ArrayList<TemplateResourceNode>(components)) {
            WComponentContext compCtx = getViewer().getComponentContextByName(node.getResource().getID());
            
            // Button groups are removed from the widget itself. buttonGroupsListener then removes
            // their tree node.
            if (!node.getKey().equals("buttonGroup")) {
                
                // A component with meaningful children is deleted only after the user confirms.
                if (getViewer().hasValuableChildren(compCtx)) {
                    if (!ClientUtils.confirm(dockableHolder, Pres.get().getString("gbResDelWarn"), Cres.get().getString("notice"))) {
                        getTemplateChangesManager().setStopSaves(false);
                        return;
                    }
                }
                ContainerEditableComponent parRenderer = null;

                // A dependent container is not destroyed here. Once the viewer agrees it can be
                // deleted, only its tree node is removed below.
                if (WidgetComponentFactory.get(node.getKey()).isDependentContainer()) {
                    WContainerContext parent = ((WContainerContext)getViewer().getParentContext(compCtx));
                    if (!getViewer().canDeleteDependentComponent(parent, compCtx)) {
                        JOptionPane.showMessageDialog(dockableHolder, Pres.get().getString("gbCantDeleteDepContainer"), Cres.get().getString("notice"), JOptionPane.OK_OPTION);
                        getTemplateChangesManager().setStopSaves(false);
                        return;
                    }
                } else {
                    AbstractEditorRenderer pr = null;
                    if (compCtx != null) {
                        pr = getComponentRenderer(getViewer().getParentContext(compCtx));

                        if (pr != null && pr.getEditableComponent() instanceof ContainerEditableComponent) {
                            parRenderer = (ContainerEditableComponent) pr.getEditableComponent();
                            // The parent's editable container is remembered so it can be cleaned
                            // after all removals are done.
                            blockedContainers.add(parRenderer);
                            if (parRenderer == null) {
                                throw new IllegalArgumentException("Can not remove node '" + compCtx.getName() + "' because it has no TemplateElement or Parent Container");
                            }
                        }
                        // Before the context is destroyed, the user is offered removal of bindings
                        // that refer to it.
                        maybeRemoveElementBindings(compCtx, true);
                        compCtx.destroy(false);
                    }
                }

                final TemplateResourcesTreeModel model = getResourcesFrame().getResTree().getTreeModel();
                model.removeNode(node);
                
            } else {
                getWidget().removeButtonGroup(node.getResource().getID());
            }
        }
        getWorkPane().repaint();        
        // Selection falls back to the root, since the deleted nodes may have been selected.
        setSelectedResourceID("", true, true);

        for (ContainerEditableComponent cec : blockedContainers) {
            cec.cleanContainer();
        }
        getTemplateChangesManager().setStopSaves(false);
        getTemplateChangesManager().addChangesStep(Pres.get().getString("gbDeleteComponents") + ": " + StringUtils.print(components));        
    }

    /**
     * Collects bindings tied to the component's name and, if there are any, asks whether to remove
     * them. The removed flag only chooses between the "removed" and "renamed" wording.
     */
    private void maybeRemoveElementBindings(WComponentContext el, boolean removed) {
        List<ExtendedBinding> bindings = new LinkedList<>();
        try {
            bindings.addAll(WBindingUtils.getBindingsRelatedToComponent(getWidget().getBindings(), el.getComponent().getName()));
        } catch (SyntaxErrorException ex) {
            Logger.getLogger("ag.bindings").error("Failed to find bindings with references to element: " + el.toString(), ex);
        }
        if (bindings.size() > 0) {
            String str;
            if (removed) {
                str = MessageFormat.format(Pres.get().getString("gbThereAreSmBgsRemoved"), el.toString());
            } else {
                str = MessageFormat.format(Pres.get().getString("gbThereAreSmBgsRenamed"), el.toString());
            }

            // The affected bindings are listed one per line, each as "reference = expression"
            // followed by "<br>".
            str += printBindingsAsList(bindings, "<br>");
            str += Pres.get().getString("gbRemoveBgsConfirm");

            final JLabel title = new JLabel(str);

            int res = JOptionPane.showConfirmDialog(dockableHolder, title, Pres.get().getString("gbBgsIntegrityAlert"), JOptionPane.YES_NO_OPTION);
            // OK_OPTION has the same value as YES_OPTION, so this is the Yes answer to the Yes/No
            // dialog.
            if (res == JOptionPane.OK_OPTION) {
                getWidget().removeBindings(bindings);
            }
        }
    }       
    
    /**
     * Removes one resource from the tree selection and copies the remaining tree selection into
     * the work pane. Properties refresh only if either selection changed.
     */
    public void deselectResource(TemplateResource posItem) {
        Set<TemplateResourceNode> selectedInWorkPane = new HashSet<>(getWorkPane().getSelectedNodes());
        Set<TemplateResourceNode> selectedInTree = new HashSet<>(getResourcesFrame().getResTree().getSelectedResourceNodes());
        
        getResourcesFrame().getResTree().removeSelectedResource(posItem);
        LinkedHashSet<TemplateResourceNode> nodes = getResourcesFrame().getResTree().getSelectedResourceNodes();
        getWorkPane().setSelectedNodes(nodes);
        toolBar.buttonsEnabledForElements(nodes);
        
        LinkedHashSet<TemplateResourceNode> newSelected = getResourcesFrame().getResTree().getSelectedResourceNodes();
        boolean selectionChanged = !selectedInWorkPane.containsAll(newSelected) || !newSelected.containsAll(selectedInWorkPane);
        selectionChanged |= !selectedInTree.containsAll(newSelected) || !newSelected.containsAll(selectedInTree);

        if (selectionChanged) {
            getPropsWindow().showPropertiesForComponents(nodeSetToComponentContextSet(getWorkPane().getSelectedNodes(), getViewer()));
        }
        getWorkPane().repaint();
    }    
    
    /**
     * Handles a click on a resource from the tree or the work pane. Only tree clicks scroll the
     * target into view.
     */
    public void selectElementAction(MouseEvent evt, String resID) {
        ResourcesTree tree = getResourcesFrame().getResTree();
        boolean doScroll = false;
        if (evt.getSource() == tree) {
            doScroll = true;
        }
        TemplateResourceNode node = getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, resID);
        // Ctrl toggles the node: a selected node is deselected, anything else is added to the
        // selection.
        if (evt.isControlDown()) {

            if (getResourcesFrame().getResTree().getSelectedResourceNodes().contains(node)) {
                deselectResource(node.getResource());
            } else {
                setSelectedResourceID(node.getResource().getID(), true, true, doScroll);
            }
        } else {
            // Shift in the tree adds every path the tree has already selected, one by one, and
            // returns.
            if (evt.isShiftDown() && evt.getSource() == tree) {
                TreePath[] paths = tree.getSelectionPaths();
                for (TreePath path : paths) {
                    TemplateResourceNode sNode = (TemplateResourceNode) path.getLastPathComponent();
                    setSelectedResourceID(sNode.getResource().getID(), true, true, doScroll);
                }
                return;
            }
            // A plain click replaces the selection and opens the properties.
            setSelectedResourceID(node.getResource().getID(), true, doScroll);
        }
    }    
    
    
    /**
     * Swaps the work pane content for the viewer's current main component, then revalidates and
     * repaints.
     */
    public void resetMainComponent() {
        workPane.removeAll();
        workPane.add(getViewer().getMainTemlateComponent(), GUIEngineUtilities.getRootGridConstraints());
        workPane.revalidate();
        workPane.repaint();
    }
    

    
    /**
     * Called by each component's property listener. It re-sorts the tree node when the tree sort
     * property changes, records an undo step when appropriate, and repaints the work pane.
     */
    public void elementPropertyChanged(final WComponentContext el, String propertyName) {

        // Changing the property the tree sorts by moves the node within its parent, done through
        // an asynchronous worker.
        if (propertyName.equals(el.getComponent().treeSortProperty())) {
            new AggreGateSwingWorker() {

                @Override
                public void run() {
                    final TemplateResourcesTreeModel model = getResourcesFrame().getResTree().getTreeModel();
                    TemplateResourceNode node = model.searchNodeByResource(null, el.getName());
                    TemplateResourceNode parentNode = model.searchNodeByResource(null, getViewer().getParentContext(el).getName());
                    model.changeChildPosition(node, parentNode);
                }
            }.start();
        }
        
        if (templateChangesManager != null) {
            boolean addStep = true;
            LinkedHashSet<TemplateResourceNode> selectedResourceNodes = getResourcesFrame().getResTree().getSelectedResourceNodes();
            // With several components selected, one edit fires for each of them. Only the last
            // selected component records the step. Example: with a, b and c selected, the events
            // for a and b are skipped and c records one step.
            if (selectedResourceNodes.size() > 1) {
                int i = 0;
                for (WComponentContext comp : nodeSetToComponentContextSet(selectedResourceNodes, getViewer())) {
                    if (i < selectedResourceNodes.size() - 1) {
                        if (comp != null && comp.equals(el)) {
                            addStep = false;
                            break;
                        }
                    }
                    i++;
                }
            }

            // Changes to the bindings property never become undo steps here.
            if (propertyName.equals("bindings")) {
                addStep = false;
            }

            if (addStep) {
                boolean componentSelected = false;
                for (TemplateResourceNode node : selectedResourceNodes) {
                    if (node.getResource().getID().equals(el.getName())) {
                        componentSelected = true;
                        break;
                    }
                }

                // A step is recorded for a selected component, or for an allBindings change on the
                // root even when the root is not selected.
                if (componentSelected || ("".equals(el.getName()) && "allBindings".equals(propertyName))) {
                    String mess;
                    String target;
                    // For an unselected root the step names the root's description. Otherwise it
                    // lists the selected nodes.
                    if (!componentSelected && "".equals(el.getName())) {
                        target = el.getDescription();
                    } else {
                        target = StringUtils.print(selectedResourceNodes);
                    }

                    mess = MessageFormat.format(Pres.get().getString("gbChangeProperty"), propertyName, target);
                    templateChangesManager.addChangesStep(mess);
                }
            }
        }
        workPaneRepainter.start();
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
    
    /**
     * The properties editor gets only the "form" resolver, taken from the binding processor's
     * evaluator.
     */
    @Override
    protected Map<String, ReferenceResolver> createReferenceResolvers() {
        Map<String, ReferenceResolver> map = new HashMap<>();
        map.put("form", getBindingProcessor().getEvaluator().getResolver("form"));
        return map;
    }    
    

    /**
     * Docked properties frame that creates one PropertiesEditor on first use and reloads it for
     * every later selection.
     */
    public class PropertiesWindow extends InternalFrame {
        

        private PropertiesEditor propertiesEditor = null;
        private JButton addCustomPropertyButton;

        public PropertiesWindow(WindowLocation location) {

            super(PROPERTIES_KEY, Pres.get().getString("gbProperties"), location, null, false, false, "cl_gui_builder_component_properties");
        }

        /**
         * The first context is the main one and the rest are slaves. A null context stops the scan
         * and drops the slaves. Example: [a, null, b] edits a alone, and [null, a] shows an empty
         * frame titled with the selection.
         */
        public void showPropertiesForComponents(Set<WComponentContext> components) {
            List<Context> slaves = null;
            WComponentContext main = null;
            
            for (WComponentContext cCtx : components) {
                if (cCtx == null) {
                    slaves = null;
                    break;
                }
                
                if (main == null) {
                    main = cCtx;
                } else {
                    if (slaves == null) {
                        slaves = new LinkedList<>();
                    }
                    slaves.add(cCtx);
                }
            }
            
            if (main == null && slaves == null) {
                setTitleAndMainComponent(getSelectedElementsPropsTitle(), null);
                return;
            }

            runPropertiesEditor(main, slaves);

        }

        private void runPropertiesEditor(WComponentContext main, List<Context> slaves) {
            // Building, configuring and running the editor happens only once. Later calls just
            // swap its context and slaves and reload.
            if (propertiesEditor == null) {
                UserSettings userSettings = new UserSettings();
                propertiesEditor = new PropertiesEditor(dockableHolder, main, slaves, userSettings, false, false, true, true, "default");
                propertiesEditor.getModel().setStatusesShown(true);
                propertiesEditor.getModel().setContextManager(getContextManager());
                propertiesEditor.getModel().setDefaultContext(getDefaultContext());
                propertiesEditor.run();
            } else {
                propertiesEditor.getModel().setContext(main);
                propertiesEditor.getModel().setSlaves(slaves);
                propertiesEditor.load();
            }
            
            setTitleAndMainComponent(getSelectedElementsPropsTitle(), propertiesEditor);
            // Resolvers and the help ID are set again on every call, because the main component
            // may have changed.
            propertiesEditor.getModel().setReferenceResolvers(createReferenceResolvers());
            propertiesEditor.getModel().setHelpId(main.getComponent().getHelpId());
            
            List<Context> additionalContexts = slaves == null ? new LinkedList<>() : slaves;
            addCustomPropertyButton = PropertiesEditorHelper.updatePropertiesEditor(GUIBuilder.this, main, getMainFrame(), slaves, propertiesEditor, addCustomPropertyButton);
            
            // The frame is brought up when hidden or not showing, unless the work form is
            // maximized.
            if (!workFormFrame.isMaximized() && (isHidden() || !isShowing())) {
                dockableHolder.getDockingManager().showFrame(PROPERTIES_KEY);
            }
        }

        public void refreshWindowTitle() {
            setTitle(getSelectedElementsPropsTitle());
        }

        /**
         * Closing is vetoed when the properties editor itself cannot shut down.
         */
        @Override
        public boolean canShutdown() {
            if (propertiesEditor != null) {
                return propertiesEditor.canShutdown();
            }
            return super.canShutdown();
        }

        @Override
        public void shutdown() {
            if (propertiesEditor != null) {
                propertiesEditor.shutdown();
            }
            super.shutdown();
        }

        private String getSelectedElementsPropsTitle() {
            return Pres.get().getString("gbPropertiesFor") + ": " + StringUtils.print(getResourcesFrame().getResTree().getSelectedResourceNodes());
        }

    }
    
    /**
     * Lets entities be dragged out of the selector tree and lets form components be dropped onto
     * entity nodes to create bindings.
     */
    private class EntitySelectorTransferHandler extends TransferHandler {        
        
        private final EntitySelector entitySelector;
    
        public EntitySelectorTransferHandler(EntitySelector es) {
            this.entitySelector = es;
        } 
            
        /**
         * Packs the reference of every selected node together with the nodes themselves. With
         * nothing selected, no drag starts.
         */
        @Override
        protected Transferable createTransferable(JComponent c) {
            if (entitySelector.getTree().getSelectionCount() == 0) {
                return null;
            } else {
                EntityNode[] nodes = new EntityNode[entitySelector.getTree().getSelectionCount()];
                Reference[] refs = new Reference[entitySelector.getTree().getSelectionCount()];
                int i = 0;
                for (TreePath path : entitySelector.getTree().getSelectionPaths()) {
                    EntityNode node = (EntityNode) path.getLastPathComponent();
                    nodes[i] = node;
                    refs[i] = node.getReference();
                    i++;
                }
                
                return new TransferableReference(refs, nodes);
            }
        } 

        /**
         * Drags out of the selector are offered as moves only.
         */
        @Override
        public int getSourceActions(JComponent c) {
            return TransferHandler.MOVE;
        }        
        
        @Override
        public boolean importData(TransferHandler.TransferSupport info) {
            if (canImport(info)) {
                importElement(info);
                return true;
            }
            return false;
        }
        
        private void importElement(TransferHandler.TransferSupport info) {
            try {
                TransferableComponentContext.ComponentAndGUIBuilder transferData = (TransferableComponentContext.ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
                // Components dragged from another GUIBuilder are ignored.
                if (transferData == null || transferData.getGuiBuilder() != GUIBuilder.this) {
                    return;
                }
                EntityNode node = entitySelector.getTreeDropLocationNode(info.getDropLocation());
                Reference ref = node.createReference();
                Reference[] refs = {ref};
                EntityNode[] nodes = {node};
                GUIEngineUtilities.importEntityReference(transferData.getCompContext(), refs, GUIBuilder.this, nodes);
            } catch (Exception ex) {
                Logger.getLogger("ag.bindings").debug("Error while creating binding", ex);
            }
        }

        /**
         * A drop is accepted only for a component from this builder whose renderer would create at
         * least one binding for the drop node. Any failure, including an unsupported flavor,
         * simply rejects the drop.
         */
        @Override
        public boolean canImport(TransferHandler.TransferSupport info) {
            try {
                TransferableComponentContext.ComponentAndGUIBuilder transferData = (TransferableComponentContext.ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
                WComponentContext compContext = transferData.getCompContext();
                if (compContext == null || transferData.getGuiBuilder() != GUIBuilder.this) {
                    return false;
                }
                EntityNode node = entitySelector.getTreeDropLocationNode(info.getDropLocation());
                Reference ref = node.createReference();

                AbstractEditorRenderer<?, ?, ?, ?> renderer = (AbstractEditorRenderer<?, ?, ?, ?>) getViewer().getComponentRenderer(compContext);
                String title = printBindingsAsList(((EditorRendererSupport) renderer.getRendererSupport()).getCreatedBindings(ref, node), "<br>");
                if (title.length() != 0) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }        
        }
    }
    
    /**
     * Builds the "reference = expression" lines, each followed by the separator. A binding without
     * an expression gets empty text. Example with "<br>": "a = b<br>c = <br>".
     */
    public String printBindingsAsList(List<? extends ExtendedBinding> map, String lineSeparator) {
        String print = "";
        for (ExtendedBinding b : map) {
            String text = "";
            if (b.getBinding().getExpression() != null) {
                text = b.getBinding().getExpression().getText();
            }
            print += b.getBinding().getReference() + " = " + text + lineSeparator;
        }
        return print;
    }  
    
    
    /**
     * Shows the move-drop cursor for MOVE and the copy-drop cursor for any other action.
     */
    public static Cursor getDNDCursor(TransferHandler.TransferSupport info, GUIBuilder guiBuilder) {
        Cursor cursor;
        if (info.getDropAction() == TransferHandler.MOVE) {
            cursor = DragSource.DefaultMoveDrop;
        } else {
            cursor = DragSource.DefaultCopyDrop;
        }
        return cursor;
    }


    /**
     * Before a new widget is installed, the old one's listeners are removed and it is closed.
     */
    @Override
    public void setWidget(WidgetTemplate widget) {
        if (getWidget() != null) {
            removeComponentListeners();
        }
        super.setWidget(widget);
    }

    /**
     * Clones a component, with its children, into its own parent using default placement.
     */
    public WComponent cloneWithChildren(WComponentContext ccontext, GUIBuilder sourceGUIBuilder) {
        return cloneWithChildren(ccontext, sourceGUIBuilder, null, null, true);
    }

    /**
     * Copies a component, and its children recursively, into parent, or into the source's own
     * parent when parent is null. The copy gets a new unique default name and is added to the
     * tree. Children are rebuilt from the source builder's contexts and keep their original
     * constraints.
     */
    public WComponent cloneWithChildren(WComponentContext cContext, GUIBuilder sourceGUIBuilder, WContainer parent, WConstraints desiredCs, boolean primaryClone) {
                
        TemplateResourcesTreeModel model = getResourcesFrame().getResTree().getTreeModel();
        WContainer oldParent = WidgetComponentUtils.getComponentParent(cContext.getComponent(), cContext.getWidget());
        
        WContainer par;
        if (parent == null) {
            par = oldParent;
        } else {
            par = parent;
        }
        
        WComponent newC = cContext.getComponent().clone();        
        WConstraints sourceCompCs = oldParent.getChildConstraints(cContext.getComponent());

        // The default ID is derived from the component key and the resources already in the data
        // model, so the clone never reuses an existing name.
        String name = GUIEngineUtilities.getDefaultResourceID(newC.getKey(), getDataModel().getResources());
        newC.setName(name);

        Map<String, WConstraints> childCs = new HashMap<>();        
        
        WidgetComponentRenderer renderer = getViewer().getComponentRenderer(par.getName());
        
        WConstraints newConstraints = desiredCs;
        // A top-level clone in an absolute layout is offset by 10 pixels on each axis so it does
        // not cover the original. Example: 40,60 becomes 50,70.
        if (desiredCs == null && primaryClone && sourceCompCs instanceof WAbsoluteConstraints) {
            WAbsoluteConstraints cloneCs = (WAbsoluteConstraints) sourceCompCs.clone();
            cloneCs.setX(cloneCs.getX() + 10);
            cloneCs.setY(cloneCs.getY() + 10);
            newConstraints = cloneCs;
        }
        
        // Without explicit or offset constraints, the parent's editable container supplies
        // defaults. For grid layouts the source's anchor, insets, fill and weights are then copied
        // over.
        if (newConstraints == null) {
            if (renderer instanceof ContainerEditorRenderer) {
                newConstraints = ((ContainerEditorRenderer) renderer).getEditableComponent().getChildDefaultConstraints(newC.getKey(), null);
                if (newConstraints instanceof WGridConstraints && sourceCompCs instanceof WGridConstraints) {
                    ((WGridConstraints)newConstraints).setAnchor(((WGridConstraints)sourceCompCs).getAnchor());
                    ((WGridConstraints)newConstraints).setInsetsBottom(((WGridConstraints)sourceCompCs).getInsetsBottom());
                    ((WGridConstraints)newConstraints).setInsetsTop(((WGridConstraints)sourceCompCs).getInsetsTop());
                    ((WGridConstraints)newConstraints).setInsetsLeft(((WGridConstraints)sourceCompCs).getInsetsLeft());
                    ((WGridConstraints)newConstraints).setInsetsRight(((WGridConstraints)sourceCompCs).getInsetsRight());
                    ((WGridConstraints)newConstraints).setFill(((WGridConstraints)sourceCompCs).getFill());
                    ((WGridConstraints)newConstraints).setWeightx(((WGridConstraints)sourceCompCs).getWeightx());
                    ((WGridConstraints)newConstraints).setWeighty(((WGridConstraints)sourceCompCs).getWeighty());
                }
            } else {
                // Parents without a container editor renderer fall back to the layout's default
                // constraints for that component key.
                newConstraints = WidgetComponentUtils.getComponentDefaultConstraints(newC.getKey(), par.getLayout());
            }
        }
                
        // The clone becomes a tree node, and its size is queued for revalidation through the
        // changes manager.
        model.addNode(newC, par.getName(), newConstraints, false, false);
        getTemplateChangesManager().deferComponentSizeRevalidation(newC);
                
        // The cloned children are detached, with their constraints saved by name, so the recursive
        // pass below can rebuild each one as its own tree node.
        if (newC.isContainer()) {
            Collection<WComponent> children = new LinkedList<>(((WContainer) newC).getChildren());
            for (WComponent child : children) {
                childCs.put(child.getName(), ((WContainer) newC).getChildConstraints(child));
                ((WContainer) newC).remove(child);
            }
        }
        if (newC.isContainer()) {
            Collection<WComponent> children = new LinkedList<>(((WContainer) newC).getChildren());
            // Children are taken from the source builder's viewer, which may belong to another
            // GUIBuilder window.
            for (WComponentContext child : (List<WComponentContext>) (List) sourceGUIBuilder.getViewer().getChildComponentContexts((WContainerContext) cContext)) {
                cloneWithChildren(child, sourceGUIBuilder, (WContainer) newC, childCs.get(child.getName()), true);
            }
            
            for (WComponent child : children) {
                model.removeNode(model.searchNodeByResource(null, child.getName()));
            }

            List<WComponent> newChildren = new LinkedList<>(((WContainer) newC).getChildren());
            // When the container got children, its first child ends up selected.
            if (newChildren.size() > 0) {
                setSelectedResourceID(newChildren.get(0).getName(), false, true);
            }
            
            return newC;
        } else {
            return newC;
        }        
    }

    
    /**
     * Clones every node as one undo step. The clones are then selected, the first replacing the
     * selection and the rest added. Only the last opens properties, and none scrolls. Example with
     * three clones: replace, add, add with properties.
     */
    public void cloneElementSet(LinkedHashSet<TemplateResourceNode> components, GUIBuilder sourceGUIBuilder) {
        getTemplateChangesManager().setStopSaves(true);
        List<WComponent> clonesSet = new LinkedList<>();

        for (TemplateResourceNode node : components) {

            WComponentContext ccontext = getViewer().getComponentContextByName(node.getResource().getID());            
            WComponent clone = cloneWithChildren(ccontext, sourceGUIBuilder);
            clonesSet.add(clone);

        }
        int counter = 0;
        for (WComponent clone : clonesSet) {
            boolean add = true;
            if (counter == 0) {
                add = false;
            }
            boolean forceProps = false;
            if (counter == clonesSet.size() - 1) {
                forceProps = true;
            }
            setSelectedResourceID(clone.getName(), add, forceProps, false);
            counter++;
        }
        getTemplateChangesManager().setStopSaves(false);
        getTemplateChangesManager().addChangesStep(Pres.get().getString("gbCloneComponents") + ": " + StringUtils.print(components));
    }

    /**
     * The direction of the arrow-key move in progress, in pixels per step.
     */
    private int progressMoveX;
    private int progressMoveY;
    
    /**
     * Nudges selected components in absolute layouts by one step. Presses move them and keep
     * history saves suspended. The release of the same arrow moves nothing, resumes saves and
     * records one step. Example: holding Right moves a component from x=5 to x=8, releasing
     * records a single move, and Up pressed meanwhile is ignored.
     */
    private void moveSelectedComponents(int deltaX, int deltaY, boolean finishOperation) {
        
        // A repeated press or the release of the current direction only updates moveFinished.
        if (progressMoveX == deltaX && progressMoveY == deltaY) {
            moveFinished = finishOperation;
        } else {
            // While a move is unfinished, any other direction is ignored.
            if (!moveFinished) {
                return;
            }
            progressMoveX = deltaX;
            progressMoveY = deltaY;      
            moveFinished = false;
        }
        getTemplateChangesManager().setStopSaves(true);
        List<WComponentContext> movedComponents = new LinkedList<>();
        
        for (TemplateResourceNode node : getWorkPane().getSelectedNodes()) {
            TemplateResource parent = node.getResource().getParent();
            // The root has no parent and cannot be moved.
            if (parent == null) {
                continue;
            }
            WComponentContext<?, WContainer> parCtx = (WComponentContext<?, WContainer>)getViewer().getComponentContextByName(parent.getID());
            if (parCtx.getComponent().isContainer()) {
                try {
                    // Only children of absolute-layout containers are moved. Other layouts have no
                    // coordinates to change.
                    if (parCtx.getComponent().getLayout() == WContainer.LAYOUT_ABSOLUTE) {
                        WComponentContext childCtx = getViewer().getComponentContextByName(node.getResource().getID());
                        WAbsoluteConstraints cs = (WAbsoluteConstraints)parCtx.getComponent().getChildConstraints(childCtx.getComponent());
                        if (!finishOperation) {
                            if (deltaX != 0) {
                                // A component already at 0 is not pushed below 0. It is skipped
                                // entirely, so it is also left out of the recorded step.
                                if (deltaX < 0 && cs.getX() == 0) {
                                    continue;
                                }
                                childCtx.setVariable("xCoordinate", cs.getX() + deltaX);
                            }
                            if (deltaY != 0) {
                                if (deltaY < 0 && cs.getY() == 0) {
                                    continue;
                                }
                                
                                childCtx.setVariable("yCoordinate", cs.getY() + deltaY);
                            }
                        }
                        // On release no coordinates change; the component is only collected to
                        // name it in the undo step.
                        movedComponents.add(childCtx);
                    }
                } catch (ContextException ex) {
                    throw new IllegalStateException("Error while moving components:" + ex.getMessage(), ex);
                }
            }
        }
        if (finishOperation) {
            getTemplateChangesManager().setStopSaves(false);
            if (movedComponents.size() > 0) {
                getTemplateChangesManager().addChangesStep(Pres.get().getString("gbMoveComponents") + ": " + StringUtils.print(movedComponents));
            }            
        }        
    }

    public boolean isCloneMode() {
        return cloneMode;
    }

    /**
     * The three overloads look up the renderer by key, component or context and cast it to the
     * editor renderer type.
     */
    public AbstractEditorRenderer getComponentRenderer(String key) {
        return (AbstractEditorRenderer) getViewer().getComponentRenderer(key);
    }

    public AbstractEditorRenderer getComponentRenderer(WComponent component) {
        return (AbstractEditorRenderer) getViewer().getComponentRenderer(component);
    }
    
    public AbstractEditorRenderer getComponentRenderer(WComponentContext context) {
        return (AbstractEditorRenderer) getViewer().getComponentRenderer(context);
    }
    
    public ReferredActionExecutor getActionExecutor() {
        return ACTION_EXECUTOR;
    }    
    
    public ScriptCompiler getScriptCompiler() {
        return scriptCompiler;
    }
    
    /**
     * Errors are shown over the builder window at WARN level.
     */
    protected void showErrorToClient(String component, String message, Exception e) {
        ClientUtils.showError(getMainFrame(), Level.WARN, component, message, e);        
    }
    
    
    /**
     * Docks the event-log frame on first use. Each call replaces its content with a new event log
     * for the given context manager, starts it and shows the frame.
     */
    public void startDebugLog(ContextManager contextManager) {
        if (dockableHolder.getDockingManager().getFrame(EVENT_LOG_FRAME_KEY) == null) {
            dockableHolder.getDockingManager().addFrame(debugLogFrame);
        }
        debugLog = createWidgetEventLog(contextManager);
        JScrollPane elScrollPane = new JScrollPane(debugLog, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        debugLogFrame.getContentPane().removeAll();
        debugLogFrame.getContentPane().add(elScrollPane, constraints);
        debugLog.start(false);
        
        dockableHolder.getDockingManager().showFrame(EVENT_LOG_FRAME_KEY);        
    }
    
    
    public void showWorkForm() {
        dockableHolder.getDockingManager().showFrame(WORK_FORM_KEY);
    }
    
    
    /**
     * Supplies the engine with a WorkFormViewer bound to this builder.
     */
    @Override
    protected WorkFormViewer createGEViewer() {
        WorkFormViewer viewer = new WorkFormViewer(this);
        return viewer;
    } 
    
    
    @Override
    protected void afterEngineStopped() {
    }    

    /**
     * Forwards meaningful property changes of one component to elementPropertyChanged. Properties
     * without a variable definition, or in the "system" group, are ignored.
     */
    public void addPropertyChangeListener(final WComponentContext ctx) {
                
        PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                VariableDefinition vd = ctx.getVariableDefinition(evt.getPropertyName());

                if (vd == null || "system".equals(vd.getGroup())) {
                    return;
                }
                elementPropertyChanged(ctx, evt.getPropertyName());
            }
        };
        ctx.getComponent().addPropertyChangeListener(listener);
        // The listener is recorded so that removeComponentListeners can detach it when the widget
        // is replaced or the editor stops.
        contextListeners.put(ctx, listener);
    }    
}
