/*
 * IP SLA plugin toolkit. It defines the integer codes for test types, protocols, statuses and
 * reactions, and builds ordered code-to-text maps for selection lists. It also registers with
 * RepositoryManager the resource builders that create groups, alerts, queries, dashboards and
 * widgets, and it defines server statistics channels and device synchronization options. Raw
 * response codes are folded into six generalized statuses, and the group status entries, status
 * alerts and the color and comment lookups all key on those. The auto-copy flag stays false until
 * createGlobalConfigContext reads the config variable. copyRunningConfToStartupIfNecessary checks
 * that flag before it writes a copy row into a device's ccCopyTable and polls until the copy
 * finishes.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupStatus;
import com.renretec.linkserver.group.GroupStatusEntry;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.AlertsContext;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.DashboardSummary;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.DashboardTest;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.DashboardTop10;
import com.renretec.linkserver.plugin.context.ipsla.queries.Queries;
import com.renretec.linkserver.plugin.context.ipsla.widgets.WidgetCurrentRttBuilder;
import com.renretec.linkserver.plugin.context.ipsla.widgets.WidgetHttpDetailsRttBuilder;
import com.renretec.linkserver.plugin.context.ipsla.widgets.WidgetIcmpJitterLatenciesBuilder;
import com.renretec.linkserver.plugin.context.ipsla.widgets.WidgetIcmpJitterPacketLossAndJitterBuilder;
import com.renretec.linkserver.plugin.context.ipsla.widgets.WidgetJitterLatenciesBuilder;
import com.renretec.linkserver.plugin.context.ipsla.widgets.WidgetJitterPacketLossAndJitterBuilder;
import com.renretec.linkserver.plugin.context.ipsla.widgets.WidgetJitterVoiceScoresBuilder;
import com.renretec.linkserver.plugin.context.ipsla.widgets.WidgetMinMaxAvgStatisticChartBuilder;
import com.renretec.linkserver.plugin.context.ipsla.widgets.WidgetTestAvailabilityChartBuilder;
import com.renretec.linkserver.plugin.context.ipsla.widgets.WidgetTestOverviewChartBuilder;
import com.renretec.linkserver.plugin.context.queries.QueriesContext;
import com.renretec.linkserver.plugin.context.queries.Query;
import com.renretec.linkserver.plugin.context.queries.QueryContext;
import com.renretec.linkserver.plugin.context.queries.QueryManager;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.collections.map.LinkedMap;
import org.rrd4j.DsType;

/**
 * All members are static and the class is used without instances. Each value map method builds a
 * new LinkedMap on every call, so a caller that changes a returned map affects only its own copy.
 */
public class IpSlaHelper {
    //общая конфигурация модуля
    //Настройки автоматического выполнения команды сохранения конфигурации в памнть на устройствах
    private static final String VARIABLE_CONFIG = "config";
    /**
     * Name of the only field in FORMAT_CONFIG. createGlobalConfigContext reads this field from the
     * config variable to set globalAutoCopyRunningConfToStartup.
     */
    private static final String FIELD_AUTO_COPY_RUNNING_CONF_TO_STARTUP = "autoCopyRunningConfToStartup";
    /**
     * Format of the plugin's config variable. It is filled in the static block below during class
     * initialization, before any method of this class can read it.
     */
    public static final TableFormat FORMAT_CONFIG;

    /**
     * Cached copy of the auto-copy setting. It is private and assigned only in the static block
     * and in createGlobalConfigContext. It therefore holds the value read at that call, and later
     * edits to the config variable do not reach it.
     */
    private static boolean globalAutoCopyRunningConfToStartup;

    static {
        // Table format holding only the auto-copy switch. The switch defaults to false, which
        // matches the flag's starting value.
        FORMAT_CONFIG = new TableFormat(1, 1);
        FORMAT_CONFIG.addField(FieldFormat.create(FIELD_AUTO_COPY_RUNNING_CONF_TO_STARTUP,
                'B', Lres.get().getString("confAutoCopyRunningConfToStartup"), false).setDefault(false));

        // Keeps the flag equal to the field default until createGlobalConfigContext reads the
        // stored value.
        globalAutoCopyRunningConfToStartup = false;
    }

    /**
     * Category text passed to the group, alert and query builders registered in this class.
     * IP_SLA_DESCRIPTION serves as their description and as the default query category.
     */
    public static final String IP_SLA_CATEGORY = Cres.get().getString("rcNM");
    public static final String IP_SLA_DESCRIPTION = Lres.get().getString("ipsla");

    //type of ip sla test
    public static final int TYPE_ECHO = 1;
    /**
     * Test type codes run from 1 to 18 and are the keys of the two type maps below. Each dynamic
     * group's validity expression compares these numbers, as text, against the test's
     * rttMonCtrlAdminRttType parameter.
     */
    public static final int TYPE_PATH_ECHO = 2;
    public static final int TYPE_FILE_IO = 3;
    public static final int TYPE_SCRIPT = 4;
    public static final int TYPE_UDP_ECHO = 5;
    public static final int TYPE_TCP_CONNECT = 6;
    public static final int TYPE_HTTP = 7;
    public static final int TYPE_DNS = 8;
    public static final int TYPE_JITTER = 9;
    public static final int TYPE_DLSW = 10;
    public static final int TYPE_DHCP = 11;
    public static final int TYPE_FTP = 12;
    public static final int TYPE_VOIP = 13;
    public static final int TYPE_RTP = 14;
    public static final int TYPE_LSP_GROUP = 15;
    public static final int TYPE_ICMP_JITTER = 16;
    public static final int TYPE_LSP_PING = 17;
    public static final int TYPE_LSP_TRACE = 18;

    //protocols
    public static final int PROT_NOT_APPLICABLE = 1;
    /**
     * Protocol codes 1 to 34. getRttMonEchoAdminProtocolValues lists every one of them in this
     * order.
     */
    public static final int PROT_IP_ICMP_ECHO = 2;
    public static final int PROT_IP_UDP_ECHO_APPL = 3;
    public static final int PROT_SNA_RU_ECHO = 4;
    public static final int PROT_SNA_LU0_ECHO_APPL = 5;
    public static final int PROT_SNA_LU2_ECHO_APPL = 6;
    public static final int PROT_SNA_LU62_ECHO = 7;
    public static final int PROT_SNA_LU62_ECHO_APPL = 8;
    public static final int PROT_APPLE_TALK_ECHO = 9;
    public static final int PROT_APPLE_TALK_ECHO_APPL = 10;
    public static final int PROT_DEC_NET_ECHO = 11;
    public static final int PROT_DEC_NET_ECHO_APPL = 12;
    public static final int PROT_IPX_ECHO = 13;
    public static final int PROT_IPX_ECHO_APPL = 14;
    public static final int PROT_ISO_CLNS_ECHO = 15;
    public static final int PROT_ISO_CLNS_ECHO_APPL = 16;
    public static final int PROT_VINES_ECHO = 17;
    public static final int PROT_VINES_ECHO_APPL = 18;
    public static final int PROT_XNS_ECHO = 19;
    public static final int PROT_XNS_ECHO_APPL = 20;
    public static final int PROT_APOLLO_ECHO = 21;
    public static final int PROT_APOLLO_ECHO_APPL = 22;
    public static final int PROT_NETBIOS_ECHO_APPL = 23;
    public static final int PROT_IP_TCP_CONN = 24;
    public static final int PROT_HTTP_APPL = 25;
    public static final int PROT_DNS_APPL = 26;
    public static final int PROT_JITTER_APPL = 27;
    public static final int PROT_DLSW_APPL = 28;
    public static final int PROT_DHCP_APPL = 29;
    public static final int PROT_FTP_APPL = 30;
    public static final int PROT_MPLS_LSP_PING_APPL = 31;
    public static final int PROT_VOIP_APPL = 32;
    public static final int PROT_RTP_APPL = 33;
    public static final int PROT_ICMP_JITTER_APPL = 34;

    //admin status
    public static final int STAT_ACTIVE = 1;
    /**
     * Admin status codes 1 to 6, listed in ascending order by getRttMonCtrlAdminStatusValues.
     */
    public static final int STAT_NOT_IN_SERVICE = 2;
    public static final int STAT_NOT_READY = 3;
    public static final int STAT_CREATE_AND_GO = 4;
    public static final int STAT_CREATE_AND_WAIT = 5;
    public static final int STAT_DESTROY = 6;

