/*
 * Routes AWT toolkit calls to a toolkit chosen per AppContext, so several separate AWT contexts,
 * each bound to its own thread group, can run in one process. A single proxy instance answers
 * peer, image, screen, clipboard and listener calls by looking up the Toolkit stored in the
 * calling thread's current AppContext and delegating to it. Protected methods on that toolkit are
 * reached by reflection. New contexts are built on a fresh thread inside the target group and
 * registered in APP_CONTEXTS, and removeAppContextByTheadGroup tears them down. AWT event
 * listeners are wrapped with their context, so the one listener list inherited from SunToolkit
 * delivers events only to listeners of the context that is dispatching.
 */
package com.renretec.linkserver.gui;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.OSDetector;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.PrintJob;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.SystemTray;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.peer.DragSourceContextPeer;
import java.awt.event.AWTEventListener;
import java.awt.event.InvocationEvent;
import java.awt.font.TextAttribute;
import java.awt.im.InputMethodHighlight;
import java.awt.im.spi.InputMethodDescriptor;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.peer.ButtonPeer;
import java.awt.peer.CheckboxMenuItemPeer;
import java.awt.peer.CheckboxPeer;
import java.awt.peer.ChoicePeer;
import java.awt.peer.DesktopPeer;
import java.awt.peer.DialogPeer;
import java.awt.peer.FileDialogPeer;
import java.awt.peer.FontPeer;
import java.awt.peer.FramePeer;
import java.awt.peer.KeyboardFocusManagerPeer;
import java.awt.peer.LabelPeer;
import java.awt.peer.ListPeer;
import java.awt.peer.MenuBarPeer;
import java.awt.peer.MenuItemPeer;
import java.awt.peer.MenuPeer;
import java.awt.peer.MouseInfoPeer;
import java.awt.peer.PopupMenuPeer;
import java.awt.peer.RobotPeer;
import java.awt.peer.ScrollPanePeer;
import java.awt.peer.ScrollbarPeer;
import java.awt.peer.SystemTrayPeer;
import java.awt.peer.TextAreaPeer;
import java.awt.peer.TextFieldPeer;
import java.awt.peer.TrayIconPeer;
import java.awt.peer.WindowPeer;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.UIManager;

import sun.awt.AWTAccessor;
import sun.awt.AWTAutoShutdown;
import sun.awt.AppContext;
import sun.awt.HeadlessToolkit;
import sun.awt.LightweightFrame;
import sun.awt.SunToolkit;

/**
 * Holds little state of its own: the platform toolkit captured at construction and the static
 * registry. Per-context state lives inside each AppContext under the keys Toolkit.class and
 * AppContextAWTEventListener.class, plus KeyboardFocusManager.class and Clipboard.class for
 * contexts made by createNewApplicationContext.
 */
public final class ProxyToolkit extends SunToolkit implements AppContextAWTNotifier {

    /**
     * Created lazily by getInstance; the private constructor keeps it the only instance.
     */
    private static ProxyToolkit instance;

    /**
     * The toolkit that was the default before this instance could install itself; it is the
     * delegate stored for the main AppContext.
     */
    private final Toolkit mainToolkit;

    /**
     * Maps each thread group to the AppContext created for it. The weak keys let an entry vanish
     * once its ThreadGroup is otherwise unreachable. The synchronized wrapper makes single get,
     * put and remove calls thread-safe, but iterating it would still need a lock on the map.
     */
    public static final Map<ThreadGroup, AppContext> APP_CONTEXTS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Synchronized so concurrent first calls cannot build two instances, each of which would
     * re-register the main context and reinstall itself as default toolkit.
     */
    public static synchronized ProxyToolkit getInstance() {
        if (instance == null) {
            instance = new ProxyToolkit();
        }
        return instance;
    }

    private ProxyToolkit() {
        // Captured before setToolkit runs below. Once this instance is the default,
        // Toolkit.getDefaultToolkit would return the proxy itself, and storing that under
        // Toolkit.class would make every delegating method call back into this class.
        mainToolkit = Toolkit.getDefaultToolkit();

        final AppContext mainContext = AppContext.getAppContext();
        // Gives the main context the same toolkit and listener-map keys that
        // createNewApplicationContext gives new contexts. addAWTEventListener and the remove
        // methods synchronize on that map, so it must be present.
        mainContext.put(Toolkit.class, mainToolkit);
        mainContext.put(AppContextAWTEventListener.class, new HashMap());
        // Writes the value into the proxy's own desktop property table and notifies the proxy's
        // listeners; the delegate toolkits' tables are not touched.
        setDesktopProperty("win.highContrast.on", Boolean.FALSE);

        // Only on Windows does the proxy replace the JVM default toolkit; elsewhere
        // Toolkit.getDefaultToolkit keeps returning the platform toolkit.
        if (OSDetector.isWindows()) {
            ProxyToolkit.setToolkit(this);
        }
    }

