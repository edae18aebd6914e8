/*
 * Shared constants for the SNMP device plugin: protocol version codes with their localized labels,
 * symbolic MIB object and table names grouped by MIB family, and a few numeric dotted OIDs.
 * Everything is static and final, and the only work done at class initialization is building the
 * version-label map.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents snmp constants.
 */
public class SnmpConstants
{
    // === VERSION NUMBERS ===========================================

    public static final int VERSION1 = 0;
    /**
     * Version codes are not consecutive (there is no 2), so they cannot serve as array indexes or
     * loop bounds; the test base class writes VERSION2C straight into the snmpVersion connection
     * property.
     */
    public static final int VERSION2C = 1;
    public static final int VERSION3 = 3;

    /**
     * The double-brace initializer creates an anonymous HashMap subclass and fills it once at
     * class initialization, so labels are read through Lres.get() only then and later resource
     * changes are not picked up.
     */
    public static final Map<Integer, String> SNMP_VERSIONS = new HashMap<Integer, String>()
    {
        {
            put(SnmpConstants.VERSION1, Lres.get().getString("snmpVersion1"));
            put(SnmpConstants.VERSION2C, Lres.get().getString("snmpVersion2c"));
            put(SnmpConstants.VERSION3, Lres.get().getString("snmpVersion3"));
        }
    };

    /**
     * These are symbolic MIB object names, not numeric OIDs; compare OID_SYS_DESCR at the end,
     * which holds a numeric dotted OID.
     */
    public static final String SYS_CONTACT = "sysContact";
    public static final String SYS_DESCR = "sysDescr";
    public static final String SYS_NAME = "sysName";
    public static final String SYS_LOCATION = "sysLocation";
    public static final String SYS_UP_TIME = "sysUpTime";

    // === Network ===========================================

    public static final String TCP_CONN_TABLE = "tcpConnTable";

    // === Host resources ===========================================

    public static final String HR_DEVICE_TABLE = "hrDeviceTable";
    /**
     * Names ending in Table refer to whole tables, while the constants further down name
     * individual columns inside them.
     */
    public static final String HR_PRINTER_TABLE = "hrPrinterTable";
    public static final String HR_PROCESSOR_TABLE = "hrProcessorTable";
    public static final String HR_STORAGE_TABLE = "hrStorageTable";
    public static final String HR_SW_RUN_TABLE = "hrSWRunTable";
    public static final String HR_SW_RUN_PERF_TABLE = "hrSWRunPerfTable";

    public static final String HR_MEMORY_SIZE = "hrMemorySize";
    /**
     * Every constant here carries the HR_SW_RUN_PERF_TABLE prefix, but the first six values are
     * hrSWRun column names and only the CPU and memory values start with hrSWRunPerf, so go by the
     * value, not the constant name.
     */
    public static final String HR_SW_RUN_PERF_TABLE_INDEX = "hrSWRunIndex";
    public static final String HR_SW_RUN_PERF_TABLE_NAME = "hrSWRunName";
    public static final String HR_SW_RUN_PERF_TABLE_PATH = "hrSWRunPath";
    public static final String HR_SW_RUN_PERF_TABLE_PARAMETERS = "hrSWRunParameters";
    public static final String HR_SW_RUN_PERF_TABLE_TYPE = "hrSWRunType";
    public static final String HR_SW_RUN_PERF_TABLE_STATUS = "hrSWRunStatus";
    public static final String HR_SW_RUN_PERF_TABLE_CPU = "hrSWRunPerfCPU";
    public static final String HR_SW_RUN_PERF_TABLE_MEM = "hrSWRunPerfMem";
    /**
     * Despite its position, this value belongs to the hrStorage family listed next.
     */
    public static final String HR_STORAGE_USED = "hrStorageUsed";

    public static final String HR_STORAGE_INDEX = "hrStorageIndex";
    public static final String HR_STORAGE_DESCR = "hrStorageDescr";
    public static final String HR_STORAGE_SIZE = "hrStorageSize";

    public static final String HR_PROCESSOR_TABLE_PROCESSOR_LOAD = "hrProcessorLoad";

    // === Interfaces ===========================================

    public static final String IF_TABLE = "ifTable";

    public static final String IF_TABLE_IF_INDEX = "ifIndex";
    public static final String IF_TABLE_IF_DESCR = "ifDescr";
    public static final String IF_TABLE_IF_ADMIN_STATUS = "ifAdminStatus";
    public static final String IF_TABLE_IF_OPER_STATUS = "ifOperStatus";
    public static final String IF_TABLE_IF_SPEED = "ifSpeed";

