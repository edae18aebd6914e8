/*
 * Reading stage that accumulates the received text across chunks and keeps the reader so it can be
 * closed after the exchange.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.Closeable;

public class TcpReadingStage extends Stage
{

    private String content = "";
    
    private Closeable reader;

    public void addContent(String aString)
    {
        // Chunks are concatenated in the order they arrive.
        content += aString;
    }

    public String getContentOrNoReplyMessage()
    {
        // An empty reply is reported as the localized "no reply" text.
        return content.isEmpty() ? Lres.get().getString("noReply") : content;
    }

    public void setReader(Closeable aCloseable)
    {
        reader = aCloseable;
    }

    public Closeable getReader()
    {
        return reader;
    }

}
