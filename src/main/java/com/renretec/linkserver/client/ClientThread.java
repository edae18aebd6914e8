/*
 * Serves one connected client. The thread prepares its socket, wraps it in a blocking channel and
 * hands it to a controller built from the server's shared context manager, client thread pool,
 * format cache, table registry and configured event queue length. run repeats the controller's
 * step until it returns false or the thread is interrupted, then shuts down the controller and the
 * thread.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.util.SmartSocketThread;
import com.renretec.aggregate.common.util.SocketBlockingChannel;
import com.renretec.aggregate.common.util.ThreadManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;

import java.io.IOException;
import java.net.Socket;

public class ClientThread extends SmartSocketThread {

    public ClientThread(ThreadManager threadManager, Socket socket) {
        super(threadManager, socket);
        setName("ClientThread/" + getOriginalName());
    }

    @Override
    public void prepareSocket() throws IOException {
        super.prepareSocket();
        // Blocking reads on this socket throw SocketTimeoutException after 10 seconds without
        // data.
        getSocket().setSoTimeout(10000);
    }

    @Override
    public void run() {
        ClientController controller = null;
        Log.CLIENTS.debug("New client thread started");
        try {
            prepareSocket();
            Log.CLIENTS.debug("SSL handshake complete");
            SocketBlockingChannel dataChannel = new SocketBlockingChannel(getSocket());
            controller = new DefaultClientController(dataChannel);
            while (controller.run() && (!isInterrupted()));
            Log.CLIENTS.debug("Exiting client thread");
        } catch (Exception ex) {
            Log.CLIENTS.info("Interrupting client thread: ", ex);
        } finally {
            // Clears this thread's interrupt flag so the cleanup below starts without a pending
            // interrupt.
            Thread.interrupted();
            // Null when prepareSocket or controller construction threw.
            if (controller != null) {
                controller.shutdown();
            }
            shutdown();
        }
    }

    private class DefaultClientController extends ClientController {

        public DefaultClientController(SocketBlockingChannel dataChannel) {
            super(Lsres.get().getString("srvDesktop"), ClientThread.this.getSocket().getInetAddress().getHostAddress(), dataChannel, (ContextManager) Server.getContextManager(), Server
                    .getClientThreadsPool(), Server.getFormatCache(), Server.getDataTableRegistry(), Server.getConfig().getClientEventQueueLength());
        }

        @Override
        protected void discardEvent() {
            // Read before super.discardEvent runs, so the failure event fires only while the
            // discarded count is still zero, and only if the root defines "eventDeliveryFailure".
            boolean firstTimeEventIsDiscarded = (this.discardedEventsCount == 0L);
            if (firstTimeEventIsDiscarded && getContextManager().getRoot().getEventDefinition("eventDeliveryFailure", getCallerController()) != null) {
                getContextManager().getRoot().fireEvent("eventDeliveryFailure", EventLevel.ERROR, getCallerController(), new SimpleDataTable(RootContext.EFT_EVENT_DELIVERY_FAILURE, new Object[] { Lsres.get().getString(
                                "errEventDiscarded")}));
            }
            super.discardEvent();
        }
    }
}
