/*
 * Wraps a single DmfComponent as the content of a JIDE dockable frame that can also serve as a
 * dashboard gadget. create builds the frame, recentres its undocked bounds on the main window and
 * hands it to the main frame. The constructor maps a WindowLocation onto the docking context,
 * installs the title and component, adds an optional help button and restores saved frame data.
 * Frame data is keyed by the frame key in ComponentHelper's FrameDataStorage and is saved again on
 * shutdown. Closing the frame and swapping its component both first ask the current component
 * whether it can shut down.
 */
package com.renretec.aggregate.client.gui;

import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetComponent;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.JideButton;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dashboard.DashboardElement;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.util.OSDetector;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;
import com.renretec.aggregate.component.EmptyDmfComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToolBar;

import org.apache.log4j.Logger;

public class InternalFrame extends DockableFrame implements DashboardElement, GadgetComponent {
    
    /**
     * Preset frame sizes in pixels, width then height; SIZE_GENERIC is also the size used when a
     * frame has no location.
     */
    public static final Dimension SIZE_FAVOURITES = new Dimension(800, 600);
    public static final Dimension SIZE_TRACKERS = new Dimension(800, 600);
    public static final Dimension SIZE_SYSTEM_TREE = new Dimension(300, 650);
    public static final Dimension SIZE_GENERIC = new Dimension(800, 600);
    public static final Dimension SIZE_DASHBOARD = new Dimension(800, 600);
    public static final Dimension SIZE_EVENT_LOG = new Dimension(1200, 400);
    public static final Dimension SIZE_DEVICE_BROWSER = new Dimension(900, 600);
    public static final Dimension SIZE_GUIDE = new Dimension(350, 700);
    public static final Dimension SIZE_WIDGET_EVENT_LOG = new Dimension(900, 700);
    public static final Dimension SIZE_GB_PROPERTIES_EDITOR = new Dimension(400, 600);
    public static final Dimension SIZE_GB_ENTITY_SELECTOR = new Dimension(300, 400);
    public static final Dimension SIZE_GB_WORK_FORM = new Dimension(700, 600);
    public static final Dimension SIZE_GB_RESOURCES = new Dimension(250, 400);
    public static final Dimension SIZE_GB_PALETTE = new Dimension(500, 110);

    /**
     * Fixed frame keys; a frame's key is what its saved frame data is stored under.
     */
    public static final String FRAME_KEY_TRACKERS = "trackers";
    public static final String FRAME_KEY_FAVOURITES = "favourites";
    public static final String FRAME_KEY_EVENTLOG = "eventlog";
    public static final String FRAME_KEY_SYSTEMTREE = "systemtree";
    public static final String FRAME_KEY_GUIDE = "guide";
    public static final String FRAME_KEY_SEPARATOR = ".";

    /**
     * A single placeholder shared by all frames, installed when a frame has neither a new nor an
     * original main component.
     */
    private static final DmfComponent emptyComponent = new EmptyDmfComponent();
    private DmfComponent mainComponent = null;
    private JToolBar toolbar = new JToolBar();
    /**
     * These are the fallbacks setTitleAndMainComponent uses when it is given a null component or
     * title.
     */
    private final DmfComponent originalMainComponent;
    private final String originalTitle;
    /**
     * Never null: a missing location is replaced by a docked one of SIZE_GENERIC.
     */
    private final WindowLocation location;
    private final DashboardProperties dashboardProperties;
    private Gadget gadget;

    /**
     * Shortcut that creates a transient frame.
     */
    public static InternalFrame create(String key, String title, DmfComponent content, boolean shutdownOnClose, WindowLocation location, String helpId) {
        return create(key, title, content, shutdownOnClose, true, location, helpId);
    }

    /**
     * Runs after the constructor, so the bounds from alignFrameToWindow replace the screen-centred
     * undocked bounds set by setFrameSize; without a location, the frame keeps the screen-centred
     * ones.
     */
    public static InternalFrame create(String key, String title, DmfComponent content, boolean shutdownOnClose, boolean isTransient, WindowLocation location, String helpId) {
        InternalFrame frame = new InternalFrame(key, title, location, content, shutdownOnClose, isTransient, helpId);
        
        if (location != null) {
          alignFrameToWindow(frame, ComponentHelper.getMainFrame(),new Dimension(location.getWidth(), location.getHeight()));
        }
        
        ComponentHelper.getMainFrame().addFrame(location, frame);

        return frame;
    }

    public InternalFrame(final String key, String title, WindowLocation location, DmfComponent component, boolean shutdownOnClose, boolean isTransient, String helpId) {
        this(key, title, location, null, component, shutdownOnClose, isTransient, helpId);
    }

