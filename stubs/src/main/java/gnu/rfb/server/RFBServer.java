// Stands in for the server interface of the GNU RFB (VNC) server library, which no registry serves.
package gnu.rfb.server;

import gnu.rfb.Colour;
import gnu.rfb.PixelFormat;

import java.io.IOException;
import java.util.List;

/**
 * A desktop served to RFB clients: it hands out the frame buffer and takes the clients' input.
 */
public interface RFBServer
{
    void addClient(RFBClient client);

    void removeClient(RFBClient client);

    void setClientProtocolVersionMsg(RFBClient client, String protocolVersionMsg) throws IOException;

    void setShared(RFBClient client, boolean shared) throws IOException;

    String getDesktopName(RFBClient client);

    int getFrameBufferWidth(RFBClient client);

    int getFrameBufferHeight(RFBClient client);

    PixelFormat getPreferredPixelFormat(RFBClient client);

    void setPixelFormat(RFBClient client, PixelFormat pixelFormat) throws IOException;

    void fixColourMapEntries(RFBClient client, int firstColour, Colour[] colourMap) throws IOException;

    void setEncodings(RFBClient client, int[] encodings) throws IOException;

    void setDesktopSize(int width, int height, RFBClient client) throws IOException;

    void frameBufferUpdateRequest(RFBClient client, List<UpdateRequest> updateRequests) throws IOException;

    void keyEvent(RFBClient client, boolean down, int key) throws IOException;

    void pointerEvent(RFBClient client, int buttonMask, int x, int y) throws IOException;

    void clientCutText(RFBClient client, String text) throws IOException;

    void repaintRequest() throws IOException;

    boolean isVisible();
}
