/*
 * Sends ICMP echo requests over raw sockets from the rocksaw native library, times the replies and
 * summarizes a series of results. It also builds raw IPv4 UDP and ICMP probe packets with a chosen
 * TTL for route tracing. pingHost resolves a host, opens a socket and calls ping. ping builds a
 * request with createICMPEchoRequest, writes it and waits in receiveEchoReply, and
 * createPingRequest then turns the echoed timestamp into a round-trip time. handlePingRequests
 * condenses a list of such results into a PingInfo, and the static TableFormat definitions
 * describe the ping settings and the ping result table.
 */
package com.renretec.linkserver.util.ping;

import com.savarese.rocksaw.net.RawSocket;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.savarese.vserv.tcpip.ICMPEchoPacket;
import org.savarese.vserv.tcpip.OctetConverter;
import org.savarese.vserv.tcpip.UDPPacket;

public class PingHelper {
  public static final int ICMP_PROTOCOL = RawSocket.getProtocolByName("icmp");
  public static final int UDP_PROTOCOL = RawSocket.getProtocolByName("udp");

  public static final String VF_RESULT_SUCCESSFUL = "successful";
  /**
   * Shared lock that pingHost holds while opening a raw socket, so threads create sockets one at a
   * time.
   */
  private static Object RAW_SOCKET_CREATION_MUTEX = new Object();

  /**
   * Last identifier handed out by getNewProcessID; it starts at 35, so the first call returns 36.
   */
  private static int PROCESS_ID = 35;

  static {
    // Loads the rocksaw native library once per class load; a failure is only logged, so class
    // initialization still completes.
    try {
      System.loadLibrary("rocksaw");
    } catch (Throwable e) {
      Logger.getLogger("ag.core").error("Failed to load 'rocksaw' library: " + e.getMessage(), e);
    }
  }


  /**
   * Per-instance generator for the random destination ports chosen by the tracert packet builders.
   */
  private final Random random = new Random();


  public static TableFormat VFT_PING_SETTINGS_SHORT;
  public static TableFormat VFT_PING_SETTINGS;
  public static TableFormat VFT_PING;

  public static final String ENABLED_FIELD = "enabled";
  public static final String VF_PING_SETTINGS_PACKET_DATA_SIZE = "packetDataSize";
  public static final String VF_PING_SETTINGS_REQUEST_COUNT = "requestCount";
  public static final String VF_PING_SETTINGS_TIMEOUT = "timeout";

  public static final String PACKET_LOSS_FIELD = "packetLoss";
  public static final String AVERAGE_TIME_FIELD = "averageTime";
  public static final String LAST_TIME_FIELD = "lastTime";
  public static final String VF_PING_OFFLINECRITERION = "offlineCriterion";

  /**
   * Defaults used by the settings tables; the timeout values are in milliseconds.
   */
  public static int DEFAULT_PING_TIMEOUT = 5000;
  public static int DEFAULT_PACKET_SIZE = 64;
  public static int DEFAULT_OFFLINE_CRITERION = 5;
  public static int MIN_TIMEOUT_MILLIS = 500;
  public static int DEFAULT_REQUEST_NUMBER = 100;

  /**
   * Fixed port used as the probe source port, and as the destination port when no random port is
   * requested.
   */
  private static final int PROBE_PORT = 61874;
  /**
   * Marker written as the first payload byte of every tracert probe.
   */
  private static final int REQUEST_TYPE = 250;
  public static final int MAX_BUF_SIZE = 2000;
  /**
   * Probe sizes: a 64-byte IPv4 datagram, of which 44 bytes follow the 20-byte IP header, and for
   * UDP 36 bytes follow the 8-byte UDP header.
   */
  private static final int PROBE_PACKET_LENGTH = 64;
  private static final int PROBE_UDP_PAYLOAD_LENGTH = 36;
  private static final int PROBE_UDP_PACKET_LENGTH = PROBE_PACKET_LENGTH - 20;

