/*
 * Holds the server's settings as one mutable object that implements ServerConfig. The constructor
 * fills every group with defaults: some are fixed literals, some come from DatabaseHelper (SQL
 * connection) and some from DefaultsCalculator (thread counts, timers, key-value sizes and storage
 * proposals). After that, callers read and replace values through plain getters and setters. Each
 * setter simply assigns its argument, with no range check, cross-field check or synchronization.
 * Only getServerDescription and isClusterReadOnlyFailover return something other than a stored
 * field.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.dao.DatabaseHelper;

/**
 * The one method marked as an override here is isDatabaseCluster. The rest is state with
 * accessors, so any rule between fields has to be kept by whoever calls the setters.
 */
public class DefaultServerConfig implements ServerConfig{

    /**
     * Role codes shared by clusterRole and databaseKvClusterRole. Both start at CLUSTER_ROLE_NONE.
     * isClusterReadOnlyFailover compares clusterRole with CLUSTER_ROLE_FAILOVER by value, so any
     * other int stored there counts as not failover.
     */
    public static final int CLUSTER_ROLE_NONE = 0;
    public static final int CLUSTER_ROLE_MASTER = 1;
    public static final int CLUSTER_ROLE_FAILOVER = 2;

    /**
     * Storage codes given as plain ints. The three database storage fields below get their
     * starting values from DefaultsCalculator proposals, and their setters accept any Integer
     * without checking it against this list.
     */
    public static final int STORAGE_DISABLED = 0;
    public static final int STORAGE_RELATIONAL_DB = 1;
    public static final int STORAGE_KEY_VALUE = 2;
    public static final int STORAGE_NOSQL = 3;
    public static final int STORAGE_FILE = 4;

    /**
     * Starting value of configGuiMode. setConfigGuiMode can replace it with any string, including
     * null.
     */
    public static final String DEFAULT_GUI_MODE = "auto";

    /**
     * Starts true for a fresh object, and only setFirstLaunch changes it.
     */
    private boolean firstLaunch = true;
    /**
     * Read from Server.getVersionAsNumber() when the object is built. Until setPreviousVersion is
     * called, the previous version equals the running version, so comparing the two shows no
     * change.
     */
    private int previousVersion = Server.getVersionAsNumber();

    /**
     * An empty string here tells getServerDescription to fall back to a localized product name. A
     * null value would make that getter throw, because it calls length() on the field.
     */
    private String serverDescription;
    /**
     * A time zone id string. The constructor sets it through TimeZones, or to "GMT" if that lookup
     * throws.
     */
    private String timezone;
    private String serverIp;
    private String serverHostName;
    private String statisticsFolder;
    private boolean usersSelfRegistration;
    private String configGuiMode;

    /**
     * The secure client port, 6460 by default.
     */
    private int clientPort;
    /**
     * The non-secure client flag and port are stored independently. The port keeps its value (6461
     * by default) while the flag is false.
     */
    private boolean nonSecureClientCommunicationEnabled;
    private int nonSecureClientPort;
    /**
     * netAdminPort and netAdminEnabled are likewise separate fields. They default to 6440 and
     * enabled.
     */
    private int netAdminPort;
    private boolean netAdminEnabled;

    /**
     * The license server fields start disabled with blank strings. The port is a boxed Integer set
     * to 0 rather than null, so getLicenseServerPort returns 0 until it is set.
     */
    private boolean licenseServerEnabled;
    private String licenseServerAddress;
    private Integer licenseServerPort;
    private String licenseServerLogin;
    private String licenseServerPassword;

    /**
     * These three are primitive ints, yet their getters and setters use Integer. Setting one
     * unboxes the argument, so callers must pass a non-null value or get a NullPointerException.
     */
    private int databaseConfigurationStorage;
    private int databaseEventHistoryStorage;
    private int databaseBinaryDataStorage;
    /**
     * The value behind isDatabaseCluster. It starts false.
     */
    private boolean databaseCluster;
    /**
     * Holds one of the CLUSTER_ROLE codes. It starts at CLUSTER_ROLE_NONE and is kept apart from
     * clusterRole, so the two roles can differ.
     */
    private int databaseKvClusterRole;
    private int databaseKvClusterPriority;
    /**
     * The key-value settings that use wrapper types can hold null through their setters. Of them,
     * only databaseKvMaxReplicationMessageSize starts as null; the rest get numbers in the
     * constructor.
     */
    private Integer databaseKvClusterPrimaryDbPort;
    private String databaseKvClusterHelperUrl;
    private Integer databaseKvCacheSize;
    private Integer databaseKvMinUtilization;
    private Integer databaseKvCleanerThreads;
    private Integer databaseKvCleanerByteThreshold;
    private Long databaseKvByteWriteInterval;
    private Long databaseKvCleanerWakeupInterval;
    private Long databaseKvWriteInterval;
    private Long databaseKvCheckpointerWriteInterval;
    private Long databaseKvCheckpointerWakeupInterval;
    private Integer databaseKvTransactionsCommitThreshold;
    private Long databaseKvMaxReplicationMessageSize;
    private Long databaseKvMaxDisk;
    private Long databaseKvFreeDisk;

    /**
     * The SQL connection settings start from DatabaseHelper defaults. The pool bounds, checkout
     * timeout and batch size are fixed literals in the constructor.
     */
    private String databaseDriver;
    private String databaseUrl;
    private String databaseUsername;
    private String databasePassword;
    private String databaseSqlDialect;
    private int databaseMinimumPoolSize;
    private int databaseMaximumPoolSize;
    private long databaseCheckoutTimeout;
    /**
     * A boxed Long that starts as null, so getDatabaseUnreturnedConnectionTimeout returns null
     * until a value is set. Callers must check before unboxing.
     */
    private Long databaseUnreturnedConnectionTimeout;

    private int databaseBatchSize;
    private boolean databaseDisablePooling;
    private boolean databaseCassandraUseEmbeddedService;
    /**
     * The constructor never assigns the host, the three directory fields, the listen address,
     * login or password in this group. Their getters return null until the matching setter is
     * called.
     */
    private String databaseCassandraHost;
    private Integer databaseCassandraNativePort;
    private Integer databaseReplicationFactor;
    private String databaseCassandraStorageDirectory;
    private String databaseCassandraCommitlogDirectory;
    private String databaseCassandraCachesDirectory;
    private String databaseCassandraListenAddress;
    private String databaseCassandraLogin;
    private String databaseCassandraPassword;
    private String databaseSeeds;
    private Integer databaseCassandraBatchSize;

