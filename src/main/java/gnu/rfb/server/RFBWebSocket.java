/*
 * Serves one RFB session over a WebSocket. Inbound binary messages go through handleMessage, a
 * state machine that runs from handshake to client init and then to PROCESSING, where the read*
 * methods decode client messages and forward them to the RFBServer. A sender thread started in the
 * constructor loops in doFrameBufferUpdate, draining updateQueue into
 * server.frameBufferUpdateRequest, while a Swing timer asks the server to repaint. The this
 * monitor guards the queue and the resize flags shared by both threads; the two places that take
 * both monitors take the server's first.
 */
package gnu.rfb.server;

import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.plugin.context.mobile.RFBState;
import com.renretec.linkserver.plugin.context.mobile.VNCMessageInbound;

import gnu.awt.PixelsOwner;
import gnu.rfb.Colour;
import gnu.rfb.PixelFormat;
import gnu.rfb.Rect;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import javax.swing.Timer;

import org.apache.catalina.websocket.Constants;

public class RFBWebSocket implements RFBClient, Runnable
{
    /**
     * Key for the DES decryption in checkAuth.
     */
    public static final String PASSWORD = "CHANGEME";
    /**
     * Written as the security word after the version exchange and as the failure status in
     * checkAuth.
     */
    public static final int AUTH = 1;

    private static final int REPAINT_PERIOD = 300; // 0.3 sec

    private static final long SEND_PERIOD = 3000L; // 3 sec

    /**
     * Pending update requests, guarded by this monitor: readers add to it and the sender copies
     * and clears it; insertion order is kept, and requests that are equal by UpdateRequest.equals
     * collapse into one.
     */
    private final LinkedHashSet<UpdateRequest> updateQueue = new LinkedHashSet<>();
    private PixelFormat pixelFormat;
    private String protocolVersionMsg;
    private boolean shared;
    private int preferredEncoding;
    private int[] encodings = new int[0];
    private RFBServer server;
    private VNCMessageInbound messageInbound;
    private volatile boolean isRunning;
    /**
     * Created in run on the sender thread and counted down when the loop ends; close blocks on it.
     */
    private CountDownLatch threadFinished;

    private RFBState state = RFBState.HANDSHAKE;
    private byte[] authToken;
    private volatile Dimension desktopSize;
    private volatile boolean desktopChanged;
    /**
     * True from the moment the server is asked to resize until setDesktopSize clears it; while it
     * is set, doFrameBufferUpdate holds off.
     */
    private volatile boolean desktopChanging;
    private final Thread sender;
    private final Timer repainter;

