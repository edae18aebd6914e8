package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.linkserver.communication.AbstractDatagramServerSocketThread;

import java.net.DatagramPacket;

public class TrackersUdpServerThread extends AbstractDatagramServerSocketThread
{
  private final TrackerCommandProcessor processor;
  
  public TrackersUdpServerThread(TrackerDeviceDriver plugin, int port, TrackerConfiguration config)
  {
    // Datagrams are read into a 1024-byte buffer, so larger packets will not fit in full.
    super(port, TrackerDeviceDriver.LOGGER, "vehicle trackers", 1024);
    
    processor = new TrackerCommandProcessor(plugin, config);
  }
  
  @Override
  protected void process(DatagramPacket packet)
  {    
    // Only one processor exists per port, and it is reused for every packet that arrives there.
    TrackerCommand cmd = new TrackerCommand(packet.getData());
    processor.process(cmd);
  }
}