    /**
     * Holds one of the CLUSTER_ROLE codes, checked by isClusterReadOnlyFailover.
     */
    private int clusterRole;
    private boolean clusterFailoverReadonly;
    private Integer clusterHeartbeatPort;
    private String clusterHeartbeatHelperUrls;
    /**
     * A primitive long that defaults to 10000; its unit is not fixed here.
     */
    private long clusterFailureDetectionTime;
    private String clusterHeartbeatInterfaceAddress;

    /**
     * Kept as one string, empty by default. This class does not split or parse it.
     */
    private String pluginsAdditionalDirs;

    /**
     * Most tuning values in this group come from DefaultsCalculator. extEventQueuesLength and
     * extMemoryUsageThreshold are fixed literals instead.
     */
    private boolean extBatchPropertyLoading;
    private int extSyncTimers;
    private int extCoreSyncThreads;
    private int extMaxSyncThreads;
    private int extCoreContextOperationThreads;
    private int extMaxClientCommandThreads;
    private int extTrackerTimers;
    private int extAlertTimers;
    /**
     * extMaxEventQueueLength is calculated, while extEventQueuesLength is a fixed 10000. They are
     * separate fields with separate accessors.
     */
    private int extMaxEventQueueLength;
    private int extEventQueuesLength;
    private int extQueryDataSources;
    private String extCustomDatabaseClusterConfig;
    private Integer extMemoryUsageThreshold;

    /**
     * Defaults to 100000 and is unrelated to the two ext queue lengths above.
     */
    private int clientEventQueueLength;

    // Device servers, dynamic DNS, web applications, mail and SMS (the matching tabs of the
    // server's configuration context)
    private int deviceServerPort;
    /**
     * Empty by default, meaning no plugin name has been set.
     */
    private String defaultDevicePlugin;
    private boolean ddnsEnabled;
    private String ddnsZone;
    /**
     * Host name patterns stored exactly as given. No placeholder in them is replaced in this
     * class.
     */
    private String ddnsHostPatternForExtIp;
    private String ddnsHostPatternForIntIp;
    private String ddnsServerIp;
    private int ddnsServerPort;
    /**
     * TSIG (the DNS transaction signature standard) is off by default, and the key name and value
     * are blank. The flag and the key fields are set independently.
     */
    private boolean ddnsUseTsigKeys;
    private String ddnsTsigKeyName;
    private String ddnsTsigKeyValue;
    private boolean ddnsTcpMode;
    private int ddnsTimeout;
    private int ddnsTtl;
    /**
     * The four web flags default to server on, service on, desktop off and non-secure access off.
     * Each one is set on its own.
     */
    private boolean webServerEnabled;
    private boolean webDesktopEnabled;
    private boolean webServiceEnabled;
    private boolean webNonSecureAccessEnabled;
    private String webAppsAliases;
    /**
     * The SSL and non-SSL ports default to 8443 and 8080. Both keep their values whatever the web
     * flags say.
     */
    private int webAppsSslPort;
    private int webAppsNonSslPort;
    private String webAppsKeyStoreFile;
    private String webAppsKeyStorePassword;
    private String webAppsKeyPassword;
    /**
     * Command timeouts that default to 10, 60 and 2. This class attaches no unit to them.
     */
    private int timeoutDsCommands;
    private int timeoutDsInbandCommands;
    private int timeoutDsBroadcastCommands;
    /**
     * Mail sending is off by default. Both mail hosts default to "localhost", and the credentials
     * are blank.
     */
    private boolean mailSendingEnabled;
    private String mailOutgoingAddress;
    private String mailOutgoingUsername;
    private String mailOutgoingPassword;
    private String mailSenderAddress;
    private String mailSenderName;
    private String mailIncomingAddress;
    private String mailIncomingUsername;
    private String mailIncomingPassword;
    /**
     * SMS sending is off by default, and every SMS credential and sender field is blank.
     */
    private boolean smsSendingEnabled;
    private String smsClickatellUsername;
    private String smsClickatellPassword;
    private String smsClickatellApiId;
    private String smsSender;

