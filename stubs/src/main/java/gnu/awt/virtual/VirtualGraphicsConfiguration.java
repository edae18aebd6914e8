// Stands in for the graphics configuration of the GNU virtual AWT toolkit, which no registry serves.
package gnu.awt.virtual;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.VolatileImage;

/**
 * The configuration of a virtual frame: its "screen" is the in-memory image the frame paints
 * into, at 1:1 scale and with the image's colour model.
 */
public class VirtualGraphicsConfiguration extends GraphicsConfiguration
{
    private final BufferedImage image;
    private final Component component;
    private final GraphicsDevice device = new VirtualGraphicsDevice();

    public VirtualGraphicsConfiguration(BufferedImage image, Component component)
    {
        this.image = image;
        this.component = component;
    }

    public Component getComponent()
    {
        return component;
    }

    @Override
    public GraphicsDevice getDevice()
    {
        return device;
    }

    @Override
    public ColorModel getColorModel()
    {
        return image.getColorModel();
    }

    @Override
    public ColorModel getColorModel(int transparency)
    {
        return transparency == Transparency.OPAQUE ? image.getColorModel() : ColorModel.getRGBdefault();
    }

    @Override
    public AffineTransform getDefaultTransform()
    {
        return new AffineTransform();
    }

    @Override
    public AffineTransform getNormalizingTransform()
    {
        return new AffineTransform();
    }

    @Override
    public Rectangle getBounds()
    {
        return new Rectangle(0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * No accelerated surfaces exist here: volatile images are kept in memory, like the frame.
     */
    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps, int transparency) throws AWTException
    {
        if (caps != null && caps.isAccelerated())
        {
            throw new AWTException("Virtual frames have no accelerated surfaces");
        }
        return super.createCompatibleVolatileImage(width, height, new ImageCapabilities(false), transparency);
    }

    private class VirtualGraphicsDevice extends GraphicsDevice
    {
        @Override
        public int getType()
        {
            return TYPE_IMAGE_BUFFER;
        }

        @Override
        public String getIDstring()
        {
            return "virtual:" + (component != null ? component.getName() : "");
        }

        @Override
        public GraphicsConfiguration[] getConfigurations()
        {
            return new GraphicsConfiguration[] { VirtualGraphicsConfiguration.this };
        }

        @Override
        public GraphicsConfiguration getDefaultConfiguration()
        {
            return VirtualGraphicsConfiguration.this;
        }
    }
}