  static {
    // Short settings table with one integer packetDataSize field, default 64 and limited to
    // 32..256.
    VFT_PING_SETTINGS_SHORT = new TableFormat(1, 1);
    FieldFormat dataSizeF = FieldFormat.create("<" + VF_PING_SETTINGS_PACKET_DATA_SIZE + "><I><A=" + DEFAULT_PACKET_SIZE + "><D=" + Lsres.get().getString("pingPacketDataSize") +
        "><V=<L=32 256>>");
    VFT_PING_SETTINGS_SHORT.addField(dataSizeF);

    // The full settings table starts as a clone of the short one, so it already has
    // packetDataSize; enabled is inserted at index 0, then requestCount (at least 1),
    // offlineCriterion (at least 2) and the timeout are added.
    VFT_PING_SETTINGS = VFT_PING_SETTINGS_SHORT.clone();
    FieldFormat enabledField;
    VFT_PING_SETTINGS.addField((enabledField = FieldFormat.create("<" + ENABLED_FIELD + "><B><D=" + Cres.get().getString(ENABLED_FIELD) + "><A=" + true + ">")), 0);

    VFT_PING_SETTINGS.addField(FieldFormat.create("<" + VF_PING_SETTINGS_REQUEST_COUNT + "><I><D=" + Lsres.get().getString("pingNumberOfRequests") + "><A=" + DEFAULT_REQUEST_NUMBER +
        "><V=<L=1 " + Integer.MAX_VALUE + ">>"));
    VFT_PING_SETTINGS.addField(FieldFormat.create("<" + VF_PING_OFFLINECRITERION + "><I><A=" + DEFAULT_OFFLINE_CRITERION +
        "><D=" + Lsres.get().getString("pingOfflineCriterion") + "><V=<L=2 " + Integer.MAX_VALUE + ">>"));

    // Timeout is a long in milliseconds with minimum MIN_TIMEOUT_MILLIS, edited with a period
    // editor.
    FieldFormat timeoutMF = FieldFormat.create("<" + VF_PING_SETTINGS_TIMEOUT + "><L><A=" + DEFAULT_PING_TIMEOUT + "><D=" + Lsres.get().getString("pingTimeoutMillis") + "><V=<L=" + MIN_TIMEOUT_MILLIS +
        " " + Integer.MAX_VALUE + ">><E=" + "period" +
        "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 1) + ">");

    VFT_PING_SETTINGS.addField(timeoutMF);

    // Binds each setting's enabled property to the value of the enabled field.
    VFT_PING_SETTINGS.addBinding(VF_PING_SETTINGS_REQUEST_COUNT + "#" + ENABLED_FIELD, "{" + ENABLED_FIELD + "}");
    VFT_PING_SETTINGS.addBinding(VF_PING_SETTINGS_TIMEOUT + "#" + ENABLED_FIELD, "{" + ENABLED_FIELD + "}");
    VFT_PING_SETTINGS.addBinding(VF_PING_SETTINGS_PACKET_DATA_SIZE + "#" + ENABLED_FIELD, "{" + ENABLED_FIELD + "}");
    VFT_PING_SETTINGS.addBinding(VF_PING_OFFLINECRITERION + "#" + ENABLED_FIELD, "{" + ENABLED_FIELD + "}");

    // Result table: the successful flag, average and last round-trip times, and packet loss as a
    // float percentage shown with a bar editor.
    VFT_PING = new TableFormat(1, 1);
    VFT_PING.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_PING.addField(FieldFormat.create("<" + AVERAGE_TIME_FIELD + "><I><D=" + Lsres.get().getString("pingAverageRoundTime") + "><F=RN>"));
    VFT_PING.addField(FieldFormat.create("<" + PACKET_LOSS_FIELD + "><F><D=" + Lsres.get().getString("pingPacketLossPercents") + "><F=R><E=" +
        "bar" + ">"));
    VFT_PING.addField(FieldFormat.create("<" + LAST_TIME_FIELD + "><I><D=" + Lsres.get().getString("pingLastTime") + "><F=RN>"));

    // The row name shows average RTT and packet loss while averageTime is non-null, and the
    // failure text otherwise.
    VFT_PING.setNamingExpression(new Expression("{" + AVERAGE_TIME_FIELD + "} != null ? ('" + Lsres.get().getString("pingAverageRTT") + ": ' + {" +
        AVERAGE_TIME_FIELD + "} + ' " + Lsres.get().getString("pingMilliseconds") + ", " + Lsres.get().getString("pingPacketLoss") + ": ' + {" +
        PACKET_LOSS_FIELD + "}+'%') : '" + Lsres.get().getString("pingFailed") + "'"));
  }

  /**
   * Opens a raw socket and applies the same timeout, cast to int, to both sends and receives. If
   * the socket rejects those options with SocketException, it switches to select-based timeouts
   * and sets them again. Values above Integer.MAX_VALUE wrap when cast.
   */
  public static RawSocket createSocket(int protocolFamily, int protocol, long timeout) throws
      IOException, SocketException {
    RawSocket socket = new RawSocket();
    socket.open(protocolFamily, protocol);

    int timeoutAsInt = (int) timeout;
    try {
      socket.setSendTimeout(timeoutAsInt);
      socket.setReceiveTimeout(timeoutAsInt);
    } catch (SocketException se) {
      socket.setUseSelectTimeout(true);
      socket.setSendTimeout(timeoutAsInt);
      socket.setReceiveTimeout(timeoutAsInt);
    }

    return socket;
  }

  public static void receive(RawSocket socket, byte[] recvData, byte[] srcAddress) throws IOException {
    socket.read(recvData, srcAddress);
  }

  /**
   * Reads packets into recvData until one is an ICMP echo reply (type 0) with the given
   * identifier, skipping other ICMP traffic the raw socket sees. recvPacket is bound to recvData,
   * so each read changes what getType and getIdentifier report. Elapsed time is checked after
   * every read, so once more than timeout milliseconds have passed it returns null, even if that
   * last packet matched.
   */
  public static ICMPEchoPacket receiveEchoReply(RawSocket socket, byte[] recvData, byte[] srcAddress, int identifier, long timeout)
      throws IOException {
    ICMPEchoPacket recvPacket = getICMPReceivePacket(recvData);
    recvPacket.getData(recvData);

    long start = System.currentTimeMillis();

    // Type 0 is an ICMP echo reply
    do {
      receive(socket, recvData, srcAddress);

      if (timeout < System.currentTimeMillis() - start) {
        return null;
      }
    } while (recvPacket.getType() != 0
        || recvPacket.getIdentifier() != identifier);

    return recvPacket;
  }

  /**
   * Sends one echo request and waits for its reply. The buffer is dataSize plus 20 because it also
   * holds the IP header; e.g. dataSize 64 gives an 84-byte buffer with 56 ICMP data bytes after
   * the 20-byte IP and 8-byte ICMP headers. A null reply yields an unsuccessful result with no
   * time.
   */
  public static PingRequestResult ping(RawSocket socket, InetAddress host, int identifier,
      int sequence, long timeout, int dataSize) throws
      IOException {
    int size = dataSize + 20;

    ICMPEchoPacket sendPacket = createICMPEchoRequest(identifier, sequence, size);
    int offset = getOffset(sendPacket);
    int dataOffset = getDataOffset(sendPacket, offset);
    byte[] sendData = new byte[size];
    sendPacket.getData(sendData);

    sendPacket.computeICMPChecksum();
    sendPacket.computeIPChecksum();

    int length = sendPacket.getICMPPacketByteLength();

    // Only the ICMP part is written, starting just after the IP header bytes.
    socket.write(host, sendData, offset, length);

    byte[] srcAddress = new byte[4];
    byte[] recvData = new byte[size + 100];

    ICMPEchoPacket recvPacket = receiveEchoReply(socket, recvData, srcAddress, identifier, timeout);

    PingRequestResult request;

    if (recvPacket != null) {
      request = createPingRequest(host, sendPacket, dataOffset, srcAddress, recvData, recvPacket);
    } else {
      request = new PingRequestResult();
      request.setSuccess(false);
    }

    return request;
  }

  /**
   * Round-trip time comes from the System.nanoTime value that createICMPEchoRequest wrote at the
   * start of the data. The reply echoes it at the same dataOffset, so subtracting it from the
   * current nanoTime and dividing by 1E06 gives milliseconds; e.g. 2,500,000 ns becomes 2.5 and is
   * stored as 2.
   */
  private static PingRequestResult createPingRequest(InetAddress host, ICMPEchoPacket sendPacket, int dataOffset, byte[] srcAddress,
      byte[] recvData, ICMPEchoPacket recvPacket) throws UnknownHostException {
    long end = System.nanoTime();
    long start = OctetConverter.octetsToLong(recvData, dataOffset);
    double rtt = (end - start) / 1E06;

    PingRequestResult request = new PingRequestResult();
    request.setBytesCount(getRequestDataLength(sendPacket));
    request.setSuccess(true);
    request.setTtl(recvPacket.getTTL());
    request.setTime((int) rtt);
    request.setPingTime(new Date(System.currentTimeMillis()));

    return request;
  }

  public static int getRequestDataLength(ICMPEchoPacket sendPacket) {
    return sendPacket.getICMPDataByteLength();
  }

  public static int getRequestPacketLength(ICMPEchoPacket sendPacket) {
    return sendPacket.getIPPacketLength();
  }

  /**
   * Pings host once with sequence 0. A null or empty host returns an unsuccessful result without
   * opening a socket, and resolution and socket-creation errors become DeviceException. Exceptions
   * during the ping itself are stored in the result along with the current time. The socket is
   * closed after the ping whether or not it threw, and a close failure is thrown instead of
   * returning the result.
   */
  public static final PingRequestResult pingHost(String host, long timeout, int identifier, int dataSize) throws DeviceException {
    PingRequestResult request = new PingRequestResult();

    if ((host == null) || (host.length() == 0)) {
      request.setSuccess(false);
      return request;
    }

    InetAddress address;
    RawSocket socket;

    try {
      address = InetAddress.getByName(host);
      synchronized (RAW_SOCKET_CREATION_MUTEX) {
        socket = createSocket(RawSocket.PF_INET, PingHelper.ICMP_PROTOCOL, timeout);
      }
    } catch (UnknownHostException ex) {
      throw new DeviceException(Cres.get().getString("unknownHost") + host, ex);
    } catch (Exception ex) {
      throw new DeviceException("Error creating icmp raw socket: " + ex.getMessage(), ex);
    }

    Logger.getLogger("ag.device").debug("Pinging " + host);

    try {
      request = ping(socket, address, identifier, 0, timeout, dataSize);
    } catch (Exception ex) {
      request.setPingTime(new Date(System.currentTimeMillis()));
      request.setSuccess(false);
      request.setException(ex);
    }

    try {
      socket.close();
    } catch (Exception ex) {
      throw new DeviceException("Error closing raw socket: " + ex.getMessage(), ex);
    }

    return request;
  }

  /**
   * Summarizes a series of results. requests must be non-empty, because its size is a divisor and
   * its last element is read. The average uses integer division over successful requests only,
   * e.g. times 10 and 11 give 10, and stays null when none succeeded.
   */
  public static PingInfo handlePingRequests(List<PingRequestResult> requests, int offlineCriterion) {
    PingInfo pi = new PingInfo();

    pi.setPingRequests(requests);

    int successed = 0;
    int averageTime = 0;

    for (PingRequestResult pr : requests) {
      if (pr.isSuccess()) {
        successed++;
        averageTime += pr.getTime();
      }
    }

    if (successed > 0) {
      pi.setAverageTime(averageTime / successed);
    }

    // Computed as an integer percentage before conversion to float; e.g. 3 successes out of 100
    // gives 97.
    pi.setPacketLoss(100 * (requests.size() - successed) / requests.size());

    // lastTime is set only when the newest request succeeded.
    PingRequestResult pr = requests.get(requests.size() - 1);
    if (pr.isSuccess()) {
      pi.setLastTime(pr.getTime());
    }

    // The host counts as reachable if any of the last offlineCriterion requests succeeded; e.g.
    // with criterion 5 and ten results, only indexes 9 down to 5 are checked. A criterion larger
    // than the list checks the whole list, and zero or less checks none, which leaves false.
    boolean success = false;
    for (int i = requests.size() - 1; i >= Math.max(0, requests.size() - offlineCriterion); i--) {
      success |= requests.get(i).isSuccess();
    }

    pi.setSuccessful(success);

    return pi;
  }

  /**
   * Returns the next 16-bit identifier, wrapping from 65535 back to 0.
   */
  public static int getNewProcessID() {
    PingHelper.PROCESS_ID++;
    if (PingHelper.PROCESS_ID > 65535)
      PingHelper.PROCESS_ID = 0;
    return PingHelper.PROCESS_ID;
  }

  /**
   * Builds an echo request (type 8, code 0) in a fresh buffer of size bytes that includes a
   * 20-byte IP header; the ICMP data length is whatever remains after the IP and ICMP headers. The
   * current System.nanoTime is written as 8 bytes at the start of the data, and createPingRequest
   * reads it back from the reply.
   */
  public static ICMPEchoPacket createICMPEchoRequest(int identifier, int sequence, int size) {
    ICMPEchoPacket sendPacket = new ICMPEchoPacket(1);
    byte[] sendData = new byte[size];
    sendPacket.setData(sendData);
    sendPacket.setIPHeaderLength(5);
    sendPacket.setICMPDataByteLength(size - sendPacket.getCombinedHeaderByteLength());
    sendPacket.setType(8);
    sendPacket.setCode(0);
    sendPacket.setIdentifier(identifier);
    sendPacket.setSequenceNumber(sequence++);

    int offset = getOffset(sendPacket);
    OctetConverter.longToOctets(System.nanoTime(), sendData, getDataOffset(sendPacket, offset));

    sendPacket.computeICMPChecksum();

    return sendPacket;
  }

  /**
   * Wraps recvData as an echo packet that assumes a 20-byte IP header and 56 data bytes, so a
   * received reply can be decoded in place.
   */
  public static ICMPEchoPacket getICMPReceivePacket(byte[] recvData) {
    ICMPEchoPacket recvPacket = new ICMPEchoPacket(1);
    recvPacket.setData(recvData);
    recvPacket.setIPHeaderLength(5);
    recvPacket.setICMPDataByteLength(64 - 8);
    return recvPacket;
  }

  /**
   * Offset of the ICMP header, which is the IP header length in bytes (20 for these packets).
   */
  public static int getOffset(ICMPEchoPacket packet) {
    return packet.getIPHeaderByteLength();
  }

  /**
   * Offset of the ICMP data: the IP header length plus the ICMP header length, 28 for these
   * packets.
   */
  public static int getDataOffset(ICMPEchoPacket packet, int offset) {
    return offset + packet.getICMPHeaderByteLength();
  }

  /**
   * Builds a complete IPv4 UDP probe datagram in a 2000-byte buffer, of which only the first 64
   * bytes are sent. The payload at byte 28 is the REQUEST_TYPE marker followed by the low 24 bits
   * of sequence, big-endian; e.g. 0x012345 gives 01 23 45. Addresses are read as 4-byte IPv4
   * words.
   */
  public byte[] composeUdpTracertPacket(boolean randomDstPort, InetAddress srcAddr, InetAddress dstAddr, int probeTtl, int sequence, int identifier) {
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
      do {
        // Random port in 30000..65533, drawn again if it equals PROBE_PORT.
        dstPort = random.nextInt(35534) + 30000;
      } while (dstPort == PROBE_PORT);
    } else {
      dstPort = PROBE_PORT;
    }

    int offset = 28;                          // 20 bytes for IP header, 8 bytes for UDP header
    udpData[offset] = (byte) REQUEST_TYPE;
    offset++;
    udpData[offset] = (byte) (0xff & (sequence >>> 16));
    udpData[offset + 1] = (byte) (0xff & (sequence >>> 8));
    udpData[offset + 2] = (byte) (0xff & sequence);
    offset += 3;

    int srcIP = OctetConverter.octetsToInt(srcAddr.getAddress(), 0);
    int dstIP = OctetConverter.octetsToInt(dstAddr.getAddress(), 0);

    udpOut.setSourceAsWord(srcIP);
    udpOut.setDestinationAsWord(dstIP);
    udpOut.setTTL(probeTtl);
    udpOut.setDestinationPort(dstPort);
    udpOut.setSourcePort(PROBE_PORT);

    // Checksums are computed last, after all header fields and the payload are set.
    udpOut.computeUDPChecksum();
    udpOut.computeIPChecksum();

    return udpData;
  }

