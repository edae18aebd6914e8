// Stands in for the VNC-served Swing frame of the GNU VNC AWT library, which no registry serves.
package gnu.vnc.awt;

import gnu.awt.PixelsOwner;
import gnu.awt.virtual.VirtualToolkit;
import gnu.rfb.Colour;
import gnu.rfb.ExtendedDesktopSize;
import gnu.rfb.PixelFormat;
import gnu.rfb.Rect;
import gnu.rfb.server.RFBClient;
import gnu.rfb.server.RFBServer;
import gnu.rfb.server.UpdateRequest;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.InvocationEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

import sun.awt.SunToolkit;

/**
 * A Swing frame served as an RFB desktop. Its peer paints into a pixel array (see PixelsOwner);
 * clients get those pixels as raw-encoded rectangles, and their pointer, key and clipboard input
 * is posted as AWT events to the frame's own event queue.
 */
public class VNCJFrame extends JFrame implements RFBServer, PixelsOwner
{
    private static final int ENCODING_EXTENDED_DESKTOP_SIZE = -308;
    private static final int WHEEL_UP = 1 << 3;
    private static final int WHEEL_DOWN = 1 << 4;
    private static final int WHEEL_AMOUNT = 3;
    private static final long DOUBLE_CLICK_INTERVAL = 400L;

    private static final PixelFormat PREFERRED_PIXEL_FORMAT = new PixelFormat(32, 24, false, true, 255, 255, 255, 16, 8, 0);

    private final List<RFBClient> clients = new CopyOnWriteArrayList<RFBClient>();

    /** What each client was last sent, to find the changed area of an incremental request. */
    private final Map<RFBClient, int[]> sentPixels = new ConcurrentHashMap<RFBClient, int[]>();

    private volatile int[] pixels;
    private volatile int pixelWidth;
    private volatile int pixelHeight;

    private int lastButtonMask;
    private int lastX;
    private int lastY;
    private int keyModifiers;
    private long lastClickTime;
    private int clickCount;

    public VNCJFrame(String displayName, int width, int height)
    {
        super(displayName);
        setSize(width, height);
    }

    // PixelsOwner

    public int[] getPixels()
    {
        return pixels;
    }

    public synchronized void setPixelArray(int[] pixels, int width, int height)
    {
        this.pixelWidth = width;
        this.pixelHeight = height;
        this.pixels = pixels;
    }

    public int getPixelWidth()
    {
        return pixelWidth;
    }

    public int getPixelHeight()
    {
        return pixelHeight;
    }

    // RFBServer

    public void addClient(RFBClient client)
    {
        clients.add(client);
    }

    public void removeClient(RFBClient client)
    {
        clients.remove(client);
        sentPixels.remove(client);
    }

    /**
     * Every client gets the same RFB 3.3 conversation, whatever version it announces.
     */
    public void setClientProtocolVersionMsg(RFBClient client, String protocolVersionMsg)
    {
    }

    /**
     * A client that does not share the desktop takes it over: the other clients are closed.
     */
    public void setShared(RFBClient client, boolean shared) throws IOException
    {
        if (shared)
        {
            return;
        }
        for (RFBClient other : new ArrayList<RFBClient>(clients))
        {
            if (other != client)
            {
                other.close();
            }
        }
    }

    public String getDesktopName(RFBClient client)
    {
        return getTitle();
    }

    public int getFrameBufferWidth(RFBClient client)
    {
        return pixels != null ? pixelWidth : getWidth();
    }

    public int getFrameBufferHeight(RFBClient client)
    {
        return pixels != null ? pixelHeight : getHeight();
    }

    public PixelFormat getPreferredPixelFormat(RFBClient client)
    {
        return PREFERRED_PIXEL_FORMAT;
    }

    /**
     * Pixels already sent in the old format no longer count as sent.
     */
    public void setPixelFormat(RFBClient client, PixelFormat pixelFormat)
    {
        sentPixels.remove(client);
    }

    /**
     * Only true-colour formats are served, so a colour map has no use here.
     */
    public void fixColourMapEntries(RFBClient client, int firstColour, Colour[] colourMap)
    {
    }

    /**
     * The client keeps its encodings; they are read from it when an update is written.
     */
    public void setEncodings(RFBClient client, int[] encodings)
    {
    }

    /**
     * The frame is resized on its own event thread; then every client learns the new size, which
     * makes it ask for the whole desktop again. Nothing waits here, since the caller may hold the
     * client's lock.
     */
    public void setDesktopSize(final int width, final int height, RFBClient client)
    {
        invokeOnFrameThread(new Runnable()
        {
            public void run()
            {
                setSize(width, height);
                validate();
                repaint();
                Dimension size = new Dimension(width, height);
                for (RFBClient each : clients)
                {
                    sentPixels.remove(each);
                    each.setDesktopSize(size);
                    wake(each);
                }
            }
        });
    }

