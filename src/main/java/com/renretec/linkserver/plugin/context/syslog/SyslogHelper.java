/*
 * Holds the numeric syslog severity (0 to 7) and facility (0 to 23) codes, and maps them, plus a
 * default port, to localized labels. SyslogContextPlugin uses these maps as selection values for
 * its config and event fields and keys its default severity-to-level table on the severity
 * constants.
 */
package com.renretec.linkserver.plugin.context.syslog;

import java.util.HashMap;
import java.util.Map;

public class SyslogHelper {
    
    //Severity values from syslog protocol
    public static final int SYSLOG_SEVERITY_DEBUG = 7;
    public static final int SYSLOG_SEVERITY_INFORMATIONAL = 6;
    public static final int SYSLOG_SEVERITY_NOTICE = 5;
    public static final int SYSLOG_SEVERITY_WARNING = 4;
    public static final int SYSLOG_SEVERITY_ERROR = 3;
    public static final int SYSLOG_SEVERITY_CRITICAL = 2;
    public static final int SYSLOG_SEVERITY_ALERT = 1;
    /**
     * Emergency is 0 and debug 7, so a smaller number means a more severe message; a syslog
     * priority value combines one of these with a facility as facility × 8 + severity, e.g. local0
     * warning is 16 × 8 + 4 = 132.
     */
    public static final int SYSLOG_SEVERITY_EMERGENCY = 0;
    
    //Facility values from syslog protocol
    public static final int SYSLOG_FACILITY_KERNEL = 0;
    /**
     * The plugin recovers these codes from a received event by shifting its facility value right
     * by 3.
     */
    public static final int SYSLOG_FACILITY_USER = 1;
    public static final int SYSLOG_FACILITY_MAIL = 2;
    public static final int SYSLOG_FACILITY_DAEMONS = 3;
    public static final int SYSLOG_FACILITY_SECURITY = 4;
    public static final int SYSLOG_FACILITY_SYSLOGD = 5;
    public static final int SYSLOG_FACILITY_PRINTER = 6;
    public static final int SYSLOG_FACILITY_NETWORK = 7;
    public static final int SYSLOG_FACILITY_UUCP = 8;
    public static final int SYSLOG_FACILITY_CLOCK = 9;
    public static final int SYSLOG_FACILITY_SECURITY_2 = 10;
    public static final int SYSLOG_FACILITY_FTP = 11;
    public static final int SYSLOG_FACILITY_NTP = 12;
    public static final int SYSLOG_FACILITY_AUDIT = 13;
    public static final int SYSLOG_FACILITY_ALERT = 14;
    public static final int SYSLOG_FACILITY_CLOCK_2 = 15;
    /**
     * Codes 16 to 23 are the eight local facilities, local0 to local7.
     */
    public static final int SYSLOG_FACILITY_LOCAL_0 = 16;
    public static final int SYSLOG_FACILITY_LOCAL_1 = 17;
    public static final int SYSLOG_FACILITY_LOCAL_2 = 18;
    public static final int SYSLOG_FACILITY_LOCAL_3 = 19;
    public static final int SYSLOG_FACILITY_LOCAL_4 = 20;
    public static final int SYSLOG_FACILITY_LOCAL_5 = 21;
    public static final int SYSLOG_FACILITY_LOCAL_6 = 22;
    public static final int SYSLOG_FACILITY_LOCAL_7 = 23;
    
    /**
     * Only 514 is listed; the plugin's port field is extendable, so other ports can still be set.
     */
    public static final Map<Integer, String> PORT_SELECTION_VALUES = new HashMap<Integer, String>();
    
    static{
        PORT_SELECTION_VALUES.put(514, Lres.get().getString("udpDefaultPort"));
    }
    
    /**
     * Holds all eight severities; the plugin builds one default converter row per key, so a new
     * key here also needs a DEFAULT_CONVERTION entry, or that row's level is set to null.
     */
    public static final Map<Integer, String> SEVERITY_SELECTION_VALUES = new HashMap<Integer, String>();
    
    static{
        SEVERITY_SELECTION_VALUES.put(SYSLOG_SEVERITY_EMERGENCY, Lres.get().getString("em_emergency"));
        SEVERITY_SELECTION_VALUES.put(SYSLOG_SEVERITY_ALERT, Lres.get().getString("em_alert"));
        SEVERITY_SELECTION_VALUES.put(SYSLOG_SEVERITY_CRITICAL, Lres.get().getString("em_critical"));
        SEVERITY_SELECTION_VALUES.put(SYSLOG_SEVERITY_ERROR, Lres.get().getString("em_error"));
        SEVERITY_SELECTION_VALUES.put(SYSLOG_SEVERITY_WARNING, Lres.get().getString("em_warning"));
        SEVERITY_SELECTION_VALUES.put(SYSLOG_SEVERITY_NOTICE, Lres.get().getString("em_notice"));
        SEVERITY_SELECTION_VALUES.put(SYSLOG_SEVERITY_INFORMATIONAL, Lres.get().getString("em_informational"));
        SEVERITY_SELECTION_VALUES.put(SYSLOG_SEVERITY_DEBUG, Lres.get().getString("em_debug"));
    }
    
    /**
     * Package-private, unlike the other two maps, so only classes in this package, such as the
     * plugin's event format, can read it.
     */
    static final Map<Integer, String> FACILITY_SELECTION_VALUES = new HashMap<Integer, String>();
    
    static{
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_KERNEL, Lres.get().getString("kernel"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_USER, Lres.get().getString("user"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_MAIL, Lres.get().getString("mail"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_DAEMONS, Lres.get().getString("daemons"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_SECURITY, Lres.get().getString("security"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_SYSLOGD, Lres.get().getString("syslogd"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_PRINTER, Lres.get().getString("printer"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_NETWORK, Lres.get().getString("network"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_UUCP, Lres.get().getString("uucp"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_CLOCK, Lres.get().getString("clock"));
        // Facilities 4 and 10 share the "security" label, so the list shows two entries with the
        // same text.
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_SECURITY_2, Lres.get().getString("security"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_FTP, Lres.get().getString("ftp"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_NTP, Lres.get().getString("ntp"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_AUDIT, Lres.get().getString("audit"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_ALERT, Lres.get().getString("alert"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_CLOCK_2, Lres.get().getString("clock2"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_LOCAL_0, Lres.get().getString("local0"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_LOCAL_1, Lres.get().getString("local1"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_LOCAL_2, Lres.get().getString("local2"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_LOCAL_3, Lres.get().getString("local3"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_LOCAL_4, Lres.get().getString("local4"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_LOCAL_5, Lres.get().getString("local5"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_LOCAL_6, Lres.get().getString("local6"));
        FACILITY_SELECTION_VALUES.put(SYSLOG_FACILITY_LOCAL_7, Lres.get().getString("local7"));
        
    }
}
