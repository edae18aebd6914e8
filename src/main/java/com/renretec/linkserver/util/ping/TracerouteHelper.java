/*
 * Runs IPv4 traceroutes over raw sockets: each probe carries a hand-built IP header whose TTL
 * climbs from 1, and the ICMP replies from routers and the target are read back. udpTraceroute and
 * icmpTraceroute drive the loop. They build probes through the compose methods, send them through
 * sendUdpPing or sendICMPPing, and match replies in receiveTracerouteReply by the identifier
 * written into each probe. Results are grouped per TTL with one array slot per probe, and the
 * sockets a trace opens are closed when it ends.
 */
package com.renretec.linkserver.util.ping;

import com.savarese.rocksaw.net.RawSocket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.savarese.vserv.tcpip.ICMPEchoPacket;
import org.savarese.vserv.tcpip.OctetConverter;
import org.savarese.vserv.tcpip.UDPPacket;

public class TracerouteHelper {

  private static final int PROBE_PORT = 61874;

  private static final int REQUEST_TYPE = 0xFA;

  public static final int MAX_BUF_SIZE = 2000;

  private static final int PROBE_PACKET_LENGTH = 64;
  
  private static final int PROBE_UDP_PAYLOAD_LENGTH = 36;
  private static final int PROBE_UDP_PACKET_LENGTH = 44;
  
  public static final int TYPE_DESTINATION_UNREACHABLE = 0x03;
  public static final int TYPE_TIME_EXCEEDED = 0x0B;
  public static final int CODE_PORT_UNREACHABLE = 0x03;

  private static final Random RANDOM_GENERATOR = new Random();

  public static InetAddress getLocalHostAddress() throws UnknownHostException {
    return InetAddress.getLocalHost();
  }
  
  /**
   * Opens a raw IPv4 socket for the given IP protocol number and sets both timeouts to timeout
   * cast to int milliseconds. If the platform rejects this with a SocketException, the socket is
   * switched to select-based timeouts and the same values are set again; a second failure
   * propagates to the caller.
   */
  public static RawSocket createRawSocket(long timeout, int protocol) throws IllegalStateException, IOException {
    RawSocket socket;
    socket = new RawSocket();
    socket.open(RawSocket.PF_INET, protocol);
    int to = (int) timeout;

    try {
      socket.setSendTimeout(to);
      socket.setReceiveTimeout(to);
    } catch (SocketException se) {
      socket.setUseSelectTimeout(true);
      socket.setSendTimeout(to);
      socket.setReceiveTimeout(to);
    }
    return socket;
  }
  
  /**
   * Probes TTLs 1 through maxTtl - 1, so maxTtl 30 gives at most 29 hops. Each TTL gets
   * packetsOnHop UDP probes from one raw socket, and the ICMP answers are read on a second one;
   * the TTL doubles as the sequence number. A port-unreachable reply marks the destination
   * reached, so the current hop's remaining probes are still sent and no further TTL is tried. Any
   * other destination-unreachable on the probe at index 2 ends the trace at once.
   */
  public static Map<Integer, TracerouteRequestResult[]> udpTraceroute(InetAddress destination, InetAddress source, int identifier, long timeout, int packetsOnHop, int maxTtl) {
    Map<Integer, TracerouteRequestResult[]> results = new LinkedHashMap<Integer, TracerouteRequestResult[]>();
    RawSocket socket = null, readSocket = null;
    boolean destinationReached;
    int i;
    try {
      socket = createRawSocket(timeout, 17); // UDP
      readSocket = createRawSocket(timeout, 1); // ICMP
      readSocket.write(destination, new byte[1]);
      destinationReached = false;
      i = 1;
    } catch (Exception ex) {
      closeSocket(socket);
      closeSocket(readSocket);
      throw new IllegalStateException("Failed to prepare sockets for tracert: " + ex.getMessage(), ex);
    }

    try {
    while (i < maxTtl && !destinationReached) {
      results.put(i, new TracerouteRequestResult[packetsOnHop]);
      for (int j = 0; j < packetsOnHop; j++) {
        TracerouteRequestResult res;
        try {
          sendUdpPing(socket, i, destination, source, i, identifier);
          res = receiveTracerouteReply(readSocket, identifier, timeout);
        } catch (Exception ex) {
          res = new TracerouteRequestResult();
          res.setError(ex.getMessage());
          results.get(i)[j] = res;
          continue;
        }

        results.get(i)[j] = res;

        if (res.getType() == TYPE_DESTINATION_UNREACHABLE) {
          if (res.getCode() == CODE_PORT_UNREACHABLE) {
            destinationReached = true;
            continue;
          } else if (j == 2) {
            return results;
          }
        }

        // Interruption is polled after each answered probe and returns the hops gathered so far;
        // the finally block still closes both sockets.
        if (Thread.currentThread().isInterrupted()) {
          return results;
        }
      }

      i++;
    }
    } finally {
      closeSocket(socket);
      closeSocket(readSocket);
    }

    return results;
  }

