/*
 * Serves one accepted SSL connection on its own managed thread. It completes the handshake, wraps
 * the socket in a BlockingChannel, and drives a ClientController until the thread is interrupted
 * or an exception ends the loop. Cleanup in finally always runs: it shuts down the controller if
 * one was built, otherwise it closes the raw socket, and then it shuts down the thread itself.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.ThreadManager;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class ClientThread extends AggreGateThread
{
    
    private final SSLSocket socket;
    
    public ClientThread(ThreadManager threadManager, SSLSocket socket)
    {
        super(threadManager);
        
        setName("ClientThread/" + getOriginalName());
        
        this.socket = socket;
        // Client certificates are not requested during the handshake.
        socket.setWantClientAuth(false);
    }
    
    @Override
    public void run()
    {
        ClientController controller = null;
        Logger.getLogger("ag.clients").debug("New client thread started");
        
        try
        {
            // Perform SSL handshake
            socket.startHandshake();
            socket.setKeepAlive(true);
            
            Logger.getLogger("ag.clients").debug("SSL handshake complete");
            
            // Start client controller and keep running it until the thread is interrupted
            BlockingChannel dataChannel = new BlockingChannel(socket);
            // The client type comes from the "srvDesktop" resource string and the address is the
            // peer's numeric host address; the context manager, executor and format cache are
            // shared across the server.
            controller = new ClientController(Lsres.get().getString("srvDesktop"), socket.getInetAddress().getHostAddress(), dataChannel, LinkServer.getContextManager(), LinkServer.getClientThreadsPool(), LinkServer.getFormatCache());
            
            while (true)
            {
                // controller.run is called again and again; the interrupt flag is checked only
                // after each call returns.
                controller.run();
                
                if (isInterrupted())
                {
                    break;
                }
            }
            
            Logger.getLogger("ag.clients").info("Exiting client thread");
        } catch (Exception ex)
        {
            Logger.getLogger("ag.clients").info("Interrupting client thread: ", ex);
        } finally
        {
            // Thread.interrupted() is static and clears the current thread's interrupt status, so
            // the cleanup below runs with the flag reset.
            Thread.currentThread().interrupted();
            
            if (controller != null)
            {
                controller.shutdown();
            }
            else
            {
                try
                {
                    socket.close();
                } catch (Exception ex)
                {
                    Logger.getLogger("ag.clients").debug("Error closing client socket: ", ex);
                }
            }
            
            shutdown();
        }
    }
    
}
