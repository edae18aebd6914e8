/*
 * Gathers the names the server configuration context uses: V_ names for its setting groups, VF_
 * names for fields inside them (grouped by the word after VF_), and int codes for how a second
 * login of the same user is handled. All of them are compile-time constants, so Java copies their
 * values into every class that uses them. Changing a value therefore needs those classes
 * recompiled, or they keep the old one.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the settings of the server configuration context, and the modes of concurrent logins.
 */
public interface ConfigContextConstants
{
  /**
   * A user may be logged in several times at once.
   */
  public static final int AUTHENTICATION_ALLOW_CONCURRENT = 0;
  
  /**
   * A second login of a logged in user is refused.
   */
  public static final int AUTHENTICATION_RESTRICT_CONCURRENT = 1;
  
  /**
   * A second login of a logged in user logs the first one out.
   */
  public static final int AUTHENTICATION_DISCONNECT_LAST = 2;
  
  /**
   * By its prefix, userConnectionMode is a field of the authentication variable. The three
   * AUTHENTICATION_ codes 0, 1 and 2 above describe concurrent-login behaviour, so any new mode
   * needs a code distinct from these.
   */
  public static final String V_AUTHENTICATION = "authentication";
  public static final String VF_AUTHENTICATION_USER_CONNECTION_MODE = "userConnectionMode";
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
  /**
   * The VF_GENERAL_ names are fields of V_GENERAL. clientPort and netAdminPort are separate port
   * names, and netAdminEnabled is a separate switch next to its port.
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
   * The VF_DATABASE_ names, with the singular prefix, are fields of V_DATABASE. databaseCluster
   * here is not the V_CLUSTER variable.
   */
  public static final String VF_DATABASE_CLUSTER = "databaseCluster";
  public static final String VF_DATABASE_DRIVER = "databaseDriver";
  public static final String VF_DATABASE_URL = "databaseUrl";
  public static final String VF_DATABASE_CLUSTER_DATABASES = "databaseClusterDatabases";
  public static final String VF_DATABASE_USERNAME = "databaseUsername";
  public static final String VF_DATABASE_PASSWORD = "databasePassword";
  public static final String VF_DATABASE_SQL_DIALECT = "databaseSqlDialect";
  public static final String VF_DATABASE_MINIMUM_POOL_SIZE = "databaseMinimumPoolSize";
  public static final String VF_DATABASE_MAXIMUM_POOL_SIZE = "databaseMaximumPoolSize";
  public static final String VF_DATABASE_BATCH_SIZE = "databaseBatchSize";
  public static final String VF_DATABASE_DISABLE_POOLING = "databaseDisablePooling";
  /**
   * VF_DATABASES_ID and VF_PLUGINS_ID are both "id". The prefix, not the string, tells which table
   * a name belongs to, so the two must not be merged into one constant.
   */
  public static final String VF_DATABASES_ID = "id";
  public static final String VF_DATABASES_URL = "url";
  public static final String VF_DATABASES_WEIGHT = "weight";
  public static final String VF_DATABASES_LOCAL = "local";
  public static final String VF_DATABASES_ACTIVE = "active";
  /**
   * The VF_CLUSTER_ fields belong to V_CLUSTER, not to the databaseCluster field of the database
   * variable, even though they share the word.
   */
  public static final String VF_CLUSTER_FAILURE_DETECTION_TIME = "clusterFailureDetectionTime";
  public static final String VF_CLUSTER_FAILOVER_READONLY = "clusterFailoverReadonly";
  public static final String VF_CLUSTER_ROLE = "clusterRole";
  /**
   * Fields of V_PLUGINS, per the prefix; id and name repeat strings used in other tables of this
   * interface.
   */
  public static final String VF_PLUGINS_ID = "id";
  public static final String VF_PLUGINS_NAME = "name";
  public static final String VF_PLUGINS_ENABLED = "enabled";
  /**
   * Fields of V_ADDITIONAL_PERMISSIONS; type repeats the string of the perms type field in
   * ServerContextConstants.
   */
  public static final String VF_ADDITIONAL_PERMISSIONS_TYPE = "type";
  public static final String VF_ADDITIONAL_PERMISSIONS_MASK = "mask";
}
