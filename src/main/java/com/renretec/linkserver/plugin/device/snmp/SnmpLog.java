/*
 * Wraps log4j and routes messages to a fixed set of category names, all under "ag.device.snmp".
 * Each factory returns a new SnmpLog that holds only the name. The log4j Logger is looked up by
 * that name on every call, so every instance for one category shares its level and appenders.
 * Because log4j categories form a dot-separated hierarchy, a level set on "ag.device.snmp" applies
 * to these sub-categories unless they are configured separately.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SnmpLog
{
    private static final String GENERIC_LOG = "ag.device.snmp";
	
    private static final String SYNC_LOG = "ag.device.snmp.sync";
    
    private static final String ENTITY_LOG = "ag.device.snmp.entity";
    
    private static final String BUILD_LOG = "ag.device.snmp.build";
    
    private static final String POLLING_LOG = "ag.device.snmp.polling";
    
    private static final String CONVERT_LOG = "ag.device.snmp.convert";
    
    private static final String CURRENT_LOG = "ag.device.snmp.current";
    
    private static final String ASSETS_LOG = "ag.device.snmp.assets";
    
    private static final String MIBS_LOG = "ag.device.snmp.mibs";
    
    private static final String PROXY_LOG = "ag.device.snmp.proxy";
    
    public static SnmpLog current()
    {
        return new SnmpLog(CURRENT_LOG);
    }
    
    public static SnmpLog assets()
    {
        return new SnmpLog(ASSETS_LOG);
    }
    
    public static SnmpLog sync()
    {
        return new SnmpLog(SYNC_LOG);
    }
    
    public static SnmpLog entity()
    {
        return new SnmpLog(ENTITY_LOG);
    }
    
    public static SnmpLog build()
    {
        return new SnmpLog(BUILD_LOG);
    }
    
    public static SnmpLog polling()
    {
        return new SnmpLog(POLLING_LOG);
    }
    
    public static SnmpLog convert()
    {
        return new SnmpLog(CONVERT_LOG);
    }
    
    public static SnmpLog mibs()
    {
        return new SnmpLog(MIBS_LOG);
    }
    
    public static SnmpLog proxy()
    {
        return new SnmpLog(PROXY_LOG);
    }
    
    public static SnmpLog generic()
    {
        return new SnmpLog(GENERIC_LOG);
    }
    
    /**
     * Static loggers for callers that use log4j directly. PROXY shares its category with proxy(),
     * so a level change through either one affects both.
     */
    public static final Logger IMPORTANT = Logger.getLogger("ag.device.snmp.important");
    
    public static final Logger PROXY = Logger.getLogger(SnmpLog.PROXY_LOG);
    
    protected String name;
    
    public SnmpLog(String nameString)
    {
        name = nameString;
    }
    
    /**
     * The level check comes after the caller has already built the message string, so it only
     * skips the call into log4j.
     */
    public void debug(String aString)
    {
        Logger logger = getLogger();
        if (logger.isDebugEnabled())
        {
            logger.debug(aString);
        }
    }
    
    public void debug(String aString, Exception ex)
    {
        Logger logger = getLogger();
        if (logger.isDebugEnabled())
        {
            logger.debug(aString, ex);
        }
    }
    
    public void warn(String aString)
    {
        getLogger().warn(aString);
    }
    
    public void info(String aString)
    {
        getLogger().info(aString);
    }
    
    public void info(String aString, Exception ex)
    {
        getLogger().info(aString, ex);
    }
    
    public void warn(String aString, Exception ex)
    {
        getLogger().warn(aString, ex);
    }
    
    public void error(String aString)
    {
        getLogger().error(aString);
    }
    
    public void error(String aString, Exception anException)
    {
        getLogger().error(aString, anException);
    }
    
    /**
     * Changes the level of the shared log4j category, not of this instance, so it affects every
     * SnmpLog and Logger with the same name.
     */
    public void setLevel(Level aLevel)
    {
        getLogger().setLevel(aLevel);
    }
    
    private Logger getLogger()
    {
        return Logger.getLogger(name);
    }
}
