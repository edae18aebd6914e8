/*
 * Holds the web server settings in a lazily created shared instance plus a static standalone flag.
 * Most members are plain accessors, but two setters derive extra state. Setting the connection
 * type recomputes the local-only and remote-only flags. Setting the connection table rebuilds the
 * map of preconfigured connections, so the matching getters reflect a setter only after it has
 * run.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.server.WebServerContextConstants;

import java.util.HashMap;
import java.util.Map;

public class WebServerConfig
{
    /**
     * Created on first getConfig; instances built with the public constructor are separate and
     * getConfig never returns them.
     */
    private static WebServerConfig INSTANCE;
    
    private Boolean webServerEnabled;
    private Boolean webDesktopEnabled;
    private Boolean webServiceEnabled;
    private Boolean webNonSecureAccessEnabled;
    private String webAppsAliases;
    private Integer webAppsSslPort;
    private Integer webAppsNonSslPort;
    private String webAppsKeyStoreFile;
    private String webAppsKeyStorePassword;
    private String webAppsKeyPassword;
    /**
     * Defaults to 1, but localController and remoteController stay false until
     * setWebConnectionType runs, because this initializer derives neither flag.
     */
    private Integer webConnectionType = 1;
    private DataTable webConnectionTable;
    private Long appReadBufferSize;
    private Long appWriteBufferSize;
    /**
     * Stays null until setWebConnectionTable is called.
     */
    private Map<String, RemoteServer> preconfiguredConnections;
    private boolean remoteController;
    private boolean localController;
    
    private static WebServerConfig createWebServerConfig()
    {
        INSTANCE = new WebServerConfig();
        return INSTANCE;
    }
    
    public static WebServerConfig getConfig()
    {
        return INSTANCE != null ? INSTANCE : createWebServerConfig();
    }
    
    /**
     * Static and independent of INSTANCE; defaults to true.
     */
    private static boolean standAlone = true;
    
    /**
     * Enables the server, desktop, service and non-secure access flags; ports, key store settings
     * and buffer sizes stay null.
     */
    public WebServerConfig()
    {
        this.webServerEnabled = true;
        this.webDesktopEnabled = true;
        this.webServiceEnabled = true;
        this.webNonSecureAccessEnabled = true;
        this.webAppsAliases = "";
    }
    
    public void setWebDesktopEnabled(Boolean webDesktopEnabled)
    {
        this.webDesktopEnabled = webDesktopEnabled;
    }
    
    public void setWebAppsAliases(String webAppsAliases)
    {
        this.webAppsAliases = webAppsAliases;
    }
    
    public void setWebAppsNonSslPort(Integer webAppsNonSslPort)
    {
        this.webAppsNonSslPort = webAppsNonSslPort;
    }
    
    public void setWebAppsSslPort(Integer webAppsSslPort)
    {
        this.webAppsSslPort = webAppsSslPort;
    }
    
    public void setWebNonSecureAccessEnabled(Boolean webNonSecureAccessEnabled)
    {
        this.webNonSecureAccessEnabled = webNonSecureAccessEnabled;
    }
    
    public void setWebServiceEnabled(Boolean webServiceEnabled)
    {
        this.webServiceEnabled = webServiceEnabled;
    }
    
    public Boolean isWebServerEnabled()
    {
        return webServerEnabled;
    }
    
    public void setWebServerEnabled(Boolean webServerEnabled)
    {
        this.webServerEnabled = webServerEnabled;
    }
    
    public Boolean isWebDesktopEnabled()
    {
        return webDesktopEnabled;
    }
    
    public String getWebAppsAliases()
    {
        return webAppsAliases;
    }
    
    public Integer getWebAppsNonSslPort()
    {
        return webAppsNonSslPort;
    }
    
    public Integer getWebAppsSslPort()
    {
        return webAppsSslPort;
    }
    
    public Boolean isWebNonSecureAccessEnabled()
    {
        return webNonSecureAccessEnabled;
    }
    
    public Boolean isWebServiceEnabled()
    {
        return webServiceEnabled;
    }
    
    public String getWebAppsKeyStoreFile()
    {
        return webAppsKeyStoreFile;
    }
    
    public void setWebAppsKeyStoreFile(String webKeyStoreFile)
    {
        this.webAppsKeyStoreFile = webKeyStoreFile;
    }
    
    public String getWebAppsKeyStorePassword()
    {
        return webAppsKeyStorePassword;
    }
    
    public void setWebAppsKeyStorePassword(String webKeyStorePassword)
    {
        this.webAppsKeyStorePassword = webKeyStorePassword;
    }
    
    public String getWebAppsKeyPassword()
    {
        return webAppsKeyPassword;
    }
    
    public void setWebAppsKeyPassword(String webKeyPassword)
    {
        this.webAppsKeyPassword = webKeyPassword;
    }
    
    public Integer getWebConnectionType()
    {
        return webConnectionType;
    }
    
    public void setWebConnectionType(Integer webConnectionType)
    {
        this.webConnectionType = webConnectionType;
        // Both flags are recomputed from the new type, so a value matching neither constant leaves
        // both false. A null type throws NullPointerException here after the field has already
        // been set.
        this.localController = getWebConnectionType().equals(WebServerContextConstants.V_CONNECTION_TYPE_ONLY_LOCAL);
        this.remoteController = getWebConnectionType().equals(WebServerContextConstants.V_CONNECTION_TYPE_ONLY_REMOTE);
    }
    
    public DataTable getWebConnectionTable()
    {
        return webConnectionTable;
    }
    
    public void setWebConnectionTable(DataTable webConnectionTable)
    {
        this.webConnectionTable = webConnectionTable;
        // The map is rebuilt on each call and replaces the previous one; a null table throws in
        // the loop after the table field is already set.
        this.preconfiguredConnections = preparePreconfiguredConnections(webConnectionTable);
    }
    
    public Long getAppReadBufferSize()
    {
        return appReadBufferSize;
    }
    
    public void setAppReadBufferSize(Long appReadBufferSize)
    {
        this.appReadBufferSize = appReadBufferSize;
    }
    
    public Long getAppWriteBufferSize()
    {
        return appWriteBufferSize;
    }
    
    public void setAppWriteBufferSize(Long appWriteBufferSize)
    {
        this.appWriteBufferSize = appWriteBufferSize;
    }
    
    public boolean isRemoteController()
    {
        return remoteController;
    }
    
    public Map<String, RemoteServer> getPreconfiguredConnections()
    {
        return preconfiguredConnections;
    }
    
    public boolean isLocalController()
    {
        return localController;
    }
    
    public static void setStandAlone(boolean standAlone)
    {
        WebServerConfig.standAlone = standAlone;
    }
    
    public static boolean isStandAlone()
    {
        return standAlone;
    }
    
    /**
     * Each record becomes a RemoteServer built from its address and port, with null for the
     * remaining two constructor arguments. The record's preconfiguredLocal flag sets the server's
     * disabled state. The key is the description, or the name when the description is null or
     * empty, so a record with no description and name "Main" is stored under "Main". When two
     * records share a key, the later record replaces the earlier one.
     */
    private Map<String, RemoteServer> preparePreconfiguredConnections(DataTable connectionTable)
    {
        Map<String, RemoteServer> result = new HashMap<>();
        for (DataRecord rec : connectionTable) {
            String description = rec.getString("connectionDescription");
            String name = rec.getString("connectionName");
            String address = rec.getString("address");
            Integer port = rec.getInt("port");
            Boolean local = rec.getBoolean("preconfiguredLocal");
            RemoteServer remoteServer = new RemoteServer(address, port, null, null);
            remoteServer.setDisabled(local);
            result.put(description != null && !description.isEmpty() ? description : name, remoteServer);
        }
        return result;
    }
}
