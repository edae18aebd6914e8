/*
 * Pings hosts through the native rocksaw library and turns the outcomes into the server's
 * data-table form. It also builds the settings and result table formats once, at class load.
 * doPing reads the settings record, resolves the address and sends the configured number of ICMP
 * probes through nativePingHost. It keeps the outcomes in a per-instance cache of recent results
 * for each host address. handlePingRequests then reduces that window to a PingInfo bean, which is
 * converted into a VFT_PING table. Several statics are shared: a rolling process identifier,
 * guarded by synchronization, and the format tables, which are public and mutable.
 */
package com.renretec.linkserver.util.ping;

import com.savarese.rocksaw.net.RawSocket;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

public class Ping
{
  /**
   * A failure to load the native library is only logged, so class initialization still goes on to
   * build the formats.
   */
  static
  {
    try
    {
      System.loadLibrary("rocksaw");
    }
    
    catch (Throwable th)
    {
      Log.CORE.error("Failed to load 'rocksaw' library: " + th.getMessage(), th);
    }
  }
  
  public static final int ICMP_PROTOCOL = 1;
  public static final int ICMPV6_PROTOCOL = 58;
  public static final int UDP_PROTOCOL = 17;
  public static final String VF_RESULT_SUCCESSFUL = "successful";
  /**
   * Starts at 35, so the first call to getNewProcessID returns 36.
   */
  private static int PROCESS_ID = 35;
  public static TableFormat VFT_PING_SETTINGS_SHORT;
  public static TableFormat VFT_PING_SETTINGS;
  public static TableFormat VFT_PING;
  public static TableFormat ADDITIONAL_PING_RESULTS_FORMAT;
  public static final String VF_ENABLED = "enabled";
  public static final String VF_PING_SETTINGS_PACKET_DATA_SIZE = "packetDataSize";
  public static final String VF_PING_SETTINGS_PING_COUNT = "pingCount";
  public static final String VF_PING_SETTINGS_STORAGE_SIZE = "storageSize";
  public static final String OLD_STORAGE_SIZE_NAME = "requestCount";
  public static final String VF_PING_SETTINGS_TIMEOUT = "timeout";
  public static final String PACKET_LOSS_FIELD = "packetLoss";
  public static final String AVERAGE_TIME_FIELD = "averageTime";
  public static final String LAST_TIME_FIELD = "lastTime";
  public static final String VF_PING_OFFLINE_CRITERION = "offlineCriterion";
  public static final String ADDITIONAL_RESULTS_FIELD = "additionalResults";
  public static final String ADDITIONAL_RESULT_ADDRESS_FIELD = "address";
  public static final String VF_PING_ADDITIONAL_ADDRESSES = "additionalAddresses";
  public static final String VF_PING_ADDITIONAL_ADDRESSES_LIST = "additionalAddressesList";
  public static final String VF_PING_ADDITIONAL_ADDRESSES_EXPRESSION = "additionalAddressesExpression";
  public static final String F_IP_ADDRESS = "ipAddress";
  public static int DEFAULT_PING_TIMEOUT = 5000;
  public static int DEFAULT_PACKET_SIZE = 64;
  public static int DEFAULT_PING_COUNT = 3;
  public static int DEFAULT_OFFLINE_CRITERION = 3;
  public static int DEFAULT_STORAGE_SIZE = 3;
  public static int MIN_TIMEOUT_MILLIS = 1;
  public static int ADDITIONAL_ADDRESSES_NONE = 0;
  public static int ADDITIONAL_ADDRESSES_BY_LIST = 1;
  public static int ADDITIONAL_ADDRESSES_BY_EXPRESSION = 2;
  
