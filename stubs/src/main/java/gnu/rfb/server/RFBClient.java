// Stands in for the client interface of the GNU RFB (VNC) server library, which no registry serves.
package gnu.rfb.server;

import gnu.rfb.PixelFormat;
import gnu.rfb.Rect;

import java.awt.Dimension;
import java.io.IOException;

/**
 * A viewer connected to an RFBServer, as the server sees it.
 */
public interface RFBClient
{
    PixelFormat getPixelFormat();

    int[] getEncodings();

    int getPreferredEncoding();

    void writeFrameBufferUpdate(Rect[] rects) throws IOException;

    void setDesktopSize(Dimension desktopSize);

    boolean isDesktopChanged();

    void setDesktopChanged(boolean desktopChanged);

    void close() throws IOException;
}
