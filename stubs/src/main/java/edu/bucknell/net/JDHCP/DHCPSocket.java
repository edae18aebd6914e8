// Stand-in for the DHCPSocket class of the "JDHCP" library (not served by any registry): a UDP
// socket that sends and receives DHCP messages.
package edu.bucknell.net.JDHCP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class DHCPSocket extends DatagramSocket
{
  private static final int MAX_PACKET_SIZE = 1500;
  
  public DHCPSocket(int port) throws SocketException
  {
    super(port);
    setBroadcast(true);
  }
  
  public void send(DHCPMessage message) throws IOException
  {
    byte[] data = message.externalize();
    send(new DatagramPacket(data, data.length, message.getDestinationAddress(), message.getPort()));
  }
  
  /**
   * Waits (up to the socket timeout) for a message and fills the given one from it.
   */
  public void receive(DHCPMessage message) throws IOException
  {
    DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
    receive(packet);
    message.internalize(packet.getData(), packet.getLength());
  }
}
