/*
 * Monitors a configured UDP service on a device. getValueIn builds a one-row result table and
 * hands the row to checkAndModifyResultRecord, which reads the port, timeout and payload from the
 * service record and the address from the device's connectionProperties variable. checkService
 * sends the payload once, waits for one reply through receive and returns whether it arrived,
 * while the reply text comes back through the lastAnswer field shared by the two methods. Errors
 * land in the row's error field, prefixed with the stage that was reached, and the naming
 * expression turns that field into the row's title.
 */
package com.renretec.linkserver.plugin.device.ip.generic.udp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.generic.GenericService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Service used to exchange UDP datagrams.
 */
public class GenericUdpService extends GenericService {
  
  /**
   * Logger category used for the exchange debug message and returned by getLog.
   */
  private static final String LOG = "ag.device.ip";
  
  public static TableFormat VFT_MONITORING_RESULT;
  public static TableFormat VFT_RESULT_DETAILS;
  
  public static final String VF_RESULT_ANSWER = "answer";
  public static final String VF_RESULT_ERROR = "error";
  
  private String lastAnswer;
  
  static {
    VFT_MONITORING_RESULT = new TableFormat();
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.port("port",
        Cres.get().getString("port"),
        0));
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.error(VF_RESULT_ERROR, Lres.get().getString("error")));
    VFT_MONITORING_RESULT.addField(FieldFormat.create(VF_RESULT_ANSWER,
        'S',
        Lres.get().getString("answer"),
        "").setNullable(true).setEditor("textarea"));
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.time("time",
        Lres.get().getString("responseTime")));
    // The row is named with the localized ok text when error is null, and with the error text
    // itself otherwise.
    VFT_MONITORING_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{"
        + VF_RESULT_ERROR + "}"));
  }
  
  public GenericUdpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition) {
    super(aDeviceContext, aServiceDefinition);
  }
  
  @Override
  public String getMonitoringResultDescription(int port) {
    return MessageFormat.format(Lres.get().getString("genericUDPService"), Integer.toString(port));
  }
  
  @Override
  public TableFormat getMonitoringResultFormat() {
    return VFT_MONITORING_RESULT;
  }
  
  @Override
  public String getMonitoringResultHelpId() {
    return "ls_drivers_ip_host_udp_results";
  }
  
  @Override
  public DataTable getValueIn(DataRecord serviceRecord) {
    DataTable resultsTable = new DataTable(VFT_MONITORING_RESULT);
    // Starts empty, so a failure while reading the port produces an error message with no stage
    // named.
    String stage = "";
    DataRecord resultRecord = resultsTable.addRecord();
    checkAndModifyResultRecord(serviceRecord, stage, resultRecord);
    return resultsTable;
  }
  
  public void checkAndModifyResultRecord(DataRecord serviceRecord, String stage, DataRecord resultRecord) {
    // Cleared first so that a failed exchange records a null answer rather than one left over from
    // an earlier call.
    lastAnswer = null;
    try {
      Integer port = serviceRecord.getInt("port");
      resultRecord.setValue("port", port);
      // Set to false up front so that every early return or exception leaves the row marked
      // unsuccessful.
      resultRecord.setValue("successful", false);
      
      // stage is a local parameter, so each reassignment only changes which step later error
      // messages name and never affects the caller's value.
      stage = Lres.get().getString("stageGettingParameters");
      final String addressString = getDeviceContext().getVariable("connectionProperties",
          getDeviceContext().getContextManager().getCallerController()).rec().getString("address");
      InetAddress address;
      try {
        address = InetAddress.getByName(addressString);
      } catch (final UnknownHostException ex) {
        // The message reads: the localized prefix, a space, the stage text, a colon and the
        // exception message.
        resultRecord.setValue(GenericUdpService.VF_RESULT_ERROR,
            Lres.get().getString("udpStageError") + " " + stage + ": " + ex.getMessage());
        return;
      }
      long timeout = serviceRecord.getLong("timeout");
      stage = Lres.get().getString("stageChecking");
      
      Logger.getLogger(LOG).debug("Exchanging UDP with @ " + addressString);
      // The elapsed time covers socket creation, send and wait, and it is recorded even on
      // failure, so a reply that times out after a 2000 ms timeout records about 2000.
      long startTime = System.currentTimeMillis();
      boolean successful = checkService(address, port, serviceRecord.getData(GenericUdpServiceDefinition.VF_SETTINGS_DATA), timeout, stage, resultRecord);
      long endTime = System.currentTimeMillis();
      
      long requestTime = endTime - startTime;
      // The answer is stored whether or not the exchange succeeded, and is null when no reply
      // came.
      resultRecord.setValue(VF_RESULT_ANSWER, lastAnswer);
      resultRecord.setValue("time", (int) requestTime);
      
      resultRecord.setValue("successful", successful);
      IpHostDeviceDriver.LOGGER.debug("Finished");
      
    } catch (Exception ex) {
      IpHostDeviceDriver.LOGGER.debug("Exception while monitoring generic UDP service", ex);
      resultRecord.setValue(GenericUdpService.VF_RESULT_ERROR,
          Lres.get().getString("udpStageError") + " " + stage + ": " + ex.getMessage());
    }
  }
  
  public boolean checkService(InetAddress address, int port, Data packetData, final long timeout, String stage,
      DataRecord resultRecord) {
    // A null packetData throws here, before the try, and the caller's handler records it with the
    // checking stage.
    byte[] buf = (packetData.getData() != null) ? packetData.getData() : new byte[0];
    DatagramSocket socket = null;
    DatagramPacket packet;
    
    try {
      socket = new DatagramSocket();
      // The millisecond timeout bounds only the receive, and 0 means an unlimited wait.
      socket.setSoTimeout((int) timeout);
      packet = new DatagramPacket(buf, buf.length, address, port);
      socket.send(packet);
      
      packet = receive(socket);
      lastAnswer = new String(packet.getData(), 0, packet.getLength());
      return true;
    } catch (final Exception ex) {
      // The error is written straight into the row, because the caller only learns success or
      // failure from the return value.
      resultRecord.setValue(GenericUdpService.VF_RESULT_ERROR,
          Lres.get().getString("udpStageError") + " " + stage + ": " + ex.getMessage());
      return false;
    } finally {
      if (socket != null) {
        socket.close();
      }
    }
  }
  
  public DatagramPacket receive(DatagramSocket socket) throws IOException {
    // Replies longer than this 8166-byte buffer are truncated by the socket.
    byte[] buf = new byte[8166];
    DatagramPacket packet = new DatagramPacket(buf, buf.length);
    socket.receive(packet);
    return packet;
  }
  
  @Override
  public String getProtocol() {
    return "UDP";
  }
  
  @Override
  public String getVariableName() {
    return GenericUdpServiceDefinition.V_UDP;
  }
  
  @Override
  public String getSettingsVariableName() {
    return GenericUdpServiceDefinition.V_SETTINGS;
  }
  
  protected Logger getLog() {
    return Logger.getLogger(LOG);
  }
}