  /**
   * Sends a UDP probe to a random port. Header include is enabled because the buffer already holds
   * the full IP header, and 64 bytes are written from its start.
   */
  public void sendUdpPing(RawSocket socket, int probeTtl, InetAddress dstAddr, InetAddress srcAddr, int sequence, int identifier) throws
  IllegalArgumentException, InterruptedIOException, IOException {
    byte[] udpData = composeUdpTracertPacket(true, srcAddr, dstAddr, probeTtl, sequence, identifier);
    socket.setIPHeaderInclude(true);
    socket.write(dstAddr, udpData, 0, PROBE_PACKET_LENGTH);
  }

  /**
   * Like sendUdpPing, but the probe is an ICMP echo request carrying the given TTL.
   */
  public void sendICMPPing(RawSocket socket, int probeTtl, InetAddress dstAddr, InetAddress srcAddr, int sequence, int identifier) throws
  IllegalArgumentException, InterruptedIOException, IOException {
    byte[] packetData = composeICMPTracertPacket(true, srcAddr, dstAddr, probeTtl, sequence, identifier);
    socket.setIPHeaderInclude(true);
    socket.write(dstAddr, packetData, 0, PROBE_PACKET_LENGTH);

  }

  /**
   * Opens an IPv4 raw socket for the given protocol through createSocket, without taking
   * RAW_SOCKET_CREATION_MUTEX.
   */
  public static RawSocket createRawSocket(long timeout, int protocol) throws IllegalStateException, IOException {
    RawSocket socket = createSocket(RawSocket.PF_INET, protocol, timeout);
    return socket;
  }