    /**
     * Sets every default in turn. No assignment reads another field, so the order of these steps
     * does not matter. Only the time zone lookup is guarded; if a DatabaseHelper or
     * DefaultsCalculator call throws, the exception leaves the constructor and no object is
     * created.
     */
    public DefaultServerConfig() {
        try {
            // Asks TimeZones for the host's default zone id.
            timezone = TimeZones.getDefaultTimezoneId();
        } catch (Exception ex) {
            // Any exception from the lookup is caught here, so the object is still built with a
            // known zone.
            timezone = "GMT";
        }
        // Blank strings rather than null, so getServerDescription can call length() on a fresh
        // object.
        this.serverDescription = "";
        this.serverIp = "";
        this.serverHostName = "";
        this.usersSelfRegistration = true;
        this.configGuiMode = DEFAULT_GUI_MODE;
        this.clientPort = 6460;
        this.nonSecureClientCommunicationEnabled = false;
        this.nonSecureClientPort = 6461;
        // Client event queue length of 100000.
        this.clientEventQueueLength = 100000;
        this.netAdminEnabled = true;
        this.netAdminPort = 6440;
        this.statisticsFolder = "statistics";

        databaseCluster = false;
        // Driver, URL, username, password and dialect all come from DatabaseHelper, so they follow
        // its choice of default database.
        databaseDriver = DatabaseHelper.getDefaultDriver();
        databaseUrl = DatabaseHelper.getDefaultUrl();
        databaseUsername = DatabaseHelper.getDefaultUsername();
        databasePassword = DatabaseHelper.getDefaultPassword();
        databaseSqlDialect = DatabaseHelper.getDefaultDialect();
        // Pool bounds of 10 and 500. The setters do not require minimum <= maximum, so a caller
        // that changes one bound must keep them ordered itself.
        databaseMinimumPoolSize = 10;
        databaseMaximumPoolSize = 500;
        // A long literal of 60000 for the checkout timeout.
        databaseCheckoutTimeout = 60000L;
        // Left null on purpose, so the getter reports that no value is set.
        databaseUnreturnedConnectionTimeout = null;
        databaseBatchSize = 100;
        databaseDisablePooling = false;

        //by default, set the primary priority
        databaseKvClusterPriority = 1;
        // Primary database port 5001, stored boxed.
        databaseKvClusterPrimaryDbPort = 5001;
        databaseKvClusterHelperUrl = "";
        // Cache size, cleaner thread count and byte threshold are computed by DefaultsCalculator,
        // not fixed.
        databaseKvCacheSize = DefaultsCalculator.calculateDefaultKVMemory();
        // Minimum utilization of 30.
        databaseKvMinUtilization = 30;
        databaseKvCleanerThreads = DefaultsCalculator.calculateDefaultCleanerThreads();
        databaseKvCleanerByteThreshold = DefaultsCalculator.calculateDefaultByteThreshold();
        databaseKvCleanerWakeupInterval = 0L; //0 means default non-overriden
        // The write interval is 2000, while the byte write interval stays 0.
        databaseKvWriteInterval = 2000L;
        databaseKvByteWriteInterval = 0L; //0 means default non-overriden
        // Checkpointer write interval of 120000, as a long.
        databaseKvCheckpointerWriteInterval = 120000L;
        databaseKvCheckpointerWakeupInterval = 0L; //0 means default non-overriden
        databaseKvTransactionsCommitThreshold = 0; //0 means default non-overriden
        databaseKvMaxReplicationMessageSize = null; //null means default non-overriden
        // Maximum disk size is computed, while free disk is the fixed 10000000.
        databaseKvMaxDisk = DefaultsCalculator.calculateDefaultKVMaxDiskMemory();
        databaseKvFreeDisk = 10000000L;

        // License server disabled, with blank address and credentials.
        licenseServerEnabled = false;
        licenseServerAddress = "";
        // Port 0, auto-boxed to Integer.
        licenseServerPort = 0;
        licenseServerLogin = "";
        licenseServerPassword = "";

        // Each storage kind gets its own proposal from DefaultsCalculator, so configuration, event
        // history and binary data can start on different backends.
        databaseConfigurationStorage = DefaultsCalculator.proposeConfigurationStorageType();
        databaseEventHistoryStorage = DefaultsCalculator.proposeEventStorageType();
        databaseBinaryDataStorage = DefaultsCalculator.proposeBinaryDataStorageType();

        // Defaults for this group: embedded service on, native port 9042, replication factor 1, no
        // seeds and batch size 0.
        databaseCassandraUseEmbeddedService = true;
        databaseCassandraNativePort = 9042;
        databaseReplicationFactor = 1;
        databaseSeeds = "";
        databaseCassandraBatchSize = 0;

        // No heartbeat helper URLs, and no cluster role.
        clusterHeartbeatHelperUrls = "";
        clusterRole = CLUSTER_ROLE_NONE;

        databaseKvClusterRole = CLUSTER_ROLE_NONE;//default value - this means - no HA enabled, single node

        clusterFailoverReadonly = false;
        // The int literal 10000 widens to long here.
        clusterFailureDetectionTime = 10000;

        clusterHeartbeatPort = 7800;
        clusterHeartbeatInterfaceAddress = "127.0.0.1";

        // No additional plugin directories.
        pluginsAdditionalDirs = "";

        // Batch property loading off. The sync, context, command, tracker and alert values that
        // follow are calculated.
        extBatchPropertyLoading = false;
        extSyncTimers = DefaultsCalculator.calculateDefaultSyncTimers();
        extCoreSyncThreads = DefaultsCalculator.calculateDefaultCoreSyncThreads();
        extMaxSyncThreads = DefaultsCalculator.calculateMaxCoreSyncThreads();
        extCoreContextOperationThreads = DefaultsCalculator.calculateDefaultContextOperationThreads();
        extMaxClientCommandThreads = DefaultsCalculator.calculateClientCommandThreads();
        extTrackerTimers = DefaultsCalculator.calculateDefaultTrackerTimers();
        extAlertTimers = DefaultsCalculator.calculateDefaultAlertTimers();
        extMaxEventQueueLength = DefaultsCalculator.calculateMaxEventQueueLength();
        // A fixed queue length of 10000, unlike extMaxEventQueueLength on the line before.
        extEventQueuesLength = 10000;
        extQueryDataSources = DefaultsCalculator.calculateDefaultQueryDataSources();
        extCustomDatabaseClusterConfig = "";

        // Memory usage threshold of 95.
        extMemoryUsageThreshold = 95;

        // Device server port 6450, with no default device plugin.
        deviceServerPort = 6450;
        defaultDevicePlugin = "";
        ddnsEnabled = false;
        ddnsZone = "";
        // Default external and internal host patterns. They differ only in their last label.
        ddnsHostPatternForExtIp = "$n.$n.ext";
        ddnsHostPatternForIntIp = "$n.$n.int";
        ddnsServerIp = "";
        // Port 53, the standard DNS port.
        ddnsServerPort = 53;
        ddnsUseTsigKeys = false;
        ddnsTsigKeyName = "";
        ddnsTsigKeyValue = "";
        // TCP mode on, timeout 10 and TTL 600.
        ddnsTcpMode = true;
        ddnsTimeout = 10;
        ddnsTtl = 600;
        // Web server and web service on, desktop and non-secure access off.
        webServerEnabled = true;
        webDesktopEnabled = false;
        webServiceEnabled = true;
        webNonSecureAccessEnabled = false;
        webAppsAliases = "";
        webAppsSslPort = 8443;
        webAppsNonSslPort = 8080;
        // No keystore file or passwords are set.
        webAppsKeyStoreFile = "";
        webAppsKeyStorePassword = "";
        webAppsKeyPassword = "";
        // Command timeouts of 10, 60 and 2; in-band commands get the longest.
        timeoutDsCommands = 10;
        timeoutDsInbandCommands = 60;
        timeoutDsBroadcastCommands = 2;
        mailSendingEnabled = false;
        // Both mail hosts "localhost".
        mailOutgoingAddress = "localhost";
        mailOutgoingUsername = "";
        mailOutgoingPassword = "";
        // A fixed sender address and sender name, kept even while mail sending is disabled.
        mailSenderAddress = "linkserver@your-domain.com";
        mailSenderName = "LinkServer";
        mailIncomingAddress = "localhost";
        mailIncomingUsername = "";
        mailIncomingPassword = "";
        // SMS disabled with blank fields.
        smsSendingEnabled = false;
        smsClickatellUsername = "";
        smsClickatellPassword = "";
        smsClickatellApiId = "";
        smsSender = "";
    }