    /**
     * Answers the client's requests with one FramebufferUpdate: a new desktop size first (when the
     * client understands it), then the requested areas as raw rectangles. An incremental request
     * gets only the part that changed since the client's last update, possibly nothing; a client
     * that has no earlier pixels of this size gets the whole desktop.
     */
    public void frameBufferUpdateRequest(RFBClient client, List<UpdateRequest> updateRequests) throws IOException
    {
        int[] current;
        int width;
        int height;
        synchronized (this)
        {
            current = pixels;
            width = pixelWidth;
            height = pixelHeight;
        }
        if (current == null || client.getPixelFormat() == null)
        {
            return;
        }
        int[] snapshot = current.clone();
        PixelFormat format = client.getPixelFormat();
        List<Rect> rects = new ArrayList<Rect>();

        if (client.isDesktopChanged())
        {
            if (supports(client, ENCODING_EXTENDED_DESKTOP_SIZE))
            {
                rects.add(new ExtendedDesktopSize(width, height));
            }
            client.setDesktopChanged(false);
        }

        int[] sent = sentPixels.get(client);
        Rectangle desktop = new Rectangle(0, 0, width, height);
        if (sent == null || sent.length != snapshot.length)
        {
            rects.add(new RawRect(snapshot, width, desktop, format));
            sentPixels.put(client, snapshot);
        }
        else
        {
            for (UpdateRequest request : updateRequests)
            {
                Rectangle area = new Rectangle(request.x, request.y, request.w, request.h).intersection(desktop);
                if (area.isEmpty())
                {
                    continue;
                }
                if (request.incremental)
                {
                    area = changedArea(sent, snapshot, width, area);
                }
                if (area != null)
                {
                    rects.add(new RawRect(snapshot, width, area, format));
                    copyArea(snapshot, sent, width, area);
                }
            }
        }
        client.writeFrameBufferUpdate(rects.toArray(new Rect[rects.size()]));
    }

    /**
     * Button mask bits 0 to 2 are the left, middle and right buttons, bits 3 and 4 the wheel.
     * Moves, presses, releases, clicks and wheel turns become the matching mouse events.
     */
    public void pointerEvent(RFBClient client, int buttonMask, int x, int y)
    {
        long when = System.currentTimeMillis();
        int held = lastButtonMask & 7;
        if (x != lastX || y != lastY)
        {
            post(new MouseEvent(this, held != 0 ? MouseEvent.MOUSE_DRAGGED : MouseEvent.MOUSE_MOVED, when, keyModifiers | buttonModifiers(held), x, y, 0, false,
                    MouseEvent.NOBUTTON));
        }
        for (int i = 0; i < 3; i++)
        {
            int bit = 1 << i;
            if (((buttonMask ^ lastButtonMask) & bit) == 0)
            {
                continue;
            }
            int button = i == 0 ? MouseEvent.BUTTON1 : i == 1 ? MouseEvent.BUTTON2 : MouseEvent.BUTTON3;
            if ((buttonMask & bit) != 0)
            {
                invokeOnFrameThread(new Runnable()
                {
                    public void run()
                    {
                        VirtualToolkit.focusWindow(VNCJFrame.this);
                    }
                });
                clickCount = (when - lastClickTime < DOUBLE_CLICK_INTERVAL && x == lastX && y == lastY) ? clickCount + 1 : 1;
                post(new MouseEvent(this, MouseEvent.MOUSE_PRESSED, when, keyModifiers | buttonModifiers(buttonMask & 7), x, y, clickCount, button == MouseEvent.BUTTON3, button));
            }
            else
            {
                post(new MouseEvent(this, MouseEvent.MOUSE_RELEASED, when, keyModifiers | buttonModifiers(buttonMask & 7), x, y, clickCount, false, button));
                if (x == lastX && y == lastY)
                {
                    post(new MouseEvent(this, MouseEvent.MOUSE_CLICKED, when, keyModifiers | buttonModifiers(buttonMask & 7), x, y, clickCount, false, button));
                    lastClickTime = when;
                }
            }
        }
        if ((buttonMask & ~lastButtonMask & (WHEEL_UP | WHEEL_DOWN)) != 0)
        {
            int rotation = (buttonMask & WHEEL_UP) != 0 ? -1 : 1;
            post(new MouseWheelEvent(this, MouseEvent.MOUSE_WHEEL, when, keyModifiers | buttonModifiers(buttonMask & 7), x, y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL,
                    WHEEL_AMOUNT, rotation));
        }
        lastButtonMask = buttonMask;
        lastX = x;
        lastY = y;
    }