    public Toolkit getMainToolkit() {
        return mainToolkit;
    }

    /**
     * Returns null for a group that was never registered or whose weak entry has already been
     * dropped.
     */
    public static AppContext getAppContextByTheadGroup(ThreadGroup group) {
        return APP_CONTEXTS.get(group);
    }

    public static void removeAppContextByTheadGroup(ThreadGroup group) {
        // Removing from the registry first means lookups for this group find nothing while the
        // teardown below is still running.
        AppContext appContext = APP_CONTEXTS.remove(group);
        if (appContext != null) {
            // This may build the singleton if it did not exist yet; the cast relies on
            // ProxyToolkit implementing AppContextAWTNotifier.
            Toolkit toolkit = ProxyToolkit.getInstance();
            ((AppContextAWTNotifier) toolkit).removeAllAWTEventListeners(appContext);
            // Posts the AWTAutoShutdown singleton, which is a Runnable, onto the removed context's
            // own event queue. This step and the listener removal above happen only when the group
            // was registered.
            invokeLaterOnAppContext(appContext, AWTAutoShutdown.getInstance());
            if (Log.CORE.isDebugEnabled()) {
                // activeCount is only an estimate of the live threads in the group.
                Log.CORE.debug("removeAppContextByTheadGroup " + appContext + " active threads " + group.activeCount());
            }
        }
    }

    /**
     * Posts without a notifier, so nothing can wait on the runnable's completion.
     */
    public static void invokeLaterOnAppContext(AppContext appContext, Runnable runnable) {
        invokeLaterOnAppContext(appContext, runnable, null);
    }

    /**
     * Posts runnable as an InvocationEvent on the queue stored in appContext, with that context's
     * toolkit as the event source, and returns without waiting. When notifier is not null, AWT
     * calls notifyAll on it after the runnable runs, so a caller holding its lock can wait for
     * completion, as createNewApplicationContext does. With catchExceptions false, the event does
     * not catch exceptions from the runnable.
     */
    public static void invokeLaterOnAppContext(AppContext appContext, Runnable runnable, Object notifier) {
        final EventQueue eventQueue = (EventQueue) appContext.get(AppContext.EVENT_QUEUE_KEY);
        Object toolkit = appContext.get(Toolkit.class);
        // A missing toolkit is only logged. The event is still built, and a null source makes the
        // event constructor throw IllegalArgumentException.
        if (toolkit == null) {
            Log.CORE.error("invokeLaterOnAppContext: Toolkit isn't set for " + appContext);
        }
        eventQueue.postEvent(new InvocationEvent(toolkit, runnable, notifier, false));
    }

    /**
     * Runs runnable at once when the calling thread already dispatches appContext's queue, so code
     * on that thread sees its effect before this call returns. From any other thread the runnable
     * is posted, and the method returns without waiting for it.
     */
    public static void invokeOnAppContext(AppContext appContext, final Runnable runnable) {
        final EventQueue eventQueue = (EventQueue) appContext.get(AppContext.EVENT_QUEUE_KEY);
        // Asks whether the current thread is the dispatch thread of this specific queue, not of
        // any queue.
        if (AWTAccessor.getEventQueueAccessor().isDispatchThreadImpl(eventQueue)) {
            runnable.run();
        } else {
            Object toolkit = appContext.get(Toolkit.class);
            if (toolkit == null) {
                Log.CORE.error("invokeLaterOnAppContext: Toolkit isn't set for " + appContext);
            }
            // The same null-toolkit rule as in invokeLaterOnAppContext applies to this event's
            // source.
            eventQueue.postEvent(new InvocationEvent(toolkit, runnable));
        }
    }

    /**
     * Builds a new AppContext bound to group and blocks until it is ready. The work runs on a new
     * thread started inside group because createNewApplicationContext binds the context to the
     * current thread's group and makes it that thread's context; the caller's own context is left
     * alone. On interruption, or on any exception thrown while building, the error is logged and
     * null is returned with nothing registered.
     */
    public static AppContext createAppContextForTheadGroup(ThreadGroup group, final Toolkit toolkit, final KeyboardFocusManager keyboardFocusManager, final Clipboard clipboard) {
        Callable<AppContext> createContext = new Callable<AppContext>() {
            @Override
            public AppContext call() throws Exception {
                return ProxyToolkit.createNewApplicationContext(toolkit, keyboardFocusManager, clipboard);
            }
        };
        FutureTask<AppContext> createContextTask = new FutureTask<AppContext>(createContext);
        // Starting the thread in group is what makes Thread.currentThread().getThreadGroup()
        // inside the task return group.
        new Thread(group, createContextTask).start();
        try {
            // Blocks until the task finishes, including its wait for the look-and-feel setup on
            // the new dispatch thread.
            AppContext newCreatedContext = createContextTask.get();
            // A context already registered for the same group is replaced in the map without being
            // torn down.
            APP_CONTEXTS.put(group, newCreatedContext);
            if (Log.CORE.isDebugEnabled()) {
                Log.CORE.debug("createAppContextByTheadGroup " + newCreatedContext);
            }
            return newCreatedContext;
        } catch (InterruptedException | ExecutionException ex) {
            Log.CORE.error("createAppContextByTheadGroup : create new context", ex);
        }
        return null;
    }

