/*
 * Listens on the given port, optionally secure, logging to Log.CLIENTS, and creates a ClientThread
 * for each accepted socket with the listener's thread manager.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.linkserver.communication.SocketServerThread;

import java.io.IOException;
import java.net.Socket;

public class ClientsServerThread extends SocketServerThread<AggreGateThread, Socket> {

    public ClientsServerThread(int port, boolean secure, String objectName) throws IOException {
        super(port, Log.CLIENTS, objectName, secure);
    }

    @Override
    protected Thread createConnectionThread(Socket socket) {
        return new ClientThread(getThreadManager(), socket);
    }
}