    /**
     * Returns the stored text unless it is empty. For "" it returns the localized "productServer"
     * string from Cres.get(). Example: the default "" gives the localized name, while "Plant A" is
     * returned unchanged. A null field throws at length().
     */
    public String getServerDescription() {
        return serverDescription.length() != 0 ? serverDescription : Cres.get().getString("productServer");
    }

    /**
     * Stores the argument as is. Pass "" rather than null to get the localized fallback, because
     * getServerDescription does not handle null.
     */
    public void setServerDescription(String serverDescription) {
        this.serverDescription = serverDescription;
    }

    public void setUsersSelfRegistration(boolean usersSelfRegistration) {
        this.usersSelfRegistration = usersSelfRegistration;
    }

    /**
     * The only way to clear the true that firstLaunch starts with.
     */
    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    /**
     * Returns the flag unchanged, false unless setDatabaseCluster was called.
     */
    @Override
    public boolean isDatabaseCluster() {
        return databaseCluster;
    }

    public void setDatabaseCluster(boolean databaseCluster) {
        this.databaseCluster = databaseCluster;
    }

    public void setDatabaseUsername(String databaseUsername) {
        this.databaseUsername = databaseUsername;
    }

    public void setDatabaseUrl(String valueOfUrl) {
        this.databaseUrl = valueOfUrl;
    }

    public void setDatabaseSqlDialect(String databaseSqlDialect) {
        this.databaseSqlDialect = databaseSqlDialect;
    }

    public void setDatabasePassword(String databasePassword) {
        this.databasePassword = databasePassword;
    }

    public void setDatabaseDriver(String databaseDriver) {
        this.databaseDriver = databaseDriver;
    }

    public int getDatabaseMinimumPoolSize() {
        return databaseMinimumPoolSize;
    }

    /**
     * No check against databaseMaximumPoolSize; the caller keeps the two bounds consistent.
     */
    public void setDatabaseMinimumPoolSize(int poolSize) {
        this.databaseMinimumPoolSize = poolSize;
    }

    public int getDatabaseMaximumPoolSize() {
        return databaseMaximumPoolSize;
    }

    /**
     * Also unchecked, so a maximum below the minimum is accepted.
     */
    public void setDatabaseMaximumPoolSize(int poolSize) {
        this.databaseMaximumPoolSize = poolSize;
    }

    public int getDatabaseBatchSize() {
        return databaseBatchSize;
    }

    public void setDatabaseBatchSize(int databaseBatchSize) {
        this.databaseBatchSize = databaseBatchSize;
    }

    public long getDatabaseCheckoutTimeout() {
        return databaseCheckoutTimeout;
    }

    public void setDatabaseCheckoutTimeout(long databaseCheckoutTimeout) {
        this.databaseCheckoutTimeout = databaseCheckoutTimeout;
    }

    public boolean isDatabaseDisablePooling() {
        return databaseDisablePooling;
    }

    public void setDatabaseDisablePooling(boolean databaseDisablePooling) {
        this.databaseDisablePooling = databaseDisablePooling;
    }

    public int getDatabaseKvClusterRole() {
        return databaseKvClusterRole;
    }

    /**
     * Accepts any int, not only the CLUSTER_ROLE codes.
     */
    public void setDatabaseKvClusterRole(int databaseKvClusterRole) {
        this.databaseKvClusterRole = databaseKvClusterRole;
    }

    public int getClusterRole() {
        return clusterRole;
    }

    /**
     * Any int is accepted. Only CLUSTER_ROLE_FAILOVER changes the result of
     * isClusterReadOnlyFailover.
     */
    public void setClusterRole(int clusterRole) {
        this.clusterRole = clusterRole;
    }

    public boolean isClusterFailoverReadonly() {
        return clusterFailoverReadonly;
    }

    public void setClusterFailoverReadonly(boolean clusterFailoverReadonly) {
        this.clusterFailoverReadonly = clusterFailoverReadonly;
    }

    /**
     * Stores the value under clusterFailureDetectionTime even though the parameter is named as a
     * period.
     */
    public void setClusterFailureDetectionTime(long clusterFailureDetectionPeriod) {
        this.clusterFailureDetectionTime = clusterFailureDetectionPeriod;
    }

    public long getClusterFailureDetectionTime() {
        return clusterFailureDetectionTime;
    }

    public void setConfigGuiMode(String configGuiMode) {
        this.configGuiMode = configGuiMode;
    }

    public void setNetAdminPort(int netAdminPort) {
        this.netAdminPort = netAdminPort;
    }

    public void setNetAdminEnabled(boolean netAdminEnabled) {
        this.netAdminEnabled = netAdminEnabled;
    }

    public void setPluginsAdditionalDirs(String additionalDirs) {
        this.pluginsAdditionalDirs = additionalDirs;
    }

    /**
     * Replaces the version captured at construction.
     */
    public void setPreviousVersion(int previousVersion) {
        this.previousVersion = previousVersion;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
    }

    public void setStatisticsFolder(String statisticsFolder) {
        this.statisticsFolder = statisticsFolder;
    }

    public String getDatabaseDriver() {
        return databaseDriver;
    }

    public String getDatabasePassword() {
        return databasePassword;
    }