    /**
     * Creates the context for the current thread's group and stores the per-context services that
     * the delegating methods look up. It then installs the system look and feel on the new
     * context's own dispatch thread before returning. If createNewAppContext returns null, the
     * first put throws NullPointerException, which the FutureTask in createAppContextForTheadGroup
     * reports as an ExecutionException.
     */
    private static AppContext createNewApplicationContext(Toolkit toolkit, KeyboardFocusManager keyboardFocusManager, Clipboard clipboard) {
        AppContext newWebContext = createNewAppContext(Thread.currentThread().getThreadGroup());
        newWebContext.put(Toolkit.class, toolkit);
        newWebContext.put(KeyboardFocusManager.class, keyboardFocusManager);
        newWebContext.put(Clipboard.class, clipboard);
        // Each context gets its own listener map, which addAWTEventListener and the remove methods
        // read under this key.
        newWebContext.put(AppContextAWTEventListener.class, new HashMap());
        Object uiDone = new Object();
        final EventQueue eventQueue = (EventQueue) newWebContext.get(AppContext.EVENT_QUEUE_KEY);
        // The monitor is taken before posting, so the dispatch thread cannot call notifyAll on
        // uiDone until wait below has released it. Without this, a fast dispatch could notify
        // before the wait starts, and the wait would never end.
        synchronized (uiDone) {
            // Runs on the new context's dispatch thread, so UIManager, which keeps its
            // look-and-feel state per AppContext, sets it for this context rather than the
            // caller's.
            eventQueue.postEvent(new InvocationEvent(toolkit, new Runnable() {
                @Override
                public void run() {
                    try {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    } catch (Exception ex) {
                        Log.CORE.error("Error installing system look and feel", ex);
                    }
                }
            }, uiDone, false));
            try {
                // An interrupt ends the wait early, and the context is then returned even if the
                // look and feel has not been set yet.
                uiDone.wait();
            } catch (InterruptedException ex) {
            }
        }
        return newWebContext;
    }

