/*
 * Holds the server's settings as one mutable object, grouped by the settings-tab labels in the
 * field comments. The constructor assigns a working default to nearly every field, so a freshly
 * built instance can be edited or saved before any stored values exist; databaseDisablePooling
 * keeps Java's false, and firstLaunch and previousVersion come from their field initializers.
 * Every setting has a getter and a setter that store and return the field unchanged, with no range
 * checks or conversion. The public constants supply several of those defaults and the role code
 * that isClusterReadOnlyFailover compares clusterRole against.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.linkserver.Server;

public class ServerConfig
{
    /**
     * Default for databaseDriver, the HSQLDB JDBC driver class; it matches the jdbc:hsqldb:file
     * URL and HSQLDialect set in the constructor, so changing any one of the three database
     * defaults normally means changing the other two with it.
     */
    public static final String HSQL_DRIVER = "org.hsqldb.jdbcDriver";
    
    /**
     * Codes held in clusterRole: 0 for none, 1 for master, 2 for failover. clusterRole is a plain
     * int, so its setter takes any value; inside this class only CLUSTER_ROLE_FAILOVER is tested,
     * by isClusterReadOnlyFailover.
     */
    public static final int CLUSTER_ROLE_NONE = 0;
    public static final int CLUSTER_ROLE_MASTER = 1;
    public static final int CLUSTER_ROLE_FAILOVER = 2;
    
    /**
     * In this class these seed extMaxSyncTimers, extMaxSyncThreads and
     * extMaxContextOperationThreads at the end of the constructor; later setter calls change those
     * fields but never these constants, so the constants keep reporting the defaults 10, 200 and
     * 200.
     */
    public static final int MAX_SYNC_TIMERS = 10;
    public static final int MAX_SYNC_THREADS = 200;
    public static final int MAX_CONTEXT_OPERATION_THREADS = 200;
    
    /**
     * Value the constructor gives configGuiMode; setConfigGuiMode stores any other string exactly
     * as given.
     */
    public static final String DEFAULT_GUI_MODE = "auto";
    
    /**
     * Starts true on every new instance and changes only through setFirstLaunch, so an object
     * built by the constructor reports a first launch until a caller clears the flag.
     */
    private boolean firstLaunch = true;
    /**
     * Captured from the running server's version number when the object is created, before the
     * constructor body runs, so a new instance reports the current version as its previous one
     * until setPreviousVersion replaces it.
     */
    private int previousVersion = Server.getVersionAsNumber();
    
    // System tab
    private String serverDescription;
    /**
     * Timezone identifier: the platform default id, or GMT when that lookup throws.
     */
    private String timezone;
    /**
     * Both start as empty strings rather than null, so their getters return non-null values until
     * a setter stores null.
     */
    private String serverIp;
    private String serverHostName;
    /**
     * Default 6450; clientPort (6460) and netAdminPort (6440) are separate fields, so the three
     * ports are set independently.
     */
    private int deviceServerPort;
    private boolean usersSelfRegistration;
    private String configGuiMode;
    private int clientPort;
    
    // Net admin subsystem
    private int netAdminPort;
    private boolean netAdminEnabled;
    
    // Devices tab
    private String defaultDevicePlugin;
    
    // Database tab
    private boolean databaseCluster;
    /**
     * The constructor's defaults for these four form one matching HSQLDB file-mode set: driver,
     * URL, user name and dialect name.
     */
    private String databaseDriver;
    private String databaseUrl;
    private String databaseUsername;
    private String databasePassword;
    private String databaseSqlDialect;
    /**
     * Pool bounds, defaults 10 and 500; they are independent ints, and nothing in this class ties
     * them to each other or to databaseDisablePooling.
     */
    private int databaseMinimumPoolSize;
    private int databaseMaximumPoolSize;
    private int databaseBatchSize;
    /**
     * Not assigned in the constructor, so it starts as Java's default false.
     */
    private boolean databaseDisablePooling;
    
    // Cluster tab
    private int clusterRole;
    /**
     * On its own this flag does not mark the server as a read-only failover;
     * isClusterReadOnlyFailover also requires clusterRole to equal CLUSTER_ROLE_FAILOVER.
     */
    private boolean clusterFailoverReadonly;
    /**
     * Long value with default 20000, set and returned unchanged.
     */
    private long clusterFailureDetectionTime;
    
    // DDNS Tab
    private boolean ddnsEnabled;
    private String ddnsZone;
    /**
     * Host name patterns for the external and internal address records; the defaults differ only
     * in their last label, ext versus int. The $ tokens are kept as plain text and are not
     * expanded in this class.
     */
    private String ddnsHostPatternForExtIp;
    private String ddnsHostPatternForIntIp;
    private String ddnsServerIp;
    /**
     * Default 53, the standard DNS port.
     */
    private int ddnsServerPort;
    /**
     * The TSIG name and key are stored whether or not ddnsUseTsigKeys is set; the flag neither
     * clears nor checks them.
     */
    private boolean ddnsUseTsigKeys;
    private String ddnsTsigKeyName;
    private String ddnsTsigKeyValue;
    /**
     * Defaults to true, with a timeout of 10 and a TTL of 600 set beside it in the constructor.
     */
    private boolean ddnsTcpMode;
    private int ddnsTimeout;
    private int ddnsTtl;
    
    // Web tab
    private boolean webDesktopEnabled;
    private boolean webServiceEnabled;
    private boolean webNonSecureAccessEnabled;
    /**
     * Held as one string; this class neither splits nor parses it.
     */
    private String webAppsAliases;
    /**
     * Defaults 8443 for the SSL port and 8080 for the non-SSL port.
     */
    private int webAppsSslPort;
    private int webAppsNonSslPort;
    
    // DeviceService tab
    private int timeoutDsCommands;
    private int timeoutDsInbandCommands;
    private int timeoutDsBroadcastCommands;
    
    // Mail tab
    private boolean mailSendingEnabled;
    /**
     * Outgoing and incoming server addresses both default to localhost, and each side has its own
     * user name and password.
     */
    private String mailOutgoingAddress;
    private String mailOutgoingUsername;
    private String mailOutgoingPassword;
    private String mailSenderAddress;
    private String mailSenderName;
    private String mailIncomingAddress;
    private String mailIncomingUsername;
    private String mailIncomingPassword;
    
    // SMS tab
    private boolean smsSendingEnabled;
    private String smsClickatellUsername;
    private String smsClickatellPassword;
    private String smsClickatellApiId;
    private String smsSender;
    
    /**
     * Held as one string, like webAppsAliases, and not split in this class.
     */
    private String pluginsAdditionalDirs;
    
    /**
     * Configurable counterparts of the MAX_ constants, seeded from them in the constructor and
     * changed only through their setters.
     */
    private int extMaxSyncTimers;
    private int extMaxSyncThreads;
    private int extMaxContextOperationThreads;
    
    public String getServerDescription()
    {
        return serverDescription;
    }
    
    public void setServerDescription(String serverDescription)
    {
        this.serverDescription = serverDescription;
    }
    
    public void setUsersSelfRegistration(boolean usersSelfRegistration)
    {
        this.usersSelfRegistration = usersSelfRegistration;
    }
    
    /**
     * Only way to clear the first-launch flag that every new instance starts with.
     */
    public void setFirstLaunch(boolean firstLaunch)
    {
        this.firstLaunch = firstLaunch;
    }
    
    public void setDeviceServerPort(int deviceServerPort)
    {
        this.deviceServerPort = deviceServerPort;
    }
    
    public boolean isDatabaseCluster()
    {
        return databaseCluster;
    }
    
    public void setDatabaseCluster(boolean databaseCluster)
    {
        this.databaseCluster = databaseCluster;
    }
    
    public void setDatabaseUsername(String databaseUsername)
    {
        this.databaseUsername = databaseUsername;
    }
    
    public void setDatabaseUrl(String databaseUrl)
    {
        this.databaseUrl = databaseUrl;
    }
    
    public void setDatabaseSqlDialect(String databaseSqlDialect)
    {
        this.databaseSqlDialect = databaseSqlDialect;
    }
    
    public void setDatabasePassword(String databasePassword)
    {
        this.databasePassword = databasePassword;
    }
    
    public void setDatabaseDriver(String databaseDriver)
    {
        this.databaseDriver = databaseDriver;
    }
    
    public int getDatabaseMinimumPoolSize()
    {
        return databaseMinimumPoolSize;
    }
    
    public void setDatabaseMinimumPoolSize(int databaseMinimumPoolSize)
    {
        this.databaseMinimumPoolSize = databaseMinimumPoolSize;
    }
    
    public int getDatabaseMaximumPoolSize()
    {
        return databaseMaximumPoolSize;
    }
    
    public void setDatabaseMaximumPoolSize(int databaseMaximumPoolSize)
    {
        this.databaseMaximumPoolSize = databaseMaximumPoolSize;
    }
    
    public int getDatabaseBatchSize()
    {
        return databaseBatchSize;
    }
    
    public void setDatabaseBatchSize(int databaseBatchSize)
    {
        this.databaseBatchSize = databaseBatchSize;
    }
    
    public boolean isDatabaseDisablePooling()
    {
        return databaseDisablePooling;
    }
    
    public void setDatabaseDisablePooling(boolean databaseDisablePooling)
    {
        this.databaseDisablePooling = databaseDisablePooling;
    }
    
    public int getClusterRole()
    {
        return clusterRole;
    }
    
    /**
     * Stores any int; isClusterReadOnlyFailover returns true only when this is 2,
     * CLUSTER_ROLE_FAILOVER.
     */
    public void setClusterRole(int clusterRole)
    {
        this.clusterRole = clusterRole;
    }
    
    /**
     * Returns the raw flag whatever the role is; use isClusterReadOnlyFailover for the combined
     * role and flag test.
     */
    public boolean isClusterFailoverReadonly()
    {
        return clusterFailoverReadonly;
    }
    
    public void setClusterFailoverReadonly(boolean clusterFailoverReadonly)
    {
        this.clusterFailoverReadonly = clusterFailoverReadonly;
    }
    
    /**
     * Writes the same field that getClusterFailureDetectionTime returns, as a long with no
     * conversion.
     */
    public void setClusterFailureDetectionTime(long clusterFailureDetectionPeriod)
    {
        this.clusterFailureDetectionTime = clusterFailureDetectionPeriod;
    }
    
    public long getClusterFailureDetectionTime()
    {
        return clusterFailureDetectionTime;
    }
    
    public void setDdnsZone(String ddnsZone)
    {
        this.ddnsZone = ddnsZone;
    }
    
    public void setDdnsUseTsigKeys(boolean ddnsUseTsigKeys)
    {
        this.ddnsUseTsigKeys = ddnsUseTsigKeys;
    }
    
    public void setDdnsTtl(int ddnsTtl)
    {
        this.ddnsTtl = ddnsTtl;
    }
    
    public void setDdnsTsigKeyValue(String ddnsTsigKeyValue)
    {
        this.ddnsTsigKeyValue = ddnsTsigKeyValue;
    }
    
    public void setDdnsTsigKeyName(String ddnsTsigKeyName)
    {
        this.ddnsTsigKeyName = ddnsTsigKeyName;
    }
    
    public void setDdnsTimeout(int ddnsTimeout)
    {
        this.ddnsTimeout = ddnsTimeout;
    }
    
    public void setDdnsTcpMode(boolean ddnsTcpMode)
    {
        this.ddnsTcpMode = ddnsTcpMode;
    }
    
    public void setDdnsServerPort(int ddnsServerPort)
    {
        this.ddnsServerPort = ddnsServerPort;
    }
    
    public void setDdnsServerIp(String ddnsServerIp)
    {
        this.ddnsServerIp = ddnsServerIp;
    }
    
    public void setDdnsHostPatternForExtIp(String ddnsHostPatternForExtIp)
    {
        this.ddnsHostPatternForExtIp = ddnsHostPatternForExtIp;
    }
    
    public void setDdnsEnabled(boolean ddnsEnabled)
    {
        this.ddnsEnabled = ddnsEnabled;
    }
    
    public void setDdnsHostPatternForIntIp(String ddnsHostPatternForIntIp)
    {
        this.ddnsHostPatternForIntIp = ddnsHostPatternForIntIp;
    }
    
    public void setConfigGuiMode(String configGuiMode)
    {
        this.configGuiMode = configGuiMode;
    }
    
    public void setNetAdminPort(int netAdminPort)
    {
        this.netAdminPort = netAdminPort;
    }
    
    public void setNetAdminEnabled(boolean netAdminEnabled)
    {
        this.netAdminEnabled = netAdminEnabled;
    }
    
    public void setPluginsAdditionalDirs(String additionalFolder)
    {
        this.pluginsAdditionalDirs = additionalFolder;
    }
    
    /**
     * Replaces the version number captured from Server.getVersionAsNumber() when the object was
     * created.
     */
    public void setPreviousVersion(int version)
    {
        this.previousVersion = version;
    }
    
    public void setTimeoutDsInbandCommands(int timeoutDsInbandCommands)
    {
        this.timeoutDsInbandCommands = timeoutDsInbandCommands;
    }
    
    public void setTimeoutDsCommands(int timeoutDsCommands)
    {
        this.timeoutDsCommands = timeoutDsCommands;
    }
    
    public void setTimeoutDsBroadcastCommands(int timeoutDsBroadcastCommands)
    {
        this.timeoutDsBroadcastCommands = timeoutDsBroadcastCommands;
    }
    
    public void setMailOutgoingPassword(String mailAccountPassword)
    {
        this.mailOutgoingPassword = mailAccountPassword;
    }
    
    public void setMailOutgoingUsername(String mailAccountUsername)
    {
        this.mailOutgoingUsername = mailAccountUsername;
    }
    
    public void setMailOutgoingAddress(String mailOutgoingServerAddress)
    {
        this.mailOutgoingAddress = mailOutgoingServerAddress;
    }
    
    public void setMailSendingEnabled(boolean mailSendingEnabled)
    {
        this.mailSendingEnabled = mailSendingEnabled;
    }
    
    public void setMailSenderAddress(String mailSenderAddress)
    {
        this.mailSenderAddress = mailSenderAddress;
    }
    
    public void setMailSenderName(String mailSenderName)
    {
        this.mailSenderName = mailSenderName;
    }
    
    public void setWebDesktopEnabled(boolean webDesktopEnabled)
    {
        this.webDesktopEnabled = webDesktopEnabled;
    }
    
    public void setWebAppsAliases(String webAppsAliases)
    {
        this.webAppsAliases = webAppsAliases;
    }
    
    public void setWebAppsNonSslPort(int webAppsNonSslPort)
    {
        this.webAppsNonSslPort = webAppsNonSslPort;
    }
    
    public void setWebAppsSslPort(int webAppsSslPort)
    {
        this.webAppsSslPort = webAppsSslPort;
    }
    
    public void setWebNonSecureAccessEnabled(boolean webNonSecureAccessEnabled)
    {
        this.webNonSecureAccessEnabled = webNonSecureAccessEnabled;
    }
    
    public void setWebServiceEnabled(boolean webServiceEnabled)
    {
        this.webServiceEnabled = webServiceEnabled;
    }
    
    public void setTimezone(String timezone)
    {
        this.timezone = timezone;
    }
    
    public void setDefaultDevicePlugin(String defaultDevicePlugin)
    {
        this.defaultDevicePlugin = defaultDevicePlugin;
    }
    
    public void setServerIp(String serverIp)
    {
        this.serverIp = serverIp;
    }
    
    public void setServerHostName(String serverHostName)
    {
        this.serverHostName = serverHostName;
    }
    
    public void setSmsClickatellApiId(String smsClickatellApiId)
    {
        this.smsClickatellApiId = smsClickatellApiId;
    }
    
    public void setSmsClickatellPassword(String smsClickatellPassword)
    {
        this.smsClickatellPassword = smsClickatellPassword;
    }
    
    public void setSmsClickatellUsername(String smsClickatellUsername)
    {
        this.smsClickatellUsername = smsClickatellUsername;
    }
    
    public void setSmsSender(String smsSender)
    {
        this.smsSender = smsSender;
    }
    
    public void setSmsSendingEnabled(boolean smsSendingEnabled)
    {
        this.smsSendingEnabled = smsSendingEnabled;
    }
    
    public String getDatabaseDriver()
    {
        return databaseDriver;
    }
    
    public String getDatabasePassword()
    {
        return databasePassword;
    }
    
    public String getDatabaseSqlDialect()
    {
        return databaseSqlDialect;
    }
    
    public String getDatabaseUrl()
    {
        return databaseUrl;
    }
    
    public String getDatabaseUsername()
    {
        return databaseUsername;
    }
    
    public int getDeviceServerPort()
    {
        return deviceServerPort;
    }
    
    public boolean isFirstLaunch()
    {
        return firstLaunch;
    }
    
    public boolean isUsersSelfRegistration()
    {
        return usersSelfRegistration;
    }
    
    public boolean isDdnsEnabled()
    {
        return ddnsEnabled;
    }
    
    public String getDdnsHostPatternForExtIp()
    {
        return ddnsHostPatternForExtIp;
    }
    
    public String getDdnsServerIp()
    {
        return ddnsServerIp;
    }
    
    public int getDdnsServerPort()
    {
        return ddnsServerPort;
    }
    
    public boolean isDdnsTcpMode()
    {
        return ddnsTcpMode;
    }
    
    public int getDdnsTimeout()
    {
        return ddnsTimeout;
    }
    
    public String getDdnsTsigKeyName()
    {
        return ddnsTsigKeyName;
    }
    
    public String getDdnsTsigKeyValue()
    {
        return ddnsTsigKeyValue;
    }
    
    public int getDdnsTtl()
    {
        return ddnsTtl;
    }
    
    public boolean isDdnsUseTsigKeys()
    {
        return ddnsUseTsigKeys;
    }
    
    public String getDdnsZone()
    {
        return ddnsZone;
    }
    
    public String getDdnsHostPatternForIntIp()
    {
        return ddnsHostPatternForIntIp;
    }
    
    /**
     * Returns "auto" unless a setter has stored another value.
     */
    public String getConfigGuiMode()
    {
        return configGuiMode;
    }
    
    public int getNetAdminPort()
    {
        return netAdminPort;
    }
    
    public boolean isNetAdminEnabled()
    {
        return netAdminEnabled;
    }
    
    public String getPluginsAdditionalDirs()
    {
        return pluginsAdditionalDirs;
    }
    
    /**
     * Equals the running version on a new instance; differs only after setPreviousVersion stores
     * another number.
     */
    public int getPreviousVersion()
    {
        return previousVersion;
    }
    
    public int getTimeoutDsBroadcastCommands()
    {
        return timeoutDsBroadcastCommands;
    }
    
    public int getTimeoutDsCommands()
    {
        return timeoutDsCommands;
    }
    
    public int getTimeoutDsInbandCommands()
    {
        return timeoutDsInbandCommands;
    }
    
    public String getMailOutgoingPassword()
    {
        return mailOutgoingPassword;
    }
    
    public String getMailOutgoingUsername()
    {
        return mailOutgoingUsername;
    }
    
    public String getMailOutgoingAddress()
    {
        return mailOutgoingAddress;
    }
    
    public boolean isMailSendingEnabled()
    {
        return mailSendingEnabled;
    }
    
    public String getMailSenderAddress()
    {
        return mailSenderAddress;
    }
    
    public String getMailSenderName()
    {
        return mailSenderName;
    }
    
    public boolean isWebDesktopEnabled()
    {
        return webDesktopEnabled;
    }
    
    public String getWebAppsAliases()
    {
        return webAppsAliases;
    }
    
    public int getWebAppsNonSslPort()
    {
        return webAppsNonSslPort;
    }
    
    public int getWebAppsSslPort()
    {
        return webAppsSslPort;
    }
    
    public boolean isWebNonSecureAccessEnabled()
    {
        return webNonSecureAccessEnabled;
    }
    
    public boolean isWebServiceEnabled()
    {
        return webServiceEnabled;
    }
    
    /**
     * On a new instance this is the platform default id, or "GMT" when that lookup failed in the
     * constructor.
     */
    public String getTimezone()
    {
        return timezone;
    }
    
    public String getDefaultDevicePlugin()
    {
        return defaultDevicePlugin;
    }
    
    public String getServerIp()
    {
        return serverIp;
    }
    
    public String getServerHostName()
    {
        return serverHostName;
    }
    
    public String getSmsClickatellApiId()
    {
        return smsClickatellApiId;
    }
    
    public String getSmsClickatellPassword()
    {
        return smsClickatellPassword;
    }
    
    public String getSmsClickatellUsername()
    {
        return smsClickatellUsername;
    }
    
    public String getSmsSender()
    {
        return smsSender;
    }
    
    public boolean isSmsSendingEnabled()
    {
        return smsSendingEnabled;
    }
    
    public String getMailIncomingAddress()
    {
        return mailIncomingAddress;
    }
    
    public void setMailIncomingAddress(String mailIncomingAddress)
    {
        this.mailIncomingAddress = mailIncomingAddress;
    }
    
    public String getMailIncomingUsername()
    {
        return mailIncomingUsername;
    }
    
    public void setMailIncomingUsername(String mailIncomingUsername)
    {
        this.mailIncomingUsername = mailIncomingUsername;
    }
    
    public String getMailIncomingPassword()
    {
        return mailIncomingPassword;
    }
    
    public void setMailIncomingPassword(String mailIncomingPassword)
    {
        this.mailIncomingPassword = mailIncomingPassword;
    }
    
    public int getClientPort()
    {
        return clientPort;
    }
    
    public void setClientPort(int clientPort)
    {
        this.clientPort = clientPort;
    }
    
    /**
     * Starts at MAX_SYNC_TIMERS (10); the value returned reflects later setter calls, while the
     * constant does not change.
     */
    public int getExtMaxSyncTimers()
    {
        return extMaxSyncTimers;
    }
    
    public void setExtMaxSyncTimers(int extMaxSyncTimers)
    {
        this.extMaxSyncTimers = extMaxSyncTimers;
    }
    
    public int getExtMaxSyncThreads()
    {
        return extMaxSyncThreads;
    }
    
    public void setExtMaxSyncThreads(int extMaxSyncThreads)
    {
        this.extMaxSyncThreads = extMaxSyncThreads;
    }
    
    public int getExtMaxContextOperationThreads()
    {
        return extMaxContextOperationThreads;
    }
    
    public void setExtMaxContextOperationThreads(int extMaxContextOperationThreads)
    {
        this.extMaxContextOperationThreads = extMaxContextOperationThreads;
    }
    
    /**
     * Sets the defaults for each settings group in the order of the field declarations;
     * firstLaunch and previousVersion are already set by their initializers when this body starts,
     * so they are not assigned again here.
     */
    public ServerConfig()
    {
        // Any exception from the platform default lookup is caught, so a failed lookup cannot stop
        // construction and leaves GMT instead.
        try
        {
            timezone = TimeZones.getDefaultTimezoneId();
        }
        catch (Exception ex)
        {
            timezone = "GMT";
        }
        
        // Looked up by the key aggregateServer through Cres.get(); unlike the timezone lookup this
        // call is not inside a try, so an exception here propagates out of the constructor.
        serverDescription = Cres.get().getString("aggregateServer");
        serverIp = "";
        serverHostName = "";
        // Default listening ports: 6450 here, 6460 for clientPort just below and 6440 for
        // netAdminPort.
        deviceServerPort = 6450;
        usersSelfRegistration = true;
        configGuiMode = DEFAULT_GUI_MODE;
        clientPort = 6460;
        
        // Net admin subsystem
        netAdminEnabled = true;
        netAdminPort = 6440;
        
        // Devices tab
        defaultDevicePlugin = "";
        
        // Database tab
        databaseCluster = false;
        
        databaseDriver = HSQL_DRIVER;
        // HSQLDB file-mode URL; the relative path db/linkserver is resolved against the process
        // working directory.
        databaseUrl = "jdbc:hsqldb:file:db/linkserver";
        databaseUsername = "sa";
        databasePassword = "";
        databaseSqlDialect = "HSQLDialect";
        // Pool bounds 10 and 500 with a batch size of 50; pooling stays enabled because
        // databaseDisablePooling is left false.
        databaseMinimumPoolSize = 10;
        databaseMaximumPoolSize = 500;
        databaseBatchSize = 50;
        
        // Cluster tab
        clusterRole = CLUSTER_ROLE_NONE;
        clusterFailoverReadonly = false;
        clusterFailureDetectionTime = 20000;
        
        // DDNS Tab
        ddnsEnabled = false;
        ddnsZone = "";
        // Patterns are stored as literal text; only the last label distinguishes the external
        // record from the internal one.
        ddnsHostPatternForExtIp = "$o.$n.ext";
        ddnsHostPatternForIntIp = "$o.$n.int";
        ddnsServerIp = "";
        ddnsServerPort = 53;
        ddnsUseTsigKeys = false;
        ddnsTsigKeyName = "";
        ddnsTsigKeyValue = "";
        ddnsTcpMode = true;
        ddnsTimeout = 10;
        ddnsTtl = 600;
        
        // Web tab
        webDesktopEnabled = false;
        webServiceEnabled = true;
        webNonSecureAccessEnabled = false;
        webAppsAliases = "";
        webAppsSslPort = 8443;
        webAppsNonSslPort = 8080;
        
        // DeviceService tab
        timeoutDsCommands = 10;
        timeoutDsInbandCommands = 60;
        timeoutDsBroadcastCommands = 2;
        
        // Mail tab
        mailSendingEnabled = false;
        // Mail sending starts disabled, with both servers pointed at localhost and no credentials.
        mailOutgoingAddress = "localhost";
        mailOutgoingUsername = "";
        mailOutgoingPassword = "";
        mailSenderAddress = "linkserver@your-domain.com";
        mailSenderName = "LinkServer";
        mailIncomingAddress = "localhost";
        mailIncomingUsername = "";
        mailIncomingPassword = "";
        
        // SMS tab
        smsSendingEnabled = false;
        smsClickatellUsername = "";
        smsClickatellPassword = "";
        smsClickatellApiId = "";
        smsSender = "";
        
        pluginsAdditionalDirs = "";
        
        // Seeded from the constants, so after construction getExtMaxSyncThreads() returns 200
        // until setExtMaxSyncThreads changes it.
        extMaxSyncTimers = MAX_SYNC_TIMERS;
        extMaxSyncThreads = MAX_SYNC_THREADS;
        extMaxContextOperationThreads = MAX_CONTEXT_OPERATION_THREADS;
    }
    
    /**
     * True only when both conditions hold. Example: role 2 with the flag true gives true; role 1
     * (master) with the flag true gives false; role 2 with the flag false gives false.
     */
    public boolean isClusterReadOnlyFailover()
    {
        if (clusterRole == ServerConfig.CLUSTER_ROLE_FAILOVER && clusterFailoverReadonly)
            return true;
        return false;
    }
}
