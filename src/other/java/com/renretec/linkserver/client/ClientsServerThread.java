/*
 * Accepts SSL client connections on the given port, logging to "ag.clients", and hands each
 * accepted socket to a new ClientThread that shares this server's thread manager.
 */
package com.renretec.linkserver.client;

import com.renretec.linkserver.util.SslSocketServerThread;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class ClientsServerThread extends SslSocketServerThread
{
    
    public ClientsServerThread(int port) throws IOException
    {
        super(port, Logger.getLogger("ag.clients"), "clients");
    }
    
    @Override
    protected Thread createConnectionThread(SSLSocket socket)
    {
        return new ClientThread(getThreadManager(), socket);
    }
    
}
