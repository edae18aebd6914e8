/*
 * A focus manager that tracks window focus in memory rather than through the native window system.
 * The constructor uses reflection to replace the private peer field of KeyboardFocusManager with
 * FakePeer, which only stores the focused window and focus owner it is given. dispatchEvent
 * handles window-gained-focus events itself: it tells the old window it lost focus, activates the
 * Frame or Dialog that owns the new window, and records the new window. All other events go to the
 * default handling.
 */
package valvatix;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.peer.KeyboardFocusManagerPeer;
import java.lang.reflect.Field;

public class VirtualKeyboardFocusManager extends DefaultKeyboardFocusManager{
    public VirtualKeyboardFocusManager() {
        // Replace the native focus peer with an in-memory one via reflection
        Field peerField = null;
        // Looks the field up by name among the declared fields; if none is called "peer", the
        // native peer is left in place.
        for (Field f: KeyboardFocusManager.class.getDeclaredFields()) {
            if ("peer".equals(f.getName())) {
                peerField = f;
                break;
            }
        }
        if (peerField != null) {
            try {
                peerField.setAccessible(true);
                peerField.set(this, new FakePeer());
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // An access failure is printed, and construction still completes with the native
                // peer.
                e.printStackTrace();
            }
        }
    }
    @Override
    public boolean dispatchEvent(AWTEvent e) {
        // Focus changes are handled here directly instead of by the native window system
        if (e.getID() == WindowEvent.WINDOW_GAINED_FOCUS) {
            WindowEvent we = (WindowEvent) e;
            Window oldFocusedWindow = getGlobalFocusedWindow();
            Window newFocusedWindow = we.getWindow();
            // Refocusing the window that already has focus is consumed without sending any events.
            if (newFocusedWindow == oldFocusedWindow) {
                return true;
            }
            if (oldFocusedWindow != null) {
                // The lost-focus event names the newly focused window as the opposite window.
                oldFocusedWindow.dispatchEvent(new WindowEvent(oldFocusedWindow, WindowEvent.WINDOW_LOST_FOCUS, newFocusedWindow));
            }
            Window newActiveWindow = getOwningFrameDialogMy(newFocusedWindow);
            Window currentActiveWindow = getGlobalActiveWindow();
            if (newActiveWindow != null && newActiveWindow != currentActiveWindow) {
                // newActiveWindow is null when no Frame or Dialog owns the window, and no
                // activation event is sent then.
                newActiveWindow.dispatchEvent(new WindowEvent(newActiveWindow, WindowEvent.WINDOW_ACTIVATED, currentActiveWindow));
            }
            // Returning true here means the default manager never sees this event.
            setGlobalFocusedWindow(newFocusedWindow);
            return true;
        }
        return super.dispatchEvent(e);
    }
    
    @Override
    protected void setGlobalActiveWindow(Window activeWindow) {
        super.setGlobalActiveWindow(activeWindow);
    }
    
    /**
     * Walks up the parent chain until it finds a Frame or Dialog. It returns the window itself if
     * it already is one, and null if the chain ends first.
     */
    private Window getOwningFrameDialogMy(Window window) {
        while (window != null && ! (window instanceof Frame || window instanceof Dialog)) {
            window = (Window) window.getParent();
        }
        return window;
    }

    /**
     * Holds whatever the manager last set and hands it back unchanged.
     */
    private static class FakePeer implements KeyboardFocusManagerPeer {
        Window win;
        Component comp;

        @Override
        public void setCurrentFocusedWindow(Window win) {
            this.win = win;

        }

        @Override
        public Window getCurrentFocusedWindow() {
            return win;
        }

        @Override
        public void setCurrentFocusOwner(Component comp) {
            this.comp = comp;
        }

        @Override
        public Component getCurrentFocusOwner() {
            return comp;
        }

        @Override
        public void clearGlobalFocusOwner(Window activeWindow) {

        }

    }

}
