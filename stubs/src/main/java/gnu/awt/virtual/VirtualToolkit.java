// Stands in for the toolkit of the GNU virtual AWT toolkit, which no registry serves.
package gnu.awt.virtual;

import gnu.awt.PixelsOwner;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.PrintJob;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.im.spi.InputMethodDescriptor;
import java.awt.im.InputMethodHighlight;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.peer.FramePeer;
import java.awt.peer.KeyboardFocusManagerPeer;
import java.awt.peer.LightweightPeer;
import java.awt.peer.SystemTrayPeer;
import java.awt.peer.TrayIconPeer;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;

import sun.awt.AppContext;
import sun.awt.KeyboardFocusManagerPeerImpl;
import sun.awt.LightweightFrame;
import sun.awt.NullComponentPeer;
import sun.awt.SunToolkit;

/**
 * A toolkit without a display: frames get peers that paint into memory. A frame that is a
 * PixelsOwner receives the pixels its peer paints; any other frame paints into a buffer nobody
 * reads. The clipboard is the one stored in the calling thread's AppContext, if any.
 */
public class VirtualToolkit extends SunToolkit
{
    /** The "screen" of a virtual display, for code that asks for one. */
    private static final Dimension SCREEN_SIZE = new Dimension(1920, 1080);
    private static final int SCREEN_RESOLUTION = 96;

    private static VirtualToolkit instance;