  /**
   * Must run before createFullPingSettingsFormat, which clones the table this method builds.
   */
  public static void createShortPingSettingsFormat()
  {
    VFT_PING_SETTINGS_SHORT = new TableFormat(1, 1);
    // The packet data size defaults to DEFAULT_PACKET_SIZE, and its validator spec limits it to 32
    // through 256.
    FieldFormat dataSizeF = FieldFormat.create("<packetDataSize><I><A=" + DEFAULT_PACKET_SIZE + "><D=" + Lsres.get().getString("pingPacketDataSize") + "><H=" + Lsres.get().getString("pingHelpPacketDataSize") + "><V=<L=32 256>>");
    VFT_PING_SETTINGS_SHORT.addField(dataSizeF);
  }
  
  public static void createFullPingSettingsFormat()
  {
    // Cloning the short format lets the full settings reuse the packet size field without changing
    // VFT_PING_SETTINGS_SHORT.
    VFT_PING_SETTINGS = VFT_PING_SETTINGS_SHORT.clone();
    FieldFormat enabledField = FieldFormat.create("<enabled><B><D=" + Cres.get().getString("enabled") + "><H=" + Lsres.get().getString("pingHelpEnabled") + ">");
    
    // Inserting at index 0 puts the enable switch ahead of the cloned packet size field.
    VFT_PING_SETTINGS.addField(enabledField, 0);
    VFT_PING_SETTINGS.addField(FieldFormat.create("<pingCount><I><D=" + Lsres.get().getString("pingNumberOfRequests") + "><H=" + Lsres.get().getString("pingHelpNumberOfRequests") + "><A=" + DEFAULT_PING_COUNT + "><V=<L=1 " + Integer.MAX_VALUE + ">>"));
    VFT_PING_SETTINGS.addField(FieldFormat.create("<storageSize><I><D=" + Lsres.get().getString("pingStorageSize") + "><H=" + Lsres.get().getString("pingHelpStorageSize") + "><A=" + DEFAULT_STORAGE_SIZE + "><V=<L=1 " + Integer.MAX_VALUE + ">>"));
    // The offline criterion's validator starts at 2, unlike the count and storage fields, which
    // start at 1.
    VFT_PING_SETTINGS.addField(FieldFormat.create("<offlineCriterion><I><A=" + DEFAULT_OFFLINE_CRITERION + "><D=" + Lsres.get().getString("pingOfflineCriterion") + "><H=" + Lsres.get().getString("pingHelpOfflineCriterion") + "><V=<L=2 " + Integer.MAX_VALUE + ">>"));
    FieldFormat timeoutMF = FieldFormat.create("<timeout><L><A=" + DEFAULT_PING_TIMEOUT + "><D=" + Lsres.get().getString("pingTimeout") + "><H=" + Lsres.get().getString("pingHelpTimeout") + "><V=<L=" + MIN_TIMEOUT_MILLIS + " " + Integer.MAX_VALUE + ">>" + "<E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 1) + ">");
    
    VFT_PING_SETTINGS.addField(timeoutMF);
    // These bindings tie the editable state of the storage, timeout, packet size and offline
    // fields to the value of the enabled flag.
    VFT_PING_SETTINGS.addBinding("storageSize#enabled", "{enabled}");
    VFT_PING_SETTINGS.addBinding("timeout#enabled", "{enabled}");
    VFT_PING_SETTINGS.addBinding("packetDataSize#enabled", "{enabled}");
    VFT_PING_SETTINGS.addBinding("offlineCriterion#enabled", "{enabled}");
    VFT_PING_SETTINGS.addField(FieldFormat.create("additionalAddresses", 'I', Lsres.get().getString("pingAdditionalAddresses"), Integer.valueOf(ADDITIONAL_ADDRESSES_NONE)).setSelectionValues(new HashMap<Integer, String>()
    {
      {
        put(Integer.valueOf(Ping.ADDITIONAL_ADDRESSES_NONE), Lsres.get().getString("pingAdditionalAddressesNone"));
        put(Integer.valueOf(Ping.ADDITIONAL_ADDRESSES_BY_LIST), Lsres.get().getString("pingAdditionalAddressesByList"));
        put(Integer.valueOf(Ping.ADDITIONAL_ADDRESSES_BY_EXPRESSION), Lsres.get().getString("pingAdditionalAddressesByExpression"));
      }
    }));
    VFT_PING_SETTINGS.addField(FieldFormat.create("additionalAddressesList", 'T', Lsres.get().getString("pingAdditionalAddressesTable"), new SimpleDataTable(new TableFormat(new FieldFormat[] { FieldFormat.create("ipAddress", 'S', Lsres.get().getString("pingIpAddress")).setEditor("ip") }).setReorderable(true))));
    VFT_PING_SETTINGS.addField(FieldFormat.create("additionalAddressesExpression", 'S', Lsres.get().getString("pingAdditionalAddressesExpression")).setEditor("expression"));
    // Only the input that matches the additionalAddresses selection is shown: the list for 1, the
    // expression for 2, neither for 0.
    VFT_PING_SETTINGS.addBinding("additionalAddressesList#hidden", "{additionalAddresses} != " + ADDITIONAL_ADDRESSES_BY_LIST);
    VFT_PING_SETTINGS.addBinding("additionalAddressesExpression#hidden", "{additionalAddresses} != " + ADDITIONAL_ADDRESSES_BY_EXPRESSION);
  }
  
  public static void createPingResultFormat()
  {
    VFT_PING = new TableFormat(1, 1);
    VFT_PING.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_PING.addField(FieldFormat.create("<averageTime><I><D=" + Lsres.get().getString("pingAverageRoundTime") + "><F=RN>"));
    VFT_PING.addField(FieldFormat.create("<packetLoss><F><D=" + Lsres.get().getString("pingPacketLossPercents") + "><F=R><E=" + "bar" + ">"));
    VFT_PING.addField(FieldFormat.create("<lastTime><I><D=" + Lsres.get().getString("pingLastTime") + "><F=RN>"));
    // Shows the average round trip and loss while averageTime is non-null; otherwise it shows the
    // failure text.
    VFT_PING.setNamingExpression(new Expression("{averageTime} != null ? ('" + Lsres.get().getString("pingAverageRTT") + ": ' + {" + "averageTime" + "} + ' " + Lsres.get().getString("pingMilliseconds") + ", " + Lsres.get().getString("pingPacketLoss") + ": ' + {" + "packetLoss" + "}+'%') : '" + Lsres.get().getString("pingFailed") + "'"));
    // Cloned before additionalResults is added, so the nested table format does not contain
    // itself, and it allows any number of rows including none.
    ADDITIONAL_PING_RESULTS_FORMAT = VFT_PING.clone().setMinRecords(0).setMaxRecords(Integer.MAX_VALUE);
    ADDITIONAL_PING_RESULTS_FORMAT.addField(FieldFormat.create("address", 'S', Lsres.get().getString("pingAdditionalResultAddress")), 0);
    // Wraps the single-result naming expression so that an empty nested table shows the
    // zero-record table label instead.
    ADDITIONAL_PING_RESULTS_FORMAT.setNamingExpression(new Expression("records({}) != 0 ? (" + VFT_PING.getNamingExpression().toString() + ") : '" + MessageFormat.format(Cres.get().getString("dtTable"), new Object[] { Integer.valueOf(0) }) + "'"));
    VFT_PING.addField(FieldFormat.create("additionalResults", 'T', Lsres.get().getString("pingAdditionalResults"), new SimpleDataTable(ADDITIONAL_PING_RESULTS_FORMAT, false)));
  }
  
  /**
   * This block follows the DEFAULT_* and MIN_* static fields in the source, so they are already
   * set when the format builders read them.
   */
  static
  {
    createShortPingSettingsFormat();
    createFullPingSettingsFormat();
    createPingResultFormat();
  }
  
  /**
   * Synchronized so that concurrent callers get distinct values; after 65535 the counter wraps to
   * 0.
   */
  public static synchronized int getNewProcessID()
  {
    PROCESS_ID += 1;
    if (PROCESS_ID > 65535)
    {
      PROCESS_ID = 0;
    }
    return PROCESS_ID;
  }
  
  /**
   * Keyed by the resolved host address string. Each list holds results in arrival order, with the
   * oldest at index 0.
   */
  private final HashMap<String, List<PingRequestResult>> pingRequestCache = new HashMap<>();
  
  public void clearCache()
  {
    this.pingRequestCache.clear();
  }
  
  private void clearPingResults(String host)
  {
    if (this.pingRequestCache.containsKey(host))
    {
      this.pingRequestCache.get(host).clear();
    }
  }
  
  /**
   * Drops only the single oldest entry per call. With storage size 3 and four results, the first
   * one is removed.
   */
  private void addPingResult(PingRequestResult result, int numberOfRequestsToStore)
  {
    String host = result.getHost();
    
    List<PingRequestResult> hostCache = getPingResults(host);
    hostCache.add(result);
    if (hostCache.size() > numberOfRequestsToStore)
    {
      hostCache.remove(0);
    }
  }
  
  /**
   * Creates and registers an empty list on first use, so callers always get the live list that is
   * stored in the map.
   */
  private List<PingRequestResult> getPingResults(String host)
  {
    if (!this.pingRequestCache.containsKey(host))
    {
      this.pingRequestCache.put(host, new ArrayList<>());
    }
    return this.pingRequestCache.get(host);
  }
  
  /**
   * Requires at least one cached result, because the loss division and the last-element read both
   * use results.size(). The PingInfo gets the live cache list itself, not a copy.
   */
  private PingInfo handlePingRequests(String host, int offlineCriterion)
  {
    List<PingRequestResult> results = getPingResults(host);
    
    PingInfo pi = new PingInfo();
    pi.setPingRequests(results);
    int successed = 0;
    int averageTime = 0;
    for (PingRequestResult pr : results)
    {
      if (pr.isSuccess())
      {
        successed++;
        Log.PING_STATS.trace("+++ Handling: " + pr.getTime());
        averageTime += pr.getTime();
      }
    }
    if (successed > 0)
    {
      pi.setAverageTime(Integer.valueOf(averageTime / successed));
    }
    // Integer arithmetic is used. With 3 results and 2 successes, 100 * 1 / 3 gives 33.
    pi.setPacketLoss(100 * (results.size() - successed) / results.size());
    PingRequestResult pr = results.get(results.size() - 1);
    if (pr.isSuccess())
    {
      pi.setLastTime(Integer.valueOf(pr.getTime()));
    }
    // Host counts as online if any of the last offlineCriterion requests succeeded
    boolean success = false;
    // Take results [ok 10 ms, fail, ok 20 ms] with offlineCriterion 2. Indices 2 and 1 are
    // checked, index 2 succeeded, so the host is online. The average is 30 / 2 = 15, the loss is
    // 33 and the last time is 20.
    for (int i = results.size() - 1; i >= Math.max(0, results.size() - offlineCriterion); i--)
    {
      success |= results.get(i).isSuccess();
    }
    pi.setSuccessful(success);
    return pi;
  }
  
  public DataTable doPing(String address, DataTable parametersDataTable)
    throws DataTableException, DeviceException
  {
    int numberOfPingsToSend = parametersDataTable.rec().getInt("pingCount");
    int numberOfRequestsToStore = parametersDataTable.rec().getInt("storageSize");
    long timeout = parametersDataTable.rec().getLong("timeout");
    int packetDataSize = parametersDataTable.rec().getInt("packetDataSize");
    int offlineCriterion = parametersDataTable.rec().getInt("offlineCriterion");
    PingInfo pi = new PingInfo();
    try
    {
      InetAddress addr = InetAddress.getByName(address);
      // When one call sends exactly as many probes as are stored, the old window is discarded so
      // the result reflects only this batch.
      if (numberOfPingsToSend == numberOfRequestsToStore)
      {
        clearPingResults(addr.getHostAddress());
      }
      // A single identifier is drawn for the whole batch of probes.
      int id = getNewProcessID();
      for (int i = 0; i < numberOfPingsToSend; i++)
      {
        PingRequestResult request = nativePingHost(addr, timeout, id, packetDataSize);
        // Only results whose time is above -1 enter the cache.
        if (request.getTime() > -1)
        {
          addPingResult(request, numberOfRequestsToStore);
        }
      }
      pi = handlePingRequests(addr.getHostAddress(), offlineCriterion);
    }
    catch (UnknownHostException ex)
    {
      throw new DeviceException(Cres.get().getString("unknownHost"), ex);
    }
    catch (Exception ex)
    {
      // This also wraps errors from handlePingRequests and from the native call, so callers see
      // only DeviceException.
      throw new DeviceException("Error while pinging: " + ex.getMessage(), ex);
    }
    return DataTableConversion.beanToTable(pi, VFT_PING, true);
  }
  
  /**
   * A reply counts as success only when the round trip is non-negative and within the timeout. The
   * round trip is truncated to whole milliseconds.
   */
  public final PingRequestResult nativePingHost(InetAddress address, long timeout, int identifier, int dataSize)
    throws DeviceException
  {
    PingRequestResult request = new PingRequestResult();
    request.setHost(address.getHostAddress());
    try
    {
      Log.DEVICE.debug("Pinging [" + address.getHostAddress() + "]");
      RawSocket.PingResult ping = RawSocket.nativePingHost(address, timeout, dataSize);
      if ((ping.getRtt() > -1.0F) && (ping.getRtt() <= timeout))
      {
        request.setSuccess(true);
        request.setTtl(ping.getTtl());
        request.setTime((int)ping.getRtt());
        request.setPingTime(new Date(System.currentTimeMillis()));
      }
      else
      {
        setRequestAsFailed(request, null);
      }
      Log.DEVICE.debug("Pinging [" + address.getHostAddress() + "] done! Rtt: " + ping.getRtt());
      
      return request;
    }
    catch (InterruptedIOException ex)
    {
      setRequestAsFailed(request, new DeviceException(ex));
    }
    catch (Exception ex)
    {
      throw new DeviceException("Error while pinging: " + ex.getMessage(), ex);
    }
    return request;
  }
  
  /**
   * Resolves a host name before delegating to nativePingHost. An empty or null host, or one that
   * cannot be resolved, yields a failed result instead of an exception.
   */
  public final PingRequestResult pingHost(String host, long timeout, int identifier, int dataSize)
    throws DeviceException
  {
    PingRequestResult request = new PingRequestResult();
    if ((host == null) || (host.length() == 0))
    {
      setRequestAsFailed(request, null);
    }
    else
    {
      request.setHost(host);
      try
      {
        InetAddress address = InetAddress.getByName(host);
        // This replaces the local request, so the host set above is kept only on the failure
        // paths.
        request = nativePingHost(address, timeout, identifier, dataSize);
      }
      catch (UnknownHostException ex)
      {
        setRequestAsFailed(request, new DeviceException(Cres.get().getString("unknownHost") + host, ex));
      }
      catch (Exception ex)
      {
        throw new DeviceException("Error while pinging: " + ex.getMessage(), ex);
      }
    }
    return request;
  }
  
  /**
   * Marks the request failed and stamps it with the current time. When an exception is given, it
   * is stored on the request and the root cause's message is logged.
   */
  private void setRequestAsFailed(PingRequestResult request, Exception ex)
  {
    request.setPingTime(new Date(System.currentTimeMillis()));
    request.setSuccess(false);
    String errorMsg = "";
    if (ex != null)
    {
      request.setException(ex);
      errorMsg = ExceptionUtils.getRootCause(ex).getMessage();
    }
    Log.PING.debug("Ping failed [" + (request.getHost() != null ? request.getHost() : "") + "] " + errorMsg);
  }
  
  /**
   * Maps level 2 to warn and 0 to trace; every other value logs at debug.
   */
  public static void writeToLog(String text, int level)
  {
    switch (level)
    {
    case 2: 
      Log.PING.warn(text);
      break;
    case 0: 
      Log.PING.trace(text);
      break;
    default: 
      Log.PING.debug(text);
    }
  }
}
