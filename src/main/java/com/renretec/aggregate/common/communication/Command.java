/*
 * Holds a command or reply as the growable byte buffer it inherits from ByteArrayOutputStream,
 * whose protected buf and count fields hold the raw content. Text goes in and out as UTF-8.
 * Sending never writes the content directly. encapsulate() first builds a new Command of header,
 * content and footer bytes. The stream and channel send methods then write that framed copy.
 * Subclasses change the framing by overriding header(), footer() or encapsulate(). An optional
 * reply timeout travels with each command.
 */
package com.renretec.aggregate.common.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

/**
 * A command or reply as raw bytes. Subclasses frame it for sending through header() and footer(),
 * or by overriding encapsulate().
 */
public class Command extends ByteArrayOutputStream
{
  public static final Charset CHARSET = Charset.forName("UTF-8");
  
  private Long timeout;
  
  public Command()
  {
  }
  
  public Command(String data)
  {
    this(data.getBytes(CHARSET));
  }
  
  public Command(byte[] data)
  {
    write(data, 0, data.length);
  }
  
  public String getContent()
  {
    // Decodes only the first count bytes, because buf can be longer than the content written so
    // far.
    return new String(buf, 0, count, CHARSET);
  }
  
  /**
   * An async command is not a reply to anything sent, so it is handed to the controller's async
   * processing.
   */
  public boolean isAsync()
  {
    return false;
  }
  
  /**
   * Reply timeout of this command in ms, or null to use the controller's command timeout.
   */
  public Long getTimeout()
  {
    return timeout;
  }
  
  public void setTimeout(Long timeout)
  {
    this.timeout = timeout;
  }
  
  protected String header()
  {
    return "";
  }
  
  protected String footer()
  {
    return "";
  }
  
  /**
   * Returns the command as it goes on the wire: header, content and footer.
   */
  protected Command encapsulate()
  {
    Command res = new Command();
    byte[] header = header().getBytes(CHARSET);
    byte[] footer = footer().getBytes(CHARSET);
    res.write(header, 0, header.length);
    res.write(buf, 0, count);
    res.write(footer, 0, footer.length);
    return res;
  }
  
  public synchronized void send(OutputStream stream) throws IOException
  {
    // The framed copy is built anew on every send, so this command's own bytes never include
    // header or footer, and sending it twice frames it the same way twice.
    encapsulate().writeTo(stream);
    stream.flush();
  }
  
  public void send(WritableByteChannel channel) throws IOException
  {
    send(channel, true);
  }
  
  /**
   * Writes the command to the channel, framed or as is, looping until every byte is written.
   */
  public synchronized void send(WritableByteChannel channel, boolean encapsulate) throws IOException
  {
    Command data = encapsulate ? encapsulate() : this;
    
    ByteBuffer buffer = ByteBuffer.wrap(data.toByteArray());
    
    // A channel may accept only part of the remaining bytes on one write, so the loop repeats
    // until the buffer is drained.
    while (buffer.hasRemaining())
    {
      channel.write(buffer);
    }
  }
  
  @Override
  public String toString()
  {
    return getContent();
  }
}
