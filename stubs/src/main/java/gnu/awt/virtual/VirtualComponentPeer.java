// Stands in for the component peer of the GNU virtual AWT toolkit, which no registry serves.
package gnu.awt.virtual;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.PaintEvent;
import java.awt.image.ColorModel;
import java.awt.image.VolatileImage;
import java.awt.peer.ComponentPeer;
import java.awt.peer.ContainerPeer;

import sun.java2d.pipe.Region;

/**
 * Peer of a component that has no native window: it keeps the component's bounds, and paints
 * through getGraphics, which subclasses point at an in-memory image.
 */
public class VirtualComponentPeer implements ComponentPeer
{
    protected final Component component;
    protected final Point location = new Point();
    protected final Dimension size = new Dimension();

    public VirtualComponentPeer(Component component)
    {
        this.component = component;
        Rectangle bounds = component.getBounds();
        location.setLocation(bounds.x, bounds.y);
        size.setSize(bounds.width, bounds.height);
    }

    public void setLocation(int x, int y)
    {
        location.setLocation(x, y);
    }

    public void setSize(int width, int height)
    {
        size.setSize(width, height);
    }

    @Override
    public ColorModel getColorModel()
    {
        return VirtualToolkit.getInstance().getColorModel();
    }

    @Override
    public boolean isObscured()
    {
        return false;
    }

    @Override
    public boolean canDetermineObscurity()
    {
        return false;
    }

    @Override
    public void setVisible(boolean v)
    {
    }

    @Override
    public void setEnabled(boolean e)
    {
    }

    @Override
    public void paint(Graphics g)
    {
        component.paint(g);
    }

    @Override
    public void print(Graphics g)
    {
        component.print(g);
    }

    @Override
    public void setBounds(int x, int y, int width, int height, int op)
    {
        if (op == SET_LOCATION || op == SET_BOUNDS)
        {
            setLocation(x, y);
        }
        if (op == SET_SIZE || op == SET_BOUNDS || op == SET_CLIENT_SIZE)
        {
            setSize(width, height);
        }
    }

    /**
     * Paint events are what a window system would send: the updated area is painted through
     * getGraphics, clipped to it.
     */
    @Override
    public void handleEvent(AWTEvent e)
    {
        if (!(e instanceof PaintEvent))
        {
            return;
        }
        Graphics g = getGraphics();
        if (g == null)
        {
            return;
        }
        try
        {
            Rectangle r = ((PaintEvent) e).getUpdateRect();
            g.clipRect(r.x, r.y, r.width, r.height);
            if (e.getID() == PaintEvent.PAINT)
            {
                component.paint(g);
            }
            else
            {
                component.update(g);
            }
        }
        finally
        {
            g.dispose();
        }
    }

    /**
     * Each paint event repaints its own area, so nothing is merged.
     */
    @Override
    public void coalescePaintEvent(PaintEvent e)
    {
    }

    @Override
    public Point getLocationOnScreen()
    {
        return new Point(location);
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(size);
    }

    @Override
    public Dimension getMinimumSize()
    {
        return new Dimension(1, 1);
    }

    @Override
    public Graphics getGraphics()
    {
        return null;
    }

    @Override
    public FontMetrics getFontMetrics(Font font)
    {
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    @Override
    public void dispose()
    {
        VirtualToolkit.peerDisposed(component, this);
    }

    @Override
    public void setForeground(Color c)
    {
    }

    @Override
    public void setBackground(Color c)
    {
    }

    @Override
    public void setFont(Font f)
    {
    }

    @Override
    public void updateCursorImmediately()
    {
    }

    @Override
    public boolean requestFocus(Component lightweightChild, boolean temporary, boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause)
    {
        return false;
    }

    @Override
    public boolean isFocusable()
    {
        return false;
    }

    @Override
    public Image createImage(int width, int height)
    {
        return null;
    }

    @Override
    public VolatileImage createVolatileImage(int width, int height)
    {
        return null;
    }

    @Override
    public GraphicsConfiguration getGraphicsConfiguration()
    {
        return component.getGraphicsConfiguration();
    }

    @Override
    public boolean handlesWheelScrolling()
    {
        return false;
    }

    @Override
    public void createBuffers(int numBuffers, BufferCapabilities caps) throws AWTException
    {
        throw new AWTException("Virtual components have no buffer strategy");
    }

    @Override
    public Image getBackBuffer()
    {
        return null;
    }

    @Override
    public void flip(int x1, int y1, int x2, int y2, BufferCapabilities.FlipContents flipAction)
    {
    }

    @Override
    public void destroyBuffers()
    {
    }

    @Override
    public void reparent(ContainerPeer newContainer)
    {
    }

    @Override
    public boolean isReparentSupported()
    {
        return false;
    }

    @Override
    public void layout()
    {
    }

    @Override
    public void applyShape(Region shape)
    {
    }

    @Override
    public void setZOrder(ComponentPeer above)
    {
    }

    @Override
    public boolean updateGraphicsData(GraphicsConfiguration gc)
    {
        return false;
    }
}
