/*
 * Probes a host for UDP services during discovery. Each record of the connection properties gives
 * a port and a payload; the payload is sent to that port, and the record counts as found if any
 * datagram comes back before the timeout. check delegates to checkUnsafe, which resolves the
 * address, runs checkAllServices over the records and wraps the matching ones in a single result
 * item. checkService opens a fresh socket for each probe and reads one reply through receive,
 * keeping the text of the latest reply in lastAnswer.
 */
package com.renretec.linkserver.plugin.device.ip.generic.udp;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.AbstractDiscoverableService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

public class GenericUdpDiscoverableService extends AbstractDiscoverableService {
  
  /**
   * A single table-typed field; its value is the table of connection property records whose port
   * answered.
   */
  public static final TableFormat SERVICES_FORMAT = new TableFormat(
      FieldFormat.create("services", 'T', "Discovered UDP Services"));
  
  /**
   * Assigned only when a probe gets a reply and never cleared, so after a scan it holds the reply
   * from the last port that answered.
   */
  private String lastAnswer;
  
  public GenericUdpDiscoverableService(final DataTable connectionProperties) {
    super(connectionProperties);
  }
  
  @Override
  public List<DiscoveryResultItem> check(final DiscoverableServiceDefinition aDiscoverableServiceDefinition,
      final String addressString, final long timeout, final int triesCount) {
    return checkUnsafe(aDiscoverableServiceDefinition, addressString, timeout);
  }
  
  public List<DiscoveryResultItem> checkUnsafe(final DiscoverableServiceDefinition aDiscoverableServiceDefinition,
      final String addressString, final long timeout) {
    InetAddress address;
    try {
      address = InetAddress.getByName(addressString);
    } catch (UnknownHostException ex) {
      // An address that cannot be resolved yields null rather than an empty list, just as a scan
      // where no port answers does.
      return null;
    }
    
    DataTable resultProperties = checkAllServices(address, timeout);
    if (resultProperties.getRecordCount() > 0) {
      DataRecord rec = new DataRecord(SERVICES_FORMAT, new Object[]{resultProperties});
      return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, rec));
    } else {
      return null;
    }
  }
  
  public DataTable checkAllServices(InetAddress address, final long timeout) {
    DataTable resultProperties = new DataTable(getConnectionProperties().getFormat());
    
    // Records are probed one after another in table order, so a scan of 5 silent ports with a 1000
    // ms timeout waits about 5000 ms.
    for (DataRecord dr : getConnectionProperties().getRecords()) {
      int port = dr.getInt("port");
      
      if (checkService(address, port, dr.getData("data"), timeout)) {
        // The matched record is added as a clone rather than the record held by the connection
        // properties.
        resultProperties.addRecord(dr.clone());
      }
    }
    
    return resultProperties;
  }
  
  public boolean checkService(InetAddress address, int port, Data packetData, final long timeout) {
    // A record without a data value counts as not answering, while a Data whose byte array is null
    // sends an empty datagram instead.
    if (packetData == null) {
      return false;
    }
    byte[] buf = (packetData.getData() != null) ? packetData.getData() : new byte[0];
    DatagramSocket socket = null;
    DatagramPacket packet;
    
    try {
      socket = new DatagramSocket();
      // The timeout is in milliseconds and bounds only the receive; a value of 0 lets receive wait
      // without limit.
      socket.setSoTimeout((int) timeout);
      packet = new DatagramPacket(buf, buf.length, address, port);
      socket.send(packet);
      
      packet = receive(socket);
      // Decoded with the platform default charset, using only the bytes actually received.
      lastAnswer = new String(packet.getData(), 0, packet.getLength());
      return true;
    } catch (final Exception ex) {
      // Any failure, a receive timeout included, simply means the service is not found.
      return false;
    } finally {
      if (socket != null) {
        socket.close();
      }
    }
  }
  
  public DatagramPacket receive(DatagramSocket socket) throws IOException {
    // The socket truncates replies longer than this 8166-byte buffer.
    byte[] buf = new byte[8166];
    DatagramPacket packet = new DatagramPacket(buf, buf.length);
    socket.receive(packet);
    
    return packet;
  }
  
  public String getLastAnswer() {
    return lastAnswer;
  }
  
}