    public String getDatabaseSqlDialect() {
        return databaseSqlDialect;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getDatabaseUsername() {
        return databaseUsername;
    }

    /**
     * True on a fresh object until setFirstLaunch(false) is called.
     */
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public boolean isUsersSelfRegistration() {
        return usersSelfRegistration;
    }

    public String getConfigGuiMode() {
        return configGuiMode;
    }

    public int getNetAdminPort() {
        return netAdminPort;
    }

    public boolean isNetAdminEnabled() {
        return netAdminEnabled;
    }

    public String getPluginsAdditionalDirs() {
        return pluginsAdditionalDirs;
    }

    /**
     * Equals Server.getVersionAsNumber() as read at construction, unless setPreviousVersion has
     * run since.
     */
    public int getPreviousVersion() {
        return previousVersion;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getServerHostName() {
        return serverHostName;
    }

    public String getStatisticsFolder() {
        return statisticsFolder;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public boolean isNonSecureClientCommunicationEnabled() {
        return nonSecureClientCommunicationEnabled;
    }

    public void setNonSecureClientCommunicationEnabled(boolean nonSecureClientCommunicationEnabled) {
        this.nonSecureClientCommunicationEnabled = nonSecureClientCommunicationEnabled;
    }

    public int getNonSecureClientPort() {
        return nonSecureClientPort;
    }

    public void setNonSecureClientPort(int nonSecureClientPort) {
        this.nonSecureClientPort = nonSecureClientPort;
    }

    public int getClientEventQueueLength() {
        return clientEventQueueLength;
    }

    public void setClientEventQueueLength(int clientEventQueueLength) {
        this.clientEventQueueLength = clientEventQueueLength;
    }

    public boolean isExtBatchPropertyLoading() {
        return extBatchPropertyLoading;
    }

    public void setExtBatchPropertyLoading(boolean extBatchPropertyLoading) {
        this.extBatchPropertyLoading = extBatchPropertyLoading;
    }

    public int getExtSyncTimers() {
        return extSyncTimers;
    }

    public void setExtSyncTimers(int extMaxSyncTimers) {
        this.extSyncTimers = extMaxSyncTimers;
    }

    public int getExtCoreSyncThreads() {
        return extCoreSyncThreads;
    }

    public void setExtCoreSyncThreads(int extCoreSyncThreads) {
        this.extCoreSyncThreads = extCoreSyncThreads;
    }

    public int getExtMaxSyncThreads() {
        return extMaxSyncThreads;
    }

    public void setExtMaxSyncThreads(int extMaxSyncThreads) {
        this.extMaxSyncThreads = extMaxSyncThreads;
    }

    public int getExtCoreContextOperationThreads() {
        return extCoreContextOperationThreads;
    }

    public void setExtCoreContextOperationThreads(int extMaxContextOperationThreads) {
        this.extCoreContextOperationThreads = extMaxContextOperationThreads;
    }

    public int getExtMaxClientCommandThreads() {
        return extMaxClientCommandThreads;
    }

    public void setExtMaxClientCommandThreads(int extMaxClientCommandThreads) {
        this.extMaxClientCommandThreads = extMaxClientCommandThreads;
    }

    public int getExtTrackerTimers() {
        return extTrackerTimers;
    }

    public void setExtTrackerTimers(int extMaxTrackerTimers) {
        this.extTrackerTimers = extMaxTrackerTimers;
    }

    public int getExtAlertTimers() {
        return extAlertTimers;
    }

    public void setExtAlertTimers(int extMaxAlertTimers) {
        this.extAlertTimers = extMaxAlertTimers;
    }

    public int getExtMaxEventQueueLength() {
        return extMaxEventQueueLength;
    }

    public void setExtMaxEventQueueLength(int extMaxEventQueueLength) {
        this.extMaxEventQueueLength = extMaxEventQueueLength;
    }

    public int getExtQueryDataSources() {
        return extQueryDataSources;
    }

    public void setExtQueryDataSources(int extQueryDataSources) {
        this.extQueryDataSources = extQueryDataSources;
    }

    public String getExtCustomDatabaseClusterConfig() {
        return extCustomDatabaseClusterConfig;
    }

    public void setExtCustomDatabaseClusterConfig(String extCustomDatabaseClusterConfig) {
        this.extCustomDatabaseClusterConfig = extCustomDatabaseClusterConfig;
    }

    /**
     * True only when both conditions hold. Example: role 2 with the read-only flag true gives
     * true, role 2 with the flag false gives false, and role 1 with the flag true gives false,
     * because the flag is ignored outside the failover role.
     */
    public boolean isClusterReadOnlyFailover(){
        return clusterRole == CLUSTER_ROLE_FAILOVER && clusterFailoverReadonly;
    }

    public int getDatabaseKvClusterPriority() {
        return databaseKvClusterPriority;
    }

    public void setDatabaseKvClusterPriority(int databaseKvClusterPriority) {
        this.databaseKvClusterPriority = databaseKvClusterPriority;
    }

    public String getDatabaseKvClusterHelperUrl() {
        return databaseKvClusterHelperUrl;
    }

    public void setDatabaseKvClusterHelperUrl(String databaseKvClusterHelperUrl) {
        this.databaseKvClusterHelperUrl = databaseKvClusterHelperUrl;
    }

    /**
     * Returns the boxed field, which is null only if a caller set null.
     */
    public Integer getDatabaseKvClusterPrimaryDbPort() {
        return databaseKvClusterPrimaryDbPort;
    }

    public void setDatabaseKvClusterPrimaryDbPort(Integer databaseKvClusterPrimaryDbPort) {
        this.databaseKvClusterPrimaryDbPort = databaseKvClusterPrimaryDbPort;
    }

    public Integer getDatabaseKvCacheSize() {
        return databaseKvCacheSize;
    }

    public void setDatabaseKvCacheSize(Integer databaseKvCacheSize) {
        this.databaseKvCacheSize = databaseKvCacheSize;
    }

    public Integer getDatabaseKvMinUtilization() {
        return databaseKvMinUtilization;
    }

    public void setDatabaseKvMinUtilization(Integer databaseKvMinUtilization) {
        this.databaseKvMinUtilization = databaseKvMinUtilization;
    }

    public Integer getDatabaseKvCleanerThreads() {
        return databaseKvCleanerThreads;
    }

    public void setDatabaseKvCleanerThreads(Integer databaseKvCleanerThreads) {
        this.databaseKvCleanerThreads = databaseKvCleanerThreads;
    }

    public Integer getDatabaseKvCleanerByteThreshold() {
        return databaseKvCleanerByteThreshold;
    }

    public void setDatabaseKvCleanerByteThreshold(Integer databaseKvCleanerByteThreshold) {
        this.databaseKvCleanerByteThreshold = databaseKvCleanerByteThreshold;
    }

    /**
     * 0 by default. The constructor marks 0 as "not overridden".
     */
    public Long getDatabaseKvCleanerWakeupInterval() {
        return databaseKvCleanerWakeupInterval;
    }

    public void setDatabaseKvCleanerWakeupInterval(Long databaseKvCleanerWakeupInterval) {
        this.databaseKvCleanerWakeupInterval = databaseKvCleanerWakeupInterval;
    }

    public Long getDatabaseKvWriteInterval() {
        return databaseKvWriteInterval;
    }

    public void setDatabaseKvWriteInterval(Long databaseKvWriteInterval) {
        this.databaseKvWriteInterval = databaseKvWriteInterval;
    }

    public Integer getDatabaseKvTransactionsCommitThreshold() {
        return databaseKvTransactionsCommitThreshold;
    }

    public void setDatabaseKvTransactionsCommitThreshold(Integer databaseKvTransactionsCommitThreshold) {
        this.databaseKvTransactionsCommitThreshold = databaseKvTransactionsCommitThreshold;
    }

    public Long getDatabaseKvByteWriteInterval() {
        return databaseKvByteWriteInterval;
    }

    public void setDatabaseKvByteWriteInterval(Long databaseKvByteWriteInterval) {
        this.databaseKvByteWriteInterval = databaseKvByteWriteInterval;
    }

    public void setDatabaseKvCheckpointerWakeupInterval(Long databaseKvCheckpointerWakeupInterval) {
        this.databaseKvCheckpointerWakeupInterval = databaseKvCheckpointerWakeupInterval;
    }

    public Long getDatabaseKvCheckpointerWakeupInterval() {
        return databaseKvCheckpointerWakeupInterval;
    }

    public void setDatabaseKvCheckpointerWriteInterval(Long databaseKvCheckpointerWriteInterval) {
        this.databaseKvCheckpointerWriteInterval = databaseKvCheckpointerWriteInterval;
    }

    public Long getDatabaseKvCheckpointerWriteInterval() {
        return databaseKvCheckpointerWriteInterval;
    }

    /**
     * Null on a fresh object, so callers must check before unboxing.
     */
    public Long getDatabaseKvMaxReplicationMessageSize() {
        return databaseKvMaxReplicationMessageSize;
    }

    public void setDatabaseKvMaxReplicationMessageSize(Long databaseKvMaxReplicationMessageSize) {
        this.databaseKvMaxReplicationMessageSize = databaseKvMaxReplicationMessageSize;
    }

    public Long getDatabaseKvFreeDisk() {
        return databaseKvFreeDisk;
    }

    public void setDatabaseKvFreeDisk(Long databaseKvFreeDisk) {
        this.databaseKvFreeDisk = databaseKvFreeDisk;
    }

    public Long getDatabaseKvMaxDisk() {
        return databaseKvMaxDisk;
    }

    public void setDatabaseKvMaxDisk(Long databaseKvMaxDisk) {
        this.databaseKvMaxDisk = databaseKvMaxDisk;
    }

    public String getClusterHeartbeatHelperUrls() {
        return clusterHeartbeatHelperUrls;
    }

    public void setClusterHeartbeatHelperUrls(String clusterHeartbeatHelperUrls) {
        this.clusterHeartbeatHelperUrls = clusterHeartbeatHelperUrls;
    }

    public Integer getClusterHeartbeatPort() {
        return clusterHeartbeatPort;
    }

    public void setClusterHeartbeatPort(Integer clusterHeartbeatPort) {
        this.clusterHeartbeatPort = clusterHeartbeatPort;
    }

    public void setClusterHeartbeatInterfaceAddress(String addr) {
        this.clusterHeartbeatInterfaceAddress = addr;
    }

    public String getClusterHeartbeatInterfaceAddress() {
        return clusterHeartbeatInterfaceAddress;
    }

    public Integer getDatabaseReplicationFactor() {
        return databaseReplicationFactor;
    }

    public void setDatabaseReplicationFactor(Integer databaseReplicationFactor) {
        this.databaseReplicationFactor = databaseReplicationFactor;
    }

    public String getDatabaseSeeds() {
        return databaseSeeds;
    }

    public void setDatabaseSeeds(String databaseSeeds) {
        this.databaseSeeds = databaseSeeds;
    }

    /**
     * The int field is boxed on return, so this getter never returns null.
     */
    public Integer getDatabaseConfigurationStorage() {
        return databaseConfigurationStorage;
    }

    /**
     * Unboxes the argument, so null throws NullPointerException and leaves the old value in place.
     */
    public void setDatabaseConfigurationStorage(Integer databaseConfigurationStorage) {
        this.databaseConfigurationStorage = databaseConfigurationStorage;
    }

    public Integer getDatabaseEventHistoryStorage() {
        return databaseEventHistoryStorage;
    }

    /**
     * Same unboxing rule as setDatabaseConfigurationStorage.
     */
    public void setDatabaseEventHistoryStorage(Integer databaseEventHistoryStorage) {
        this.databaseEventHistoryStorage = databaseEventHistoryStorage;
    }

    public Integer getDatabaseBinaryDataStorage() {
        return databaseBinaryDataStorage;
    }

    /**
     * Same unboxing rule; pass a non-null code.
     */
    public void setDatabaseBinaryDataStorage(Integer databaseBinaryDataStorage) {
        this.databaseBinaryDataStorage = databaseBinaryDataStorage;
    }

    public Integer getDatabaseCassandraNativePort() {
        return databaseCassandraNativePort;
    }

    public void setDatabaseCassandraNativePort(Integer databaseCassandraNativePort) {
        this.databaseCassandraNativePort = databaseCassandraNativePort;
    }

    /**
     * Null on a fresh object, because the constructor does not set the host.
     */
    public String getDatabaseCassandraHost() {
        return databaseCassandraHost;
    }

    public void setDatabaseCassandraHost(String databaseCassandraHost) {
        this.databaseCassandraHost = databaseCassandraHost;
    }

    public String getDatabaseCassandraStorageDirectory() {
        return databaseCassandraStorageDirectory;
    }

    public void setDatabaseCassandraStorageDirectory(String databaseCassandraStorageDirectory) {
        this.databaseCassandraStorageDirectory = databaseCassandraStorageDirectory;
    }

    public Integer getDatabaseCassandraBatchSize() {
        return databaseCassandraBatchSize;
    }

    public void setDatabaseCassandraBatchSize(Integer databaseCassandraBatchSize) {
        this.databaseCassandraBatchSize = databaseCassandraBatchSize;
    }

    public String getDatabaseCassandraCommitlogDirectory() {
        return databaseCassandraCommitlogDirectory;
    }

    public void setDatabaseCassandraCommitlogDirectory(String databaseCassandraCommitlogDirectory) {
        this.databaseCassandraCommitlogDirectory = databaseCassandraCommitlogDirectory;
    }

    public String getDatabaseCassandraCachesDirectory() {
        return databaseCassandraCachesDirectory;
    }

    public String getDatabaseCassandraListenAddress() {
        return databaseCassandraListenAddress;
    }

    public void setDatabaseCassandraListenAddress(String databaseCassandraListenAddress) {
        this.databaseCassandraListenAddress = databaseCassandraListenAddress;
    }

    public void setDatabaseCassandraCachesDirectory(String databaseCassandraCachesDirectory) {
        this.databaseCassandraCachesDirectory = databaseCassandraCachesDirectory;
    }

    public String getDatabaseCassandraLogin() {
        return databaseCassandraLogin;
    }

    public void setDatabaseCassandraLogin(String databaseCassandraLogin) {
        this.databaseCassandraLogin = databaseCassandraLogin;
    }

    public String getDatabaseCassandraPassword() {
        return databaseCassandraPassword;
    }

    public void setDatabaseCassandraPassword(String databaseCassandraPassword) {
        this.databaseCassandraPassword = databaseCassandraPassword;
    }

    public Integer getExtMemoryUsageThreshold() {
        return extMemoryUsageThreshold;
    }

    public void setExtMemoryUsageThreshold(Integer extMemoryUsageThreshold) {
        this.extMemoryUsageThreshold = extMemoryUsageThreshold;
    }

    public boolean isLicenseServerEnabled() {
        return licenseServerEnabled;
    }

    public void setLicenseServerEnabled(boolean licenseServerEnabled) {
        this.licenseServerEnabled = licenseServerEnabled;
    }

    public String getLicenseServerAddress() {
        return licenseServerAddress;
    }

    public void setLicenseServerAddress(String licenseServerAddress) {
        this.licenseServerAddress = licenseServerAddress;
    }

    public Integer getLicenseServerPort() {
        return licenseServerPort;
    }

    public void setLicenseServerPort(Integer licenseServerPort) {
        this.licenseServerPort = licenseServerPort;
    }

    public String getLicenseServerLogin() {
        return licenseServerLogin;
    }

    public void setLicenseServerLogin(String licenseServerLogin) {
        this.licenseServerLogin = licenseServerLogin;
    }

    public String getLicenseServerPassword() {
        return licenseServerPassword;
    }

    public void setLicenseServerPassword(String licenseServerPassword) {
        this.licenseServerPassword = licenseServerPassword;
    }

    public int getExtEventQueuesLength() {
        return extEventQueuesLength;
    }

    public void setExtEventQueuesLength(int extEventQueuesLength) {
        this.extEventQueuesLength = extEventQueuesLength;
    }

    public boolean isDatabaseCassandraUseEmbeddedService() {
        return databaseCassandraUseEmbeddedService;
    }

    public void setDatabaseCassandraUseEmbeddedService(boolean databaseCassandraUseEmbeddedService) {
        this.databaseCassandraUseEmbeddedService = databaseCassandraUseEmbeddedService;
    }

    /**
     * Null unless set, since the constructor assigns null.
     */
    public Long getDatabaseUnreturnedConnectionTimeout() {
        return databaseUnreturnedConnectionTimeout;
    }

    public void setDatabaseUnreturnedConnectionTimeout(Long databaseUnreturnedConnectionTimeout) {
        this.databaseUnreturnedConnectionTimeout = databaseUnreturnedConnectionTimeout;
    }

    public int getDeviceServerPort() {
        return deviceServerPort;
    }

    public void setDeviceServerPort(int deviceServerPort) {
        this.deviceServerPort = deviceServerPort;
    }

    public String getDefaultDevicePlugin() {
        return defaultDevicePlugin;
    }

    public void setDefaultDevicePlugin(String defaultDevicePlugin) {
        this.defaultDevicePlugin = defaultDevicePlugin;
    }

    public boolean isDdnsEnabled() {
        return ddnsEnabled;
    }

    public void setDdnsEnabled(boolean ddnsEnabled) {
        this.ddnsEnabled = ddnsEnabled;
    }

    public String getDdnsZone() {
        return ddnsZone;
    }

    public void setDdnsZone(String ddnsZone) {
        this.ddnsZone = ddnsZone;
    }

    /**
     * Returns the pattern text with nothing substituted.
     */
    public String getDdnsHostPatternForExtIp() {
        return ddnsHostPatternForExtIp;
    }

    public void setDdnsHostPatternForExtIp(String ddnsHostPatternForExtIp) {
        this.ddnsHostPatternForExtIp = ddnsHostPatternForExtIp;
    }

    public String getDdnsHostPatternForIntIp() {
        return ddnsHostPatternForIntIp;
    }

    public void setDdnsHostPatternForIntIp(String ddnsHostPatternForIntIp) {
        this.ddnsHostPatternForIntIp = ddnsHostPatternForIntIp;
    }

    public String getDdnsServerIp() {
        return ddnsServerIp;
    }

    public void setDdnsServerIp(String ddnsServerIp) {
        this.ddnsServerIp = ddnsServerIp;
    }

    public int getDdnsServerPort() {
        return ddnsServerPort;
    }

    public void setDdnsServerPort(int ddnsServerPort) {
        this.ddnsServerPort = ddnsServerPort;
    }

    /**
     * The key name and value getters below return blank strings until they are set, whatever this
     * flag holds.
     */
    public boolean isDdnsUseTsigKeys() {
        return ddnsUseTsigKeys;
    }

    public void setDdnsUseTsigKeys(boolean ddnsUseTsigKeys) {
        this.ddnsUseTsigKeys = ddnsUseTsigKeys;
    }

    public String getDdnsTsigKeyName() {
        return ddnsTsigKeyName;
    }

    public void setDdnsTsigKeyName(String ddnsTsigKeyName) {
        this.ddnsTsigKeyName = ddnsTsigKeyName;
    }

    public String getDdnsTsigKeyValue() {
        return ddnsTsigKeyValue;
    }

    public void setDdnsTsigKeyValue(String ddnsTsigKeyValue) {
        this.ddnsTsigKeyValue = ddnsTsigKeyValue;
    }

    public boolean isDdnsTcpMode() {
        return ddnsTcpMode;
    }

    public void setDdnsTcpMode(boolean ddnsTcpMode) {
        this.ddnsTcpMode = ddnsTcpMode;
    }

    public int getDdnsTimeout() {
        return ddnsTimeout;
    }

    public void setDdnsTimeout(int ddnsTimeout) {
        this.ddnsTimeout = ddnsTimeout;
    }

    public int getDdnsTtl() {
        return ddnsTtl;
    }

    public void setDdnsTtl(int ddnsTtl) {
        this.ddnsTtl = ddnsTtl;
    }

    public boolean isWebServerEnabled() {
        return webServerEnabled;
    }

    public void setWebServerEnabled(boolean webServerEnabled) {
        this.webServerEnabled = webServerEnabled;
    }

    public boolean isWebDesktopEnabled() {
        return webDesktopEnabled;
    }

    public void setWebDesktopEnabled(boolean webDesktopEnabled) {
        this.webDesktopEnabled = webDesktopEnabled;
    }

    public boolean isWebServiceEnabled() {
        return webServiceEnabled;
    }

    public void setWebServiceEnabled(boolean webServiceEnabled) {
        this.webServiceEnabled = webServiceEnabled;
    }

    public boolean isWebNonSecureAccessEnabled() {
        return webNonSecureAccessEnabled;
    }

    public void setWebNonSecureAccessEnabled(boolean webNonSecureAccessEnabled) {
        this.webNonSecureAccessEnabled = webNonSecureAccessEnabled;
    }

    public String getWebAppsAliases() {
        return webAppsAliases;
    }

    public void setWebAppsAliases(String webAppsAliases) {
        this.webAppsAliases = webAppsAliases;
    }

    /**
     * 8443 unless changed; the non-SSL port has its own field.
     */
    public int getWebAppsSslPort() {
        return webAppsSslPort;
    }

    public void setWebAppsSslPort(int webAppsSslPort) {
        this.webAppsSslPort = webAppsSslPort;
    }

    public int getWebAppsNonSslPort() {
        return webAppsNonSslPort;
    }

    public void setWebAppsNonSslPort(int webAppsNonSslPort) {
        this.webAppsNonSslPort = webAppsNonSslPort;
    }

    public String getWebAppsKeyStoreFile() {
        return webAppsKeyStoreFile;
    }

    public void setWebAppsKeyStoreFile(String webAppsKeyStoreFile) {
        this.webAppsKeyStoreFile = webAppsKeyStoreFile;
    }

    public String getWebAppsKeyStorePassword() {
        return webAppsKeyStorePassword;
    }

    public void setWebAppsKeyStorePassword(String webAppsKeyStorePassword) {
        this.webAppsKeyStorePassword = webAppsKeyStorePassword;
    }

    public String getWebAppsKeyPassword() {
        return webAppsKeyPassword;
    }

    public void setWebAppsKeyPassword(String webAppsKeyPassword) {
        this.webAppsKeyPassword = webAppsKeyPassword;
    }

    /**
     * 10 by default; the value is returned as stored, with no unit conversion.
     */
    public int getTimeoutDsCommands() {
        return timeoutDsCommands;
    }

    public void setTimeoutDsCommands(int timeoutDsCommands) {
        this.timeoutDsCommands = timeoutDsCommands;
    }

    public int getTimeoutDsInbandCommands() {
        return timeoutDsInbandCommands;
    }

    public void setTimeoutDsInbandCommands(int timeoutDsInbandCommands) {
        this.timeoutDsInbandCommands = timeoutDsInbandCommands;
    }

    public int getTimeoutDsBroadcastCommands() {
        return timeoutDsBroadcastCommands;
    }

    public void setTimeoutDsBroadcastCommands(int timeoutDsBroadcastCommands) {
        this.timeoutDsBroadcastCommands = timeoutDsBroadcastCommands;
    }

    /**
     * False by default. The mail host and credential fields keep their values either way.
     */
    public boolean isMailSendingEnabled() {
        return mailSendingEnabled;
    }

    public void setMailSendingEnabled(boolean mailSendingEnabled) {
        this.mailSendingEnabled = mailSendingEnabled;
    }

    public String getMailOutgoingAddress() {
        return mailOutgoingAddress;
    }

    public void setMailOutgoingAddress(String mailOutgoingAddress) {
        this.mailOutgoingAddress = mailOutgoingAddress;
    }

    public String getMailOutgoingUsername() {
        return mailOutgoingUsername;
    }

    public void setMailOutgoingUsername(String mailOutgoingUsername) {
        this.mailOutgoingUsername = mailOutgoingUsername;
    }

    public String getMailOutgoingPassword() {
        return mailOutgoingPassword;
    }

    public void setMailOutgoingPassword(String mailOutgoingPassword) {
        this.mailOutgoingPassword = mailOutgoingPassword;
    }

    public String getMailSenderAddress() {
        return mailSenderAddress;
    }

    public void setMailSenderAddress(String mailSenderAddress) {
        this.mailSenderAddress = mailSenderAddress;
    }

    public String getMailSenderName() {
        return mailSenderName;
    }

    public void setMailSenderName(String mailSenderName) {
        this.mailSenderName = mailSenderName;
    }

    public String getMailIncomingAddress() {
        return mailIncomingAddress;
    }

    public void setMailIncomingAddress(String mailIncomingAddress) {
        this.mailIncomingAddress = mailIncomingAddress;
    }

    public String getMailIncomingUsername() {
        return mailIncomingUsername;
    }

    public void setMailIncomingUsername(String mailIncomingUsername) {
        this.mailIncomingUsername = mailIncomingUsername;
    }

    public String getMailIncomingPassword() {
        return mailIncomingPassword;
    }

    public void setMailIncomingPassword(String mailIncomingPassword) {
        this.mailIncomingPassword = mailIncomingPassword;
    }

    /**
     * False by default, independent of the SMS credential fields.
     */
    public boolean isSmsSendingEnabled() {
        return smsSendingEnabled;
    }

    public void setSmsSendingEnabled(boolean smsSendingEnabled) {
        this.smsSendingEnabled = smsSendingEnabled;
    }

    public String getSmsClickatellUsername() {
        return smsClickatellUsername;
    }

    public void setSmsClickatellUsername(String smsClickatellUsername) {
        this.smsClickatellUsername = smsClickatellUsername;
    }

    public String getSmsClickatellPassword() {
        return smsClickatellPassword;
    }

    public void setSmsClickatellPassword(String smsClickatellPassword) {
        this.smsClickatellPassword = smsClickatellPassword;
    }

    public String getSmsClickatellApiId() {
        return smsClickatellApiId;
    }

    public void setSmsClickatellApiId(String smsClickatellApiId) {
        this.smsClickatellApiId = smsClickatellApiId;
    }

    /**
     * Blank by default; the setter below stores any string, including null.
     */
    public String getSmsSender() {
        return smsSender;
    }

    public void setSmsSender(String smsSender) {
        this.smsSender = smsSender;
    }
}