    /**
     * The key is an X keysym. A press gives KEY_PRESSED and, for a key with a character,
     * KEY_TYPED; a release gives KEY_RELEASED. Modifier keys change the modifiers of later events.
     */
    public void keyEvent(RFBClient client, boolean down, int key)
    {
        long when = System.currentTimeMillis();
        int keyCode = keyCode(key);
        char keyChar = keyChar(key);
        int modifier = modifierMask(keyCode);
        if (modifier != 0)
        {
            keyModifiers = down ? keyModifiers | modifier : keyModifiers & ~modifier;
        }
        post(new KeyEvent(this, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, when, keyModifiers, keyCode, keyChar));
        if (down && keyChar != KeyEvent.CHAR_UNDEFINED)
        {
            char typed = keyChar;
            if ((keyModifiers & InputEvent.CTRL_DOWN_MASK) != 0 && Character.isLetter(keyChar) && keyChar < 0x80)
            {
                typed = (char) (keyChar & 0x1f);
            }
            post(new KeyEvent(this, KeyEvent.KEY_TYPED, when, keyModifiers, KeyEvent.VK_UNDEFINED, typed));
        }
    }

    /**
     * The client's clipboard text becomes the clipboard of the frame's event thread.
     */
    public void clientCutText(RFBClient client, final String text)
    {
        invokeOnFrameThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
                }
                catch (IllegalStateException ex)
                {
                    // The clipboard is busy; the text is dropped as a window system would.
                }
            }
        });
    }

    /**
     * Repaints the frame into its pixels and lets every client send what changed.
     */
    public void repaintRequest()
    {
        repaint();
        for (RFBClient client : clients)
        {
            wake(client);
        }
    }

    /**
     * Disposing the frame ends the desktop: its clients are closed (on another thread, since a
     * client waits for its own sender to stop).
     */
    @Override
    public void dispose()
    {
        super.dispose();
        final List<RFBClient> closing = new ArrayList<RFBClient>(clients);
        if (closing.isEmpty())
        {
            return;
        }
        Thread closer = new Thread(new Runnable()
        {
            public void run()
            {
                for (RFBClient client : closing)
                {
                    try
                    {
                        client.close();
                    }
                    catch (IOException ex)
                    {
                        // The connection is gone already.
                    }
                }
            }
        }, "VNC-close-" + getTitle());
        closer.setDaemon(true);
        closer.start();
    }

    private void post(AWTEvent event)
    {
        SunToolkit.postEvent(SunToolkit.targetToAppContext(this), event);
    }

    private void invokeOnFrameThread(Runnable runnable)
    {
        post(new InvocationEvent(this, runnable));
    }

    private static void wake(RFBClient client)
    {
        synchronized (client)
        {
            client.notifyAll();
        }
    }

    private static boolean supports(RFBClient client, int encoding)
    {
        int[] encodings = client.getEncodings();
        if (encodings != null)
        {
            for (int each : encodings)
            {
                if (each == encoding)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The bounding box of the pixels of area that differ between before and now, or null.
     */
    private static Rectangle changedArea(int[] before, int[] now, int width, Rectangle area)
    {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;
        for (int y = area.y; y < area.y + area.height; y++)
        {
            int row = y * width;
            for (int x = area.x; x < area.x + area.width; x++)
            {
                if (before[row + x] != now[row + x])
                {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = y;
                }
            }
        }
        return maxX < 0 ? null : new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    private static void copyArea(int[] from, int[] to, int width, Rectangle area)
    {
        for (int y = area.y; y < area.y + area.height; y++)
        {
            System.arraycopy(from, y * width + area.x, to, y * width + area.x, area.width);
        }
    }

    private static int buttonModifiers(int mask)
    {
        int modifiers = 0;
        if ((mask & 1) != 0)
        {
            modifiers |= InputEvent.BUTTON1_DOWN_MASK;
        }
        if ((mask & 2) != 0)
        {
            modifiers |= InputEvent.BUTTON2_DOWN_MASK;
        }
        if ((mask & 4) != 0)
        {
            modifiers |= InputEvent.BUTTON3_DOWN_MASK;
        }
        return modifiers;
    }

    private static int modifierMask(int keyCode)
    {
        switch (keyCode)
        {
            case KeyEvent.VK_SHIFT:
                return InputEvent.SHIFT_DOWN_MASK;
            case KeyEvent.VK_CONTROL:
                return InputEvent.CTRL_DOWN_MASK;
            case KeyEvent.VK_ALT:
                return InputEvent.ALT_DOWN_MASK;
            case KeyEvent.VK_META:
                return InputEvent.META_DOWN_MASK;
            default:
                return 0;
        }
    }

    /**
     * The AWT key code of an X keysym.
     */
    private static int keyCode(int keysym)
    {
        if (keysym >= 0xffbe && keysym <= 0xffc9)
        {
            return KeyEvent.VK_F1 + (keysym - 0xffbe);
        }
        if (keysym >= 0xffb0 && keysym <= 0xffb9)
        {
            return KeyEvent.VK_NUMPAD0 + (keysym - 0xffb0);
        }
        switch (keysym)
        {
            case 0xff08:
                return KeyEvent.VK_BACK_SPACE;
            case 0xff09:
            case 0xfe20:
                return KeyEvent.VK_TAB;
            case 0xff0d:
            case 0xff8d:
                return KeyEvent.VK_ENTER;
            case 0xff1b:
                return KeyEvent.VK_ESCAPE;
            case 0xffff:
                return KeyEvent.VK_DELETE;
            case 0xff50:
                return KeyEvent.VK_HOME;
            case 0xff51:
                return KeyEvent.VK_LEFT;
            case 0xff52:
                return KeyEvent.VK_UP;
            case 0xff53:
                return KeyEvent.VK_RIGHT;
            case 0xff54:
                return KeyEvent.VK_DOWN;
            case 0xff55:
                return KeyEvent.VK_PAGE_UP;
            case 0xff56:
                return KeyEvent.VK_PAGE_DOWN;
            case 0xff57:
                return KeyEvent.VK_END;
            case 0xff63:
                return KeyEvent.VK_INSERT;
            case 0xffe1:
            case 0xffe2:
                return KeyEvent.VK_SHIFT;
            case 0xffe3:
            case 0xffe4:
                return KeyEvent.VK_CONTROL;
            case 0xffe7:
            case 0xffe8:
                return KeyEvent.VK_META;
            case 0xffe9:
            case 0xffea:
                return KeyEvent.VK_ALT;
            case 0xffaa:
                return KeyEvent.VK_MULTIPLY;
            case 0xffab:
                return KeyEvent.VK_ADD;
            case 0xffad:
                return KeyEvent.VK_SUBTRACT;
            case 0xffae:
                return KeyEvent.VK_DECIMAL;
            case 0xffaf:
                return KeyEvent.VK_DIVIDE;
            default:
                char c = keyChar(keysym);
                return c == KeyEvent.CHAR_UNDEFINED ? KeyEvent.VK_UNDEFINED : KeyEvent.getExtendedKeyCodeForChar(c);
        }
    }

    /**
     * The character of an X keysym: Latin-1 keysyms are their own character, 0x01000000 plus a
     * code point is that code point; a few function keys have control characters.
     */
    private static char keyChar(int keysym)
    {
        if ((keysym >= 0x20 && keysym <= 0x7e) || (keysym >= 0xa0 && keysym <= 0xff))
        {
            return (char) keysym;
        }
        if ((keysym & 0xff000000) == 0x01000000 && (keysym & 0x00ffffff) <= 0xffff)
        {
            return (char) (keysym & 0xffff);
        }
        if (keysym >= 0xffb0 && keysym <= 0xffb9)
        {
            return (char) ('0' + (keysym - 0xffb0));
        }
        switch (keysym)
        {
            case 0xff08:
                return '\b';
            case 0xff09:
            case 0xfe20:
                return '\t';
            case 0xff0d:
            case 0xff8d:
                return '\n';
            case 0xff1b:
                return 0x1b;
            case 0xffff:
                return 0x7f;
            case 0xffaa:
                return '*';
            case 0xffab:
                return '+';
            case 0xffad:
                return '-';
            case 0xffae:
                return '.';
            case 0xffaf:
                return '/';
            default:
                return KeyEvent.CHAR_UNDEFINED;
        }
    }

    /**
     * A raw-encoded rectangle: its pixels in the client's pixel format, row by row.
     */
    private static class RawRect extends Rect
    {
        private final int[] source;
        private final int sourceWidth;
        private final PixelFormat format;

        RawRect(int[] source, int sourceWidth, Rectangle area, PixelFormat format)
        {
            super(area.x, area.y, area.width, area.height);
            this.source = source;
            this.sourceWidth = sourceWidth;
            this.format = format;
        }

        @Override
        public void writeData(DataOutput dataout) throws IOException
        {
            super.writeData(dataout);
            dataout.writeInt(ENCODING_RAW);
            for (int row = y; row < y + h; row++)
            {
                int offset = row * sourceWidth;
                for (int col = x; col < x + w; col++)
                {
                    format.writePixel(dataout, source[offset + col]);
                }
            }
        }
    }
}