    /**
     * LinkedMap keeps insertion order, so a list built from this map shows the types in the order
     * they are put here. Only 13 of the 18 type codes appear: file IO, script, LSP group, LSP ping
     * and LSP trace are left out. createDeviceTypeDynamicGroups iterates this map, so those five
     * types also get no dynamic group there.
     */
    public static Map getRttMonCtrlAdminRttTypeValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(TYPE_ECHO, Lres.get().getString("typeEcho"));
        map.put(TYPE_PATH_ECHO, Lres.get().getString("typePathEcho"));
        map.put(TYPE_UDP_ECHO, Lres.get().getString("typeUdpEcho"));
        map.put(TYPE_TCP_CONNECT, Lres.get().getString("typeTcpConnect"));
        map.put(TYPE_HTTP, Lres.get().getString("typeHttp"));
        map.put(TYPE_DNS, Lres.get().getString("typeDns"));
        map.put(TYPE_JITTER, Lres.get().getString("typeJitter"));
        map.put(TYPE_DLSW, Lres.get().getString("typeDlsw"));
        map.put(TYPE_DHCP, Lres.get().getString("typeDhcp"));
        map.put(TYPE_FTP, Lres.get().getString("typeFtp"));
        map.put(TYPE_VOIP, Lres.get().getString("typeVoip"));
        map.put(TYPE_RTP, Lres.get().getString("typeRtp"));
        map.put(TYPE_ICMP_JITTER, Lres.get().getString("typeIcmpJitter"));
        return map;
    }

    /**
     * Maps all 18 type codes to group resource names. createDeviceTypeDynamicGroups looks names up
     * only for keys that are also in getRttMonCtrlAdminRttTypeValues, so that method never turns
     * entries such as lspPingGroup or scriptGroup into groups.
     */
    public static Map getRttMonCtrlAdminRttTypeGroupValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(TYPE_ECHO, "echoGroup");
        map.put(TYPE_PATH_ECHO, "pathEchoGroup");
        map.put(TYPE_FILE_IO, "fileIOGroup");
        map.put(TYPE_SCRIPT, "scriptGroup");
        map.put(TYPE_UDP_ECHO, "udpEchoGroup");
        map.put(TYPE_TCP_CONNECT, "tcpConnectGroup");
        map.put(TYPE_HTTP, "httpGroup");
        map.put(TYPE_DNS, "dnsGroup");
        map.put(TYPE_JITTER, "jitterGroup");
        map.put(TYPE_DLSW, "dlswGroup");
        map.put(TYPE_DHCP, "dhcpGroup");
        map.put(TYPE_FTP, "ftpGroup");
        map.put(TYPE_VOIP, "voipGroup");
        map.put(TYPE_RTP, "rtpGroup");
        map.put(TYPE_LSP_GROUP, "lspGroup");
        map.put(TYPE_ICMP_JITTER, "icmpJitterGroup");
        map.put(TYPE_LSP_PING, "lspPingGroup");
        map.put(TYPE_LSP_TRACE, "lspTraceGroup");
        return map;
    }

    /**
     * Lists every protocol code with its text, starting with not applicable at 1. The raw Map
     * return type lets callers assign the result to a typed map without a cast.
     */
    public static Map getRttMonEchoAdminProtocolValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(PROT_NOT_APPLICABLE, Lres.get().getString("notApplicable"));
        map.put(PROT_IP_ICMP_ECHO, Lres.get().getString("protIpIcmpEcho"));
        map.put(PROT_IP_UDP_ECHO_APPL, Lres.get().getString("protIpUdpEchoAppl"));
        map.put(PROT_SNA_RU_ECHO, Lres.get().getString("protSnaRUEcho"));
        map.put(PROT_SNA_LU0_ECHO_APPL, Lres.get().getString("protSnaLU0EchoAppl"));
        map.put(PROT_SNA_LU2_ECHO_APPL, Lres.get().getString("protSnaLU2EchoAppl"));
        map.put(PROT_SNA_LU62_ECHO, Lres.get().getString("protSnaLU62Echo"));
        map.put(PROT_SNA_LU62_ECHO_APPL, Lres.get().getString("protSnaLU62EchoAppl"));
        map.put(PROT_APPLE_TALK_ECHO, Lres.get().getString("protAppleTalkEcho"));
        map.put(PROT_APPLE_TALK_ECHO_APPL, Lres.get().getString("protAppleTalkEchoAppl"));
        map.put(PROT_DEC_NET_ECHO, Lres.get().getString("protDecNetEcho"));
        map.put(PROT_DEC_NET_ECHO_APPL, Lres.get().getString("protDecNetEchoAppl"));
        map.put(PROT_IPX_ECHO, Lres.get().getString("protIpxEcho"));
        map.put(PROT_IPX_ECHO_APPL, Lres.get().getString("protIpxEchoAppl"));
        map.put(PROT_ISO_CLNS_ECHO, Lres.get().getString("protIsoClnsEcho"));
        map.put(PROT_ISO_CLNS_ECHO_APPL, Lres.get().getString("protIsoClnsEchoAppl"));
        map.put(PROT_VINES_ECHO, Lres.get().getString("protVinesEcho"));
        map.put(PROT_VINES_ECHO_APPL, Lres.get().getString("protVinesEchoAppl"));
        map.put(PROT_XNS_ECHO, Lres.get().getString("protXnsEcho"));
        map.put(PROT_XNS_ECHO_APPL, Lres.get().getString("protXnsEchoAppl"));
        map.put(PROT_APOLLO_ECHO, Lres.get().getString("protApolloEcho"));
        map.put(PROT_APOLLO_ECHO_APPL, Lres.get().getString("protApolloEchoAppl"));
        map.put(PROT_NETBIOS_ECHO_APPL, Lres.get().getString("protNetbiosEchoAppl"));
        map.put(PROT_IP_TCP_CONN, Lres.get().getString("protIpTcpConn"));
        map.put(PROT_HTTP_APPL, Lres.get().getString("protHttpAppl"));
        map.put(PROT_DNS_APPL, Lres.get().getString("protDnsAppl"));
        map.put(PROT_JITTER_APPL, Lres.get().getString("protJitterAppl"));
        map.put(PROT_DLSW_APPL, Lres.get().getString("protDlswAppl"));
        map.put(PROT_DHCP_APPL, Lres.get().getString("protDhcpAppl"));
        map.put(PROT_FTP_APPL, Lres.get().getString("protFtpAppl"));
        map.put(PROT_MPLS_LSP_PING_APPL, Lres.get().getString("protMplsLspPingAppl"));
        map.put(PROT_VOIP_APPL, Lres.get().getString("protVoipAppl"));
        map.put(PROT_RTP_APPL, Lres.get().getString("protRtpAppl"));
        map.put(PROT_ICMP_JITTER_APPL, Lres.get().getString("protIcmpJitterAppl"));
        return map;
    }

    /**
     * Status texts for codes 1 to 6, in ascending order.
     */
    public static Map getRttMonCtrlAdminStatusValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(STAT_ACTIVE, Lres.get().getString("statActive"));
        map.put(STAT_NOT_IN_SERVICE, Lres.get().getString("statNotInService"));
        map.put(STAT_NOT_READY, Lres.get().getString("statNotReady"));
        map.put(STAT_CREATE_AND_GO, Lres.get().getString("statCreateAndGo"));
        map.put(STAT_CREATE_AND_WAIT, Lres.get().getString("statCreateAndWait"));
        map.put(STAT_DESTROY, Lres.get().getString("statDestroy"));
        return map;
    }

    //Values of rttMonEchoAdminOperation
    public static final int OPER_NOT_APPLICABLE = 0;
    public static final int OPER_HTTP_GET = 1;  //HTTP GET операция должна быть использована
    public static final int OPER_HTTP_RAW = 2;   // HTTP RAW операция должна быть использована в порбе
    public static final int OPER_FTP_GET = 3;    // FTP GET операция должна быть использована в порбе
    /**
     * Codes 4 to 7 continue the same sequence, which starts at 0 for not applicable.
     * getRttMonEchoAdminOperationValues lists all eight codes.
     */
    public static final int OPER_FTP_PASSIVE = 4;
    public static final int OPER_FTP_ACTIVE = 5;
    public static final int OPER_VOIP_DT_ALERT_RINGING = 6;
    public static final int OPER_VOIP_DT_CONNECT_OK = 7;

    /**
     * Unlike most maps here, the first key is 0 (OPER_NOT_APPLICABLE), because the operation codes
     * start at zero.
     */
    public static Map getRttMonEchoAdminOperationValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(OPER_NOT_APPLICABLE, Lres.get().getString("notApplicable"));
        map.put(OPER_HTTP_GET, Lres.get().getString("operHttpGet"));
        map.put(OPER_HTTP_RAW, Lres.get().getString("operHttpRaw"));
        map.put(OPER_FTP_GET, Lres.get().getString("operFtpGet"));
        map.put(OPER_FTP_PASSIVE, Lres.get().getString("operFtpPassive"));
        map.put(OPER_FTP_ACTIVE, Lres.get().getString("operFtpActive"));
        map.put(OPER_VOIP_DT_ALERT_RINGING, Lres.get().getString("operVoipDTAlertRinging"));
        map.put(OPER_VOIP_DT_CONNECT_OK, Lres.get().getString("operVoipDTConnectOK"));
        return map;
    }
    /**
     * Keys come from a counter that starts at 0, so they follow the order of the puts: not
     * applicable is 0, operG711ulaw is 1, operG711alaw is 2 and operG729a is 3. Inserting a line
     * in the middle shifts every key after it by one.
     */
    public static Map getRttMonCodecTypeValues(){
        Map<Object, String> map = new LinkedMap();
        int i=0;
        map.put(i++, Lres.get().getString("notApplicable"));
        map.put(i++, Lres.get().getString("operG711ulaw"));
        map.put(i++, Lres.get().getString("operG711alaw"));
        map.put(i++, Lres.get().getString("operG729a"));
        return map;
    }
    /**
     * Same counter scheme: undefined is 0, replyIpv4Udp is 1 and replyIpv4UdpRA is 2.
     */
    public static Map getRttMonEchoAdminLSPReplyModeValues(){
        Map<Object, String> map = new LinkedMap();
        int i=0;
        map.put(i++, Lres.get().getString("undefined"));
        map.put(i++, Lres.get().getString("replyIpv4Udp"));
        map.put(i++, Lres.get().getString("replyIpv4UdpRA"));
        return map;
    }
    /**
     * Counter keys again: undefined is 0 and ldpIpv4Prefix is 1.
     */
    public static Map getRttMonEchoAdminLSPFECTypeValues(){
        Map<Object, String> map = new LinkedMap();
        int i=0;
        map.put(i++, Lres.get().getString("undefined"));
        map.put(i++, Lres.get().getString("ldpIpv4Prefix"));
        return map;
    }
    /**
     * Undefined is 0, milliseconds is 1 and microseconds is 2, all assigned by the counter in put
     * order.
     */
    public static Map getRttMonEchoAdminPrecisionValues(){
        Map<Object, String> map = new LinkedMap();
        int i=0;
        map.put(i++, Lres.get().getString("undefined"));
        map.put(i++, Lres.get().getString("milliseconds"));
        map.put(i++, Lres.get().getString("microseconds"));
        return map;
    }
    /**
     * Undefined is 0, normal is 1 and high is 2, from the same counter.
     */
    public static Map getRttMonEchoAdminPakPriorityValues(){
        Map<Object, String> map = new LinkedMap();
        int i=0;
        map.put(i++, Lres.get().getString("undefined"));
        map.put(i++, Lres.get().getString("normal"));
        map.put(i++, Lres.get().getString("high"));
        return map;
    }
    /**
     * Undefined is 0, percent is 1 and absolute is 2. Reordering the puts renumbers the entries.
     */
    public static Map getRttMonEchoAdminOWNTPSyncTolTypeValues(){
        Map<Object, String> map = new LinkedMap();
        int i=0;
        map.put(i++, Lres.get().getString("undefined"));
        map.put(i++, Lres.get().getString("percent"));
        map.put(i++, Lres.get().getString("absolute"));
        return map;
    }

    /**
     * Key 0 is the undefined entry, and the other two keys are read from BOOLEAN_ENABLED and
     * BOOLEAN_DISABLED at each call. Those fields are declared further down, but class
     * initialization sets them before any static method runs, so the map gets keys 1 and 2.
     */
    public static Map getBooleanValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(0, Lres.get().getString("undefined"));
        map.put(BOOLEAN_ENABLED, Cres.get().getString("enabled"));
        map.put(BOOLEAN_DISABLED, Cres.get().getString("disabled"));
        return map;
    }

    /**
     * These fields are not final, so they are not compile-time constants, and getBooleanValues
     * reads whatever they hold when it is called.
     */
    public static int BOOLEAN_ENABLED = 1;
    public static int BOOLEAN_DISABLED = 2;

    /**
     * Builds a test's path by appending the test name to testsContextPath(owner).
     */
    public static String testContextPath(String owner, String test) {
        return ContextUtils.createName(testsContextPath(owner), test);
    }

    /**
     * Path of the "ipsla" child under the owner's user context, which is the parent of that
     * owner's tests.
     */
    public static String testsContextPath(String owner) {
        return ContextUtils.createName(ContextUtils.userContextPath(owner), "ipsla");
    }

    /**
     * Returns true when any IpSlaTestContext in childs has the same source and test number as rec.
     * Children of other types are skipped, and an empty list gives false. The record's source and
     * testNumber must both be set, because toString on a null source or unboxing a null testNumber
     * throws NullPointerException. The test's own source must not be null either.
     */
    public static boolean contextContainsRecord(List<Context> childs, DataRecord rec) {
        for (Context context : childs) {
            if (context instanceof IpSlaTestContext) {
                IpSlaTestContext testContext = (IpSlaTestContext) context;
                String sorse = testContext.getIpSlaTest().getSource();
                int testNumber = testContext.getIpSlaTest().getTestNumber();
                // Source is compared as text, and testNumber by value after unboxing. A testNumber
                // stored as any type other than Integer fails with ClassCastException at the cast.
                if (sorse.equals(rec.getValue("source").toString())
                        && testNumber == (Integer) (rec.getValue("testNumber"))) return true;
            }
        }
        return false;
    }
    /**
     * Wizard test types are numbered from 0 and do not line up with the TYPE_ codes. WIZ_TYPE_DNS
     * and TYPE_DNS are both 8, but WIZ_TYPE_HTTP is 11 while TYPE_HTTP is 7, so the two sets must
     * not be used in place of each other.
     */
    public static final int WIZ_TYPE_ICMP_ECHO = 0;
    public static final int WIZ_TYPE_ICMP_PATH_ECHO = 1;
    public static final int WIZ_TYPE_UDP_ECHO = 2;
    public static final int WIZ_TYPE_TCP_CONNECT = 3;
    public static final int WIZ_TYPE_UDP_JITTER = 4;
    public static final int WIZ_TYPE_ICMP_PATH_JITTER = 5;
    public static final int WIZ_TYPE_VOIP = 6;
    public static final int WIZ_TYPE_RTP = 7;
    public static final int WIZ_TYPE_DNS = 8;
    public static final int WIZ_TYPE_DHCP = 9;
    public static final int WIZ_TYPE_FTP = 10;
    public static final int WIZ_TYPE_HTTP = 11;
    public static final int WIZ_TYPE_CUSTOM = 12;

    /**
     * Offers all 13 wizard types, keys 0 to 12 in order, with the custom choice last.
     */
    public static Map<Object, String> getWizardTestTypeValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(WIZ_TYPE_ICMP_ECHO, Lres.get().getString("wizICMPEcho"));
        map.put(WIZ_TYPE_ICMP_PATH_ECHO, Lres.get().getString("wizICMPPathEcho"));
        map.put(WIZ_TYPE_UDP_ECHO, Lres.get().getString("wizUDPEcho"));
        map.put(WIZ_TYPE_TCP_CONNECT, Lres.get().getString("wizTCPConnect"));
        map.put(WIZ_TYPE_UDP_JITTER, Lres.get().getString("wizUDPJitter"));
        map.put(WIZ_TYPE_ICMP_PATH_JITTER, Lres.get().getString("wizICMPPathJitter"));
        map.put(WIZ_TYPE_VOIP, Lres.get().getString("wizVoIP"));
        map.put(WIZ_TYPE_RTP, Lres.get().getString("wizRTP"));
        map.put(WIZ_TYPE_DNS, Lres.get().getString("wizDNS"));
        map.put(WIZ_TYPE_DHCP, Lres.get().getString("wizDHCP"));
        map.put(WIZ_TYPE_FTP, Lres.get().getString("wizFTP"));
        map.put(WIZ_TYPE_HTTP, Lres.get().getString("wizHTTP"));
        map.put(WIZ_TYPE_CUSTOM, Lres.get().getString("wizCUSTOM"));
        return map;
    }

    /**
     * Integer form of the builder below. It converts value and each extra value with
     * String.valueOf, so a null Integer becomes the text null, and then delegates. values may be
     * empty but not a null array, because its length is read.
     */
    public static String createBindingExpression(String testVariable, String operator, Integer value, String defDelimiter, Integer ... values) {
        String[] strVals = new String[values.length];
        int i = 0;
        for(Integer val : values)
            strVals[i++] = String.valueOf(val);
        return createBindingExpression(testVariable, operator, String.valueOf(value), defDelimiter, strVals);
    }

    /**
     * Starts with one comparison of the braced variable against value. When defDelimiter is
     * non-empty, it appends one more comparison per extra value, joined by that delimiter. For
     * example, testVariable x, operator ==, value 1, delimiter || and values 2 and 3 give {x} == 1
     * || {x} == 2 || {x} == 3. With a null or empty delimiter the extra values are ignored and
     * only {x} == 1 is returned.
     */
    public static String createBindingExpression(String testVariable, String operator, String value, String defDelimiter, String ... values) {
        String strExpression = "{" + testVariable + "} " + operator + " " + value;
        if (defDelimiter != null && !defDelimiter.isEmpty()) {
            for (String item : values)
                strExpression += " " + defDelimiter + " {" + testVariable + "} " + operator + " " + item;
        }
        return strExpression;
    }

    /**
     * Path layouts offered by the wizard, numbered 0 to 2 as the keys of getWizardPathValues.
     */
    public static final int WIZ_PATH_ONE_TO_ONE = 0;
    public static final int WIZ_PATH_ONE_TO_MANY = 1;
    public static final int WIZ_PATH_MANY_TO_MANY = 2;

    public static Map<Object, String> getWizardPathValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(WIZ_PATH_ONE_TO_ONE, Lres.get().getString("wizPathOneToOne"));
        map.put(WIZ_PATH_ONE_TO_MANY, Lres.get().getString("wizPathOneToMany"));
        map.put(WIZ_PATH_MANY_TO_MANY, Lres.get().getString("wizPathManyToMany"));
        return map;
    }

    /**
     * Threshold reaction types 1 to 5, listed in this order by getReactThresholdTypeValues.
     */
    public static final int REACT_THRESHOLD_TYPE_NEVER = 1;
    public static final int REACT_THRESHOLD_TYPE_IMMEDIATE = 2;
    public static final int REACT_THRESHOLD_TYPE_CONSECUTIVE = 3;
    public static final int REACT_THRESHOLD_TYPE_X_OF_Y = 4;
    public static final int REACT_THRESHOLD_TYPE_AVERAGE = 5;

    public static Map<Object, String> getReactThresholdTypeValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(REACT_THRESHOLD_TYPE_NEVER, Lres.get().getString("reactNever"));
        map.put(REACT_THRESHOLD_TYPE_IMMEDIATE, Lres.get().getString("reactImmediate"));
        map.put(REACT_THRESHOLD_TYPE_CONSECUTIVE, Lres.get().getString("reactConsecutive"));
        map.put(REACT_THRESHOLD_TYPE_X_OF_Y, Lres.get().getString("reactXOfY"));
        map.put(REACT_THRESHOLD_TYPE_AVERAGE, Lres.get().getString("reactAverage"));
        return map;
    }

    /**
     * Each combination of the three notification kinds has its own code, from 1 for none to 8 for
     * trap, NMVT and trigger together.
     */
    public static final int REACT_ACTION_TYPE_NONE = 1;
    public static final int REACT_ACTION_TYPE_TRAP_ONLY = 2;
    public static final int REACT_ACTION_TYPE_NMVT_ONLY = 3;
    public static final int REACT_ACTION_TYPE_TRIGGER_ONLY = 4;
    public static final int REACT_ACTION_TYPE_TRAP_AND_NMVT = 5;
    public static final int REACT_ACTION_TYPE_TRAP_AND_TRIGGER = 6;
    public static final int REACT_ACTION_TYPE_NMVT_AND_TRIGGER = 7;
    public static final int REACT_ACTION_TYPE_TRAP_NMVT_AND_TRIGGER = 8;

    public static Map<Object, String> getReactActionTypeValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(REACT_ACTION_TYPE_NONE, Lres.get().getString("reactNone"));
        map.put(REACT_ACTION_TYPE_TRAP_ONLY, Lres.get().getString("reactTrapOnly"));
        map.put(REACT_ACTION_TYPE_NMVT_ONLY, Lres.get().getString("reactNmvtOnly"));
        map.put(REACT_ACTION_TYPE_TRIGGER_ONLY, Lres.get().getString("reactTriggerOnly"));
        map.put(REACT_ACTION_TYPE_TRAP_AND_NMVT, Lres.get().getString("reactTrapAndNmvt"));
        map.put(REACT_ACTION_TYPE_TRAP_AND_TRIGGER, Lres.get().getString("reactTrapAndTrigger"));
        map.put(REACT_ACTION_TYPE_NMVT_AND_TRIGGER, Lres.get().getString("reactNmvtAndTrigger"));
        map.put(REACT_ACTION_TYPE_TRAP_NMVT_AND_TRIGGER, Lres.get().getString("reactTrapNmvtAndTrigger"));
        return map;
    }

    /**
     * Statistics filter codes 1 to 4. getStatFilterValues puts an undefined entry at key 0 in
     * front of them.
     */
    public static final int STAT_FILTER_NONE = 1;
    public static final int STAT_FILTER_ALL = 2;
    public static final int STAT_FILTER_OVER_THRESHOLD = 3;
    public static final int STAT_FILTER_OVER_FAILURES = 4;

    public static Map<Object, String> getStatFilterValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(0, Lres.get().getString("undefined"));
        map.put(STAT_FILTER_NONE, Lres.get().getString("statsFilterNone"));
        map.put(STAT_FILTER_ALL, Lres.get().getString("statsFilterAll"));
        map.put(STAT_FILTER_OVER_THRESHOLD, Lres.get().getString("statsFilterOverThreshold"));
        map.put(STAT_FILTER_OVER_FAILURES, Lres.get().getString("statsFilterFailures"));
        return map;
    }

    /**
     * Raw response codes 0 to 16, from other through generic error, followed by four MPLS LSP
     * codes up to 20. Every one is a key of getRttResponseSenseValues for display and of
     * getGeneralizedResponseStatusesMap for folding into a generalized status.
     */
    public static final int STAT_RESPONSE_OTHER = 0;
    public static final int STAT_RESPONSE_OK = 1;
    public static final int STAT_RESPONSE_DISCONNECTED = 2;
    public static final int STAT_RESPONSE_OVER_THRESHOLD = 3;
    public static final int STAT_RESPONSE_TIMEOUT = 4;
    public static final int STAT_RESPONSE_BUSY = 5;
    public static final int STAT_RESPONSE_NOT_CONNECTED = 6;
    public static final int STAT_RESPONSE_DROPPED = 7;
    public static final int STAT_RESPONSE_SEQUENCE_ERROR = 8;
    public static final int STAT_RESPONSE_VERIFY_ERROR = 9;
    public static final int STAT_RESPONSE_APPLICATION_SPECIFIC = 10;
    public static final int STAT_RESPONSE_DNS_SERVER_TIMEOUT = 11;
    public static final int STAT_RESPONSE_TCP_CONNECT_TIMEOUT = 12;
    public static final int STAT_RESPONSE_HTTP_TRANSACTION_TIMEOUT = 13;
    public static final int STAT_RESPONSE_DNS_QUERY_ERROR = 14;
    public static final int STAT_RESPONSE_HTTP_ERROR = 15;
    public static final int STAT_RESPONSE_ERROR = 16;

    public static final int STAT_RESPONSE_MPLS_LSP_ECHO_TX_ERROR = 17;
    public static final int STAT_RESPONSE_MPLS_LSP_UNREACHABLE = 18;
    public static final int STAT_RESPONSE_MPLS_LSP_MAILFORMED_REQ = 19;
    public static final int STAT_RESPONSE_MPLS_LSP_REACH_BUT_NOT_FEC = 20;

    /**
     * Generalized statuses are ranked from 5 for OK down to 1 for critical, with 0 for other.
     * MAX_GENERALIZED_STATUS_VALUE equals the top of that range.
     */
    public static final int STAT_GENERALIZED_RESPONSE_OK = 5;
    public static final int STAT_GENERALIZED_RESPONSE_WARNING = 4;
    public static final int STAT_GENERALIZED_RESPONSE_DISCONNECTED = 3;
    public static final int STAT_GENERALIZED_RESPONSE_UNREACHABLE = 2;
    public static final int STAT_GENERALIZED_RESPONSE_CRITICAL = 1;
    public static final int STAT_GENERALIZED_RESPONSE_OTHER = 0;
    public static final int MAX_GENERALIZED_STATUS_VALUE = 5;

    /**
     * Display text for all 21 raw codes, 0 to 20, in numeric order.
     */
    public static Map<Object, String> getRttResponseSenseValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(STAT_RESPONSE_OTHER, Lres.get().getString("statOther"));
        map.put(STAT_RESPONSE_OK, Lres.get().getString("statOk"));
        map.put(STAT_RESPONSE_DISCONNECTED, Lres.get().getString("statDisconnected"));
        map.put(STAT_RESPONSE_OVER_THRESHOLD, Lres.get().getString("statOverThreshold"));
        map.put(STAT_RESPONSE_TIMEOUT, Lres.get().getString("statTimeout"));
        map.put(STAT_RESPONSE_BUSY, Lres.get().getString("statBusy"));
        map.put(STAT_RESPONSE_NOT_CONNECTED, Lres.get().getString("statNotConnected"));
        map.put(STAT_RESPONSE_DROPPED, Lres.get().getString("statDropped"));
        map.put(STAT_RESPONSE_SEQUENCE_ERROR, Lres.get().getString("statSequenceError"));
        map.put(STAT_RESPONSE_VERIFY_ERROR, Lres.get().getString("statVerifyError"));
        map.put(STAT_RESPONSE_APPLICATION_SPECIFIC, Lres.get().getString("statApplicationSpecific"));
        map.put(STAT_RESPONSE_DNS_SERVER_TIMEOUT, Lres.get().getString("statDnsServerTimeout"));
        map.put(STAT_RESPONSE_TCP_CONNECT_TIMEOUT, Lres.get().getString("statTcpConnectTimeout"));
        map.put(STAT_RESPONSE_HTTP_TRANSACTION_TIMEOUT, Lres.get().getString("statHttpTransactionTimeout"));
        map.put(STAT_RESPONSE_DNS_QUERY_ERROR, Lres.get().getString("statDnsQueryError"));
        map.put(STAT_RESPONSE_HTTP_ERROR, Lres.get().getString("statHttpError"));
        map.put(STAT_RESPONSE_ERROR, Lres.get().getString("statError"));
        map.put(STAT_RESPONSE_MPLS_LSP_ECHO_TX_ERROR, Lres.get().getString("statMplsLspEchoTxError"));
        map.put(STAT_RESPONSE_MPLS_LSP_UNREACHABLE, Lres.get().getString("statMplsLspUnreachable"));
        map.put(STAT_RESPONSE_MPLS_LSP_MAILFORMED_REQ, Lres.get().getString("statMplsLspMailformedReq"));
        map.put(STAT_RESPONSE_MPLS_LSP_REACH_BUT_NOT_FEC, Lres.get().getString("statMplsLspReachButNotFec"));
        return map;
    }

    /**
     * Folds each of the 21 raw codes into one generalized status. Over threshold, busy, the
     * timeouts and the two MPLS request codes become warning; disconnected and not connected
     * become disconnected; only MPLS unreachable becomes unreachable. Dropped, sequence, verify,
     * application-specific, DNS query, HTTP, error and echo transmit error become critical. For
     * example, STAT_RESPONSE_TIMEOUT (4) maps to warning (also 4), and STAT_RESPONSE_DROPPED (7)
     * maps to critical (1).
     */
    public static Map<Integer, Integer> getGeneralizedResponseStatusesMap() {
        Map<Integer, Integer> map = new LinkedMap();
        map.put(STAT_RESPONSE_OTHER, STAT_GENERALIZED_RESPONSE_OTHER);
        map.put(STAT_RESPONSE_OK, STAT_GENERALIZED_RESPONSE_OK);
        map.put(STAT_RESPONSE_DISCONNECTED, STAT_GENERALIZED_RESPONSE_DISCONNECTED);
        map.put(STAT_RESPONSE_OVER_THRESHOLD, STAT_GENERALIZED_RESPONSE_WARNING);
        map.put(STAT_RESPONSE_TIMEOUT, STAT_GENERALIZED_RESPONSE_WARNING);
        map.put(STAT_RESPONSE_BUSY, STAT_GENERALIZED_RESPONSE_WARNING);
        map.put(STAT_RESPONSE_NOT_CONNECTED, STAT_GENERALIZED_RESPONSE_DISCONNECTED);
        map.put(STAT_RESPONSE_DROPPED, STAT_GENERALIZED_RESPONSE_CRITICAL);
        map.put(STAT_RESPONSE_SEQUENCE_ERROR, STAT_GENERALIZED_RESPONSE_CRITICAL);
        map.put(STAT_RESPONSE_VERIFY_ERROR, STAT_GENERALIZED_RESPONSE_CRITICAL);
        map.put(STAT_RESPONSE_APPLICATION_SPECIFIC, STAT_GENERALIZED_RESPONSE_CRITICAL);
        map.put(STAT_RESPONSE_DNS_SERVER_TIMEOUT, STAT_GENERALIZED_RESPONSE_WARNING);
        map.put(STAT_RESPONSE_TCP_CONNECT_TIMEOUT, STAT_GENERALIZED_RESPONSE_WARNING);
        map.put(STAT_RESPONSE_HTTP_TRANSACTION_TIMEOUT, STAT_GENERALIZED_RESPONSE_WARNING);
        map.put(STAT_RESPONSE_DNS_QUERY_ERROR, STAT_GENERALIZED_RESPONSE_CRITICAL);
        map.put(STAT_RESPONSE_HTTP_ERROR, STAT_GENERALIZED_RESPONSE_CRITICAL);
        map.put(STAT_RESPONSE_ERROR, STAT_GENERALIZED_RESPONSE_CRITICAL);
        map.put(STAT_RESPONSE_MPLS_LSP_ECHO_TX_ERROR, STAT_GENERALIZED_RESPONSE_CRITICAL);
        map.put(STAT_RESPONSE_MPLS_LSP_UNREACHABLE, STAT_GENERALIZED_RESPONSE_UNREACHABLE);
        map.put(STAT_RESPONSE_MPLS_LSP_MAILFORMED_REQ, STAT_GENERALIZED_RESPONSE_WARNING);
        map.put(STAT_RESPONSE_MPLS_LSP_REACH_BUT_NOT_FEC, STAT_GENERALIZED_RESPONSE_WARNING);
        return map;
    }

    /**
     * Text for each generalized status, filled once by the next static block and read by
     * getCommentGeneralizedStatus.
     */
    private static Map<Integer, String> CommentsGeneralizedStatus = new LinkedMap();

    static {
        CommentsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_OK, Lres.get().getString("gstatOk"));
        CommentsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_WARNING, Lres.get().getString("gstatWarning"));
        CommentsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_DISCONNECTED, Lres.get().getString("gstatDisconnected"));
        CommentsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_UNREACHABLE, Lres.get().getString("gstatUnreachable"));
        CommentsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_CRITICAL, Lres.get().getString("gstatCritical"));
        CommentsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_OTHER, Lres.get().getString("gstatOther"));
    }

    /**
     * Color for each generalized status, filled once by the static block below and read by
     * getColorGeneralizedStatus.
     */
    private static Map<Integer, Color> ColorsGeneralizedStatus;

    static {
        ColorsGeneralizedStatus = new LinkedMap();
        ColorsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_OK, Color.green);
        ColorsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_WARNING, Color.yellow);
        ColorsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_DISCONNECTED, Color.black);
        ColorsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_UNREACHABLE, Color.blue);
        ColorsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_CRITICAL, Color.red);
        ColorsGeneralizedStatus.put(STAT_GENERALIZED_RESPONSE_OTHER, Color.gray);
    }

    /**
     * Returns the text for a generalized status, or null for any code that has no entry, such as
     * 6.
     */
    public static String getCommentGeneralizedStatus(Integer generalizedStatus) {
        if (CommentsGeneralizedStatus.containsKey(generalizedStatus)) {
            return CommentsGeneralizedStatus.get(generalizedStatus);
        } else
            return null;
    }

    /**
     * Unlike the text lookup, an unknown code gives white rather than null, so a color is always
     * returned. For example, 3 gives black and 6 gives white.
     */
    public static Color getColorGeneralizedStatus(Integer generalizedStatus) {
        if (ColorsGeneralizedStatus.containsKey(generalizedStatus)) {
            return ColorsGeneralizedStatus.get(generalizedStatus);
        } else
            return Color.white;
    }

    /**
     * Operational state codes 1 to 7.
     */
    public static final int OPER_STATE_RESET = 1;
    public static final int OPER_STATE_ORDERLY_STOP = 2;
    public static final int OPER_STATE_IMMEDIATE_STOP = 3;
    public static final int OPER_STATE_PENDING = 4;
    public static final int OPER_STATE_INACTIVE = 5;
    public static final int OPER_STATE_ACTIVE = 6;
    public static final int OPER_STATE_RESTART = 7;

    /**
     * Asks ServerContextUtils to create the "ipsla" aggregation contexts under the root, then
     * marks "ipsla" as a visible child of the root. The root held by cm must be a RootContext, or
     * the cast throws ClassCastException.
     */
    public static void createAggregationContext(ContextManager cm) {
        ServerContextUtils.createAggregationContexts(cm.getRoot(), "ipsla", IP_SLA_DESCRIPTION,
                100, "st_ipslas", "nm_ip_sla", Lsres.get().getString("grpGroups"), true);
        RootContext root = (RootContext) cm.getRoot();
        root.addVisibleChild("ipsla");
    }

    /**
     * Registers one group builder for each of the 13 entries of getRttMonCtrlAdminRttTypeValues,
     * named from getRttMonCtrlAdminRttTypeGroupValues. When built for a user, each builder creates
     * a group whose validity expression admits only IpSlaTestContext contexts whose
     * rttMonCtrlAdminRttType parameter equals that type code. Each group then reports the
     * generalized status of its members.
     */
    public static void createDeviceTypeDynamicGroups() throws ContextException {
        Map<Object, String> groupValues = getRttMonCtrlAdminRttTypeValues();
        Map<Object, String> groupNames = getRttMonCtrlAdminRttTypeGroupValues();
        for (Object groupKey : groupValues.keySet()) {
            // type, groupName and groupDescription are new final locals on each pass. Each
            // anonymous builder therefore keeps the values of its own type, not those of the last
            // type in the loop.
            final String type = groupKey.toString();
            final String groupName = groupNames.get(groupKey);
            final String groupDescription = groupValues.get(groupKey);
            // The % placeholder is the same one used in the alert and query patterns below.
            String pattern = IpSlaContextPlugin.groupsContextPath("%");

            // Version 1 builder. Its name is the group resource name, for example httpGroup for
            // type 7, and its description is the type text shown to users.
            RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, groupName,
                    Cres.get().getString("group"), IP_SLA_CATEGORY, IP_SLA_DESCRIPTION, groupDescription, true) {
                public void build(String username) throws ContextException {
                    GroupManager groupManager = GroupManager.get();
                    Group group = new Group(getName(), groupDescription, true);
                    // For TYPE_HTTP the expression reads {.:#type}=='<test context type>' &&
                    // {.:parameters$rttMonCtrlAdminRttType} == '7'. The type is compared as quoted
                    // text, so the parameter must render as the same digits.
                    group.setValidityExpression("{.:#type}=='" + ContextUtils.getTypeForClass(IpSlaTestContext.class) + "' && {.:" +
                            "parameters" + "$" + "rttMonCtrlAdminRttType" +
                            "} == '" + type + "'");
                    // Two validity listeners, on infoChanged and updated events from any context
                    // matching contextPath("*", "*"). Group membership is checked again when a
                    // test raises either event.
                    group.addValidityListener(new ValidityListenerInfo(IpSlaContextPlugin.contextPath("*", "*"), "infoChanged"));
                    group.addValidityListener(new ValidityListenerInfo(IpSlaContextPlugin.contextPath("*", "*"), "updated"));

                    // Group status is read from each member's contextStatus variable through the
                    // expression {status}. Its value is then matched against the entries added
                    // below.
                    GroupStatus groupStatus = new GroupStatus();
                    groupStatus.setEnabled(true);
                    groupStatus.setVariable("contextStatus");
                    groupStatus.setExpression("{status}");

                    // Entries are keyed by generalized status codes written as text. Unreachable,
                    // disconnected and warning share one entry value and the warning text, so the
                    // group status does not tell them apart.
                    groupStatus.getStatuses().add(new GroupStatusEntry(Integer.toString(STAT_GENERALIZED_RESPONSE_OTHER),
                            100, Lres.get().getString("undefined")));                             // n/a
                    groupStatus.getStatuses().add(new GroupStatusEntry(Integer.toString(STAT_GENERALIZED_RESPONSE_CRITICAL),
                            103, Cres.get().getString("conElError")));
                    groupStatus.getStatuses().add(new GroupStatusEntry(Integer.toString(STAT_GENERALIZED_RESPONSE_UNREACHABLE),
                            102, Cres.get().getString("conElWarning")));
                    groupStatus.getStatuses().add(new GroupStatusEntry(Integer.toString(STAT_GENERALIZED_RESPONSE_DISCONNECTED),
                            102, Cres.get().getString("conElWarning")));
                    groupStatus.getStatuses().add(new GroupStatusEntry(Integer.toString(STAT_GENERALIZED_RESPONSE_WARNING),
                            102, Cres.get().getString("conElWarning")));
                    groupStatus.getStatuses().add(new GroupStatusEntry(Integer.toString(STAT_GENERALIZED_RESPONSE_OK),
                            101, Cres.get().getString("normal")));

                    // The status bean is converted into a table in GroupStatus.FORMAT, because the
                    // groupStatus variable is set with a DataTable.
                    DataTable gStatusData = DataTableConversion.beanToTable(groupStatus, GroupStatus.FORMAT, true);

                    // The group is created in the user's IP SLA groups context. The status table
                    // is written to the new group context in the same statement that creates it.
                    GroupsContext groups = (GroupsContext) Server.getContextManager().get(
                            IpSlaContextPlugin.groupsContextPath(username), Server.getCallerController());
                    groupManager.create(groups, group).setVariable("groupStatus", Server.getCallerController(), gStatusData);
                }
            });
        }
    }

    /**
     * Registers four version 2 alert builders. One is a latency threshold alert with three graded
     * triggers; the other three fire on the disconnected, unreachable and critical generalized
     * statuses. Each builder adds its alert to group when group is not null, and all four share
     * the same group object.
     */
    public static void createAlerts(Group group) {
        IpSlaContextPlugin.LOGGER.debug("Start create alerts");

        // Pattern for each user's alerts context, with % as in the other patterns in this class.
        String pattern = ContextUtils.alertsContextPath("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(2, pattern, "ipslaThresholds", Cres.get().getString("alert"), IP_SLA_CATEGORY, IP_SLA_DESCRIPTION, Lres.get().getString("alertThresholds"), true) {
            public void build(String username) throws ContextException {
                AlertManager alertManager = AlertManager.get();

                Alert alert = new Alert(getName(), getDescription());
                AlertContext alertContext = alertManager.create(username, alert);

                // Each trigger covers every context matched by contextPath("*", "*") and is tied
                // to its alertThresholds variable.
                VariableTrigger trigger = new VariableTrigger();
                trigger.setMask(IpSlaContextPlugin.contextPath("*", "*"));
                trigger.setVariable("alertThresholds");
                String expr;
                // The select call takes the source device's rttMonLatestRttOperTable and picks
                // rttMonLatestRttOperCompletionTime from the row whose rttMonCtrlAdminIndex equals
                // the test number. This warning condition covers completion times from
                // warningThreshold up to, but not including, criticalThreshold.
                expr = "select(getVariable({.:childInfo$source}, \"rttMonLatestRttOperTable\"), \"rttMonLatestRttOperCompletionTime\", \"rttMonCtrlAdminIndex\", {.:childInfo$testNumber}) >= {warningThreshold} && "+
                        "select(getVariable({.:childInfo$source}, \"rttMonLatestRttOperTable\"), \"rttMonLatestRttOperCompletionTime\", \"rttMonCtrlAdminIndex\", {.:childInfo$testNumber}) <"+" {criticalThreshold}";
                trigger.setExpression(expr);
                trigger.setLevel(EventLevel.WARNING);
                alertManager.addVariableTrigger(alertContext, trigger);

                // Error range: completion time at least criticalThreshold and below
                // failureThreshold. With thresholds 100, 200 and 500, a time of 250 fails the
                // warning test, passes this one and fails the fatal one, so only ERROR matches.
                expr = "select(getVariable({.:childInfo$source}, \"rttMonLatestRttOperTable\"), \"rttMonLatestRttOperCompletionTime\", \"rttMonCtrlAdminIndex\", {.:childInfo$testNumber}) >= {criticalThreshold} && "+
                        "select(getVariable({.:childInfo$source}, \"rttMonLatestRttOperTable\"), \"rttMonLatestRttOperCompletionTime\", \"rttMonCtrlAdminIndex\", {.:childInfo$testNumber}) <"+" {failureThreshold}";
                trigger.setExpression(expr);
                trigger.setLevel(EventLevel.ERROR);
                alertManager.addVariableTrigger(alertContext, trigger);

                // Fatal has no upper bound. With the thresholds above, a time of 500 or more
                // matches only this condition, because each lower range stops just below the next
                // threshold.
                expr = "select(getVariable({.:childInfo$source}, \"rttMonLatestRttOperTable\"), \"rttMonLatestRttOperCompletionTime\", \"rttMonCtrlAdminIndex\", {.:childInfo$testNumber}) >= {failureThreshold}";
                trigger.setExpression(expr);
                trigger.setLevel(EventLevel.FATAL);
                alertManager.addVariableTrigger(alertContext, trigger);

                // Adds the alert to group, first creating that group under the user's alert groups
                // if it is missing.
                insertAlarmIntoGroup(group, username, alertManager, alertContext);
            }
        }.describeVersion(2, "Changed alert name"));

        // Disconnect alert: one WARNING trigger on generalized status 3, which the raw
        // disconnected and not connected codes produce.
        RepositoryManager.get().add(new DefaultResourceBuilder(2, pattern, "ipslaDisconnect", Cres.get().getString("alert"), IpSlaHelper.IP_SLA_CATEGORY, IpSlaHelper.IP_SLA_DESCRIPTION, Lres.get().getString("alertDisconnect"), true) {
            public void build(String username) throws ContextException {
                AlertManager alertManager = AlertManager.get();

                Alert alert = new Alert(getName(), getDescription());

                AlertContext alertContext = alertManager.create(username, alert);
                VariableTrigger trigger = new VariableTrigger();
                trigger.setMask(IpSlaContextPlugin.contextPath("*", "*"));
                trigger.setVariable("alertThresholds");
                //trigger, when contextStatus == 3 (disconnect)
                String expr = "{.:contextStatus$status} == "+String.valueOf(IpSlaHelper.STAT_GENERALIZED_RESPONSE_DISCONNECTED);
                trigger.setExpression(expr);
                trigger.setLevel(EventLevel.WARNING);
                // Unlike the threshold triggers, the three status triggers are set to
                // MODE_CHANGES.
                trigger.setMode(VariableTrigger.MODE_CHANGES);
                alertManager.addVariableTrigger(alertContext, trigger);

                insertAlarmIntoGroup(group, username, alertManager, alertContext);
            }
        }.describeVersion(2, "Changed alert name"));

        // Unreachable alert: an ERROR trigger on generalized status 2, which only
        // STAT_RESPONSE_MPLS_LSP_UNREACHABLE produces.
        RepositoryManager.get().add(new DefaultResourceBuilder(2, pattern, "ipslaUnreachable", Cres.get().getString("alert"), IpSlaHelper.IP_SLA_CATEGORY, IpSlaHelper.IP_SLA_DESCRIPTION, Lres.get().getString("alertUnreachable"), true) {
            public void build(String username) throws ContextException {
                AlertManager alertManager = AlertManager.get();

                Alert alert = new Alert(getName(), getDescription());

                AlertContext alertContext = alertManager.create(username, alert);
                VariableTrigger trigger = new VariableTrigger();
                trigger.setMask(IpSlaContextPlugin.contextPath("*", "*"));
                trigger.setVariable("alertThresholds");
                //trigger, when contextStatus == 2 (Unreachable)
                String expr = "{.:contextStatus$status} == "+String.valueOf(IpSlaHelper.STAT_GENERALIZED_RESPONSE_UNREACHABLE);
                trigger.setExpression(expr);
                trigger.setLevel(EventLevel.ERROR);
                trigger.setMode(VariableTrigger.MODE_CHANGES);
                alertManager.addVariableTrigger(alertContext, trigger);

                insertAlarmIntoGroup(group, username, alertManager, alertContext);
            }
        }.describeVersion(2, "Changed alert name"));

        // Critical alert: a FATAL trigger on generalized status 1, which the raw error codes
        // listed in getGeneralizedResponseStatusesMap produce.
        RepositoryManager.get().add(new DefaultResourceBuilder(2, pattern, "ipslaCritical", Cres.get().getString("alert"), IpSlaHelper.IP_SLA_CATEGORY, IpSlaHelper.IP_SLA_DESCRIPTION, Lres.get().getString("alertCritical"), true) {
            public void build(String username) throws ContextException {
                AlertManager alertManager = AlertManager.get();

                Alert alert = new Alert(getName(), getDescription());

                AlertContext alertContext = alertManager.create(username, alert);

                VariableTrigger trigger = new VariableTrigger();
                trigger.setMask(IpSlaContextPlugin.contextPath("*", "*"));
                trigger.setVariable("alertThresholds");
                //trigger, when contextStatus == 1 (Critical)
                String expr = "{.:contextStatus$status} == "+String.valueOf(IpSlaHelper.STAT_GENERALIZED_RESPONSE_CRITICAL);
                trigger.setExpression(expr);
                trigger.setLevel(EventLevel.FATAL);
                trigger.setMode(VariableTrigger.MODE_CHANGES);
                alertManager.addVariableTrigger(alertContext, trigger);

                insertAlarmIntoGroup(group, username, alertManager, alertContext);
            }
        }.describeVersion(2, "Changed alert name"));
    }

    /**
     * Does nothing for a null group. Otherwise it looks for a group of the same name in the user's
     * alert groups context and creates it only when none exists. The four alerts built for one
     * user therefore join one group instead of each creating its own. The alert's path is then
     * added as a member.
     */
    private static void insertAlarmIntoGroup(Group group, String username, AlertManager alertManager, AlertContext alertContext) throws ContextException {
        GroupManager groupManager = GroupManager.get();
        if (group != null) {

            AlertsContext alertsContext = alertManager.getAlertsContext(username);
            GroupsContext alertGroupsContext = groupManager.getGroupsContext(alertsContext);
            DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(alertGroupsContext, group.getName());

            if (defaultGroupContext == null)
                defaultGroupContext = groupManager.create(alertGroupsContext, group);
            groupManager.addMember(defaultGroupContext, alertContext.getPath());
        }
    }

    /**
     * Registers the summary, top-10 and per-test dashboard builders, each tied to group.
     */
    public static void createDashboards(final Group group) {
        IpSlaContextPlugin.LOGGER.debug("Start create dashboards");
        RepositoryManager.get().add(new DashboardSummary(group));
        RepositoryManager.get().add(new DashboardTop10(group));
        RepositoryManager.get().add(new DashboardTest(group));
    }

    /**
     * Registers 15 query builders: eleven list queries and four parameterized queries for a single
     * test. Each output format is computed here, when createQuery is called, while the query text
     * is read from resources only when a builder's build runs.
     */
    public static void createQueries(final Group group, String username) throws ContextException, IOException, EvaluationException, SyntaxErrorException, JRException {
        IpSlaContextPlugin.LOGGER.debug("Start create queries");

        // Builders at version 2 get a note for that version through describeVersion, which is
        // called on the builder returned after it has been registered.
        IpSlaHelper.createQuery(2, "testsWithProblems", Lres.get().getString("testsWithProblems"), false, group,
                Queries.createTestsWithProblemsFormat(username)).describeVersion(2, "Changed action binding. Now open details test instead configure.");
        IpSlaHelper.createQuery(1, "activeTestAlerts", Lres.get().getString("activeTestAlerts"), false, group, Queries.createActiveTestAlertsFormat());
        IpSlaHelper.createQuery(1, "testsOverview", Lres.get().getString("testsOverview"), false, group, Queries.createTestsOverviewFormat());
        // top10All and top10Echo share one output format, and the TCP connect, DHCP, DNS, FTP and
        // HTTP top-10 queries share another. Changing either Queries method changes all the
        // queries that use it.
        IpSlaHelper.createQuery(2, "top10All", Lres.get().getString("top10All"), false, group,
                Queries.createTop10_All_Echo_Format(username)).describeVersion(2, "Changed action binding. Now open details test instead configure.");
        IpSlaHelper.createQuery(2, "top10Echo", Lres.get().getString("top10Echo"), false, group,
                Queries.createTop10_All_Echo_Format(username)).describeVersion(2, "Changed action binding. Now open details test instead configure.");
        IpSlaHelper.createQuery(2, "top10TCPConnect", Lres.get().getString("top10TCPConnect"), false, group,
                Queries.createTop10_TCP_DHCP_FTP_HTTP_Format(username)).describeVersion(2, "Changed action binding. Now open details test instead configure.");
        IpSlaHelper.createQuery(2, "top10DHCP", Lres.get().getString("top10DHCP"), false, group,
                Queries.createTop10_TCP_DHCP_FTP_HTTP_Format(username)).describeVersion(2, "Changed action binding. Now open details test instead configure.");
        IpSlaHelper.createQuery(2, "top10DNS", Lres.get().getString("top10DNS"), false, group,
                Queries.createTop10_TCP_DHCP_FTP_HTTP_Format(username)).describeVersion(2, "Changed action binding. Now open details test instead configure.");
        IpSlaHelper.createQuery(2, "top10FTP", Lres.get().getString("top10FTP"), false, group,
                Queries.createTop10_TCP_DHCP_FTP_HTTP_Format(username)).describeVersion(2, "Changed action binding. Now open details test instead configure.");
        IpSlaHelper.createQuery(2, "top10HTTP", Lres.get().getString("top10HTTP"), false, group,
                Queries.createTop10_TCP_DHCP_FTP_HTTP_Format(username)).describeVersion(2, "Changed action binding. Now open details test instead configure.");

        // The jitter top-10 query has its own format, built from the same username as the other
        // top-10 formats.
        IpSlaHelper.createQuery(2, "top10Jitter", Lres.get().getString("top10Jitter"), false, group,
                Queries.createTop10JitterFormat(username)).describeVersion(2, "Changed action binding. Now open details test instead configure.");

        // parameterized queries for a single test
        IpSlaHelper.createQuery(2, "aboutTest", Lres.get().getString("aboutTest"), true, group, Queries.createAboutTestFormat(username)).describeVersion(2, "Fix: Description in format");
        // Passing true makes build store the resource text as the parameterizer instead of as
        // query text.
        IpSlaHelper.createQuery(1, "jitterDetails", Lres.get().getString("testJitterDetails"), true, group, Queries.createTestJitterDetailsFormat());
        IpSlaHelper.createQuery(1, "icmpJitterDetails", Lres.get().getString("testIcmpJitterDetails"), true, group, Queries.createTestIcmpJitterDetailsFormat());
        IpSlaHelper.createQuery(1, "pathEchoLinkMap", Lres.get().getString("testPathEchoLinkMap"), true, group, Queries.createTestPathEchoLinkMapFormat());
    }

    /**
     * Shortcut used by createQueries: the category is IP_SLA_DESCRIPTION and query text is read
     * relative to Queries.class.
     */
    private static DefaultResourceBuilder createQuery(int version, final String name, final String description, final boolean parameterized, final Group group, final TableFormat outputFormat) throws IOException, ContextException {
        String category = IpSlaHelper.IP_SLA_DESCRIPTION;
        return IpSlaHelper.createQuery(version, name, description, category, parameterized, group, outputFormat, Queries.class);
    }

    /**
     * Creates, registers and returns a query builder. Its build reads <name>.txt next to
     * queryClass and stores the text as the parameterizer for parameterized queries, or as the
     * query text otherwise. It then turns off editable results, sets the encoded output format
     * when one is given and creates the query for the user. For a non-null group it adds the query
     * to that group in the user's queries groups context. The builder is registered before it is
     * returned, so a chained describeVersion changes a builder that is already in the repository.
     */
    public static DefaultResourceBuilder createQuery(int version, final String name, final String description, final String category, final boolean parameterized, final Group group, final TableFormat outputFormat, final Class queryClass) throws IOException, ContextException {
        String pattern = ContextUtils.queriesContextPath("%");
        DefaultResourceBuilder builder = new DefaultResourceBuilder(version, pattern, name, Lsres.get().getString("sqlQuery"), IpSlaHelper.IP_SLA_CATEGORY, category, description, true) {
            public void build(final String username) throws ContextException {
                QueryManager queryManager = QueryManager.get();
                Query query;
                // A missing resource fails here with IllegalArgumentException during build, not at
                // registration. The file name must equal the query name, for example top10DNS.txt.
                String text = getResourceFileText(getName() + ".txt", queryClass);

                query = new Query(getName(), getDescription());

                if (parameterized) {
                    query.setParameterized(true);
                    query.setParameterizer(text);
                } else {
                    query.setQuery(text);
                }
                // Results of these queries are set as not editable, whichever kind of query was
                // built.
                query.setDisableEditableResult(true);

                if (outputFormat != null) {
                    query.setOutFormat(outputFormat.encode(true));
                }

                QueryContext queryContext = queryManager.create(username, query);

                if (group != null) {
                    GroupManager groupManager = GroupManager.get();

                    QueriesContext queriesContext = queryManager.getQueriesContext(username);
                    GroupsContext queryGroupsContext = groupManager.getGroupsContext(queriesContext);
                    DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(queryGroupsContext, group.getName());

                    // The group is looked up by name first, so all queries built for one user and
                    // group share one group context.
                    if (defaultGroupContext == null)
                        defaultGroupContext = groupManager.create(queryGroupsContext, group);

                    groupManager.addMember(defaultGroupContext, queryContext.getPath());
                }
            }
        };
        RepositoryManager.get().add(builder);

        return builder;
    }

    /**
     * Loads the resource with Class.getResourceAsStream, so a plain name like aboutTest.txt
     * resolves in the package of resourceClass. A missing resource or a read failure becomes
     * IllegalArgumentException, and a read failure keeps the IOException as its cause. The bytes
     * are decoded with the platform default charset, since no charset is given.
     */
    private static String getResourceFileText(String resource, Class resourceClass) {
        InputStream is = resourceClass.getResourceAsStream(resource);
        if (is == null) throw new IllegalArgumentException("Resource not found: " + resource);

        try {
            return new String(Util.readStream(is));
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Target selection choices 0 and 1, listed by getSelectTargetTypeValues, plus a discovery
     * timeout value. All three fields are non-final and can be reassigned.
     */
    public static int SELECT_TARGET_TYPE_FROM_CONTEXT = 0;
    public static int SELECT_TARGET_TYPE_MANUAL = 1;
    public static int DISCOVERY_TIMEOUT = 15000;

    public static Map<Object, String> getSelectTargetTypeValues() {
        Map<Object, String> map = new LinkedMap();
        map.put(SELECT_TARGET_TYPE_FROM_CONTEXT, Lres.get().getString("targetTypeFromContext"));
        map.put(SELECT_TARGET_TYPE_MANUAL, Lres.get().getString("targetTypeManual"));
        return map;
    }

    /**
     * One-entry map holding only undefined at key 0.
     */
    public static Map<Object, String> getUndefinedValue() {
        Map<Object, String> map = new LinkedMap();
        map.put(0, Lres.get().getString("undefined"));
        return map;
    }

    /**
     * Registers widget builders tied to group. Each WidgetMinMaxAvgStatisticChartBuilder gets a
     * widget name, a title, a source table variable and a statistics channel name.
     * createDefaultStatisticsChannels defines every channel named here, for example ipSlaRtt and
     * ipSlaIcmpJitterPacketLoss, so renaming one side requires renaming the other.
     */
    public static void createWidgets(Group group) {
        IpSlaContextPlugin.LOGGER.debug("Start create widgets");
        RepositoryManager.get().add(new WidgetTestOverviewChartBuilder(group));
        RepositoryManager.get().add(new WidgetTestAvailabilityChartBuilder(group));
        // The current-RTT widget reads rttMonLatestRttOperCompletionTime from
        // rttMonLatestRttOperTable. The ipSlaRtt channel and the threshold alert triggers use the
        // same field.
        RepositoryManager.get().add(new WidgetCurrentRttBuilder(group, "widgetPathEchoCurrentRtt",
                Lres.get().getString("widgetCurrentRtt"), "rttMonLatestRttOperTable",
                "rttMonLatestRttOperCompletionTime"));
        RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(group, "widgetMinMaxAvgRtt",
                Lres.get().getString("widgetMinMaxAvgRttChart"), "rttMonLatestRttOperTable", "ipSlaRtt"));
        RepositoryManager.get().add(new WidgetHttpDetailsRttBuilder(group));
        RepositoryManager.get().add(new WidgetJitterVoiceScoresBuilder(group));
        RepositoryManager.get().add(new WidgetJitterPacketLossAndJitterBuilder(group));
        RepositoryManager.get().add(new WidgetJitterLatenciesBuilder(group));
        // Four jitter charts on rttMonLatestJitterOperTable, one each for the MOS, jitter, latency
        // and packet loss channels.
        RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(group, "widgetJitterMinMaxAvgMos",
                Lres.get().getString("widgetMinMaxAvgMosChart"), "rttMonLatestJitterOperTable", "ipSlaJitterMos"));
        RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(group, "widgetJitterMinMaxAvgJitter",
                Lres.get().getString("widgetJitterMinMaxAvgJitterChart"), "rttMonLatestJitterOperTable", "ipSlaJitter"));
        RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(group, "widgetJitterMinMaxAvgLatency",
                Lres.get().getString("widgetJitterMinMaxAvgLatencyChart"), "rttMonLatestJitterOperTable", "ipSlaJitterLatency"));
        RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(group, "widgetJitterMinMaxAvgPacketLoss",
                Lres.get().getString("widgetJitterMinMaxAvgPacketLossChart"), "rttMonLatestJitterOperTable", "ipSlaJitterPacketLoss"));
        RepositoryManager.get().add(new WidgetIcmpJitterPacketLossAndJitterBuilder(group));
        RepositoryManager.get().add(new WidgetIcmpJitterLatenciesBuilder(group));
        // The ICMP jitter charts read rttMonLatestIcmpJitterOperTable through the three
        // ipSlaIcmpJitter channels.
        RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(group, "widgetIcmpJitterMinMaxAvgJitter",
                Lres.get().getString("widgetIcmpJitterMinMaxAvgJitterChart"), "rttMonLatestIcmpJitterOperTable", "ipSlaIcmpJitter"));
        RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(group, "widgetIcmpJitterMinMaxAvgLatency",
                Lres.get().getString("widgetIcmpJitterMinMaxAvgLatencyChart"), "rttMonLatestIcmpJitterOperTable", "ipSlaIcmpJitterLatency"));
        RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(group, "widgetIcmpJitterMinMaxAvgPacketLoss",
                Lres.get().getString("widgetIcmpJitterMinMaxAvgPacketLossChart"), "rttMonLatestIcmpJitterOperTable", "ipSlaIcmpJitterPacketLoss"));
    }

    //last values from statictics
    public static void createDefaultStatisticsChannels() {
        // Defines channels on the latest-result tables. Plain channels read one field, while the
        // packet loss and latency channels compute a value from several fields of the same row.
        // Channel names must stay in step with the chart builders in createWidgets.
        IpSlaContextPlugin.LOGGER.debug("Start create statistics channels");

        //for echo, path echo, tcp connect, dhcp, dns, ftp и http tests
        createStatisticChannel("ipSlaRtt", "rttMonLatestRttOperTable",
                "rttMonLatestRttOperCompletionTime");
        //for http test
        createStatisticChannel("ipSlaHttpDnsRtt", "rttMonLatestHTTPOperTable",
                "rttMonLatestHTTPOperDNSRTT");
        //for tcpConnect test
        createStatisticChannel("ipSlaTcpConnectRtt", "rttMonLatestHTTPOperTable",
                "rttMonLatestHTTPOperTCPConnectRTT");
        //for http test
        createStatisticChannel("ipSlaHttpTransactionRtt", "rttMonLatestHTTPOperTable",
                "rttMonLatestHTTPOperTransactionRTT");

        //for jitter test
        createStatisticChannel("ipSlaJitterMos", "rttMonLatestJitterOperTable",
                "rttMonLatestJitterOperMOS");
        // Average jitter of the jitter test, taken directly from rttMonLatestJitterOperAvgJitter.
        createStatisticChannel("ipSlaJitter", "rttMonLatestJitterOperTable",
                "rttMonLatestJitterOperAvgJitter");
        // divider reads rttMonEchoAdminNumPackets from the context's rttMonEchoAdminTable, in the
        // row whose rttMonCtrlAdminIndex equals the index of the current jitter row. Loss is then
        // expressed as a share of that packet count.
        String divider = "select({.:rttMonEchoAdminTable},"+
                "\"rttMonEchoAdminNumPackets\","+
                "\"rttMonCtrlAdminIndex\","+
                " {rttMonCtrlAdminIndex})";
        // Loss percent is (DS loss + SD loss) * 100 / packets. A packet count of 0 or less gives
        // null instead of a division by zero. For example, 100 packets with losses 3 and 2 give 5,
        // and 50 packets with losses 1 and 0 give 2.
        String expression = divider + " > 0 ? ({rttMonLatestJitterOperPacketLossDS} + {rttMonLatestJitterOperPacketLossSD}) * 100 / " + divider + " : null";
        createStatisticChannel("ipSlaJitterPacketLoss", "rttMonLatestJitterOperTable", new Expression(expression));
        // Latency is the mean of the two one-way averages: 10 and 14 give 12.
        expression = "({rttMonLatestJitterOperOWAvgSD} + {rttMonLatestJitterOperOWAvgDS}) / 2";
        createStatisticChannel("ipSlaJitterLatency", "rttMonLatestJitterOperTable", new Expression(expression));

        //for icmp jitter test
        createStatisticChannel("ipSlaIcmpJitter", "rttMonLatestIcmpJitterOperTable",
                "rttMonLatestIcmpJitterAvgJitter");
        // Same packet-count lookup as for the jitter test, rebuilt for the ICMP jitter expression.
        divider = "select({.:rttMonEchoAdminTable},"+
                "\"rttMonEchoAdminNumPackets\","+
                "\"rttMonCtrlAdminIndex\","+
                " {rttMonCtrlAdminIndex})";
        // ICMP jitter has a single loss counter: 4 lost out of 200 packets gives 4 * 100 / 200 =
        // 2. The same guard returns null when the packet count is not above 0.
        expression = divider + " > 0 ? ({rttMonLatestIcmpJitterPktLoss}) * 100 / " + divider + " : null";
        createStatisticChannel("ipSlaIcmpJitterPacketLoss", "rttMonLatestIcmpJitterOperTable", new Expression(expression));
        // Mean of the two one-way averages, as for the jitter test.
        expression = "({rttMonLatestIcmpJitterOWAvgSD} + {rttMonLatestIcmpJitterOWAvgDS}) / 2";
        createStatisticChannel("ipSlaIcmpJitterLatency", "rttMonLatestIcmpJitterOperTable", new Expression(expression));
    }

    /**
     * Wraps a plain field name in a Reference expression, so the channel takes that field's value
     * from variableName.
     */
    public static void createStatisticChannel(String channelName, String variableName, String expression) {
        createStatisticChannel(channelName, variableName, new Expression(new Reference(expression)));
    }

    /**
     * Every channel is stored as an RRD4J GAUGE, so each sample is kept as measured rather than
     * turned into a rate. The key-field option is switched on.
     */
    public static void createStatisticChannel(String channelName, String variableName, Expression expression) {
        ChannelProperties storage = new ChannelProperties(expression);
        storage.setType(DsType.GAUGE.toString());
        storage.setUseKeyField(true);
        Server.getStatisticsManager().defineStatisticsChannel(channelName, variableName, storage, false);
    }

    /**
     * Builds a new ContextException whose message is the original message, two CRLF line breaks
     * and the text under exceptionGetVariable. A null ex gives a message that starts with the line
     * breaks. An ex with a null message gives one that starts with the word null, because string
     * concatenation renders a null String that way. Only the text is carried over, not the cause.
     */
    public static ContextException makeExtendedContextException(ContextException ex) {
        String str = "";
        if (ex != null)
            str = ex.getMessage();
        String rn = "\r\n";
        str += rn + rn + Lres.get().getString("exceptionGetVariable");
        return new ContextException(str);
    }

    /**
     * Puts synchronization options with value 60000 for five tables: the HTTP, RTP, jitter and
     * ICMP jitter latest-result tables and the history collection table.
     */
    public static void setGlobalSynchronizationOptionsForNecessaryTables() {
        setGlobalSynchronizationOptions("rttMonLatestHTTPOperTable", 60000L);
        setGlobalSynchronizationOptions("rttMonLatestRtpOperTable", 60000L);
        setGlobalSynchronizationOptions("rttMonLatestJitterOperTable", 60000L);
        setGlobalSynchronizationOptions("rttMonLatestIcmpJitterOperTable", 60000L);
        setGlobalSynchronizationOptions("rttMonHistoryCollectionTable", 60000L);
    }

    /**
     * Replaces any options already stored for variableName in the map returned by the device
     * manager.
     */
    private static void setGlobalSynchronizationOptions(String variableName, long delay) {
        Map<String, SettingSynchronizationOptions> opt = Server.getDeviceManager().getSynchronizationOptions();
        opt.put(variableName, new SettingSynchronizationOptions(delay));
    }

    /**
     * Copies only when the cached flag is true, and otherwise just logs at debug level. The flag
     * is false until createGlobalConfigContext has run.
     */
    public static void copyRunningConfToStartupIfNecessary(DeviceContext deviceContext) throws ContextException {
        if (isGlobalAutoCopyRunningConfToStartup())
            copyRunningConfToStartup(deviceContext);
        else
            IpSlaContextPlugin.LOGGER.debug("Disable copy running config to startup");
    }

    /**
     * Asks the device to copy its running configuration to startup: it appends a row to
     * ccCopyTable, writes the table back, then polls until that row reports a final state. The
     * table is read through an IpSlaCashingProxy with the synchronous controller. A null result
     * aborts with ContextException before anything is written.
     */
    public static void copyRunningConfToStartup(DeviceContext deviceContext) throws ContextException {
        IpSlaContextPlugin.LOGGER.debug("Start copyRunningConfToStartup()");
        IpSlaCashingProxy proxy = new IpSlaCashingProxy();

        DataTable dt = proxy.getVariable(deviceContext, "ccCopyTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);

        if (dt == null) throw new ContextException(Lres.get().getString("errorWriteMemory"));

        // The new row's index is one past the index in the last row, or 1 for an empty table: a
        // last row with ccCopyIndex 7 gives 8. The last row's ccCopyIndex must be set, because a
        // null Long fails when it is unboxed for the addition.
        Long index = new Long(1);
        if (dt.getRecordCount() > 0)
            index = dt.getRecord(dt.getRecordCount() - 1).getLong("ccCopyIndex") + 1;

        DataRecord rec = new DataRecord(dt.getFormat());
        // Every field whose name does not contain "ndex" is cleared to null. ccCopyIndex and any
        // other index fields keep their format defaults until the explicit values below are set.
        for (int t = 0; t < rec.getFieldCount(); t++) {
            if (!rec.getFormat(t).getName().contains("ndex")) rec.setValue(t, null);
        }
        rec.setValue("ccCopyIndex", index);
        // copy from running config (4) to startup config (3)
        rec.setValue("ccCopySourceFileType", Integer.valueOf(4));
        rec.setValue("ccCopyDestFileType", Integer.valueOf(3));
        rec.setValue("ccCopyEntryRowStatus", Integer.valueOf(4));
        dt.addRecord(rec);

        // The whole table, old rows included, is written back in one setVariable call through the
        // same proxy.
        proxy.setVariable(deviceContext, "ccCopyTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER,
                dt);

        // Elapsed time is measured with System.nanoTime and logged in milliseconds, so
        // 2,500,000,000 ns is logged as 2500.
        long t1 = System.nanoTime();
        // state is null while the new row is not yet in the table, which keeps the loop polling.
        // Each poll reads the device variable directly rather than through the proxy, and there is
        // no pause between polls.
        Integer state = getWriteMemoryState(deviceContext, index);
        // wait until the copy operation reaches a final state (3 or 4)
        while (state == null || (state != 3 && state != 4)) {
            state = getWriteMemoryState(deviceContext, index);
        }
        t1 = System.nanoTime() - t1;

        IpSlaContextPlugin.LOGGER.debug("Complete copy running configuration to startup. Details: " + t1 / 1000000 + " mls, index: " + index + ", state: " + state);
    }

    private static Integer getWriteMemoryState(DeviceContext deviceContext, Long index) throws ContextException {
        // Reads the state of the row with the given ccCopyIndex, or null if that row is not present.
        DataTable res = deviceContext.getVariable("ccCopyTable", Server.getCallerController(), IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
        // Scans the rows in order and returns the first match. index.equals compares the Long
        // values, while == on two Long objects would compare references.
        for (int i = 0; i < res.getRecordCount(); i++) {
            DataRecord r = res.getRecord(i);
            if (index.equals(r.getLong("ccCopyIndex")))
                return r.getInt("ccCopyState");
        }
        return null;
    }

    /**
     * Returns the value cached by createGlobalConfigContext, which is false before that method
     * runs.
     */
    public static boolean isGlobalAutoCopyRunningConfToStartup() {
        return globalAutoCopyRunningConfToStartup;
    }

    /**
     * Defines the config variable with FORMAT_CONFIG and has the plugin create its global config
     * context with it. Only after that does it read the stored auto-copy value into the static
     * flag. Calling this method again reads the setting again and replaces the cached flag.
     */
    public static void createGlobalConfigContext(IpSlaContextPlugin ipSlaContextPlugin, Context rootContext) throws ContextException {
        VariableDefinition config = new VariableDefinition(VARIABLE_CONFIG, FORMAT_CONFIG, true, true, Lres.get().getString("ipSlaConfiguration"), "default");
        ipSlaContextPlugin.createGlobalConfigContext(rootContext, true, config);
        globalAutoCopyRunningConfToStartup = ipSlaContextPlugin.getGlobalConfigContext().getVariable(VARIABLE_CONFIG, Server.getCallerController()).rec().getBoolean(FIELD_AUTO_COPY_RUNNING_CONF_TO_STARTUP);
    }
}