    /**
     * Each IN counter (octets, discards, errors) has a matching OUT counter.
     */
    public static final String IF_TABLE_IF_IN_OCTETS = "ifInOctets";
    public static final String IF_TABLE_IF_OUT_OCTETS = "ifOutOctets";
    public static final String IF_TABLE_IF_IN_DISCARDS = "ifInDiscards";
    public static final String IF_TABLE_IF_OUT_DISCARDS = "ifOutDiscards";
    public static final String IF_TABLE_IF_IN_ERRORS = "ifInErrors";
    public static final String IF_TABLE_IF_OUT_ERRORS = "ifOutErrors";

    // === Printers ===========================================

    public static final String PRT_GENERAL_TABLE = "prtGeneralTable";
    public static final String PRT_MARKER_SUPPLIES_TABLE = "prtMarkerSuppliesTable";

    /**
     * The value is authAddr; the _NAME suffix exists only in the constant name.
     */
    public static final String AUTH_ADDR_NAME = "authAddr";

    // === Apache ===========================================

    public static final String APACHE_SERVER_PIDFILE = "serverPidfile";
    /**
     * Unlike the constant names, these values carry no Apache prefix.
     */
    public static final String APACHE_BUSY_WORKERS = "busyWorkers";
    public static final String APACHE_SERVER_REQUESTS_PER_SEC = "serverRequestsPerSec";
    public static final String APACHE_SERVER_KB_PER_SEC = "serverKBytesPerSec";

    // === Vmware ===========================================

    public static final String VM_TABLE = "vmTable";
    /**
     * The values share no common prefix: two begin with vmw, and the CPU and memory tables are
     * plain cpuTable and memTable.
     */
    public static final String VM_HBA_TABLE = "vmwHBATable";
    public static final String VM_NET_TABLE = "vmwNetTable";
    public static final String VM_CPU_TABLE = "cpuTable";
    public static final String VM_MEM_TABLE = "memTable";

    /**
     * Unlike the names above, the two trap IDs are numeric OIDs that already end in the .0
     * instance suffix, so they address single instances rather than object prefixes.
     */
    public static final String TRAP_OID_ID = "1.3.6.1.6.3.1.1.4.1.0";
    public static final String TRAP_SYS_UP_TIME_ID = "1.3.6.1.2.1.1.3.0";

    /**
     * Although it appears before the CISCO marker, this name belongs with the cDot11 names in the
     * group below.
     */
    public static final String C_DOT11_ACTIVE_DEVICES_TABLE = "cDot11ActiveDevicesTable";

    // CISCO

    public static final String C_DOT11_CLIENT_CONFIG_INFO_TABLE = "cDot11ClientConfigInfoTable";
    public static final String C_DOT11_CLIENT_STATISTIC_TABLE = "cDot11ClientStatisticTable";
    public static final String CD11_IF_AUX_SSID_TABLE = "cd11IfAuxSsidTable";
    public static final String CISCO_ENV_MON_FAN_STATE = "ciscoEnvMonFanState";
    public static final String CISCO_ENV_MON_SUPPLY_STATE = "ciscoEnvMonSupplyState";
    public static final String CISCO_ENV_MON_TEMPERATURE_STATUS_VALUE = "ciscoEnvMonTemperatureStatusValue";
    /**
     * The temperature has a separate Fahrenheit name alongside the plain one.
     */
    public static final String CISCO_ENV_MON_TEMPERATURE_STATUS_VALUE_FAHRENHEIT = "ciscoEnvMonTemperatureStatusValueFahrenheit";

    // APC
    public static final String UPS_ADV_BATTERY_CAPACITY = "upsAdvBatteryCapacity";
    /**
     * By their prefixes, capacity, voltage and load are upsAdv values, while battery status is a
     * upsBasic value.
     */
    public static final String UPS_ADV_INPUT_LINE_VOLTAGE = "upsAdvInputLineVoltage";
    public static final String UPS_ADV_OUTPUT_LOAD = "upsAdvOutputLoad";
    public static final String UPS_BASIC_BATTERY_STATUS = "upsBasicBatteryStatus";

    /**
     * These numeric OIDs lack the .0 suffix, so they name objects rather than instances: the proxy
     * tests expect a plain get on this sysDescr OID to fail with IncorrectResponseException and a
     * get-next to return 1.3.6.1.2.1.1.1.0.
     */
    public static final String OID_SYS_DESCR = "1.3.6.1.2.1.1.1";
    public static final String OID_SYS_OBJ_ID = "1.3.6.1.2.1.1.2";
}