  public static InetAddress getLocalHostAddress() throws UnknownHostException {
    return InetAddress.getLocalHost();
  }

  /**
   * Builds a full IPv4 ICMP echo request probe in a 2000-byte buffer with the given TTL,
   * identifier and IP identification. The payload at byte 28 has the same layout as the UDP probe:
   * REQUEST_TYPE, then three sequence bytes.
   */
  public byte[] composeICMPTracertPacket(boolean randomDstPort, InetAddress srcAddr, InetAddress dstAddr, int probeTtl, int sequence, int identifier) {
    byte[] icmpData = new byte[MAX_BUF_SIZE];
    ICMPEchoPacket icmpOut = new ICMPEchoPacket(20);
    icmpOut.setData(icmpData);

    icmpOut.setIPVersion(4);
    icmpOut.setProtocol(1);
    icmpOut.setIPHeaderLength(5);
    icmpOut.setIPPacketLength(PROBE_PACKET_LENGTH);
    icmpOut.setICMPDataByteLength(PROBE_UDP_PAYLOAD_LENGTH);
    icmpOut.setIPPacketLength(PROBE_UDP_PACKET_LENGTH);
    icmpOut.setType(8);
    icmpOut.setCode(0);
    icmpOut.setIdentifier(identifier);
    icmpOut.setIdentification(identifier);

    int dstPort;
    if (randomDstPort) {
      do {
        dstPort = random.nextInt(35534) + 30000;
      } while (dstPort == PROBE_PORT);
    } else {
      dstPort = PROBE_PORT;
    }

    int offset = 28;                          // 20 bytes for IP header, 8 bytes for ICMP header
    icmpData[offset] = (byte) REQUEST_TYPE;
    offset++;
    icmpData[offset] = (byte) (0xff & (sequence >>> 16));
    icmpData[offset + 1] = (byte) (0xff & (sequence >>> 8));
    icmpData[offset + 2] = (byte) (0xff & sequence);
    offset += 3;

    int srcIP = OctetConverter.octetsToInt(srcAddr.getAddress(), 0);
    int dstIP = OctetConverter.octetsToInt(dstAddr.getAddress(), 0);

    icmpOut.setSourceAsWord(srcIP);
    icmpOut.setDestinationAsWord(dstIP);
    icmpOut.setTTL(probeTtl);

    // The ICMP checksum is computed before the IP checksum, after the payload and addresses are in
    // place.
    icmpOut.computeICMPChecksum();
    icmpOut.computeIPChecksum();

    return icmpData;
  }

}