    /**
     * Builds an AppContext by reflection because its constructor is not public, makes it the
     * current thread's context, then creates its event queue through SunToolkit.initEQ. A failure
     * to set the thread-local is only logged and the context is still returned. A failure to
     * construct it or to create its queue returns null.
     */
    static final AppContext createNewAppContext(ThreadGroup threadGroup) {
        try {
            Constructor<AppContext> cons = AppContext.class.getDeclaredConstructor(ThreadGroup.class);
            cons.setAccessible(true);
            AppContext appContext = cons.newInstance(threadGroup);
            try {
                // threadAppContext is the thread-local that AppContext.getAppContext consults
                // first, so setting it makes this thread report the new context.
                java.lang.reflect.Field field = AppContext.class.getDeclaredField("threadAppContext");
                field.setAccessible(true);
                ThreadLocal<AppContext> local = (ThreadLocal<AppContext>) field.get(null);
                local.set(appContext);
            } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
                Log.CORE.error("Failed to set threadAppContext", ex);
            }
            // initEQ creates the context's EventQueue and stores it under
            // AppContext.EVENT_QUEUE_KEY, where invokeLaterOnAppContext and
            // createNewApplicationContext read it back.
            Method initEQMethod = SunToolkit.class.getDeclaredMethod("initEQ", AppContext.class);
            initEQMethod.setAccessible(true);
            initEQMethod.invoke(null, appContext);
            return appContext;
        } catch (NoSuchMethodException | SecurityException | InstantiationException |
                IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            Log.CORE.error("createNewAppContext", ex);
            return null;
        }
    }

    /**
     * Makes it the JVM-wide default toolkit by writing the awt.toolkit property and overwriting
     * the private static field that Toolkit.getDefaultToolkit returns. The lock on Toolkit.class
     * keeps this from interleaving with other code that synchronizes on that class.
     */
    public static void setToolkit(Toolkit it) {
        synchronized (Toolkit.class) {
            // The property only affects code that reads it later; the field write below is what
            // changes the instance getDefaultToolkit hands out, and if that write fails the old
            // default stays in use.
            System.setProperty("awt.toolkit", it.getClass().getName());
            try {
                Field field = Toolkit.class.getDeclaredField("toolkit");
                field.setAccessible(true);
                field.set(null, it);
            } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
                Log.CORE.error("Failed to set the default toolkit.", ex);
            }
        }
    }

    /**
     * Resolves the toolkit stored in the current thread's AppContext, unwrapping a HeadlessToolkit
     * to the toolkit it wraps, so callers reach the real implementation even in headless mode. A
     * context without a toolkit yields null, and the caller then fails with NullPointerException.
     * A stored toolkit that is not a SunToolkit makes the cast throw ClassCastException.
     */
    private static SunToolkit getSunToolkitFromContext() {
        Object toolkit = AppContext.getAppContext().get(Toolkit.class);
        if (toolkit instanceof HeadlessToolkit) {
            return (SunToolkit) ((HeadlessToolkit) toolkit).getUnderlyingToolkit();
        } else {
            return (SunToolkit) toolkit;
        }
    }

    /**
     * Returns the context's toolkit as stored, without unwrapping, so a HeadlessToolkit wrapper
     * itself receives the call; null when the context has no toolkit.
     */
    private static Toolkit getToolkitFromContext() {
        return (Toolkit) AppContext.getAppContext().get(Toolkit.class);
    }

    @Override
    public InputMethodDescriptor getInputMethodAdapterDescriptor() throws AWTException {
        return getSunToolkitFromContext().getInputMethodAdapterDescriptor();
    }

    /**
     * Creates a this toolkit's implementation of Button using the specified
     * peer interface.
     *
     * @param target the button to be implemented.
     * @return this toolkit's implementation of Button.
     * @see java.awt.Button
     * @see java.awt.peer.ButtonPeer
     */
    @Override
    public ButtonPeer createButton(Button target) throws HeadlessException {
        // This pattern repeats in the peer factory methods below. Unlike getSunToolkitFromContext,
        // the headless wrapper is called directly rather than unwrapped, so in headless mode
        // HeadlessToolkit itself decides the result. Any other stored toolkit must be a
        // SunToolkit, or the cast fails.
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createButton(target);
        } else {
            return ((SunToolkit) toolkit).createButton(target);
        }
    }

    /**
     * Creates a this toolkit's implementation of Checkbox using the specified
     * peer interface.
     *
     * @param target the checkbox to be implemented.
     * @return this toolkit's implementation of Checkbox.
     * @see java.awt.Checkbox
     * @see java.awt.peer.CheckboxPeer
     */
    @Override
    public CheckboxPeer createCheckbox(Checkbox target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createCheckbox(target);
        } else {
            return ((SunToolkit) toolkit).createCheckbox(target);
        }
    }

    @Override
    public CheckboxMenuItemPeer createCheckboxMenuItem(CheckboxMenuItem target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createCheckboxMenuItem(target);
        } else {
            return ((SunToolkit) toolkit).createCheckboxMenuItem(target);
        }
    }

    /**
     * Creates a this toolkit's implementation of Choice using the specified
     * peer interface.
     *
     * @param target the choice to be implemented.
     * @return this toolkit's implementation of Choice
     * @see java.awt.Choice
     * @see java.awt.peer.ChoicePeer
     */
    @Override
    public ChoicePeer createChoice(Choice target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createChoice(target);
        } else {
            return ((SunToolkit) toolkit).createChoice(target);
        }
    }

    @Override
    public DialogPeer createDialog(Dialog target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createDialog(target);
        } else {
            return ((SunToolkit) toolkit).createDialog(target);
        }
    }

    @Override
    public DragSourceContextPeer createDragSourceContextPeer(DragGestureEvent arg0) throws InvalidDnDOperationException {
        // Unlike the peer factories above, this goes through getSunToolkitFromContext, so a
        // headless wrapper is skipped and its underlying toolkit answers.
        return getSunToolkitFromContext().createDragSourceContextPeer(arg0);
    }

    /**
     * Creates a this toolkit's implementation of FileDialog using the
     * specified peer interface.
     *
     * @param target the file dialog to be implemented.
     * @return this toolkit's implementation of FileDialog.
     * @see java.awt.FileDialog
     * @see java.awt.peer.FileDialogPeer
     */
    @Override
    public FileDialogPeer createFileDialog(FileDialog target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createFileDialog(target);
        } else {
            return ((SunToolkit) toolkit).createFileDialog(target);
        }
    }

    /**
     * Creates a this toolkit's implementation of Frame using the specified
     * peer interface.
     *
     * @param target the frame to be implemented.
     * @return this toolkit's implementation of Frame.
     * @see java.awt.Frame
     * @see java.awt.peer.FramePeer
     */
    @Override
    public FramePeer createFrame(Frame target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createFrame(target);
        } else {
            return ((SunToolkit) toolkit).createFrame(target);
        }
    }

    /**
     * Creates a this toolkit's implementation of Label using the specified
     * peer interface.
     *
     * @param target the label to be implemented.
     * @return this toolkit's implementation of Label.
     * @see java.awt.Label
     * @see java.awt.peer.LabelPeer
     */
    @Override
    public LabelPeer createLabel(Label target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createLabel(target);
        } else {
            return ((SunToolkit) toolkit).createLabel(target);
        }
    }

    @Override
    public ListPeer createList(List target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createList(target);
        } else {
            return ((SunToolkit) toolkit).createList(target);
        }
    }

    /**
     * Creates a this toolkit's implementation of Menu using the specified
     * peer interface.
     *
     * @param target the menu to be implemented.
     * @return this toolkit's implementation of Menu.
     * @see java.awt.Menu
     * @see java.awt.peer.MenuPeer
     */
    @Override
    public MenuPeer createMenu(Menu target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createMenu(target);
        } else {
            return ((SunToolkit) toolkit).createMenu(target);
        }
    }

    /**
     * Creates a this toolkit's implementation of MenuBar using the specified
     * peer interface.
     *
     * @param target the menu bar to be implemented.
     * @return this toolkit's implementation of MenuBar.
     * @see java.awt.MenuBar
     * @see java.awt.peer.MenuBarPeer
     */
    @Override
    public MenuBarPeer createMenuBar(MenuBar target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createMenuBar(target);
        } else {
            return ((SunToolkit) toolkit).createMenuBar(target);
        }
    }

    /**
     * Creates a this toolkit's implementation of MenuItem using the specified
     * peer interface.
     *
     * @param target the menu item to be implemented.
     * @return this toolkit's implementation of MenuItem.
     * @see java.awt.MenuItem
     * @see java.awt.peer.MenuItemPeer
     */
    @Override
    public MenuItemPeer createMenuItem(MenuItem target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createMenuItem(target);
        } else {
            return ((SunToolkit) toolkit).createMenuItem(target);
        }
    }

    @Override
    public PopupMenuPeer createPopupMenu(PopupMenu target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createPopupMenu(target);
        } else {
            return ((SunToolkit) toolkit).createPopupMenu(target);
        }
    }

    @Override
    public RobotPeer createRobot(GraphicsDevice screen) throws AWTException {
        // Also unwraps a headless wrapper, so the underlying toolkit creates the robot peer.
        return getSunToolkitFromContext().createRobot(screen);
    }

    /**
     * Creates a this toolkit's implementation of ScrollPane using the
     * specified peer API.
     *
     * @param target the scroll pane to be implemented.
     * @return this toolkit's implementation of ScrollPane.
     * @see java.awt.ScrollPane
     * @see java.awt.peer.ScrollPanePeer
     */
    @Override
    public ScrollPanePeer createScrollPane(ScrollPane target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createScrollPane(target);
        } else {
            return ((SunToolkit) toolkit).createScrollPane(target);
        }
    }

    /**
     * Creates a this toolkit's implementation of Scrollbar using the
     * specified peer interface.
     *
     * @param target the scroll bar to be implemented.
     * @return this toolkit's implementation of Scrollbar.
     * @see java.awt.Scrollbar
     * @see java.awt.peer.ScrollbarPeer
     */
    @Override
    public ScrollbarPeer createScrollbar(Scrollbar target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createScrollbar(target);
        } else {
            return ((SunToolkit) toolkit).createScrollbar(target);
        }
    }

    @Override
    public SystemTrayPeer createSystemTray(SystemTray target) {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createSystemTray(target);
        } else {
            return ((SunToolkit) toolkit).createSystemTray(target);
        }
    }

    /**
     * Creates a this toolkit's implementation of TextArea using the specified
     * peer interface.
     *
     * @param target the text area to be implemented.
     * @return this toolkit's implementation of TextArea.
     * @see java.awt.TextArea
     * @see java.awt.peer.TextAreaPeer
     */
    @Override
    public TextAreaPeer createTextArea(TextArea target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createTextArea(target);
        } else {
            return ((SunToolkit) toolkit).createTextArea(target);
        }
    }

    /**
     * Creates a this toolkit's implementation of TextField using the
     * specified peer interface.
     *
     * @param target the text field to be implemented.
     * @return this toolkit's implementation of TextField.
     * @see java.awt.TextField
     * @see java.awt.peer.TextFieldPeer
     */
    @Override
    public TextFieldPeer createTextField(TextField target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createTextField(target);
        } else {
            return ((SunToolkit) toolkit).createTextField(target);
        }
    }

    @Override
    public TrayIconPeer createTrayIcon(TrayIcon target) throws HeadlessException, AWTException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createTrayIcon(target);
        } else {
            return ((SunToolkit) toolkit).createTrayIcon(target);
        }
    }

    @Override
    public WindowPeer createWindow(Window target) throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).createWindow(target);
        } else {
            return ((SunToolkit) toolkit).createWindow(target);
        }
    }

    @Override
    public FontPeer getFontPeer(String name, int style) {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).getFontPeer(name, style);
        } else {
            return ((SunToolkit) toolkit).getFontPeer(name, style);
        }
    }

    @Override
    public KeyboardFocusManagerPeer getKeyboardFocusManagerPeer() throws HeadlessException {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).getKeyboardFocusManagerPeer();
        } else {
            return ((SunToolkit) toolkit).getKeyboardFocusManagerPeer();
        }
    }

    @Override
    public Dimension getScreenSize() throws HeadlessException {
        // Answers from whichever toolkit the calling thread's context holds, so threads in
        // different contexts can get different sizes.
        return getToolkitFromContext().getScreenSize();
    }

    /**
     * SunToolkit declares this protected, so it is reached by reflection on the context's toolkit.
     * A reflective failure returns null, and the (int) cast then throws NullPointerException on
     * unboxing.
     */
    protected int getScreenHeight() {
        return (int) callProtectedSunToolkitMethod("getScreenHeight", new Class[0], new Object[0]);
    }

    protected int getScreenWidth() {
        return (int) callProtectedSunToolkitMethod("getScreenWidth", new Class[0], new Object[0]);
    }

    @Override
    public void grab(Window arg0) {
        getSunToolkitFromContext().grab(arg0);
    }

    @Override
    public boolean isDesktopSupported() {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).isDesktopSupported();
        } else {
            return ((SunToolkit) toolkit).isDesktopSupported();
        }
    }

    @Override
    public boolean isTraySupported() {
        Toolkit toolkit = getToolkitFromContext();
        if (toolkit instanceof HeadlessToolkit) {
            return ((HeadlessToolkit) toolkit).isTraySupported();
        } else {
            return ((SunToolkit) toolkit).isTraySupported();
        }
    }

    protected boolean syncNativeQueue(long arg0) {
        // long.class, not Long.class, is needed for getDeclaredMethod to match the primitive
        // parameter, and Method.invoke unboxes the argument. A failure returns null, and the
        // boolean cast then throws NullPointerException.
        return (boolean) callProtectedSunToolkitMethod("syncNativeQueue", new Class[]{long.class}, new Object[]{arg0});
    }

    @Override
    public void ungrab(Window arg0) {
        getSunToolkitFromContext().ungrab(arg0);
    }

    @Override
    public DesktopPeer createDesktopPeer(Desktop target) throws HeadlessException {
        // createDesktopPeer is declared in Toolkit, not SunToolkit, so it is looked up there and
        // invoked on the context's toolkit as stored. The method returns null if that call fails.
        return (DesktopPeer) callProtectedToolkitMethod("createDesktopPeer", new Class[]{Desktop.class}, new Object[]{target});
    }

    /**
     * Returns the screen resolution in dots-per-inch.
     *
     * @return this toolkit's resolution, in dots-per-inch.
     */
    @Override
    public int getScreenResolution() throws HeadlessException {
        return getToolkitFromContext().getScreenResolution();
    }

    @Override
    public Clipboard getSystemClipboard() throws HeadlessException {
        return getToolkitFromContext().getSystemClipboard();
    }

    @Override
    public Clipboard getSystemSelection() throws HeadlessException {
        return getToolkitFromContext().getSystemSelection();
    }

    /**
     * Synchronizes this toolkit's graphics state.
     */
    @Override
    public void sync() {
        getToolkitFromContext().sync();
    }

    @Override
    public PrintJob getPrintJob(Frame frame, String jobtitle, Properties props) {
        return getToolkitFromContext().getPrintJob(frame, jobtitle, props);
    }

    @Override
    public String[] getFontList() {
        return getToolkitFromContext().getFontList();
    }

    @Override
    public FontMetrics getFontMetrics(Font font) {
        return getToolkitFromContext().getFontMetrics(font);
    }

    @Override
    public void beep() {
        getToolkitFromContext().beep();
    }

    @Override
    public FramePeer createLightweightFrame(LightweightFrame target) throws HeadlessException {
        return getSunToolkitFromContext().createLightweightFrame(target);
    }

    @Override
    public boolean isTaskbarSupported() {
        return getSunToolkitFromContext().isTaskbarSupported();
    }

    @Override
    public synchronized MouseInfoPeer getMouseInfoPeer() {
        // Synchronized on the singleton, so callers from all contexts take turns here even though
        // each gets its own context's peer.
        return (MouseInfoPeer) callProtectedSunToolkitMethod("getMouseInfoPeer", new Class[0], new Object[0]);
    }

    @Override
    protected EventQueue getSystemEventQueueImpl() {
        // Returns the queue that the context's toolkit reports through its protected Toolkit
        // method; null if the reflective call fails.
        return (EventQueue) callProtectedToolkitMethod("getSystemEventQueueImpl", new Class[0], new Object[0]);
    }

    @Override
    public int checkImage(Image image, int width, int height, ImageObserver observer) {
        return getSunToolkitFromContext().checkImage(image, width, height, observer);
    }

    @Override
    public Image createImage(byte[] imagedata, int imageoffset, int imagelength) {
        return getSunToolkitFromContext().createImage(imagedata, imageoffset, imagelength);
    }

    @Override
    public Image createImage(ImageProducer producer) {
        return getSunToolkitFromContext().createImage(producer);
    }

    @Override
    public Image createImage(String filename) {
        return getSunToolkitFromContext().createImage(filename);
    }

    @Override
    public Image createImage(URL url) {
        return getSunToolkitFromContext().createImage(url);
    }

    @Override
    public Image getImage(String filename) {
        return getSunToolkitFromContext().getImage(filename);
    }

    @Override
    public Image getImage(URL url) {
        return getSunToolkitFromContext().getImage(url);
    }

    @Override
    public boolean prepareImage(Image image, int width, int height, ImageObserver observer) {
        return getSunToolkitFromContext().prepareImage(image, width, height, observer);
    }

    @Override
    public ColorModel getColorModel() throws HeadlessException {
        return getToolkitFromContext().getColorModel();
    }

    @Override
    public Map<TextAttribute, ?> mapInputMethodHighlight(InputMethodHighlight highlight) throws HeadlessException {
        return getToolkitFromContext().mapInputMethodHighlight(highlight);
    }

    @Override
    public void addPropertyChangeListener(String name, PropertyChangeListener pcl) {
        // Listeners go to the current context's toolkit, so they are not told about desktop
        // properties set on the proxy itself, such as the one in the constructor.
        getToolkitFromContext().addPropertyChangeListener(name, pcl);
    }

    @Override
    public void removePropertyChangeListener(String name, PropertyChangeListener pcl) {
        getToolkitFromContext().removePropertyChangeListener(name, pcl);
    }

    @Override
    public boolean isModalityTypeSupported(Dialog.ModalityType modalityType) {
        return getToolkitFromContext().isModalityTypeSupported(modalityType);
    }

    @Override
    public boolean isModalExclusionTypeSupported(Dialog.ModalExclusionType exclusionType) {
        return getToolkitFromContext().isModalExclusionTypeSupported(exclusionType);
    }

    @Override
    public boolean isAlwaysOnTopSupported() {
        return getToolkitFromContext().isAlwaysOnTopSupported();
    }

    /**
     * Pairs a listener with the AppContext it was registered for. All contexts share the one
     * listener list this toolkit inherits, so each wrapper sees every event matching its mask and
     * passes on only those dispatched while its own context is current.
     */
    public static class AppContextAWTEventListener implements AWTEventListener {

        private final AppContext appContext;
        private final AWTEventListener listener;

        public AppContextAWTEventListener(AppContext appContext, AWTEventListener listener) {
            super();
            this.appContext = appContext;
            this.listener = listener;
        }

        @Override
        public void eventDispatched(AWTEvent event) {
            AppContext currentAppContext = AppContext.getAppContext();
            // AppContext.getAppContext is resolved on the dispatching thread, so this compares the
            // context delivering the event with the one the listener was added for.
            if (appContext.equals(currentAppContext)) {
                listener.eventDispatched(event);
            }
        }

        @Override
        public boolean equals(Object anotherListener) {
            // Equality and hash code follow the wrapped listener, so a wrapper equals the listener
            // it wraps and hashes like it.
            return listener.equals(anotherListener);
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }
    }

    @Override
    public void addAWTEventListener(AWTEventListener listener, long eventMask) {
        // Registers against the calling thread's context.
        addAWTEventListener(listener, eventMask, AppContext.getAppContext());
    }

    @Override
    public void addAWTEventListener(AWTEventListener listener, long eventMask, AppContext appContext) {
        // A new wrapper is made on each call. The map is keyed by the original listener, so the
        // remove methods can find the wrapper from the listener the caller holds, and it keeps
        // only the latest wrapper per listener.
        AppContextAWTEventListener appListener = new AppContextAWTEventListener(appContext, listener);
        // The context must carry the listener map that the constructor or
        // createNewApplicationContext stores; synchronizing on a missing map throws
        // NullPointerException.
        Map<AWTEventListener, AppContextAWTEventListener> mappedListeners = (Map<AWTEventListener, AppContextAWTEventListener>) appContext.get(AppContextAWTEventListener.class);
        synchronized (mappedListeners) {
            mappedListeners.put(listener, appListener);
        }
        // The wrapper, not the raw listener, goes into the inherited list, so filtering by context
        // applies to every listener added through this method.
        super.addAWTEventListener(appListener, eventMask);
        if (Log.CORE.isDebugEnabled()) {
            Log.CORE.debug(this.toString() + " addAWTEventListener " + appContext + " " + listener);
        }
    }

    @Override
    public void removeAWTEventListener(AWTEventListener listener) {
        // Removes from the calling thread's context, so a listener added for another context is
        // not found here.
        removeAWTEventListener(listener, AppContext.getAppContext());
    }

    @Override
    public void removeAWTEventListener(AWTEventListener listener, AppContext appContext) {
        Map<AWTEventListener, AppContextAWTEventListener> mappedListeners = (Map<AWTEventListener, AppContextAWTEventListener>) appContext.get(AppContextAWTEventListener.class);
        AppContextAWTEventListener appListener;
        synchronized (mappedListeners) {
            // A listener never added for this context gives null, and
            // Toolkit.removeAWTEventListener ignores a null listener, so the call below then does
            // nothing.
            appListener = mappedListeners.remove(listener);
        }
        super.removeAWTEventListener(appListener);
        if (Log.CORE.isDebugEnabled()) {
            Log.CORE.debug(this.toString() + " removeAWTEventListener " + appContext + " " + listener);
        }
    }

    @Override
    public void removeAllAWTEventListeners(AppContext appContext) {
        // Unregisters every wrapper recorded for appContext and empties its map. The map lock is
        // held for the whole loop, so no map update from the add or remove methods can interleave
        // with it.
        Map<AWTEventListener, AppContextAWTEventListener> mappedListeners = (Map<AWTEventListener, AppContextAWTEventListener>) appContext.get(AppContextAWTEventListener.class);
        synchronized (mappedListeners) {
            final Iterator<java.util.Map.Entry<AWTEventListener, AppContextAWTEventListener>> iterator = mappedListeners.entrySet().iterator();
            while (iterator.hasNext()) {
                final java.util.Map.Entry<AWTEventListener, AppContextAWTEventListener> entry = iterator.next();
                super.removeAWTEventListener(entry.getValue());
                // Removing through the iterator lets entries be deleted during the loop without
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        if (Log.CORE.isDebugEnabled()) {
            Log.CORE.debug(this.toString() + " removeAllAWTEventListeners " + appContext);
        }
    }

    @Override
    public Dimension getBestCursorSize(int preferredWidth, int preferredHeight) throws HeadlessException {
        return getToolkitFromContext().getBestCursorSize(preferredWidth, preferredHeight);
    }

    @Override
    public Cursor createCustomCursor(Image cursor, Point hotSpot, String name)
            throws IndexOutOfBoundsException, HeadlessException {
        return getToolkitFromContext().createCustomCursor(cursor, hotSpot, name);
    }

    /**
     * getDeclaredMethod sees only methods declared by toolkitClass itself, not inherited ones, and
     * setAccessible opens protected ones. The returned Method still dispatches to the override in
     * the concrete toolkit when invoked.
     */
    private static Method getMethod(Class toolkitClass, String name, Class[] parameterTypes)
            throws NoSuchMethodException, SecurityException {
        Method method = toolkitClass.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Calls a method declared on SunToolkit against the current context's unwrapped toolkit. Any
     * reflective failure, including an exception thrown by the target and wrapped in
     * InvocationTargetException, is logged and turned into a null result.
     */
    private static Object callProtectedSunToolkitMethod(final String name, final Class[] parameterTypes, final Object[] parameters) throws HeadlessException {
        final SunToolkit toolkit = getSunToolkitFromContext();
        try {
            final Method method = ProxyToolkit.getMethod(SunToolkit.class, name, parameterTypes);
            return method.invoke(toolkit, parameters);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            Log.CORE.error("exception in method: " + name, ex);
        }
        return null;
    }

    /**
     * Works like callProtectedSunToolkitMethod, but looks the method up on Toolkit and invokes it
     * on the context's toolkit as stored, without unwrapping a HeadlessToolkit.
     */
    private static Object callProtectedToolkitMethod(final String name, final Class[] parameterTypes, final Object[] parameters) throws HeadlessException {
        final Toolkit toolkit = getToolkitFromContext();
        try {
            final Method method = ProxyToolkit.getMethod(Toolkit.class, name, parameterTypes);
            return method.invoke(toolkit, parameters);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            Log.CORE.error("exception in method: " + name, ex);
        }
        return null;
    }
}