  /**
   * Same per-TTL loop as udpTraceroute, but it sends ICMP echo requests and reads replies on the
   * single ICMP socket. An echo reply (type 0) ends the trace once the current hop's remaining
   * probes are sent. Time-exceeded replies from intermediate routers just fill their slots.
   */
  public static Map<Integer, TracerouteRequestResult[]> icmpTraceroute(InetAddress destination, InetAddress source, int identifier, long timeout, int packetsOnHop, int maxTtl) {

    Map<Integer, TracerouteRequestResult[]> results = new LinkedHashMap<Integer, TracerouteRequestResult[]>();

    RawSocket socket;
    try {
      socket = createRawSocket(timeout, 1); // ICMP
    } catch (Exception ex) {
      throw new IllegalStateException("Failed to prepare sockets for tracert: " + ex.getMessage(), ex);
    }

    boolean destinationReached = false;

    try {
    for (int i = 1; i < maxTtl && !destinationReached; i++) {

      results.put(i, new TracerouteRequestResult[packetsOnHop]);

      for (int j = 0; j < packetsOnHop; j++) {

        TracerouteRequestResult res;
        try {
          sendICMPPing(socket, i, destination, source, i, identifier);
          res = receiveTracerouteReply(socket, identifier, timeout);
        } catch (Exception ex) {
          res = new TracerouteRequestResult();
          res.setError(ex.getMessage());
          results.get(i)[j] = res;
          continue;
        }

        results.get(i)[j] = res;

        if (res.getType() == TYPE_DESTINATION_UNREACHABLE) {
          if (j == 2) {
            return results;
          }
        } else if (res.getType() == 0) { // echo reply
          destinationReached = true;
        }

        if (Thread.currentThread().isInterrupted()) {
          return results;
        }
      }
    }
    } finally {
      closeSocket(socket);
    }
    return results;
  }