    public InternalFrame(final String key, String title, WindowLocation location, DashboardProperties dp, DmfComponent component, boolean shutdownOnClose, boolean isTransient, String helpId) {
        super(key);
        // The stored location falls back to a docked default, while setFrameLocation below
        // receives the raw argument and builds its own default.
        this.location = location != null ? location : new WindowLocation(WindowLocation.STATE_DOCKED, 0, 0, SIZE_GENERIC);
        this.dashboardProperties = dp;
        getContentPane().setLayout(new BorderLayout());

        setDefaultCloseAction(shutdownOnClose ? 2 : 0);

        setAvailableButtons(-1);

        originalMainComponent = component;
        originalTitle = title;
        setTitleAndMainComponent(title, component);
        setFrameLocation(this, location);
        setVisible(true);
        setTransient(isTransient);

        createToolbar(helpId);
        // Comes after setTitleAndMainComponent because it writes saved data into the main
        // component.
        loadFrameData();
        revalidate();
    }

    /**
     * Translates a WindowLocation into the frame's docking context: first the size, then the init
     * mode from the state, the init side from side values 0 to 3, and finally the index. A state
     * or side outside the handled cases is only logged, and that setting of the context is left as
     * it was.
     */
    private static void setFrameLocation(InternalFrame frame, WindowLocation location) {
        if (frame == null) {
            return;
        }

        if (location == null) {
            location = new WindowLocation(WindowLocation.STATE_DOCKED, 0, 0, SIZE_GENERIC);
        } else {
            // An existing location is given SIZE_GENERIC as its default size before its width and
            // height are read.
            location.applyDefaultSize(SIZE_GENERIC);
        }

        Logger.getLogger("ag.core").debug(frame.getKey() + ": " + location);

        setFrameSize(frame, new Dimension(location.getWidth(), location.getHeight()));

        // Map window location state to docking init mode
        switch (location.getState()) {
            case WindowLocation.STATE_DOCKED: {
                frame.getContext().setInitMode(4);
                break;
            }
            case WindowLocation.STATE_FLOATING: {
                frame.getContext().setInitMode(1);
                break;
            }
            case WindowLocation.STATE_HIDDEN: {
                frame.getContext().setInitMode(2);
                break;
            }
            default: {
                Logger.getLogger("ag.core").warn("Unsupported window state: " + location.getState());
                break;
            }
        }

        // Map window location side to docking init side
        switch (location.getSide()) {
            case 0: {
                frame.getContext().setInitSide(1);
                break;
            }
            case 1: {
                frame.getContext().setInitSide(8);
                break;
            }
            case 2: {
                frame.getContext().setInitSide(2);
                break;
            }
            case 3: {
                frame.getContext().setInitSide(4);
                break;
            }
            default: {
                Logger.getLogger("ag.core").warn("Unsupported window side: " + location.getSide());
                break;
            }
        }

        // The index is applied whether or not the state and side were recognised.
        frame.getContext().setInitIndex(location.getIndex());
    }

    /**
     * Centres the undocked bounds on the visible screen and uses the same size for the preferred,
     * autohide and docked dimensions. For example, 800 by 600 on a 1920 by 1080 screen gives x =
     * 960 - 400 = 560 and y = 540 - 300 = 240.
     */
    private static void setFrameSize(InternalFrame frame, Dimension size) {
        Logger.getLogger("ag.core").debug(frame.getKey() + ": " + size);

        Dimension ss = GuiUtils.getVisibleScreenSize(frame.getGraphicsConfiguration());
        int w = size.width;
        int h = size.height;
        int x = ss.width / 2 - w / 2;
        int y = ss.height / 2 - h / 2;
        Rectangle bounds = new Rectangle(x, y, w, h);

        frame.getContext().setUndockedBounds(bounds);
        frame.setPreferredSize(size);
        frame.getContext().setAutohideWidth(size.width);
        frame.getContext().setAutohideHeight(size.height);
        frame.getContext().setDockedWidth(size.width);
        frame.getContext().setDockedHeight(size.height);
    }

    /**
     * Centres the undocked bounds on the owner window instead of the screen. For example, an owner
     * at x 100 with width 1000 and a frame width of 800 gives x = 100 + 500 - 400 = 200. An owner
     * with zero width or height leaves the bounds untouched.
     */
    private static void alignFrameToWindow(InternalFrame frame, Window owner, Dimension size) {
        int w = size.width;
        int h = size.height;
        if (owner.getWidth() == 0 || owner.getHeight() == 0){
          return;
        }
        int x = owner.getX() + owner.getWidth() / 2 - w / 2;
        int y = owner.getY() + owner.getHeight() / 2 - h / 2;
        Rectangle bounds = new Rectangle(x, y, w, h);

        frame.getContext().setUndockedBounds(bounds);
    }

