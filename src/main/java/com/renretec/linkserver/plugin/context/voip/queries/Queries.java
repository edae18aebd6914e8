/*
 * Defines the column layouts and code-to-label tables for VoIP query result tables: call manager
 * clusters, phones, gateways, media and CTI devices, SIP trunks, and IP SLA test summaries. Each
 * value getter builds a new insertion-ordered map from integer codes to display text. The
 * table-format factories attach those maps to integer columns through setSelectionValues, so a
 * stored code is offered together with its label. Every factory returns a freshly built
 * TableFormat whose column order is the order of its addField calls. Several factories delegate to
 * another, so those pairs always produce identical layouts.
 */
package com.renretec.linkserver.plugin.context.voip.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ipsla.queries.IpSlaQueryTableFormat;
import com.renretec.linkserver.plugin.context.voip.Lres;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class Queries
{
  
  /**
   * Cluster status codes 1 to 3, used as keys in getClusterStatusValues; the CCM_STATUS column of
   * the cluster table is matched against these values.
   */
  public static final int CCM_CLUSTER_STATUS_UNKNOWN = 1;
  public static final int CCM_CLUSTER_STATUS_UP = 2;
  public static final int CCM_CLUSTER_STATUS_DOWN = 3;
  
  /**
   * Device registration codes 1 to 5, used as keys in getDeviceStatusValues and shared by the
   * phone, gateway, media and CTI device tables.
   */
  public static final int CCM_DEVICE_STATUS_UNKNOWN = 1;
  public static final int CCM_DEVICE_STATUS_REGISTERED = 2;
  public static final int CCM_DEVICE_STATUS_UNREGISTERED = 3;
  public static final int CCM_DEVICE_STATUS_REJECTED = 4;
  public static final int CCM_DEVICE_STATUS_PARTIALLY_REGISTERED = 5;
  
  /**
   * Column keys for the CCM tables. The same key, such as CCM_STATUS, is reused across several
   * formats, so a rename changes every table that uses it.
   */
  public static final String CCM_ID = "id";
  public static final String CCM_NAME = "name";
  public static final String CCM_DESCRIPTION = "description";
  public static final String CCM_VERSION = "version";
  public static final String CCM_IP = "ip";
  public static final String CCM_MAC = "mac";
  public static final String CCM_STATUS = "status";
  public static final String CCM_PHONE_INDEX = "phoneindex";
  public static final String CCM_USER_NAME = "username";
  public static final String CCM_PRODUCT_NAME = "productname";
  public static final String CCM_PROTOCOL = "protocol";
  public static final String CCM_TIME_LAST_REG = "timelastreg";
  public static final String CCM_UNREG_REASON = "unregreason";
  public static final String CCM_REG_FAIL_REASON = "regfailreason";
  public static final String CCM_DCHANNEL_STATUS = "dchannelstatus";
  public static final String CCM_IN_PROTOCOL = "inprotocol";
  public static final String CCM_OUT_PROTOCOL = "outprotocol";
  public static final String CCM_IN_PORT_NUM = "inportnum";
  public static final String CCM_OUT_PORT_NUM = "outportnum";
  
  /**
   * Column keys for the call manager statistics table built by createCallManagerStatsFormat.
   */
  public static final String CALL_MANAGER_STATE = "state";
  public static final String CALL_MANAGER_STATE_COUNT = "state_count";
  public static final String CALL_MANAGER_STATE_PERCENT = "state_percent";
  
  /**
   * Builds a new map on each call, so callers may modify the result without affecting other
   * tables. LinkedHashMap keeps insertion order, which keeps the selection list in ascending code
   * order. Labels are read from Lres at call time.
   */
  public static Map<Object, String> getClusterStatusValues()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();

    map.put(CCM_CLUSTER_STATUS_UNKNOWN, Lres.get().getString("ccmClusterStatusUnknown"));
    map.put(CCM_CLUSTER_STATUS_UP, Lres.get().getString("ccmClusterStatusUp"));
    map.put(CCM_CLUSTER_STATUS_DOWN, Lres.get().getString("ccmClusterStatusDown"));
    
    return map;
  }
  
  /**
   * The same "unknown" resource label is used for code 1 here as in the cluster and device status
   * maps; codes 2 and 3 have fixed, untranslated labels.
   */
  public static Map<Object, String> getProtocolValues()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();

    map.put(1, Lres.get().getString("ccmClusterStatusUnknown"));
    map.put(2, "SCCP");
    map.put(3, "SIP");
    
    return map;
  }
  
  /**
   * Codes 0x00 to 0x1d with fixed English identifiers. Only 0x01 gets a localized label, through
   * the shared "unknown" resource key. Keys are autoboxed Integers, so a lookup must also use
   * Integer keys; a Long 1L would not match the entry stored under 1.
   */
  public static Map<Object, String> getUnregReasonValues()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();

    map.put(0x00, "noError");
    map.put(0x01, Lres.get().getString("ccmClusterStatusUnknown"));
    map.put(0x02, "noEntryInDatabase");
    map.put(0x03, "databaseConfigurationError");
    map.put(0x04, "deviceNameUnresolveable");
    map.put(0x05, "maxDevRegExceeded");
    map.put(0x06, "connectivityError");
    map.put(0x07, "initializationError");
    map.put(0x08, "deviceInitiatedReset");
    map.put(0x09, "callManagerReset");
    map.put(0x0a, "deviceUnregistered");
    map.put(0x0b, "malformedRegisterMsg");
    map.put(0x0c, "sccpDeviceThrottling");
    map.put(0x0d, "keepAliveTimeout");
    map.put(0x0e, "configurationMismatch");
    map.put(0x0f, "callManagerRestart");
    map.put(0x10, "duplicateRegistration");
    map.put(0x11, "callManagerApplyConfig");
    map.put(0x12, "deviceNoResponse");
    map.put(0x13, "emLoginLogout");
    map.put(0x14, "emccLoginLogout");
    map.put(0x15, "energywisePowerSavePlus");
    map.put(0x16, "callManagerForcedRestart");
    map.put(0x17, "sourceIPAddrChanged");
    map.put(0x18, "sourcePortChanged");
    map.put(0x19, "registrationSequenceError");
    map.put(0x1a, "invalidCapabilities");
    map.put(0x1c, "fallbackInitiated");
    map.put(0x1d, "deviceSwitch");
    
    return map;
  }
  
  /**
   * Same layout as getUnregReasonValues: code 0x00 is "noError" and 0x01 is the localized
   * "unknown". Codes from 0x0a upward differ from the unregistration map, so the two maps cannot
   * be swapped even though they share their first ten entries.
   */
  public static Map<Object, String> getRegFailReasonValues()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();

    map.put(0x00, "noError");
    map.put(0x01, Lres.get().getString("ccmClusterStatusUnknown"));
    map.put(0x02, "noEntryInDatabase");
    map.put(0x03, "databaseConfigurationError");
    map.put(0x04, "deviceNameUnresolveable");
    map.put(0x05, "maxDevRegExceeded");
    map.put(0x06, "connectivityError");
    map.put(0x07, "initializationError");
    map.put(0x08, "deviceInitiatedReset");
    map.put(0x09, "callManagerReset");
    map.put(0x0a, "authenticationError");
    map.put(0x0b, "invalidX509NameInCertificate");
    map.put(0x0c, "invalidTLSCipher");
    map.put(0x0d, "directoryNumberMismatch");
    map.put(0x0e, "malformedRegisterMsg");
    map.put(0x0f, "protocolMismatch");
    map.put(0x10, "deviceNotActive");
    map.put(0x11, "authenticatedDeviceAlreadyExists");
    map.put(0x12, "obsoleteProtocolVersion");
    map.put(0x17, "databaseTimeout");
    map.put(0x19, "registrationSequenceError");
    map.put(0x1a, "invalidCapabilities");
    map.put(0x1b, "capabilityResponseTimeout");
    map.put(0x1c, "securityMismatch");
    map.put(0x1d, "autoRegisterDBError");
    map.put(0x1e, "dbAccessError");
    map.put(0x1f, "autoRegisterDBConfigTimeout");
    map.put(0x20, "deviceTypeMismatch");
    map.put(0x21, "addressingModeMismatch");
    
    return map;
  }
  
  /**
   * Serves both the incoming and the outgoing protocol columns of the SIP trunk table. Code 1 is
   * the localized "unknown" and codes 2 to 5 are transport names.
   */
  public static Map<Object, String> getInOutProtocolValues()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();

    map.put(1, Lres.get().getString("ccmClusterStatusUnknown"));
    map.put(2, "TCP");
    map.put(3, "UDP");
    map.put(4, "TCP/UDP");
    map.put(5, "TLS");
    
    return map;
  }

  /**
   * Unlike the other status maps, "unknown" sits at code 3 here, not code 1; code 1 is "active".
   */
  public static Map<Object, String> getDchannelStatusValues()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();

    map.put(1, "active");
    map.put(2, "inactive");
    map.put(3, Lres.get().getString("ccmClusterStatusUnknown"));
    map.put(4, "not applicable");

    return map;
  }
  
  /**
   * The keys are the CCM_DEVICE_STATUS constants, so the map and those constants must change
   * together.
   */
  public static Map<Object, String> getDeviceStatusValues()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();

    map.put(CCM_DEVICE_STATUS_UNKNOWN, Lres.get().getString("ccmClusterStatusUnknown"));
    map.put(CCM_DEVICE_STATUS_REGISTERED, Lres.get().getString("ccmDeviceStatusRegistered"));
    map.put(CCM_DEVICE_STATUS_UNREGISTERED, Lres.get().getString("ccmDeviceStatusUnregistered"));
    map.put(CCM_DEVICE_STATUS_REJECTED, Lres.get().getString("ccmDeviceStatusRejected"));
    map.put(CCM_DEVICE_STATUS_PARTIALLY_REGISTERED, Lres.get().getString("ccmDeviceStatusPartRegistered"));

    return map;
  }
  
  /**
   * The double-brace form creates an anonymous TableFormat subclass whose instance initializer
   * adds the columns after TableFormat's constructor has run. Column order here becomes column
   * order in the table.
   */
  public static TableFormat createCcmSipTrunksTableFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create(CCM_ID, 'L', Lres.get().getString("ccmId")));
        addField(FieldFormat.create(CCM_NAME, 'S', Lres.get().getString("ccmName")));
        addField(FieldFormat.create(CCM_PRODUCT_NAME, 'S', Lres.get().getString("ccmProductName")));
        addField(FieldFormat.create(CCM_DESCRIPTION, 'S', Lres.get().getString("ccmDescription")));
        addField(FieldFormat.create(CCM_IP, 'S', Lres.get().getString("ccmIp")));
        // Each column calls getInOutProtocolValues, so the inbound and outbound columns hold
        // separate map instances.
        addField(FieldFormat.create(CCM_IN_PROTOCOL, 'I', Lres.get().getString("ccmInProtocol")).setSelectionValues(Queries.getInOutProtocolValues()));
        addField(FieldFormat.create(CCM_IN_PORT_NUM, 'L', Lres.get().getString("ccmInPortNum")));
        addField(FieldFormat.create(CCM_OUT_PROTOCOL, 'I', Lres.get().getString("ccmOutProtocol")).setSelectionValues(Queries.getInOutProtocolValues()));
        addField(FieldFormat.create(CCM_OUT_PORT_NUM, 'L', Lres.get().getString("ccmOutPortNum")));
      }
    };
  }
  
  /**
   * Has the same nine columns, in the same order, as createCcmCtiDevicesTableFormat; a change to
   * one that is not made to the other makes the two tables differ.
   */
  public static TableFormat createCcmMediaDevicesTableFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create(CCM_ID, 'L', Lres.get().getString("ccmId")));
        addField(FieldFormat.create(CCM_NAME, 'S', Lres.get().getString("ccmName")));
        addField(FieldFormat.create(CCM_PRODUCT_NAME, 'S', Lres.get().getString("ccmProductName")));
        addField(FieldFormat.create(CCM_DESCRIPTION, 'S', Lres.get().getString("ccmDescription")));
        addField(FieldFormat.create(CCM_IP, 'S', Lres.get().getString("ccmIp")));
        // The status, unregistration reason and registration failure reason columns are integer
        // columns, each paired with its code-to-label map.
        addField(FieldFormat.create(CCM_STATUS, 'I', Lres.get().getString("ccmStatus")).setSelectionValues(Queries.getDeviceStatusValues()));
        addField(FieldFormat.create(CCM_TIME_LAST_REG, 'S', Lres.get().getString("ccmTimeLastReg")));
        addField(FieldFormat.create(CCM_UNREG_REASON, 'I', Lres.get().getString("ccmUnregReason")).setSelectionValues(Queries.getUnregReasonValues()));
        addField(FieldFormat.create(CCM_REG_FAIL_REASON, 'I', Lres.get().getString("ccmRegFailReason")).setSelectionValues(Queries.getRegFailReasonValues()));
      }
    };
  }

  /**
   * CTI device table, built column for column like the media device table, with its own set of
   * anonymous-class instances.
   */
  public static TableFormat createCcmCtiDevicesTableFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create(CCM_ID, 'L', Lres.get().getString("ccmId")));
        addField(FieldFormat.create(CCM_NAME, 'S', Lres.get().getString("ccmName")));
        addField(FieldFormat.create(CCM_PRODUCT_NAME, 'S', Lres.get().getString("ccmProductName")));
        addField(FieldFormat.create(CCM_DESCRIPTION, 'S', Lres.get().getString("ccmDescription")));
        addField(FieldFormat.create(CCM_IP, 'S', Lres.get().getString("ccmIp")));
        addField(FieldFormat.create(CCM_STATUS, 'I', Lres.get().getString("ccmStatus")).setSelectionValues(Queries.getDeviceStatusValues()));
        addField(FieldFormat.create(CCM_TIME_LAST_REG, 'S', Lres.get().getString("ccmTimeLastReg")));
        addField(FieldFormat.create(CCM_UNREG_REASON, 'I', Lres.get().getString("ccmUnregReason")).setSelectionValues(Queries.getUnregReasonValues()));
        addField(FieldFormat.create(CCM_REG_FAIL_REASON, 'I', Lres.get().getString("ccmRegFailReason")).setSelectionValues(Queries.getRegFailReasonValues()));
      }
    };
  }
  
  /**
   * Gateways add the D-channel status column and, unlike the media and CTI device tables, have no
   * description column and no reason columns.
   */
  public static TableFormat createCcmGatewaysTableFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create(CCM_ID, 'L', Lres.get().getString("ccmId")));
        addField(FieldFormat.create(CCM_NAME, 'S', Lres.get().getString("ccmName")));
        addField(FieldFormat.create(CCM_PRODUCT_NAME, 'S', Lres.get().getString("ccmProductName")));
        addField(FieldFormat.create(CCM_IP, 'S', Lres.get().getString("ccmIp")));
        addField(FieldFormat.create(CCM_STATUS, 'I', Lres.get().getString("ccmStatus")).setSelectionValues(Queries.getDeviceStatusValues()));
        addField(FieldFormat.create(CCM_DCHANNEL_STATUS, 'I', Lres.get().getString("ccmDchannelStatus")).setSelectionValues(Queries.getDchannelStatusValues()));
        addField(FieldFormat.create(CCM_TIME_LAST_REG, 'S', Lres.get().getString("ccmTimeLastReg")));
      }
    };
  }
  
  /**
   * The first column is keyed by CCM_PHONE_INDEX but labeled with the "ccmId" resource, so phone
   * rows are identified by that index, not by the CCM_ID key used in the other tables.
   */
  public static TableFormat createCcmPhonesTableFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create(CCM_PHONE_INDEX, 'L', Lres.get().getString("ccmId")));
        addField(FieldFormat.create(CCM_USER_NAME, 'S', Lres.get().getString("ccmUserName")));
        addField(FieldFormat.create(CCM_PRODUCT_NAME, 'S', Lres.get().getString("ccmProductName")));
        // The protocol column uses getProtocolValues, where codes 2 and 3 mean SCCP and SIP.
        addField(FieldFormat.create(CCM_PROTOCOL, 'I', Lres.get().getString("ccmProtocol")).setSelectionValues(Queries.getProtocolValues()));
        addField(FieldFormat.create(CCM_STATUS, 'I', Lres.get().getString("ccmStatus")).setSelectionValues(Queries.getDeviceStatusValues()));
        addField(FieldFormat.create(CCM_IP, 'S', Lres.get().getString("ccmIp")));
        addField(FieldFormat.create(CCM_MAC, 'S', Lres.get().getString("ccmMac")));
        addField(FieldFormat.create(CCM_TIME_LAST_REG, 'S', Lres.get().getString("ccmTimeLastReg")));
        addField(FieldFormat.create(CCM_UNREG_REASON, 'I', Lres.get().getString("ccmUnregReason")).setSelectionValues(Queries.getUnregReasonValues()));
        addField(FieldFormat.create(CCM_REG_FAIL_REASON, 'I', Lres.get().getString("ccmRegFailReason")).setSelectionValues(Queries.getRegFailReasonValues()));
      }
    };
  }

  /**
   * The status column uses the cluster map, with three codes, rather than the five-code device
   * map.
   */
  public static TableFormat createCcmClusterTableFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create(CCM_ID, 'L', Lres.get().getString("ccmId")));
        addField(FieldFormat.create(CCM_NAME, 'S', Lres.get().getString("ccmName")));
        addField(FieldFormat.create(CCM_DESCRIPTION, 'S', Lres.get().getString("ccmDescription")));
        addField(FieldFormat.create(CCM_VERSION, 'S', Lres.get().getString("ccmVersion")));
        addField(FieldFormat.create(CCM_IP, 'S', Lres.get().getString("ccmIp")));
        addField(FieldFormat.create(CCM_STATUS, 'I', Lres.get().getString("ccmStatus")).setSelectionValues(Queries.getClusterStatusValues()));
      }
    };
  }

  /**
   * The IpSlaQueryTableFormat constructor receives the username and runs first; the "test" column
   * from this initializer is added after any columns that constructor sets up. The "reference"
   * editor is set on that column.
   */
  public static TableFormat createIncomingTestsFormat(final String username)
  {
    return new IpSlaQueryTableFormat(username)
    {
      {
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).setEditor("reference"));
      }
    };
  }

  /**
   * Returns a layout identical to the incoming one, built as a new instance on each call.
   */
  public static TableFormat createOutgoingTestsFormat(final String username)
  {
    return createIncomingTestsFormat(username);
  }
  
  /**
   * Labels come from two bundles. The imported Lres is the VoIP one and supplies only the latency
   * label; the IP SLA Lres is written with its full package name because the simple name Lres
   * already refers to the VoIP class in this file.
   */
  public static TableFormat createOverviewFormat()
  {
    return new TableFormat()
    {
      {
        // The device column uses the "context" editor, while the IP SLA test formats use
        // "reference" for their "test" column.
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("context"));
        addField(FieldFormat.create("mos", 'L', com.renretec.linkserver.plugin.context.ipsla.Lres.get().getString("jitterMos")));
        addField(FieldFormat.create("avg_jitter", 'L', com.renretec.linkserver.plugin.context.ipsla.Lres.get().getString("jitterAvgSdDs")));
        addField(FieldFormat.create("latency", 'L', Lres.get().getString("jitterLatencies")));
        addField(FieldFormat.create("packet_loss", 'F', com.renretec.linkserver.plugin.context.ipsla.Lres.get().getString("jitterLossPercent")));
      }
    };
  }

  /**
   * Reuses the overview layout, so both tables have the same columns, keys and labels.
   */
  public static TableFormat createAverageParametersFormat()
  {
    return createOverviewFormat();
  }

  /**
   * Each "top calls" format is the IP SLA base plus the "test" column and one metric column. Its
   * key and label match the corresponding overview column, for example "mos" with "jitterMos".
   */
  public static TableFormat createTopCallsByMosFormat(final String username)
  {
    return new IpSlaQueryTableFormat(username)
    {
      {
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).setEditor("reference"));
        addField(FieldFormat.create("mos", 'L', com.renretec.linkserver.plugin.context.ipsla.Lres.get().getString("jitterMos")));
      }
    };
  }

  /**
   * The metric column uses the key "avg_jitter" and the label "jitterAvgSdDs", as in the overview
   * format.
   */
  public static TableFormat createTopCallsByJitterFormat(final String username)
  {
    return new IpSlaQueryTableFormat(username)
    {
      {
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).setEditor("reference"));
        addField(FieldFormat.create("avg_jitter", 'L', com.renretec.linkserver.plugin.context.ipsla.Lres.get().getString("jitterAvgSdDs")));
      }
    };
  }

  /**
   * Latency takes its label from the VoIP Lres, as in the overview format, while the other metric
   * columns in these formats use the IP SLA bundle.
   */
  public static TableFormat createTopCallsByLatencyFormat(final String username)
  {
    return new IpSlaQueryTableFormat(username)
    {
      {
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).setEditor("reference"));
        addField(FieldFormat.create("latency", 'L', Lres.get().getString("jitterLatencies")));
      }
    };
  }

  /**
   * Packet loss is the only metric column created with the 'F' type code; MOS, jitter and latency
   * use 'L'.
   */
  public static TableFormat createTopCallsByPacketLossFormat(final String username)
  {
    return new IpSlaQueryTableFormat(username)
    {
      {
        addField(FieldFormat.create("test", 'S', Cres.get().getString("test")).setEditor("reference"));
        addField(FieldFormat.create("packet_loss", 'F', com.renretec.linkserver.plugin.context.ipsla.Lres.get().getString("jitterLossPercent")));
      }
    };
  }

  /**
   * The state column takes its code-to-label map from VoipHelper.getPhonesStatsValues, not from
   * the maps in this class; each row pairs a state with its count and its percentage.
   */
  public static TableFormat createCallManagerStatsFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create(Queries.CALL_MANAGER_STATE, 'I', Lres.get().getString("state")).setSelectionValues(VoipHelper.getPhonesStatsValues()));
        addField(FieldFormat.create(Queries.CALL_MANAGER_STATE_COUNT, 'I', Lres.get().getString("stateCount")));
        addField(FieldFormat.create(Queries.CALL_MANAGER_STATE_PERCENT, 'I', Lres.get().getString("statePercent")));
      }
    };
  }

  /**
   * Keys here are plain string literals rather than constants in this class, so any code that
   * fills this table must use the same spellings.
   */
  public static TableFormat createCallManagersFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("context"));
        addField(FieldFormat.create("unregistered", 'I', Lres.get().getString("phonesUnregistered")));
        addField(FieldFormat.create("deceased", 'I', Lres.get().getString("phonesDeceased")));
      }
    };
  }

  /**
   * Its "state" column shares the VoipHelper phone statistics map with
   * createCallManagerStatsFormat, so a state code shows the same label in both tables.
   */
  public static TableFormat createCallManagerConnectedPhonesFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("name", 'S', Lres.get().getString("phoneName")));
        addField(FieldFormat.create("ip", 'S', Lres.get().getString("phoneIpAddress")));
        addField(FieldFormat.create("mac", 'S', Lres.get().getString("phoneMacAddress")));
        addField(FieldFormat.create("reg_time", 'S', Lres.get().getString("phoneRegisteredTime")));
        addField(FieldFormat.create("state", 'I', Lres.get().getString("phoneState")).setSelectionValues(VoipHelper.getPhonesStatsValues()));
      }
    };
  }
}