    /**
     * The sender thread starts at once, so run may execute before messageInbound is set; the
     * repaint timer is only started from run.
     */
    public RFBWebSocket(RFBServer server, String key)
    {
        this.server = server;

        sender = new Thread(this, "VNC-" + key);

        // this timer will send a "repaint" request every REPAINT_PERIOD milliseconds to RFB server
        repainter = new Timer(REPAINT_PERIOD, new ActionListener() {

            // Runs on the Swing event thread; an IOException from the server is dropped so the
            // timer keeps firing.
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    RFBWebSocket.this.server.repaintRequest();
                }
                catch (IOException ex)
                {
                }
            }
        });
        sender.start();
    }

    public PixelFormat getPixelFormat()
    {
        return pixelFormat;
    }

    public String getProtocolVersionMsg()
    {
        return protocolVersionMsg;
    }

    public boolean getShared()
    {
        return shared;
    }

    public int getPreferredEncoding()
    {
        return preferredEncoding;
    }

    /**
     * Accepts the encoding only if it appears in the list the client sent; with no list yet, any
     * value is taken. Example: with encodings {5, 0}, a request for 16 leaves preferredEncoding
     * unchanged and raises no error.
     */
    public void setPreferredEncoding(int encoding)
    {
        if (encodings.length > 0)
        {
            for (int supported : encodings)
            {
                if (encoding == supported)
                {
                    preferredEncoding = encoding;
                    return;
                }
            }
        }
        else
        {
            preferredEncoding = encoding;
        }
    }

    public int[] getEncodings()
    {
        return encodings;
    }

    /**
     * Builds one FramebufferUpdate message in memory and sends it as a single buffer: type 0, a
     * padding byte, a 16-bit count, then each Rect's data. The count is the sum of each Rect's
     * count field, not the array length, and writeShort keeps only its low 16 bits, so a sum above
     * 65535 wraps.
     */
    public void writeFrameBufferUpdate(Rect[] rects) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);

        output.writeByte(0);
        output.writeByte(0);
        int count = 0;

        for (int i = 0; i < rects.length; i++)
        {
            count += rects[i].count;
        }

        output.writeShort(count);

        for (int i = 0; i < rects.length; i++)
        {
            rects[i].writeData(output);
        }

        output.flush();
        messageInbound.writeByteBuffer(ByteBuffer.wrap(baos.toByteArray()));
    }

    /**
     * Traced only; no bytes reach the client, and the same holds for writeBell and
     * writeServerCutText.
     */
    public void writeSetColourMapEntries(int firstColour, Colour[] colours) throws IOException
    {
        trace("Sending Color Map Entries");
        // do nothing
    }

    public void writeBell() throws IOException
    {
        trace("Sending Bell");
        // do nothing
    }

    public void writeServerCutText(String text) throws IOException
    {
        trace("Sending Server Cut Text");
        // do nothing
    }

    /**
     * Shuts down in order: closes the WebSocket, stops the sender loop, interrupts it out of any
     * wait, and blocks until run counts down the latch before deregistering. Setting server to
     * null makes a second call skip removeClient.
     */
    public void close() throws IOException
    {
        if (messageInbound != null) {
            messageInbound.getWsOutbound().close(Constants.STATUS_SHUTDOWN, null); // Close code 1001 == going away
        }

        isRunning = false;
        sender.interrupt();

        try
        {
            threadFinished.await();
        }
        catch (InterruptedException ex)
        {
        }

        if (server != null)
        {
            server.removeClient(this);
            server = null;
        }
    }

    /**
     * The size must be stored before setDesktopChanged(true), which sizes its full-screen request
     * from desktopSize; clearing desktopChanging last lets the sender resume with that request
     * already queued.
     */
    public synchronized void setDesktopSize(Dimension desktopSize)
    {
        this.desktopSize = desktopSize;
        setDesktopChanged(true);
        desktopChanging = false;
    }

    public Dimension getDesktopSize()
    {
        return desktopSize;
    }

    public void setShared(boolean shared)
    {
        this.shared = shared;
    }

    public void setProtocolVersionMsg(String protocolVersionMsg)
    {
        this.protocolVersionMsg = protocolVersionMsg;
    }

    /**
     * Any Throwable from doFrameBufferUpdate is logged and ends the loop, so the timer stop and
     * the latch countdown after it always run.
     */
    public void run()
    {
        threadFinished = new CountDownLatch(1);
        isRunning = true;
        repainter.start();

        while (isRunning)
        {
            try
            {
                doFrameBufferUpdate();
            }
            catch (Throwable e)
            {
                Log.MOBILE.error(e.getMessage(), e);
                break;
            }
        }

        repainter.stop();
        threadFinished.countDown();
        Log.MOBILE.debug("RFBWebSocket thread: " + Thread.currentThread().getName() + " is stopped");
    }

    /**
     * Registers with the server and passes it the version string and shared flag read earlier;
     * clientInit calls this before writing ServerInit.
     */
    public void initServer() throws IOException
    {
        server.addClient(this);

        server.setClientProtocolVersionMsg(this, protocolVersionMsg);
        server.setShared(this, shared);
    }

    public RFBServer getServer()
    {
        return server;
    }

    /**
     * Skips three padding bytes, lets PixelFormat read its fields, then skips three more; these
     * reads must consume the message exactly, or processing reads the next type byte from the
     * wrong place.
     */
    public synchronized void readSetPixelFormat(final DataInputStream input) throws IOException
    {
        input.readUnsignedByte(); //padding
        input.readUnsignedShort(); //padding
        this.pixelFormat = new PixelFormat(input);
        input.readUnsignedByte(); //padding
        input.readUnsignedShort(); //padding
        trace("Read Pixel Format: " + pixelFormat);
        server.setPixelFormat(this, this.pixelFormat);
    }

    /**
     * Reads a start index and a count, then that many Colour entries; a count of zero passes an
     * empty map to the server.
     */
    public synchronized void readFixColourMapEntries(final DataInputStream input) throws IOException
    {
        input.readUnsignedByte(); //padding
        int firstColour = input.readUnsignedShort();
        int nColours = input.readUnsignedShort();
        Colour[] colourMap = new Colour[nColours];

        for (int i = 0; i < nColours; i++)
        {
            colourMap[i] = new Colour();
            colourMap[i].readData(input);
        }

        trace("Read Color Map entries: " + Arrays.toString(colourMap));
        server.fixColourMapEntries(this, firstColour, colourMap);
    }

    /**
     * Replaces the whole encodings list and resets preferredEncoding to Rect.bestEncoding of it,
     * so an earlier setPreferredEncoding choice is dropped.
     */
    public synchronized void readSetEncodings(final DataInputStream input) throws IOException
    {
        input.readUnsignedByte(); //padding

        int nEncodings = input.readUnsignedShort();
        encodings = new int[nEncodings];

        for (int i = 0; i < nEncodings; i++)
        {
            encodings[i] = input.readInt();
        }

        preferredEncoding = Rect.bestEncoding(encodings);
        trace("Read encodings [preferred=" + preferredEncoding + "]: " + Arrays.toString(encodings));
        server.setEncodings(this, encodings);
    }

    /**
     * Requests with both width and height zero are dropped; desktopSize must already be set, which
     * clientInit does.
     */
    public synchronized void readFrameBufferUpdateRequest(final DataInputStream input) throws IOException
    {
        boolean incremental = (input.readUnsignedByte() == 1);
        int x = input.readUnsignedShort();
        int y = input.readUnsignedShort();
        int w = input.readUnsignedShort();
        int h = input.readUnsignedShort();

        if (w == 0 && h == 0)
        {
            return;
        }

        UpdateRequest r = new UpdateRequest(incremental, x, y, w, h);

        Dimension dim = getDesktopSize();

        // An area past the current size queues nothing: desktopChanging is set and the server is
        // asked to grow to cover it. Example: with a desktop of 800x600, a request with x=0, y=0,
        // w=1024, h=600 gives setDesktopSize(1024, 600, this).
        if (dim.width < x + w || dim.height < y + h)
        {
            desktopChanging = true;
            int width = Math.max(dim.width, x + w);
            int height = Math.max(dim.height, y + h);
            server.setDesktopSize(width, height, this);
        }
        else
        {
            updateQueue.add(r);
        }
    }

    /**
     * Skips the two padding bytes between the down flag and the 32-bit key.
     */
    public synchronized void readKeyEvent(DataInputStream input) throws IOException
    {
        boolean down = (input.readUnsignedByte() == 1);
        input.readUnsignedShort();
        int key = input.readInt();
        trace("Read Key Event: down=" + down + ", key=" + key);
        server.keyEvent(this, down, key);
    }

    public synchronized void readPointerEvent(DataInputStream input) throws IOException
    {
        int buttonMask = input.readUnsignedByte();
        int x = input.readUnsignedShort();
        int y = input.readUnsignedShort();
        trace("Read Pointer Event: buttonMask=" + buttonMask + ", x=" + x + ", y=" + y);
        server.pointerEvent(this, buttonMask, x, y);
    }

    /**
     * A negative length throws NegativeArraySizeException, and a message shorter than length ends
     * in EOFException from readFully; the bytes are decoded with the platform default charset.
     */
    public synchronized void readClientCutText(final DataInputStream input) throws IOException
    {
        input.readUnsignedByte(); //padding
        input.readUnsignedShort(); //padding
        int length = input.readInt();
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        String text = new String(bytes);
        trace("Read Client Cut Text: " + text);
        server.clientCutText(this, text);
    }

    /**
     * Skips padding and the requested framebuffer size. Screen sizes are read as signed shorts, so
     * values above 32767 arrive negative; with a screen count of zero, w and h are still null when
     * passed to the server. desktopChanging is set first so the sender holds off until
     * setDesktopSize.
     */
    public synchronized void readSetDesktopSize(DataInputStream input) throws IOException
    {
        input.readUnsignedByte(); // Padding
        input.readUnsignedShort(); // Framebuffer-width in pixels:
        input.readUnsignedShort(); // Framebuffer-height in pixels:

        int numberOfScreens = input.readUnsignedByte();
        input.readUnsignedByte();

        Short w = null;
        Short h = null;

        while (numberOfScreens > 0)
        {
            input.readInt(); // id
            input.readShort(); // x-position
            input.readShort(); // y-position

            // every screen's size is read, only the first one is used
            short screenWidth = input.readShort();
            short screenHeight = input.readShort();

            if (w == null)
            {
                w = screenWidth;
            }

            if (h == null)
            {
                h = screenHeight;
            }

            input.readInt(); // flags
            numberOfScreens--;
        }

        desktopChanging = true;
        server.setDesktopSize(w, h, this);
    }

    public void setMessageInbound(VNCMessageInbound messageInbound)
    {
        this.messageInbound = messageInbound;
    }

    /**
     * Dispatches by protocol state. The first message's content is not read; it only triggers the
     * version string. The second is taken as the client's version and answered with AUTH, and the
     * state then goes straight to CLIENT_INIT, where messages go to clientInit, which itself moves
     * the state to PROCESSING.
     */
    public void handleMessage(ByteBuffer message) throws IOException
    {
        if (RFBState.HANDSHAKE.equals(state))
        {
            handshake();
            state = RFBState.AUTH_TOKEN;
        }
        else if (RFBState.AUTH_TOKEN.equals(state))
        {
            sendAuthToken(message);
            state = RFBState.CLIENT_INIT;
        }
        else if (RFBState.AUTH.equals(state))
        {
            checkAuth(message);
            state = RFBState.CLIENT_INIT;
        }
        else if (RFBState.CLIENT_INIT.equals(state))
        {
            clientInit(message);
        }
        else if (RFBState.PROCESSING.equals(state))
        {
            processing(message);
        }
        else
        {
            Log.MOBILE.warn("Can't handle a message: " + message);
        }
    }

    /**
     * The level check comes first so the string and the getDesktopName call are skipped when
     * logging is off; both helpers need server to be non-null.
     */
    private void debug(String message)
    {
        if (Log.MOBILE.isDebugEnabled())
        {
            Log.MOBILE.debug("[" + getServer().getDesktopName(this) + "] - " + message);
        }
    }

    private void trace(String message)
    {
        if (Log.MOBILE.isTraceEnabled())
        {
            Log.MOBILE.trace("[" + getServer().getDesktopName(this) + "] - " + message);
        }
    }

    /**
     * Runs one sender pass. It waits until a request is queued, the loop stops, or SEND_PERIOD has
     * passed, recomputing the remaining time after each wake: woken at 1200 ms, it waits up to
     * 1800 more. It then holds off while a resize is pending. If still running and the server is
     * visible, it copies the queue and hands the copy, possibly empty, to the server once pixels
     * and a pixel format exist; otherwise the queue is kept for a later pass.
     */
    private void doFrameBufferUpdate() throws IOException
    {
        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;

        synchronized (this)
        {
            while (updateQueue.isEmpty() && isRunning && elapsedTime < SEND_PERIOD)
            {
                try
                {
                    wait(SEND_PERIOD - elapsedTime);
                }
                catch (InterruptedException ex)
                {
                }
                finally
                {
                    elapsedTime = System.currentTimeMillis() - startTime;
                }
            }
        }

        synchronized (this)
        {
            while (desktopChanging)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                }
            }
        }

        if (isRunning && server.isVisible())
        {
            synchronized (server)
            {
                synchronized (this)
                {
                    // Checked again under both monitors because a resize may have started after
                    // the waits above.
                    if (!desktopChanging)
                    {
                        LinkedList<UpdateRequest> copy = new LinkedList<>(updateQueue);
                        if (checkBuffer(copy))
                        {
                            updateQueue.clear();
                            server.frameBufferUpdateRequest(this, copy);
                        }
                    }
                }
            }
        }
    }

    /**
     * The server must implement PixelsOwner, or the cast throws ClassCastException.
     */
    private boolean checkBuffer(LinkedList<UpdateRequest> updateQueue)
    {
        return ((PixelsOwner) server).getPixels() != null && getPixelFormat() != null;
    }

    /**
     * Decodes messages back to back until no bytes remain, since one WebSocket message may carry
     * several RFB messages. An empty frame throws EOFException at the first type read. An unknown
     * type consumes only its type byte, so the byte after it is read as a new type.
     */
    private void processing(ByteBuffer message) throws IOException
    {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));

        do {
            int messageType = input.readUnsignedByte();

            switch (messageType)
            {
                case 0: // SetPixelFormat
                    readSetPixelFormat(input);
                    break;

                case 2: // SetEncodings
                    readSetEncodings(input);
                    break;

                case 3: // FramebufferUpdateRequest
                    readFrameBufferUpdateRequest(input);
                    break;

                case 4: // KeyEvent
                    readKeyEvent(input);
                    break;

                case 5: // PointerEvent
                    readPointerEvent(input);
                    break;

                case 1: // FixColourMapEntries
                    readFixColourMapEntries(input);
                    break;

                case 6: // ClientCutText
                    readClientCutText(input);
                    break;

                case 251: // SetDesktopSize
                    readSetDesktopSize(input);
                    break;
            }
        } while (input.available() > 0);
    }

    /**
     * Byte 0 is the shared flag. The ServerInit reply holds the preferred pixel format, three zero
     * bytes, then the name length and name; writeBytes keeps only the low byte of each char. The
     * size is read again under the server and this monitors, in the same order as
     * doFrameBufferUpdate, and setDesktopSize queues the first full-screen update at that size.
     */
    private void clientInit(ByteBuffer message) throws IOException
    {
        setShared(message.get(0) != 0);

        debug("Read client shared: " + getShared());

        // Init server with some RFB parameters
        initServer();

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteStream);

        // Send the framebuffer dimensions and other params after Client Init
        int width = getServer().getFrameBufferWidth(this);
        int height = getServer().getFrameBufferHeight(this);
        debug("Sending Frame Buffer dimensions: [" + width + ":" + height + "]");
        output.writeShort(width);
        output.writeShort(height);

        PixelFormat preferredPixelFormat = getServer().getPreferredPixelFormat(this);
        debug("Sending preferred Pixel Format: " + preferredPixelFormat);
        preferredPixelFormat.writeData(output);

        output.writeByte(0);
        output.writeByte(0);
        output.writeByte(0);

        String desktopName = getServer().getDesktopName(this);
        debug("Sending desktop name: " + desktopName);

        output.writeInt(desktopName.length());
        output.writeBytes(desktopName);
        output.flush();

        ByteBuffer byteBuffer = ByteBuffer.wrap(byteStream.toByteArray());

        messageInbound.writeByteBuffer(byteBuffer);

        state = RFBState.PROCESSING;

        synchronized (getServer())
        {
            synchronized (this)
            {
                width = getServer().getFrameBufferWidth(this);
                height = getServer().getFrameBufferHeight(this);
                setDesktopSize(new Dimension(width, height));
            }
        }
    }

    /**
     * Decrypts the 16-byte response as two 8-byte DES blocks with the fixed key and compares it
     * byte by byte with authToken, stopping at the first mismatch. Success writes 0; failure
     * writes AUTH, then 0, then the error text.
     */
    private void checkAuth(ByteBuffer message) throws IOException
    {
        byte[] encryptedBytes = new byte[16];
        byte[] decryptedBytes = new byte[16];
        // Receive encrypted bytes
        message.get(encryptedBytes);

        DesCipher cipher = new DesCipher(PASSWORD.getBytes());

        cipher.decrypt(encryptedBytes, 0, decryptedBytes, 0);
        cipher.decrypt(encryptedBytes, 8, decryptedBytes, 8);

        boolean authSuccessful = true;

        for (int i = 0; i < 16; i++)
        {
            if (authToken[i] != decryptedBytes[i])
            {
                authSuccessful = false;
                break;
            }
        }

        if (authSuccessful)
        {
            debug("Authorization successful.");
            messageInbound.writeInteger(0);
        }
        else
        {
            String error = "Security Authentication failed.  You must be logged on to ESPM in order to use this function";
            Log.MOBILE.error(error);

            messageInbound.writeInteger(AUTH);
            messageInbound.writeInteger(0);
            messageInbound.writeMessage(error);
        }
    }

    private void sendAuthToken(ByteBuffer message)
            throws IOException
    {
        setProtocolVersionMsg(messageInbound.decode(message));

        debug("Client protocol version: " + getProtocolVersionMsg());
        debug("Starting authorization");
        messageInbound.writeInteger(AUTH);
    }

    private void handshake()
            throws IOException
    {
        debug("Handshaking. Sending protocol version string: RFB 003.003\n");
        messageInbound.writeMessage("RFB 003.003\n");
    }

    @Override
    public boolean isDesktopChanged()
    {
        return desktopChanged;
    }

    /**
     * True empties the queue and leaves one non-incremental request covering the whole
     * desktopSize, which must already be set; false only clears the flag.
     */
    @Override
    public synchronized void setDesktopChanged(boolean desktopChanged)
    {
        this.desktopChanged = desktopChanged;

        if (desktopChanged)
        {
            updateQueue.clear();
            UpdateRequest rect = new UpdateRequest(false, 0, 0, desktopSize.width, desktopSize.height);
            updateQueue.add(rect);
        }
    }

    /**
     * Start and stop are guarded by isRunning, so repeated calls with the same value do nothing.
     */
    public void enableRepaintThread(boolean enable)
    {
        if (enable)
        {
            if (!repainter.isRunning())
            {
                repainter.start();
            }
        }
        else
        {
            if (repainter.isRunning())
            {
                repainter.stop();
            }
        }
    }
}