  /**
   * Null-tolerant close used on every exit path; close errors are swallowed, so the second socket
   * is still closed when the first fails.
   */
  private static void closeSocket(RawSocket socket) {
    if (socket == null) {
      return;
    }
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Reads packets until one matches identifier or the elapsed time exceeds timeout. recvData backs
   * recvPacket, so each read refreshes the type, code and identifier that recvPacket reports. A
   * match is either an echo reply carrying identifier, or an ICMP error quoting a probe whose IP
   * identification equals identifier. The elapsed-time check runs only after a read returns. A
   * timed-out result has type and code -1.
   */
  public static TracerouteRequestResult receiveTracerouteReply(RawSocket readSocket, int identifier, long timeout) throws IOException {
    byte[] recvData = new byte[MAX_BUF_SIZE];
    ICMPEchoPacket recvPacket = getICMPReceivePacket(recvData);
    recvPacket.getData(recvData);

    long start = System.currentTimeMillis();

    byte[] srcAddress = new byte[4];

    while (true) {
      readSocket.read(recvData, srcAddress);
      double time = System.currentTimeMillis() - start;
      if (timeout < time) {
        TracerouteRequestResult trr = new TracerouteRequestResult();
        trr.setError("Timeout");
        trr.setTime((long) time);
        trr.setType(-1);
        trr.setCode(-1);
        return trr;
      }
      // Identification field of the original IP header quoted in the ICMP error
      int recvID = ((recvData[32] & 0xff) << 8) + (recvData[33] & 0xff);
      if ((recvPacket.getType() == 0 && recvPacket.getIdentifier() == identifier) || recvID == identifier) {
        TracerouteRequestResult trr = new TracerouteRequestResult();
        trr.setAddress(srcAddress);
        trr.setCode(recvPacket.getCode());
        trr.setType(recvPacket.getType());
        trr.setTime((long) time);

        return trr;
      }
    }
  }

  /**
   * Views recvData as a received packet with a 5-word (20-byte) IP header and 56 ICMP data bytes.
   */
  private static ICMPEchoPacket getICMPReceivePacket(byte[] recvData) {
    ICMPEchoPacket recvPacket = new ICMPEchoPacket(1);
    recvPacket.setData(recvData);
    recvPacket.setIPHeaderLength(5);
    recvPacket.setICMPDataByteLength(56);
    return recvPacket;
  }

  /**
   * Header include makes the kernel send the hand-built header, TTL included, and only the first
   * PROBE_PACKET_LENGTH (64) bytes of the buffer are written.
   */
  public static void sendICMPPing(RawSocket socket, int probeTtl, InetAddress dstAddr, InetAddress srcAddr, int sequence, int identifier) throws IllegalArgumentException, InterruptedIOException, IOException {
    byte[] packetData = composeICMPTracertPacket(true, srcAddr, dstAddr, probeTtl, sequence, identifier);
    socket.setIPHeaderInclude(true);
    socket.write(dstAddr, packetData, 0, PROBE_PACKET_LENGTH);
  }

  public static byte[] composeICMPTracertPacket(boolean randomDstPort, InetAddress srcAddr, InetAddress dstAddr, int probeTtl, int sequence, int identifier) {
    byte[] icmpData = new byte[MAX_BUF_SIZE];

    ICMPEchoPacket icmpOut = new ICMPEchoPacket(20);
    icmpOut.setData(icmpData);
    icmpOut.setIPVersion(4);
    icmpOut.setProtocol(1);
    icmpOut.setIPHeaderLength(5);
    icmpOut.setIPPacketLength(PROBE_PACKET_LENGTH);
    icmpOut.setICMPDataByteLength(PROBE_UDP_PAYLOAD_LENGTH);
    icmpOut.setIPPacketLength(PROBE_UDP_PACKET_LENGTH);
    icmpOut.setType(8); // echo request
    icmpOut.setCode(0);
    icmpOut.setIdentifier(identifier);
    icmpOut.setIdentification(identifier);
    int dstPort;
    if (randomDstPort) {
      do {
        dstPort = RANDOM_GENERATOR.nextInt(35534) + 30000;
      } while (dstPort == PROBE_PORT);
    } else {
      dstPort = PROBE_PORT;
    }
    int UDP_HEADER_OFFSET = 28;
    // Offset 28 follows the 20-byte IP header and 8-byte ICMP header; the 0xFA marker is followed
    // by the low 24 bits of sequence, big-endian, so sequence 5 gives 00 00 05.
    icmpData[UDP_HEADER_OFFSET] = (byte) 0xFA;
    icmpData[UDP_HEADER_OFFSET + 1] = (byte) (0xff & (sequence >>> 16));
    icmpData[UDP_HEADER_OFFSET + 2] = (byte) (0xff & (sequence >>> 8));
    icmpData[UDP_HEADER_OFFSET + 3] = (byte) (0xff & (sequence));
    int UDP_PAYLOAD_OFFSET = UDP_HEADER_OFFSET + 4;

    int srcIP = OctetConverter.octetsToInt(srcAddr.getAddress(), 0);
    int dstIP = OctetConverter.octetsToInt(dstAddr.getAddress(), 0);
    icmpOut.setSourceAsWord(srcIP);
    icmpOut.setDestinationAsWord(dstIP);
    icmpOut.setTTL(probeTtl);

    icmpOut.computeICMPChecksum();
    icmpOut.computeIPChecksum();
    return icmpData;
  }

  /**
   * Same layout as the ICMP probe: 20-byte IPv4 header, 8-byte UDP header from PROBE_PORT, then
   * the marker and sequence at the start of the UDP data.
   */
  public static byte[] composeUdpTracertPacket(boolean randomDstPort, InetAddress srcAddr, InetAddress dstAddr, int probeTtl, int sequence, int identifier) {
    byte[] udpData = new byte[MAX_BUF_SIZE];

    UDPPacket udpOut = new UDPPacket(20);
    udpOut.setData(udpData);
    udpOut.setIPVersion(4);
    udpOut.setProtocol(17);
    udpOut.setIPHeaderLength(5);
    udpOut.setIPPacketLength(PROBE_PACKET_LENGTH);
    udpOut.setUDPDataByteLength(PROBE_UDP_PAYLOAD_LENGTH);
    udpOut.setUDPPacketLength(PROBE_UDP_PACKET_LENGTH);
    udpOut.setIdentification(identifier);

    int dstPort;
    if (randomDstPort) {
      // nextInt(35534) + 30000 yields 30000 to 65533, and PROBE_PORT is redrawn so the destination
      // never equals the source port.
      do {
        dstPort = RANDOM_GENERATOR.nextInt(35534) + 30000;
      } while (dstPort == PROBE_PORT);
    } else {
      dstPort = PROBE_PORT;
    }

    int UDP_HEADER_OFFSET = 28;
    udpData[UDP_HEADER_OFFSET] = (byte) 0xFA;
    udpData[UDP_HEADER_OFFSET + 1] = (byte) (0xff & (sequence >>> 16));
    udpData[UDP_HEADER_OFFSET + 2] = (byte) (0xff & (sequence >>> 8));
    udpData[UDP_HEADER_OFFSET + 3] = (byte) (0xff & (sequence));
    int UDP_PAYLOAD_OFFSET = UDP_HEADER_OFFSET + 4;

    int srcIP = OctetConverter.octetsToInt(srcAddr.getAddress(), 0);
    int dstIP = OctetConverter.octetsToInt(dstAddr.getAddress(), 0);
    udpOut.setSourceAsWord(srcIP);
    udpOut.setDestinationAsWord(dstIP);
    udpOut.setTTL(probeTtl);
    udpOut.setDestinationPort(dstPort);
    udpOut.setSourcePort(PROBE_PORT);
    
    // Checksums come last, UDP before IP, so they cover the final addresses, ports and TTL.
    udpOut.computeUDPChecksum();
    udpOut.computeIPChecksum();
    return udpData;
  }
  
  public static void sendUdpPing(RawSocket socket, int probeTtl, InetAddress dstAddr, InetAddress srcAddr, int sequence, int identifier) throws IllegalArgumentException, InterruptedIOException, IOException {
    byte[] udpData = composeUdpTracertPacket(true, srcAddr, dstAddr, probeTtl, sequence, identifier);
    socket.setIPHeaderInclude(true);
    socket.write(dstAddr, udpData, 0, PROBE_PACKET_LENGTH);
  }

}
