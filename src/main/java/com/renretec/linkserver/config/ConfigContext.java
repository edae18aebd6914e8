/*
 * Serves the server's settings as table-valued variables of a context named "config", which only
 * administrators may reach. The static block builds one table format per settings group.
 * setupMyself registers a variable for each group, adding more when the server is not standalone,
 * and pushes stored event writers, sync options and statistics channels into the live server
 * managers. Reads and writes are dispatched by name. A variable in the "default" group with no
 * matching getV/setV method here maps straight onto the shared ServerConfig bean, and each bean
 * write saves the whole config. Other variables are handled by the base class, either from its
 * stored values or from live manager state.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.EventStorageManager;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.event.EventWriter;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ConfigContextConstants;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.dao.DatabaseHelper;
import com.renretec.linkserver.dao.DefaultEventStorage;
import com.renretec.linkserver.device.SettingSynchronizationOptionsFormat;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.plugin.persistence.sql.cluster.ClusterHelper;
import com.renretec.linkserver.statistics.ChannelData;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.ContextStatistics;
import com.renretec.linkserver.util.PropertiesHelper;
import com.renretec.linkserver.util.ServerUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginPrerequisite;

public class ConfigContext extends BaseServerContext {

    /**
     * Variable names. For each name, hasAccessor looks for a method "getV" or "setV" followed by
     * the name exactly as written, so "defaultSyncOptions" pairs with getVdefaultSyncOptions.
     * Renaming a constant without renaming its accessors sends that variable down the config-bean
     * path instead.
     */
    public static final String V_GENERAL = "general";
    public static final String V_DEVICE_SERVERS = "deviceServers";
    public static final String V_DATABASE = "database";
    public static final String V_CLUSTER = "cluster";
    public static final String V_WEBAPPS = "webapps";
    public static final String V_DDNS = "ddns";
    public static final String V_MAIL = "mail";
    public static final String V_MAIL_PROPERTIES = "mailProperties";
    public static final String V_SMS = "sms";
    public static final String V_STATISTICS = "statistics";
    public static final String V_DEFAULT_SYNC_OPTIONS = "defaultSyncOptions";
    public static final String V_EVENT_STORAGES = "eventStorages";
    public static final String V_EXPIRATION_TIMES = "expirationTimes";
    public static final String V_EVENT_WRITERS = "eventWriters";
    public static final String V_DEFAULT_PERMISSIONS = "defaultPermissions";
    public static final String V_ADDITIONAL_PERMISSIONS = "additionalPermissions";
    public static final String V_PLUGINS = "plugins";
    public static final String V_PASSWORD_SETTINGS = "passwordSettings";
    public static final String V_AUTHENTICATION = "authentication";

    /**
     * Field names of the general settings. Because general is read and written through
     * DataTableConversion against the config bean, these names have to match the bean's
     * properties.
     */
    public static final String VF_GENERAL_SERVER_DESCRIPTION = "serverDescription";
    public static final String VF_GENERAL_TIMEZONE = "timezone";
    public static final String VF_GENERAL_SERVER_IP = "serverIp";
    public static final String VF_GENERAL_SERVER_HOST_NAME = "serverHostName";
    public static final String VF_GENERAL_USERS_SELF_REGISTRATION = "usersSelfRegistration";
    public static final String VF_GENERAL_CONFIG_GUI_MODE = "configGuiMode";
    public static final String VF_GENERAL_CLIENT_PORT = "clientPort";
    public static final String VF_GENERAL_NET_ADMIN_ENABLED = "netAdminEnabled";
    public static final String VF_GENERAL_NET_ADMIN_PORT = "netAdminPort";

    /**
     * Database fields. Like the general ones, they are converted to and from the config bean by
     * name.
     */
    private static final String VF_DATABASE_CLUSTER = "databaseCluster";
    private static final String VF_DATABASE_DRIVER = "databaseDriver";
    private static final String VF_DATABASE_URL = "databaseUrl";
    private static final String VF_DATABASE_CLUSTER_DATABASES = "databaseClusterDatabases";
    private static final String VF_DATABASE_USERNAME = "databaseUsername";
    private static final String VF_DATABASE_PASSWORD = "databasePassword";
    private static final String VF_DATABASE_SQL_DIALECT = "databaseSqlDialect";
    private static final String VF_DATABASE_MINIMUM_POOL_SIZE = "databaseMinimumPoolSize";
    private static final String VF_DATABASE_MAXIMUM_POOL_SIZE = "databaseMaximumPoolSize";
    private static final String VF_DATABASE_BATCH_SIZE = "databaseBatchSize";
    private static final String VF_DATABASE_DISABLE_POOLING = "databaseDisablePooling";

    /**
     * Columns of each row in the nested cluster-databases table, which the database settings hold
     * in their databaseClusterDatabases field.
     */
    private static final String VF_DATABASES_ID = "id";
    private static final String VF_DATABASES_URL = "url";
    private static final String VF_DATABASES_WEIGHT = "weight";
    private static final String VF_DATABASES_LOCAL = "local";
    private static final String VF_DATABASES_ACTIVE = "active";

    /**
     * Cluster settings fields, also mapped onto the config bean through the default-group path.
     */
    private static final String VF_CLUSTER_FAILURE_DETECTION_TIME = "clusterFailureDetectionTime";
    private static final String VF_CLUSTER_FAILOVER_READONLY = "clusterFailoverReadonly";
    private static final String VF_CLUSTER_ROLE = "clusterRole";

    /**
     * Plugin table columns. setVplugins finds rows by id, both for the plugin itself and for each
     * of its prerequisites.
     */
    public static final String VF_PLUGINS_ID = "id";
    public static final String VF_PLUGINS_NAME = "name";
    public static final String VF_PLUGINS_ENABLED = "enabled";

    /**
     * Columns of the additional-permissions table, one row per mask and permission type.
     */
    public static final String VF_ADDITIONAL_PERMISSIONS_TYPE = "type";
    public static final String VF_ADDITIONAL_PERMISSIONS_MASK = "mask";

    /**
     * Settings formats built with the 1, 1 bounds hold one record each. The rest are assigned in
     * the static block below before any instance exists.
     */
    private static TableFormat VFT_GENERAL = new TableFormat(1, 1);
    public static TableFormat VFT_DATABASE_CLUSTER_DATABASES;
    public static TableFormat VFT_DATABASE;
    private static TableFormat VFT_CLUSTER;
    private static TableFormat VFT_WEBAPPS;
    private static TableFormat VFT_DDNS;
    private static TableFormat VFT_MAIL;
    private static TableFormat VFT_SMS;
    private static TableFormat VFT_DEVICE_SERVERS;
    private static TableFormat VFT_ADDITIONAL_PERMISSIONS;

    private static final TableFormat VFT_PLUGINS;
    private static final TableFormat VFT_PASSWORD_SETTINGS = new TableFormat(1, 1);
    private static final TableFormat VFT_AUTHENTICATION = new TableFormat(1, 1);

    static {
        // Order inside this block matters: the cluster-databases format must exist before the
        // database format uses an empty table of it as a field default. The block also calls
        // Server.getPermissionChecker() with no null check, so the checker has to be set up before
        // this class is first loaded. The plugin director, by contrast, may still be null at that
        // point.
        FieldFormat ff;

        // The description defaults to a localized server name, so a fresh install shows a readable
        // label without any setup.
        ff = FieldFormat.create("<" + VF_GENERAL_SERVER_DESCRIPTION + "><S><A=" + Cres.get().getString("aggregateServer") + "><D=" + Lsres.get().getString("confGenServerDescription") + ">");
        VFT_GENERAL.addField(ff);

        // The time zone defaults to the platform's default zone id and offers the full zone list
        // as choices.
        ff = FieldFormat.create("<" + VF_GENERAL_TIMEZONE + "><S><A=" + TimeZones.getDefaultTimezoneId() + "><D=" + Lsres.get().getString("confGenServerTimeZone") + ">");
        ff.setSelectionValues(TimeZones.getSelectionValues(false));
        VFT_GENERAL.addField(ff);

        // The IP field is empty by default and checked by the IP address validator whenever a
        // value is set.
        ff = FieldFormat.create("<" + VF_GENERAL_SERVER_IP + "><S><A=><D=" + Lsres.get().getString("confGenServerIP") + "><E=ip>");
        ff.addValidator(ValidatorHelper.IP_ADDRESS_VALIDATOR);
        VFT_GENERAL.addField(ff);

        ff = FieldFormat.create("<" + VF_GENERAL_SERVER_HOST_NAME + "><S><A=><D=" + Lsres.get().getString("confGenServerHostName") + ">");
        VFT_GENERAL.addField(ff);

        VFT_GENERAL.addField(FieldFormat.create("<" + VF_GENERAL_USERS_SELF_REGISTRATION + "><B><A=1><D=" + Lsres.get().getString("confGenEnableUsersSelfReg") + ">"));

        // The GUI mode is a string choice: localized labels are paired with the stored values
        // auto, yes and no, and auto is the default.
        VFT_GENERAL.addField(FieldFormat.create("<" + VF_GENERAL_CONFIG_GUI_MODE + "><S><A=auto><D=" + Lsres.get().getString("confGenEnableGuiMode") + "><S=" + "<" + Lsres.get().getString("confGenAuto") + "=auto><" + Cres.get().getString("yes") + "=yes><" + Cres.get().getString("no") + "=no>>"));

        // The client port defaults to 6460 and has to pass the shared port validator.
        ff = FieldFormat.create("<" + VF_GENERAL_CLIENT_PORT + "><I><A=6460><D=" + Lsres.get().getString("confGenClientPort") + ">");
        ff.getValidators().add(ValidatorHelper.PORT_VALIDATOR);
        VFT_GENERAL.addField(ff);

        VFT_GENERAL.addField(FieldFormat.create("<" + VF_GENERAL_NET_ADMIN_ENABLED + "><B><A=1><D=" + Lsres.get().getString("confGenEnableNetAdmin") + ">"));

        ff = FieldFormat.create("<" + VF_GENERAL_NET_ADMIN_PORT + "><I><A=6440><D=" + Lsres.get().getString("confGenNetAdminPort") + ">");
        ff.getValidators().add(ValidatorHelper.PORT_VALIDATOR);
        VFT_GENERAL.addField(ff);

        // Binds the net admin port's enabled state to the netAdminEnabled flag. Unchecking that
        // flag greys out the port field, but its stored value stays.
        String ref = VF_GENERAL_NET_ADMIN_PORT + "#enabled";
        String exp = "{" + VF_GENERAL_NET_ADMIN_ENABLED + "}";
        VFT_GENERAL.addBinding(ref, exp);

        // Format of the nested cluster-databases list. The record count is not bounded by a 1, 1
        // pair here, unlike the single-row settings formats.
        VFT_DATABASE_CLUSTER_DATABASES = new TableFormat(true);

        // Database ids must pass the description length and syntax validators, since they identify
        // each row in the list.
        FieldFormat ff1 = FieldFormat.create("<" + VF_DATABASES_ID + "><S><D=" + Lsres.get().getString("confDatabasesId") + ">");
        ff1.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
        ff1.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
        VFT_DATABASE_CLUSTER_DATABASES.addField(ff1);

        ff1 = FieldFormat.create("<" + VF_DATABASES_URL + "><S><D=" + Lsres.get().getString("confDatabaseUrl") + ">");
        VFT_DATABASE_CLUSTER_DATABASES.addField(ff1);

        ff1 = FieldFormat.create("<" + VF_DATABASES_WEIGHT + "><I><A=1><D=" + Cres.get().getString("weight") + ">");
        VFT_DATABASE_CLUSTER_DATABASES.addField(ff1);

        ff1 = FieldFormat.create("<" + VF_DATABASES_LOCAL + "><B><A=0><D=" + Lsres.get().getString("confClusterLocal") + ">");
        VFT_DATABASE_CLUSTER_DATABASES.addField(ff1);

        // The active column is read-only in the editor; nothing in this class writes it.
        ff1 = FieldFormat.create("<" + VF_DATABASES_ACTIVE + "><B><F=R><D=" + Lsres.get().getString("confClusterActive") + ">");
        VFT_DATABASE_CLUSTER_DATABASES.addField(ff1);

        // The list's display name is each row's id joined with commas, so rows with ids db1 and
        // db2 show as db1,db2.
        VFT_DATABASE_CLUSTER_DATABASES.setNamingExpression("print({}, '" + "{" + VF_DATABASES_ID + "}', ',')");

        VFT_DATABASE = new TableFormat(1, 1);

        VFT_DATABASE.addField(FieldFormat.create("<" + VF_DATABASE_CLUSTER + "><B><A=0><D=" + Lsres.get().getString("confDatabaseCluster") + ">"));

        // Offers a list of common JDBC driver class names next to the built-in default driver.
        FieldFormat ff2 = FieldFormat.create("<" + VF_DATABASE_DRIVER + "><S><F=E><A=org.hsqldb.jdbcDriver><D=" + Lsres.get().getString("confDatabaseDriver") + ">");
        ff2.addSelectionValue("com.mysql.jdbc.Driver");
        ff2.addSelectionValue("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        ff2.addSelectionValue("oracle.jdbc.OracleDriver");
        ff2.addSelectionValue("org.postgresql.Driver");
        ff2.addSelectionValue("org.firebirdsql.jdbc.FBDriver");
        VFT_DATABASE.addField(ff2);

        // URL templates matching the driver choices above. The bracketed parts and the host and
        // database words are placeholders the user replaces with real values.
        ff2 = FieldFormat.create("<" + VF_DATABASE_URL + "><S><F=E><A=jdbc:hsqldb:file:db/linkserver><D=" + Lsres.get().getString("confDatabaseUrl") + ">");
        ff2.addSelectionValue("jdbc:mysql://host[:port]/database");
        ff2.addSelectionValue("jdbc:sqlserver://host\\instanceName[:port]");
        ff2.addSelectionValue("jdbc:oracle:thin:@host[:port]:database");
        ff2.addSelectionValue("jdbc:postgresql://host[:port]/database");
        ff2.addSelectionValue("jdbc:firebirdsql:host[/port]:/path/to/db.fdb");
        VFT_DATABASE.addField(ff2);

        // The default is an empty cluster-databases table rather than null, so reading the field
        // on a fresh config yields zero rows.
        ff2 = FieldFormat.create("<" + VF_DATABASE_CLUSTER_DATABASES + "><T><D=" + Lsres.get().getString("confClusterDatabases") + ">");
        ff2.setDefault(new DataTable(VFT_DATABASE_CLUSTER_DATABASES));
        VFT_DATABASE.addField(ff2);

        VFT_DATABASE.addField(FieldFormat.create("<" + VF_DATABASE_USERNAME + "><S><A=sa><D=" + Lsres.get().getString("confDatabaseUsername") + ">"));
        VFT_DATABASE.addField(FieldFormat.create("<" + VF_DATABASE_PASSWORD + "><S><A=><D=" + Lsres.get().getString("confDatabasePassword") + ">"));

        // Dialect choices come from DatabaseHelper. setVdatabase refuses to change the dialect
        // while cluster mode is on.
        ff2 = FieldFormat.create("<" + VF_DATABASE_SQL_DIALECT + "><S><F=E><A=HSQLDialect><D=" + Lsres.get().getString("confDatabaseSqlDialect") + ">");
        ff2.setSelectionValues(DatabaseHelper.getSqlDialects());
        VFT_DATABASE.addField(ff2);

        // The pool sizes default to 10 and 500 and carry the non-zero-length validator.
        ff2 = FieldFormat.create("<" + VF_DATABASE_MINIMUM_POOL_SIZE + "><I><A=10><D=" + Lsres.get().getString("confDatabaseMinimumPoolSize") + ">");
        ff2.getValidators().add(ValidatorHelper.NON_ZERO_LENGTH_VALIDATOR);
        VFT_DATABASE.addField(ff2);

        ff2 = FieldFormat.create("<" + VF_DATABASE_MAXIMUM_POOL_SIZE + "><I><A=500><D=" + Lsres.get().getString("confDatabaseMaximumPoolSize") + ">");
        ff2.getValidators().add(ValidatorHelper.NON_ZERO_LENGTH_VALIDATOR);
        VFT_DATABASE.addField(ff2);

        ff2 = FieldFormat.create("<" + VF_DATABASE_BATCH_SIZE + "><I><A=50><D=" + Lsres.get().getString("confDatabaseBatchSize") + ">");
        VFT_DATABASE.addField(ff2);

        VFT_DATABASE.addField(FieldFormat.create("<" + VF_DATABASE_DISABLE_POOLING + "><B><A=0><D=" + Lsres.get().getString("confDatabaseDisablePooling") + ">"));

        // These two bindings are mirror images. With databaseCluster true, the single URL field is
        // hidden and the database list is shown; with false, it is the other way round, so exactly
        // one of the two is visible.
        ref = VF_DATABASE_URL + "#hidden";
        exp = "{" + VF_DATABASE_CLUSTER + "}";
        VFT_DATABASE.addBinding(ref, exp);

        ref = VF_DATABASE_CLUSTER_DATABASES + "#hidden";
        exp = "!{" + VF_DATABASE_CLUSTER + "}";
        VFT_DATABASE.addBinding(ref, exp);

        VFT_CLUSTER = new TableFormat(1, 1);

        // The role is stored as an int: 0 for none, 1 for master, 2 for failover, each with a
        // localized label.
        FieldFormat ff3 = FieldFormat.create("<" + VF_CLUSTER_ROLE + "><I><A=0><D=" + Lsres.get().getString("confClusterRole") + ">");
        ff3.addSelectionValue(0, Lsres.get().getString("confClusterRoleNone"));
        ff3.addSelectionValue(1, Lsres.get().getString("confClusterRoleMaster"));
        ff3.addSelectionValue(2, Lsres.get().getString("confClusterRoleFailover"));
        VFT_CLUSTER.addField(ff3);

        ff3 = FieldFormat.create("<" + VF_CLUSTER_FAILOVER_READONLY + "><B><A=0><D=" + Lsres.get().getString("confClusterFailoverMode") + ">");
        ff3.addSelectionValue(true, Lsres.get().getString("confClusterFailoverReadOnly"));
        ff3.addSelectionValue(false, Lsres.get().getString("confClusterFailoverNormal"));
        VFT_CLUSTER.addField(ff3);

        // The failure detection time is a long defaulting to 20000. The limits validator accepts
        // values from 4000 to 86400000 inclusive.
        ff3 = FieldFormat.create("<" + VF_CLUSTER_FAILURE_DETECTION_TIME + "><L><A=20000><D=" + Lsres.get().getString("confClusterFailureDetectionPeriod") + "><E=period>");
        ff3.setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(1, 2));
        ff3.addValidator(new LimitsValidator(4000L, 86400000L));
        VFT_CLUSTER.addField(ff3);

        // The read-only failover option is enabled only when the role equals 2. A master (role 1)
        // sees it greyed out.
        ref = VF_CLUSTER_FAILOVER_READONLY + "#enabled";
        exp = "{" + VF_CLUSTER_ROLE + "} == 2";
        VFT_CLUSTER.addBinding(ref, exp);

        // Web application fields are named inline, without constants. They still have to match the
        // config bean's properties, since this group is read and written through the bean.
        VFT_WEBAPPS = new TableFormat(1, 1);

        VFT_WEBAPPS.addField(FieldFormat.create("<webDesktopEnabled><B><A=0><D=" + Lsres.get().getString("confWebEnableWebDesktop") + ">"));
        VFT_WEBAPPS.addField(FieldFormat.create("<webServiceEnabled><B><A=1><D=" + Lsres.get().getString("confWebEnableWebService") + ">"));
        VFT_WEBAPPS.addField(FieldFormat.create("<webNonSecureAccessEnabled><B><A=0><D=" + Lsres.get().getString("confWebEnableNonSecureWebAccess") + ">"));
        VFT_WEBAPPS.addField(FieldFormat.create("<webAppsAliases><S><A=><D=" + Lsres.get().getString("confWebAppsAliases") + ">"));

        FieldFormat ff4 = FieldFormat.create("<webAppsSslPort><I><A=8443><D=" + Lsres.get().getString("confWebHttpsPort") + ">");
        ff4.getValidators().add(ValidatorHelper.PORT_VALIDATOR);
        VFT_WEBAPPS.addField(ff4);

        ff4 = FieldFormat.create("<webAppsNonSslPort><I><A=8080><D=" + Lsres.get().getString("confWebHttpPort") + ">");
        ff4.getValidators().add(ValidatorHelper.PORT_VALIDATOR);
        VFT_WEBAPPS.addField(ff4);

        VFT_DDNS = new TableFormat(1, 1);

        VFT_DDNS.addField(FieldFormat.create("<ddnsEnabled><B><A=0><D=" + Lsres.get().getString("confDnsEnableDdns") + ">"));
        VFT_DDNS.addField(FieldFormat.create("<ddnsZone><S><A=><D=" + Lsres.get().getString("confDnsZoneName") + ">"));

        FieldFormat ff5 = FieldFormat.create("<ddnsServerIp><S><A=><D=" + Lsres.get().getString("confDnsIp") + ">");
        VFT_DDNS.addField(ff5);

        // The DNS server port is limited to 1 through 65535. The device server port below allows 0
        // as well.
        ff5 = FieldFormat.create("<ddnsServerPort><I><A=53><D=" + Lsres.get().getString("confDnsPort") + ">");
        ff5.getValidators().add(new LimitsValidator(1, 65535));
        VFT_DDNS.addField(ff5);

        VFT_DDNS.addField(FieldFormat.create("<ddnsUseTsigKeys><B><A=0><D=" + Lsres.get().getString("confDnsEnableTsig") + ">"));
        VFT_DDNS.addField(FieldFormat.create("<ddnsTsigKeyName><S><A=><D=" + Lsres.get().getString("confDnsTsigKeyName") + ">"));
        VFT_DDNS.addField(FieldFormat.create("<ddnsTsigKeyValue><S><A=><D=" + Lsres.get().getString("confDnsTsigKeyValue") + ">"));

        VFT_DDNS.addField(FieldFormat.create("<ddnsTcpMode><B><A=1><D=" + Lsres.get().getString("confDnsEnableTcpMode") + ">"));
        VFT_DDNS.addField(FieldFormat.create("<ddnsTimeout><I><A=10><D=" + Lsres.get().getString("confDnsTimeoutForDnsOps") + ">"));
        VFT_DDNS.addField(FieldFormat.create("<ddnsTtl><I><A=600><D=" + Lsres.get().getString("confDnsTtlForNewDnsRecs") + ">"));
        // Host name patterns for records on the external and internal addresses. The $n markers
        // are kept literally in the stored text.
        ff5 = FieldFormat.create("<ddnsHostPatternForExtIp><S><A=$n.$n.ext><D=" + Lsres.get().getString("confDnsExtIpHostPattern") + ">");
        VFT_DDNS.addField(ff5);
        ff5 = FieldFormat.create("<ddnsHostPatternForIntIp><S><A=$n.$n.int><D=" + Lsres.get().getString("confDnsIntIpHostPattern") + ">");
        VFT_DDNS.addField(ff5);

        // Mail sending is off by default. The advanced mail properties live in a separate
        // variable, registered only on a non-standalone server.
        VFT_MAIL = new TableFormat(1, 1);

        VFT_MAIL.addField(FieldFormat.create("<mailSendingEnabled><B><A=0><D=" + Lsres.get().getString("confMailEnableSending") + ">"));
        VFT_MAIL.addField(FieldFormat.create("<mailOutgoingAddress><S><A=localhost><D=" + Lsres.get().getString("confMailOutgoingAddr") + ">"));
        VFT_MAIL.addField(FieldFormat.create("<mailOutgoingUsername><S><A=><D=" + Lsres.get().getString("confMailOutgoingUsername") + ">"));
        VFT_MAIL.addField(FieldFormat.create("<mailOutgoingPassword><S><A=><D=" + Lsres.get().getString("confMailOutgoingPassword") + ">"));
        VFT_MAIL.addField(FieldFormat.create("<mailSenderAddress><S><A=linkserver@your-domain.com><D=" + Lsres.get().getString("confMailSenderAddr") + ">"));
        VFT_MAIL.addField(FieldFormat.create("<mailSenderName><S><A=LinkServer><D=" + Lsres.get().getString("confMailSenderName") + ">"));
        VFT_MAIL.addField(FieldFormat.create("<mailIncomingAddress><S><A=localhost><D=" + Lsres.get().getString("confMailIncomingAddr") + ">"));
        VFT_MAIL.addField(FieldFormat.create("<mailIncomingUsername><S><A=><D=" + Lsres.get().getString("confMailIncomingUsername") + ">"));
        VFT_MAIL.addField(FieldFormat.create("<mailIncomingPassword><S><A=><D=" + Lsres.get().getString("confMailIncomingPassword") + ">"));

        // SMS sending is off by default, and the remaining fields hold the SMS gateway's account
        // details and the sender name.
        VFT_SMS = new TableFormat(1, 1);

        VFT_SMS.addField(FieldFormat.create("<smsSendingEnabled><B><A=0><D=" + Lsres.get().getString("confSmsEnableSending") + ">"));
        VFT_SMS.addField(FieldFormat.create("<smsClickatellUsername><S><A=><D=" + Lsres.get().getString("confSmsClickatellUsername") + ">"));
        VFT_SMS.addField(FieldFormat.create("<smsClickatellPassword><S><A=><D=" + Lsres.get().getString("confSmsClickatellPassword") + ">"));
        VFT_SMS.addField(FieldFormat.create("<smsClickatellApiId><S><A=><D=" + Lsres.get().getString("confSmsClickatellApiId") + ">"));
        VFT_SMS.addField(FieldFormat.create("<smsSender><S><A=><D=" + Lsres.get().getString("confSmsSender") + ">"));

        VFT_DEVICE_SERVERS = new TableFormat(1, 1);

        // The device server port accepts 0 through 65535.
        FieldFormat ff6 = FieldFormat.create("<deviceServerPort><I><A=6450><D=" + Lsres.get().getString("confGenDssPortNumber") + ">");
        ff6.getValidators().add(new LimitsValidator(0, 65535));
        VFT_DEVICE_SERVERS.addField(ff6);

        ff6 = FieldFormat.create("<defaultDevicePlugin><S><A=><D=" + Lsres.get().getString("confGenDefaultDSPlugin") + ">");
        // When the plugin director is not up yet as this class loads, the default device plugin
        // field has no choice list and takes free text.
        if (Server.getPluginDirector() != null) {
            ff6.setSelectionValues(Server.getPluginDirector().getDeviceServerPluginsMap());
        }
        VFT_DEVICE_SERVERS.addField(ff6);

        // The three command timeouts use a spinner editor and carry the non-zero-length validator.
        ff6 = FieldFormat.create("<timeoutDsCommands><I><A=10><D=" + Lsres.get().getString("confTimeoutForOrdinaryCmds") + "><E=spinner>");
        ff6.getValidators().add(ValidatorHelper.NON_ZERO_LENGTH_VALIDATOR);
        VFT_DEVICE_SERVERS.addField(ff6);

        ff6 = FieldFormat.create("<timeoutDsInbandCommands><I><A=60><D=" + Lsres.get().getString("confTimeoutForInbands") + "><E=spinner>");
        ff6.getValidators().add(ValidatorHelper.NON_ZERO_LENGTH_VALIDATOR);
        VFT_DEVICE_SERVERS.addField(ff6);

        ff6 = FieldFormat.create("<timeoutDsBroadcastCommands><I><A=2><D=" + Lsres.get().getString("confTimeoutForBroadcasts") + "><E=spinner>");
        ff6.getValidators().add(ValidatorHelper.NON_ZERO_LENGTH_VALIDATOR);
        VFT_DEVICE_SERVERS.addField(ff6);

        VFT_ADDITIONAL_PERMISSIONS = new TableFormat(true);

        VFT_ADDITIONAL_PERMISSIONS.addField(FieldFormat.create("<" + VF_ADDITIONAL_PERMISSIONS_MASK + "><S><D=" + Cres.get().getString("conContextMask") + " (" + Lsres.get().getString("confUsePercentForUsername") + ")" + ">"));

        FieldFormat ff7 = FieldFormat.create("<" + VF_ADDITIONAL_PERMISSIONS_TYPE + "><S><D=" + Lsres.get().getString("userPermissions") + ">");
        // Permission choices are taken once, when the class loads. Permissions the checker gains
        // later do not show up in this list.
        ff7.setSelectionValues(Server.getPermissionChecker().getPermissions());

        VFT_ADDITIONAL_PERMISSIONS.addField(ff7);

        // Plugin rows are built by getVplugins from plugin descriptors, and only the enabled
        // column is meant to be edited.
        VFT_PLUGINS = new TableFormat();

        VFT_PLUGINS.addField(FieldFormat.create("<" + VF_PLUGINS_ID + "><S><F=RKH>"));
        VFT_PLUGINS.addField(FieldFormat.create("<" + VF_PLUGINS_NAME + "><S><F=R><D=" + Cres.get().getString("plugin") + ">"));
        VFT_PLUGINS.addField(FieldFormat.create("<" + VF_PLUGINS_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">"));

        // No password rule is in force until the administrator sets one; an expiration period of
        // 0 days means passwords never expire.
        ff = FieldFormat.create("<passwordMinLength><I><A=0><D=" + Lsres.get().getString("confPasswordMinLength") + ">");
        // The minimum length accepts 0 through 100, and 0 sets no minimum.
        ff.addValidator(new LimitsValidator(0, 100));
        VFT_PASSWORD_SETTINGS.addField(ff);
        VFT_PASSWORD_SETTINGS.addField(FieldFormat.create("<requireCapitalLetters><B><A=0><D=" + Lsres.get().getString("confPasswordRequireCapitalLetters") + ">"));
        VFT_PASSWORD_SETTINGS.addField(FieldFormat.create("<requireNumbers><B><A=0><D=" + Lsres.get().getString("confPasswordRequireNumbers") + ">"));
        VFT_PASSWORD_SETTINGS.addField(FieldFormat.create("<requireSpecialCharecters><B><A=0><D=" + Lsres.get().getString("confPasswordRequireSpecialCharacters") + ">"));
        ff = FieldFormat.create("<passwordExpirationPeriod><I><A=0><D=" + Lsres.get().getString("confPasswordExpirationPeriod") + ">");
        // Any non-negative int up to Integer.MAX_VALUE is accepted as the expiration period.
        ff.addValidator(new LimitsValidator(0, Integer.MAX_VALUE));
        VFT_PASSWORD_SETTINGS.addField(ff);

        // The connection mode is stored as one of three int constants, defaulting to 0.
        ff = FieldFormat.create("<" + ConfigContextConstants.VF_AUTHENTICATION_USER_CONNECTION_MODE + "><I><A=0><D=" + Lsres.get().getString("confAuthUserConnectionMode") + ">");
        ff.addSelectionValue(ConfigContextConstants.AUTHENTICATION_ALLOW_CONCURRENT, Lsres.get().getString("confAuthAllowConcurrent"));
        ff.addSelectionValue(ConfigContextConstants.AUTHENTICATION_RESTRICT_CONCURRENT, Lsres.get().getString("confAuthRestrictConcurrent"));
        ff.addSelectionValue(ConfigContextConstants.AUTHENTICATION_DISCONNECT_LAST, Lsres.get().getString("confAuthDisconnectLast"));
        VFT_AUTHENTICATION.addField(ff);
        // Evaluated in the new user's context on registration: a non-null result refuses the
        // account with that result as the message.
        VFT_AUTHENTICATION.addField(FieldFormat.create("<newUserActivationExpression><S><A=><D=" + Lsres.get().getString("confAuthNewUserActivationExpression") + "><E=expression>"));
        // The auth plugin that checks users who have no account here; none when null.
        VFT_AUTHENTICATION.addField(FieldFormat.create("<externalAuthentication><S><F=N><D=" + Lsres.get().getString("confAuthExternalAuthentication") + ">"));

    }

    /**
     * When true, setupMyself skips the advanced mail properties and every definition in the second
     * non-standalone block, so those variables do not exist on this context.
     */
    private final boolean standalone;
    /**
     * The config bean is shared with the rest of the server. Default-group variables read it
     * directly and setBeanVariable changes it in place.
     */
    private final ServerConfig config;

    /**
     * The constructor only names and describes the context. Variable definitions are added later,
     * in setupMyself.
     */
    public ConfigContext(ServerConfig config, boolean standalone) {
        super("config");

        this.config = config;
        this.standalone = standalone;

        setDescription(Lsres.get().getString("confConfig"));
        setIndex(-100);
    }

    @Override
    public void setupPermissions() {
        setPermissions(ServerPermissionChecker.getAdminPermissions());
    }

    @Override
    public void setupMyself() throws ContextException {
        // The base setup runs first, before any of this context's own variables are added.
        super.setupMyself();

        // Each definition here is readable and writable. The default value is a snapshot of the
        // bean taken at setup, while later reads go to the live bean through getVariableImpl.
        VariableDefinition vd = new VariableDefinition(V_GENERAL, VFT_GENERAL, true, true, Lsres.get().getString("confGeneralSettings"), "default");
        vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_GENERAL));
        vd.setHelpId("ls_config_general");
        addVariableDefinition(vd);

        vd = new VariableDefinition(V_DATABASE, VFT_DATABASE, true, true, Lsres.get().getString("confDatabaseSettings"), "default");
        vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_DATABASE));
        vd.setHelpId("ls_config_db");
        vd.setHelp(Lsres.get().getString("confDatabaseHelp"));
        addVariableDefinition(vd);

        vd = new VariableDefinition(V_CLUSTER, VFT_CLUSTER, true, true, Lsres.get().getString("confClusterSettings"), "default");
        vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_CLUSTER));
        addVariableDefinition(vd);

        vd = new VariableDefinition(V_WEBAPPS, VFT_WEBAPPS, true, true, Lsres.get().getString("confWebAppsSettings"), "default");
        vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_WEBAPPS));
        vd.setHelpId("ls_config_webapps");
        addVariableDefinition(vd);

        vd = new VariableDefinition(V_DDNS, VFT_DDNS, true, true, Lsres.get().getString("confDnsDynamicDnsSettings"), "default");
        vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_DDNS));
        vd.setHelpId("ls_config_ddns");
        addVariableDefinition(vd);

        vd = new VariableDefinition(V_MAIL, VFT_MAIL, true, true, Lsres.get().getString("confMailSettings"), "default");
        vd.setHelp(Lsres.get().getString("confMailHelp"));
        vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_MAIL));
        vd.setHelpId("ls_config_mail");
        addVariableDefinition(vd);

        // Mail properties sit in the "default" group but have their own getV and setV methods, so
        // they are kept in the context's own storage rather than on the bean.
        if (!standalone) {
            vd = new VariableDefinition(V_MAIL_PROPERTIES, PropertiesHelper.FORMAT, true, true, Lsres.get().getString("confMailSettingsAdvanced"), "default");
            vd.setHelpId("ls_config_mail_advanced");
            addVariableDefinition(vd);
        }

        vd = new VariableDefinition(V_SMS, VFT_SMS, true, true, Lsres.get().getString("confSmsSendingSettings"), "default");
        vd.setHelp(Lsres.get().getString("confSmsHelp"));
        vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_SMS));
        vd.setHelpId("ls_config_sms");
        addVariableDefinition(vd);

        if (!standalone) {
            vd = new VariableDefinition(V_EXPIRATION_TIMES, EventExpirationTime.FORMAT, true, true, Lsres.get().getString("confEventExpirationTimes"), "default");
            vd.setHelpId("ls_config_event_expiration");
            addVariableDefinition(vd);
            // The stored expiration times are read back right after the definition is added. The
            // result is thrown away: the call serves as a check that the stored table converts to
            // beans, and a table that does not aborts setup with an IllegalStateException.
            getExpirationTimes(getVariable(V_EXPIRATION_TIMES, getContextManager().getCallerController()));

            vd = new VariableDefinition(V_EVENT_WRITERS, DefaultEventWriterConfiguration.FORMAT, true, true, Lsres.get().getString("confCustomEventWriters"), "default");
            vd.setHelpId("ls_config_event_writers");
            addVariableDefinition(vd);

            // Each stored writer configuration is built and added to the runtime config. A writer
            // that fails to build is logged by name and skipped, and the rest still load.
            List<DefaultEventWriterConfiguration> wcList = getEventWriterConfigurations(getVariable(V_EVENT_WRITERS, getContextManager().getCallerController()));
            for (final DefaultEventWriterConfiguration conf : wcList) {
                try {
                    EventWriter ew = DefaultEventWriterConfiguration.buildWriter(conf);
                    Server.getRuntimeConfig().addEventWriter(ew);
                } catch (Exception ex) {
                    Logger.getLogger("ag.config").error("Error configuring event writer: " + conf.getName(), ex);
                }
            }

            // Password and authentication settings are defined without a group, so they are not
            // "default" variables. The base class stores them and they never touch the bean.
            vd = new VariableDefinition(V_PASSWORD_SETTINGS, VFT_PASSWORD_SETTINGS, true, true, Lsres.get().getString("confPasswordSettings"));
            addVariableDefinition(vd);

            vd = new VariableDefinition(V_AUTHENTICATION, VFT_AUTHENTICATION, true, true, Lsres.get().getString("confAuthentication"));
            addVariableDefinition(vd);

            vd = new VariableDefinition(V_DEFAULT_PERMISSIONS, DefaultPermission.FORMAT, true, true, Lsres.get().getString("confDefaultUserPermissions"), "default");
            vd.setHelpId("ls_config_default_permissions");
            addVariableDefinition(vd);

            vd = new VariableDefinition(V_ADDITIONAL_PERMISSIONS, VFT_ADDITIONAL_PERMISSIONS, true, true, Lsres.get().getString("confAdditionalPermsForNewUsers"), "default");
            vd.setHelpId("ls_config_additional_permissions");
            addVariableDefinition(vd);

            vd = new VariableDefinition(V_EVENT_STORAGES, DefaultEventStorage.FORMAT, true, true, Lsres.get().getString("confEventStorages"));
            addVariableDefinition(vd);

            // The shared sync-options format is cloned before editing, so the original stays
            // untouched. In the clone the name column becomes editable and is labelled as the
            // variable, and the description column is removed.
            TableFormat format = SettingSynchronizationOptionsFormat.FORMAT.clone();
            FieldFormat ff = format.getField("name");
            ff.setReadonly(false);
            ff.setDescription(Cres.get().getString("variable"));
            format.removeField("description");
            vd = new VariableDefinition(V_DEFAULT_SYNC_OPTIONS, format, true, true, Lsres.get().getString("confDefaultSyncOptions"), "default");
            vd.setHelpId("ls_config_default_sync_options");
            addVariableDefinition(vd);
            // executeDefaultGetter reads the stored value, not the live map that
            // getVdefaultSyncOptions reports. This is how stored options reach the device manager
            // at startup.
            initializeDefaultSyncOptions(executeDefaultGetter(V_DEFAULT_SYNC_OPTIONS, getContextManager().getCallerController()));

            vd = new VariableDefinition(V_STATISTICS, ContextStatistics.VFT_DEFAULT_CHANNEL_STATISTICS_PROPERTIES, true, true, Lsres.get().getString("spcStatistics"), "default");
            vd.setHelpId("ls_config_mail_advanced");
            addVariableDefinition(vd);
            // The stored statistics channels are re-registered with the statistics manager in the
            // same way.
            initializeStatistics(executeDefaultGetter(V_STATISTICS, getContextManager().getCallerController()));

            vd = new VariableDefinition(V_PLUGINS, VFT_PLUGINS, true, true, Lsres.get().getString("srvActivePlugins"), "default");
            vd.setHelpId("ls_config_active_plugins");
            addVariableDefinition(vd);
        }

        // Device server settings are defined in both standalone and non-standalone mode.
        vd = new VariableDefinition(V_DEVICE_SERVERS, VFT_DEVICE_SERVERS, true, true, Lsres.get().getString("confDeviceServerSettings"), "default");
        vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_DEVICE_SERVERS));
        vd.setHelpId("ls_config_dss");
        addVariableDefinition(vd);

    }

    /**
     * Variables in the "default" group are read straight from the config bean through the
     * definition's format, not from stored values, unless this class has a getter for them.
     */
    @Override
    protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // Example: "general" has no getVgeneral method, so its table is built from the bean.
        // "database" has getVdatabase, so it goes to the base class. The lookup scans the methods
        // by reflection on every read.
        if (Util.equals(def.getGroup(), "default") && !hasAccessor("getV" + def.getName())) {
            return DataTableConversion.beanToTable(config, def.getFormat());
        }

        return super.getVariableImpl(def, caller, request);
    }

    /**
     * Variables in the "default" group without a setter of their own go to the config bean (see
     * setBeanVariable).
     */
    @Override
    protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // Example: writing "general" copies its first record into the bean and saves the config.
        // Writing "database" finds setVdatabase and goes to the base class.
        if (Util.equals(def.getGroup(), "default") && !hasAccessor("setV" + def.getName())) {
            setBeanVariable(def, value);
            return true;
        }

        return super.setVariableImpl(def, caller, request, value);
    }

    /**
     * Matches on the name alone, across all public methods including inherited ones, whatever
     * their parameters.
     */
    private boolean hasAccessor(String name) {
        for (java.lang.reflect.Method method : getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first record is copied into the config bean, and then the whole config is saved. A
     * failed save is reported, but the bean already holds the new values.
     */
    private void setBeanVariable(VariableDefinition def, DataTable value) throws ContextException {
        DataTableConversion.populateBeanFromRecord(config, value.rec(), def.getFormat(), false);

        try {
            // The save error is rethrown as a ContextException, keeping the original as its cause.
            ServerUtils.saveConfig();
        } catch (AggreGateException ex) {
            throw new ContextException(ex);
        }
    }

    @Override
    public void stop() {
        // Event writers are terminated before the base class stops the context.
        Server.getRuntimeConfig().terminateEventWriters();
        super.stop();
    }

    public DataTable getVmailProperties(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        return executeDefaultGetter(def.getName(), caller, true);
    }

    public void setVmailProperties(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        executeDefaultSetter(def, caller, value);
    }

    /**
     * Converts the table to expiration-time beans, with no format given. A conversion error
     * becomes an IllegalStateException, so callers need no checked handling, but a malformed table
     * propagates out of both setup and setVexpirationTimes.
     */
    private List<EventExpirationTime> getExpirationTimes(DataTable table) {
        try {
            return DataTableConversion.<EventExpirationTime>beansFromTable(table, EventExpirationTime.class, null, false);
        } catch (DataTableException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Each record's name column names the variable whose options it defines. The record is
     * converted with the original shared format, not the cloned one, and then passed to the device
     * manager.
     */
    private void initializeDefaultSyncOptions(DataTable value) throws DataTableException {
        for (DataRecord rec : value) {
            String variable = rec.getString("name");
            SettingSynchronizationOptions so = DataTableConversion.beanFromRecord(rec, SettingSynchronizationOptions.class, SettingSynchronizationOptionsFormat.FORMAT, true);
            Server.getDeviceManager().defineSynchronizationOptions(variable, so, true);
        }
    }

    private void initializeStatistics(DataTable value) throws DataTableException {
        for (DataRecord rec : value) {
            String name = rec.getString("name");
            String variable = rec.getString("variable");
            // Channel properties come from the first record of the nested parameters table.
            ChannelProperties properties = new ChannelProperties(rec.getDataTable("parameters").rec());
            // A record without an enabled field defines an enabled channel.
            Server.getStatisticsManager().defineStatisticsChannel(name, variable, rec.hasField(ContextStatistics.F_ENABLED) ? rec.getBoolean(ContextStatistics.F_ENABLED) : true, properties, true);
        }
    }

    public DataTable getVexpirationTimes(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        return executeDefaultGetter(def.getName(), caller, true);
    }

    public void setVexpirationTimes(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // The value is converted first, so a table that fails conversion throws before anything is
        // stored.
        getExpirationTimes(value);
        executeDefaultSetter(def, caller, value);
    }

    public DataTable getVeventStorages(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        try {
            // Event storages are read live from the storage manager; no stored copy of this
            // variable is used.
            return Server.getDaoFactory().getEventDao().getStorageManager().getStoragesAsTable();
        } catch (DataTableException ex) {
            throw new ContextException(ex);
        }
    }

    public void setVeventStorages(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        try {
            // The storage manager drops the storages missing from the new table itself.
            EventStorageManager storageManager = Server.getDaoFactory().getEventDao().getStorageManager();
            storageManager.updateStorages(storageManager.getStoragesAsTable(), value, true);
        } catch (DaoException | DataTableException ex) {
            throw new ContextException(ex);
        }
    }

    public DataTable getVeventWriters(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        return executeDefaultGetter(def.getName(), caller, true);
    }

    public void setVeventWriters(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // For each writer, the mask is expanded to contexts, and the first context that defines
        // the named event supplies its format. If any writer's event is not found, the whole value
        // is rejected and nothing is stored. Running writers are built from the stored value only
        // in setupMyself.
        List<DefaultEventWriterConfiguration> wc = getEventWriterConfigurations(value);

        for (DefaultEventWriterConfiguration config : wc) {
            List<Context> contexts = ContextUtils.expandMaskToContexts(config.getMask(), getContextManager(), caller);
            EventDefinition ed = null;

            for (Context con : contexts) {
                ed = con.getEventDefinition(config.getEvent());
                if (ed != null) {
                    break;
                }
            }

            if (ed == null) {
                throw new ContextException(Cres.get().getString("conEvtNotAvail") + config.getMask() + ":" + config.getEvent());
            }

            // The event format is stored as encoded text, or null when the event has no format.
            config.setFormat(ed.getFormat() != null ? ed.getFormat().encode(false) : null);
        }

        // What is stored is the converted beans with their formats filled in, not the caller's
        // table as given.
        executeDefaultSetter(def, caller, DataTableConversion.beansToTable(wc, DefaultEventWriterConfiguration.FORMAT, true));
    }

    private List<DefaultEventWriterConfiguration> getEventWriterConfigurations(DataTable table) {
        try {
            return DataTableConversion.<DefaultEventWriterConfiguration>beansFromTable(table, DefaultEventWriterConfiguration.class, DefaultEventWriterConfiguration.FORMAT, true);
        } catch (DataTableException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Rows follow the security director's current list of default permissions. The stored table
     * supplies only the available and enabled flags for a matching pattern. Stored rows for patterns
     * the director no longer lists are dropped. New patterns take the permission's own flags.
     */
    public DataTable getVdefaultPermissions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable table = executeDefaultGetter(def.getName(), caller, true);
        DataTable res = new DataTable(def.getFormat());

        for (DefaultPermission permission : Server.getSecurityDirector().getDefaultPermissions()) {
            // select returns the stored row for this pattern, or null when there is none, and null
            // falls back to the permission's own flags.
            DataRecord cur = table.select("pattern", permission.getPattern());
            DataRecord rec = res.addRecord();
            // Values are added in the format's field order: pattern, description, available, enabled.
            rec.addString(permission.getPattern());
            rec.addString(permission.getDescription());
            rec.addBoolean(cur != null ? cur.getBoolean("available") : permission.isAvailable());
            rec.addBoolean(cur != null ? cur.getBoolean("enabled") : permission.isEnabled());
        }

        return res;
    }

    public DataTable getVdatabase(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // The database settings start from the bean, and their cluster-databases field is then
        // replaced with the live list from ClusterHelper.
        DataTable database = DataTableConversion.beanToTable(config, def.getFormat());

        database.rec().setValue(VF_DATABASE_CLUSTER_DATABASES, getClusterDatabases());

        return database;
    }

    private DataTable getClusterDatabases() throws ContextException {
        return ClusterHelper.getClusterDatabases(config);
    }

    public void setVdatabase(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // The value is first parsed into a fresh DefaultServerConfig so it can be checked before
        // the shared bean is touched. Only after the checks pass does setBeanVariable write the
        // values into the bean.
        ServerConfig cfg = DataTableConversion.beanFromRecord(value.rec(), DefaultServerConfig.class, def.getFormat(), false);

        if (cfg.isDatabaseCluster()) {
            // The dialect is compared with the bean's current value. Going from one dialect to
            // another in cluster mode makes setClusterDatabases throw.
            boolean dialectChanged = !Util.equals(config.getDatabaseSqlDialect(), cfg.getDatabaseSqlDialect());
            setClusterDatabases(value.rec().getDataTable(VF_DATABASE_CLUSTER_DATABASES), cfg.getDatabaseUsername(), cfg.getDatabasePassword(), dialectChanged, caller);
        } else {
            try {
                // Outside cluster mode, a test connection with the new URL and credentials is
                // opened and closed. Any failure is reported with the driver's message and leaves
                // the bean unchanged.
                Connection con = DriverManager.getConnection(cfg.getDatabaseUrl(), cfg.getDatabaseUsername(), cfg.getDatabasePassword());
                con.close();
            } catch (Exception ex) {
                throw new ContextException(Lsres.get().getString("confErrTestingDatabaseConn") + ex.getMessage(), ex);
            }
        }

        setBeanVariable(def, value);
    }

    private void setClusterDatabases(DataTable value, String username, String password, boolean dialectChanged, CallerController caller) throws ContextException {
        if (dialectChanged) {
            throw new ContextException(Lsres.get().getString("clusterCannotChangeDialect"));
        }

        // The dialect check comes first, so a refused change never reaches ClusterHelper.
        ClusterHelper.setClusterDatabases(config, value, username, password, caller, true);
    }

    public void setVdefaultPermissions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        executeDefaultSetter(def, caller, value);
    }

    public DataTable getVadditionalPermissions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        return executeDefaultGetter(def.getName(), caller, true);
    }

    public void setVadditionalPermissions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        executeDefaultSetter(def, caller, value);
    }

    public DataTable getVdefaultSyncOptions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // Rows mirror the device manager's live options, not the stored table. Values are added in
        // the cloned format's column order: name, mode, history storage time, save-equal flag,
        // sync period and master.
        DataTable res = new DataTable(def.getFormat());

        for (Map.Entry<String, SettingSynchronizationOptions> entry : Server.getDeviceManager().getSynchronizationOptions().entrySet()) {
            DataRecord rec = res.addRecord();
            rec.addString(entry.getKey());
            rec.addInt(entry.getValue().getMode());
            rec.addLong(entry.getValue().getUpdateHistoryStorageTime());
            rec.addBoolean(entry.getValue().isSaveEqualHistoricalValues());
            rec.addLong(entry.getValue().getSyncPeriod());
            rec.addString(entry.getValue().getMaster());
        }

        return res;
    }

    public void setVdefaultSyncOptions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // The value is stored first and then applied: each record redefines the device manager's
        // options for its variable.
        executeDefaultSetter(def, caller, value);
        initializeDefaultSyncOptions(value);
    }

    public DataTable getVstatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // Flattens the manager's map of variable to channel name to channel data into one row per
        // channel.
        DataTable res = new DataTable(def.getFormat());

        for (Map.Entry<String, Map<String, ChannelData>> ve : Server.getStatisticsManager().getStatisticsChannels().entrySet()) {
            for (Map.Entry<String, ChannelData> fe : ve.getValue().entrySet()) {
                DataRecord rec = res.addRecord();
                rec.setValue(ContextStatistics.F_NAME, fe.getKey());
                rec.setValue(ContextStatistics.F_VARIABLE, ve.getKey());
                rec.setValue(ContextStatistics.F_ENABLED, fe.getValue().getDefinition().isEnabled());
                rec.setValue(ContextStatistics.F_PROPERTIES, fe.getValue().getProperties().toDataTable());
            }
        }

        return res;
    }

    /**
     * A default channel left out of the value is refused. Otherwise the value is stored first, the
     * channels it leaves out are dropped and the rest registered with the statistics manager. A
     * failure while registering leaves the new value stored.
     */
    public void setVstatistics(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // Keys of the default channel map are channel names and its values are variables. A value
        // lacking, say, channel "x" on variable "v" is refused before anything is stored.
        for (Map.Entry<String, String> channel : Server.getStatisticsManager().getDefaultStatisticsChannel().entrySet()) {
            if (!hasStatisticsChannel(value, channel.getKey(), channel.getValue())) {
                throw new ContextException(MessageFormat.format(Lsres.get().getString("spcDefaultChannelNotRemovable"), channel.getKey()));
            }
        }
        executeDefaultSetter(def, caller, value);
        // The manager's live maps are pruned through iterators so entries can be removed mid-loop.
        // A variable whose channels are all gone is removed from the outer map as well.
        Iterator<Map.Entry<String, Map<String, ChannelData>>> variables = Server.getStatisticsManager().getStatisticsChannels().entrySet().iterator();
        while (variables.hasNext()) {
            Map.Entry<String, Map<String, ChannelData>> ve = variables.next();
            Iterator<String> names = ve.getValue().keySet().iterator();
            while (names.hasNext()) {
                if (!hasStatisticsChannel(value, names.next(), ve.getKey())) {
                    names.remove();
                }
            }
            if (ve.getValue().isEmpty()) {
                variables.remove();
            }
        }
        // The remaining and new channels are then registered again from the value.
        initializeStatistics(value);
    }

    private static boolean hasStatisticsChannel(DataTable value, String name, String variable) {
        // A linear scan for a record that matches both the name and the variable.
        for (DataRecord rec : value) {
            if (Util.equals(rec.getString(ContextStatistics.F_NAME), name) && Util.equals(rec.getString(ContextStatistics.F_VARIABLE), variable)) {
                return true;
            }
        }
        return false;
    }

    public DataTable getVplugins(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // The stored table supplies only the enabled flags. The rows themselves come from the
        // plugin registry, so plugins no longer in the registry drop out.
        DataTable current = executeDefaultGetter(def.getName(), caller, true);
        DataTable res = new DataTable(def.getFormat());

        for (PluginDescriptor pd : Server.getPluginDirector().getPluginManager().getRegistry().getPluginDescriptors()) {
            String name = pd.getDocumentation() != null ? pd.getDocumentation().getText() : null;
            // Descriptors with no documentation text are left out, because the text is used as the
            // plugin's name.
            if (name == null) {
                continue;
            }

            DataRecord curRec = current.select(VF_PLUGINS_ID, pd.getId());
            DataRecord rec = res.addRecord();
            rec.addString(pd.getId());
            rec.addString(name);
            // A plugin with no stored row is shown as enabled.
            rec.addBoolean(curRec != null ? curRec.getBoolean(VF_PLUGINS_ENABLED) : true);
        }

        return res;
    }

    public void setVplugins(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {

        for (DataRecord rec : value) {
            String id = rec.getString(VF_PLUGINS_ID);
            boolean enabled = rec.getBoolean(VF_PLUGINS_ENABLED);
            String desc = rec.getString(VF_PLUGINS_NAME);

            PluginDescriptor pd = Server.getPluginDirector().getPluginManager().getRegistry().getPluginDescriptor(id);
            Collection<PluginPrerequisite> prereqisites = pd.getPrerequisites();

            // An enabled plugin needs each of its prerequisites that appears in the value to be
            // enabled as well. Example: enabling A while its prerequisite B is disabled throws an
            // error naming A and B. Prerequisites that have no row in the value are not checked.
            if (enabled) {
                for (PluginPrerequisite pre : prereqisites) {
                    DataRecord depRec = value.select(VF_PLUGINS_ID, pre.getPluginId());
                    if (depRec != null) {
                        boolean depEnabled = depRec.getBoolean(VF_PLUGINS_ENABLED);
                        String depDesc = depRec.getString(VF_PLUGINS_NAME);

                        if (!depEnabled) {
                            throw new ContextException(MessageFormat.format(Lsres.get().getString("confPluginDependencyViolation"), desc, depDesc));
                        }
                    }
                }

            }
        }

        // The value is stored only after every row passes the check, and this setter does nothing
        // else.
        executeDefaultSetter(def, caller, value);
    }
}
