package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import java.io.Closeable;

public class TcpSendingStage extends Stage
{
    
    /**
     * Nothing in the communicator sets the writer, so clean sees null here and skips it.
     */
    private Closeable writer;
    
    /**
     * @return the writer
     */
    public Closeable getWriter()
    {
        return writer;
    }
    
    /**
     * @param aCloseable the writer to set
     */
    public void setWriter(Closeable aCloseable)
    {
        writer = aCloseable;
    }
    
}