    /**
     * Without a help id the toolbar stays the empty one from the field initialiser, so getToolbar
     * never returns null.
     */
    private void createToolbar(String helpId) {
        if (helpId == null) {
            return;
        }

        toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setOpaque(false);

        JideButton helpButton = new JideButton(ResourceManager.getImageIcon("fr_help"));
        helpButton.setButtonStyle(0);
        helpButton.setDefaultForeground(new Color(0, 0, 0, 0));
        helpButton.setOpaque(false);
        helpButton.setToolTipText(Pres.get().getString("mfHelp"));
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ClientUtils.showHelp(helpId);
            }
        });

        toolbar.add(helpButton);
        // On other systems the toolbar with its help button is built but not shown in the title
        // bar.
        if (OSDetector.isWindows() || OSDetector.isUnix()) {
          setTitleBarComponent(toolbar);
        }
    }

    /**
     * Removal goes ahead, after the frame is shut down, only when the main component agrees;
     * otherwise the decision is left to the docking library's default.
     */
    @Override
    public boolean shouldVetoRemoving() {
        if (canShutdown()) {
            shutdown();
            return false;
        }
        return super.shouldVetoRemoving();
    }

    /**
     * A frame with no main component can always be closed.
     */
    public boolean canShutdown() {
        if (getMainComponent() != null) {
            return getMainComponent().canShutdown();
        }

        return true;
    }

    /**
     * Frame data is saved after the component has been shut down, and only when there is a
     * component to read it from.
     */
    public void shutdown() {
        if (getMainComponent() != null) {
            getMainComponent().shutdown();
            saveFrameData();
        }

    }

    public DmfComponent getMainComponent() {
        return mainComponent;
    }

    protected DmfComponent getOriginalMainComponent() {
        return originalMainComponent;
    }

    public WindowLocation getWindowLocation() {
        return location;
    }

    public DashboardProperties getDashboardProperties() {
        return dashboardProperties;
    }

    /**
     * The frame is its own gadget component.
     */
    public GadgetComponent getComponent() {
        return this;
    }

    public Gadget getGadget() {
        return gadget;
    }

    public void setGadget(Gadget gadget) {
        this.gadget = gadget;
    }

    public JToolBar getToolbar() {
        return toolbar;
    }

    /**
     * Returns false only when the current component refuses to shut down; the title is updated
     * even then, because it is set before that check. Null arguments fall back to the original
     * title and component, and then to the shared empty component.
     */
    public boolean setTitleAndMainComponent(final String newTitle, final DmfComponent newMainComponent) {

        return new AggreGateSwingWorker<Boolean>() {

            public void run() {
                set(true);
                String title = newTitle != null ? newTitle : originalTitle;
                setTitle(title);
                setTabTitle(title);

                // Setting the same component again changes only the title and does not shut the
                // component down.
                // We're setting single empty component in case we came here with null new and original ones
                DmfComponent nextComponent = newMainComponent != null ? newMainComponent : (originalMainComponent != null ? originalMainComponent : emptyComponent);
                if (mainComponent == nextComponent) {
                    return;
                }
                // In the constructor mainComponent is still null, so the first call only installs
                // the component.
                if (mainComponent != null) {
                    if (!mainComponent.canShutdown()) {
                        set(false);
                        return;
                    }

                    // The old component is shut down and detached before the new one is added, so
                    // only one component sits in the centre of the content pane.
                    mainComponent.shutdown();
                    getContentPane().remove(mainComponent);
                }

                mainComponent = nextComponent;
                // Uses the component's own icon when it has an icon id, otherwise the generic
                // client icon.
                setFrameIcon(mainComponent != null && mainComponent.getIconId() != null ? ResourceManager.getImageIcon(mainComponent.getIconId()) : ResourceManager.getImageIcon("client_16"));
                getContentPane().add(mainComponent, BorderLayout.CENTER);
                revalidate();
            }
        }.execute();
    }

    /**
     * Pushes stored data for this frame's key into the main component. With no storage or no
     * stored data the component is left as it is, and a component that fails to accept the data
     * only causes a warning.
     */
    public void loadFrameData() {
        Object frameData = ComponentHelper.getFrameDataStorage() != null ? ComponentHelper.getFrameDataStorage().getFrameData(getKey()) : null;

        if (frameData != null) {
            try {
                getMainComponent().writeFrameData(frameData);
            } catch (Exception ex) {
                Logger.getLogger("ag.core").warn("Error setting frame data for frame '" + getKey() + "' to " + frameData, ex);
            }
        }
    }

    /**
     * Null data from the component is not stored, and a missing storage is reported as a warning
     * rather than failing.
     */
    public void saveFrameData() {
        Object data = getMainComponent().readFrameData();

        if (data != null) {
            FrameDataStorage storage = ComponentHelper.getFrameDataStorage();

            if (storage != null) {
                storage.setFrameData(getKey(), data);
            } else {
                Logger.getLogger("ag.core").warn("Cannot save frame data: no storage defined");
            }
        }
    }
}