    private final ColorModel colorModel = new DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff);
    private final Clipboard clipboard = new Clipboard("virtual");
    private final KeyboardFocusManagerPeer keyboardFocusManagerPeer = new VirtualKeyboardFocusManagerPeer();

    public static synchronized VirtualToolkit getInstance()
    {
        if (instance == null)
        {
            instance = new VirtualToolkit();
        }
        return instance;
    }

    @Override
    public FramePeer createFrame(Frame target) throws HeadlessException
    {
        PixelsOwner owner = target instanceof PixelsOwner ? (PixelsOwner) target : new DiscardingPixelsOwner();
        VirtualFramePeer peer = new VirtualFramePeer(target, owner);
        targetCreatedPeer(target, peer);
        return peer;
    }

    static void peerDisposed(Object target, Object peer)
    {
        targetDisposedPeer(target, peer);
    }

    /**
     * No input methods exist without a display.
     */
    @Override
    public InputMethodDescriptor getInputMethodAdapterDescriptor()
    {
        return null;
    }

    /**
     * Lightweight components get a peer that can take the focus, which a frame peer hands its
     * focus requests to.
     */
    @Override
    public LightweightPeer createComponent(Component target)
    {
        return new VirtualLightweightPeer();
    }

    @Override
    public FramePeer createLightweightFrame(LightweightFrame target) throws HeadlessException
    {
        throw new HeadlessException();
    }

    @Override
    public KeyboardFocusManagerPeer getKeyboardFocusManagerPeer() throws HeadlessException
    {
        return keyboardFocusManagerPeer;
    }

    @Override
    public Dimension getScreenSize() throws HeadlessException
    {
        return new Dimension(SCREEN_SIZE);
    }

    @Override
    public int getScreenResolution() throws HeadlessException
    {
        return SCREEN_RESOLUTION;
    }

    @Override
    public ColorModel getColorModel() throws HeadlessException
    {
        return colorModel;
    }

    @Override
    public Clipboard getSystemClipboard() throws HeadlessException
    {
        Object contextClipboard = AppContext.getAppContext().get(Clipboard.class);
        return contextClipboard instanceof Clipboard ? (Clipboard) contextClipboard : clipboard;
    }

    @Override
    public void sync()
    {
    }

    @Override
    public void beep()
    {
    }

    @Override
    public PrintJob getPrintJob(Frame frame, String jobtitle, Properties props)
    {
        throw new HeadlessException();
    }

    @Override
    public Map<TextAttribute, ?> mapInputMethodHighlight(InputMethodHighlight highlight) throws HeadlessException
    {
        return Collections.emptyMap();
    }

    @Override
    public boolean isModalityTypeSupported(Dialog.ModalityType modalityType)
    {
        return false;
    }

    @Override
    public boolean isModalExclusionTypeSupported(Dialog.ModalExclusionType modalExclusionType)
    {
        return false;
    }

    @Override
    protected boolean syncNativeQueue(long timeout)
    {
        return false;
    }

    @Override
    public boolean isDesktopSupported()
    {
        return false;
    }

    @Override
    public boolean isTaskbarSupported()
    {
        return false;
    }

    @Override
    public boolean isTraySupported()
    {
        return false;
    }

    @Override
    public SystemTrayPeer createSystemTray(SystemTray target)
    {
        throw new HeadlessException();
    }

    @Override
    public TrayIconPeer createTrayIcon(TrayIcon target) throws HeadlessException, AWTException
    {
        throw new HeadlessException();
    }

    @Override
    public void grab(Window w)
    {
    }

    @Override
    public void ungrab(Window w)
    {
    }

    /**
     * What a window system does when the user clicks a window: the window becomes the native
     * focus owner and gains the focus. Runs on the window's event thread.
     */
    public static void focusWindow(Window window)
    {
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        if (manager.getFocusedWindow() == window)
        {
            return;
        }
        KeyboardFocusManagerPeer peer = peerOf(manager);
        if (peer != null)
        {
            peer.setCurrentFocusedWindow(window);
            peer.setCurrentFocusOwner(window);
        }
        postEvent(AppContext.getAppContext(), new WindowEvent(window, WindowEvent.WINDOW_GAINED_FOCUS));
    }

    /**
     * The peer a focus manager keeps its native focus state in (a manager may have replaced the
     * toolkit's one).
     */
    private static KeyboardFocusManagerPeer peerOf(KeyboardFocusManager manager)
    {
        try
        {
            Field field = KeyboardFocusManager.class.getDeclaredField("peer");
            field.setAccessible(true);
            return (KeyboardFocusManagerPeer) field.get(manager);
        }
        catch (ReflectiveOperationException | RuntimeException ex)
        {
            return null;
        }
    }

    /**
     * Receives the pixels of a frame that no one displays.
     */
    private static class DiscardingPixelsOwner implements PixelsOwner
    {
        private int[] pixels;
        private int width;
        private int height;

        public int[] getPixels()
        {
            return pixels;
        }

        public void setPixelArray(int[] pixels, int width, int height)
        {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }

        public int getPixelWidth()
        {
            return width;
        }

        public int getPixelHeight()
        {
            return height;
        }
    }

    /**
     * Peer of a lightweight component. With no window system to ask, a focus request the focus
     * manager lets through is delivered at once as focus events.
     */
    private static class VirtualLightweightPeer extends NullComponentPeer
    {
        @Override
        public boolean requestFocus(Component lightweightChild, boolean temporary, boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause)
        {
            Window window = lightweightChild instanceof Window ? (Window) lightweightChild : SwingUtilities.getWindowAncestor(lightweightChild);
            if (window == null)
            {
                return false;
            }
            switch (KeyboardFocusManagerPeerImpl.shouldNativelyFocusHeavyweight(window, lightweightChild, temporary, focusedWindowChangeAllowed, time, cause))
            {
                case KeyboardFocusManagerPeerImpl.SNFH_SUCCESS_HANDLED:
                    return true;
                case KeyboardFocusManagerPeerImpl.SNFH_SUCCESS_PROCEED:
                    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    return KeyboardFocusManagerPeerImpl.deliverFocus(lightweightChild, window, temporary, focusedWindowChangeAllowed, time, cause, focusOwner);
                default:
                    return false;
            }
        }
    }

    /**
     * Focus state kept in memory, since no window system tracks it.
     */
    private static class VirtualKeyboardFocusManagerPeer implements KeyboardFocusManagerPeer
    {
        private Window focusedWindow;
        private Component focusOwner;

        public synchronized void setCurrentFocusedWindow(Window win)
        {
            focusedWindow = win;
        }

        public synchronized Window getCurrentFocusedWindow()
        {
            return focusedWindow;
        }

        public synchronized void setCurrentFocusOwner(Component comp)
        {
            focusOwner = comp;
        }

        public synchronized Component getCurrentFocusOwner()
        {
            return focusOwner;
        }

        public synchronized void clearGlobalFocusOwner(Window activeWindow)
        {
            focusOwner = null;
        }
    }
}
