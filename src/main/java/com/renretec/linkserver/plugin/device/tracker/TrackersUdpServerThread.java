package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.linkserver.communication.AbstractDatagramServerSocketThread;

import java.net.DatagramPacket;
import java.util.Arrays;

public class TrackersUdpServerThread extends AbstractDatagramServerSocketThread
{
  private final TrackerCommandProcessor processor;
  private final byte separator;
  
  public TrackersUdpServerThread(TrackerDeviceDriver plugin, int port, TrackerConfiguration config)
  {
    // Datagrams are read into a 1024-byte buffer, so larger packets will not fit in full.
    super(port, TrackerDeviceDriver.LOGGER, "vehicle trackers", 1024);
    
    processor = new TrackerCommandProcessor(plugin, config);
    separator = (byte) config.getMessageSeparator().charAt(0);
  }
  
  @Override
  protected void process(DatagramPacket packet)
  {    
    // Only one processor exists per port, and it is reused for every packet that arrives there.
    // The received bytes are split at the separator as on TCP, and empty messages are skipped.
    int start = packet.getOffset();
    int end = packet.getOffset() + packet.getLength();
    for (int i = start; i <= end; i++)
    {
      if (i == end || packet.getData()[i] == separator)
      {
        if (i > start)
        {
          processor.process(new TrackerCommand(Arrays.copyOfRange(packet.getData(), start, i)));
        }
        start = i + 1;
      }
    }
  }
}
