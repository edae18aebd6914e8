/*
 * Defines the JMX monitoring tool group: a fixed catalogue of MBean query specifications for
 * WebLogic, JBoss, GlassFish and Tomcat servers, handed to the AbstractToolGroup base with a
 * localized group name. Each entry has four parts. Its name also serves as its resource key. The
 * other three are a localized description, an ObjectName query string and a prefix.
 * MBeanQuerySpecification compares the prefix with the device's asset descriptions to decide
 * whether the entry applies. When an entry is created, its name, description and query are stored
 * as a row of the device's mbeanQueries table.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.jmx;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps no state of its own beyond the shared static list, so every instance exposes the same
 * specifications through the base class.
 */
public class JmxMonitoringGroup extends AbstractToolGroup
{
  /**
   * Built once, when the class is initialized, by an anonymous LinkedList subclass whose instance
   * initializer calls add for each entry. Every Lres lookup for the descriptions therefore runs at
   * that moment, and the list order is the order of the add calls below. The same list object is
   * passed to every JmxMonitoringGroup that is created.
   */
  public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>() {{
  
    // WebLogic
    
    add(new MBeanQuerySpecification("webLogicRuntimeImpl",            	       	Lres.get().getString("webLogicRuntimeImpl"),                 "java.lang:type=Runtime","com.bea"));
    // All WebLogic entries use the prefix "com.bea", so they count as supported only on a JMX
    // device with an asset whose description starts with that text; these java.lang queries name
    // the standard platform MXBeans with exact key values and no wildcard.
    add(new MBeanQuerySpecification("webLogicOperatingSystem",        		 	Lres.get().getString("webLogicOperatingSystem"),	         "java.lang:type=OperatingSystem","com.bea"));
    add(new MBeanQuerySpecification("webLogicClassLoading",          			Lres.get().getString("webLogicClassLoading"),           	  "java.lang:type=ClassLoading","com.bea"));
    add(new MBeanQuerySpecification("webLogicCompilation",        	 			Lres.get().getString("webLogicCompilation"),		      	  "java.lang:type=Compilation","com.bea"));
    add(new MBeanQuerySpecification("webLogicMemory",            	 			Lres.get().getString("webLogicMemory"),                       "java.lang:type=Memory","com.bea"));
    add(new MBeanQuerySpecification("webLogicThreads",            	 			Lres.get().getString("webLogicThreads"),                      "java.lang:type=Threading","com.bea"));
    // In ObjectName pattern syntax an asterisk as a key value matches any value, so this selects
    // every ServerChannelRuntime bean under any server runtime and with any name.
    add(new MBeanQuerySpecification("webLogicServerChannelsRuntime", 			Lres.get().getString("webLogicServerChannelsRuntime"),        "com.bea:ServerRuntime=*,Name=*,Type=ServerChannelRuntime","com.bea"));
    // Narrows the channel query above: here the Name value is itself a pattern, so only channel
    // names fitting it are selected rather than all of them.
    add(new MBeanQuerySpecification("webLogicServerHttpChannelsRuntime", 		Lres.get().getString("webLogicServerHttpChannelsRuntime"),    "com.bea:ServerRuntime=*,Name=*[http][*],Type=ServerChannelRuntime","com.bea"));   
	add(new MBeanQuerySpecification("webLogicRuntimeImpl",            	       	Lres.get().getString("webLogicRuntimeImpl"),                 "java.lang:type=Runtime","com.bea"));
    add(new MBeanQuerySpecification("webLogicJdbcServiceRuntime",            	Lres.get().getString("webLogicJdbcServiceRuntime"),          "com.bea:ServerRuntime=*,Name=*,Type=JDBCServiceRuntime","com.bea"));
	add(new MBeanQuerySpecification("webLogicJtaRuntime",            	        Lres.get().getString("webLogicJtaRuntime"),                  "com.bea:ServerRuntime=*,Name=*,Type=JTARuntime","com.bea"));
    add(new MBeanQuerySpecification("webLogicJmsRuntime",            	        Lres.get().getString("webLogicJmsRuntime"),                  "com.bea:ServerRuntime=*,Name=*,Type=JMSRuntime","com.bea"));
    add(new MBeanQuerySpecification("webLogicSafRuntime",            	        Lres.get().getString("webLogicSafRuntime"),                  "com.bea:ServerRuntime=*,Name=*,Type=SAFRuntime","com.bea"));
    // A Name value of WLS_DIAGNOSTICS followed by anything selects only those persistent store
    // runtimes, while the next entry's ?WLS* needs exactly one arbitrary character before WLS and
    // then anything after it.
    add(new MBeanQuerySpecification("webLogicWlsDiagnostics",            	    Lres.get().getString("webLogicWlsDiagnostics"),              "com.bea:ServerRuntime=*,Name=WLS_DIAGNOSTICS*,Type=PersistentStoreRuntime","com.bea"));
    add(new MBeanQuerySpecification("webLogicWls",            	                Lres.get().getString("webLogicWls"),                         "com.bea:ServerRuntime=*,Name=?WLS*,Type=PersistentStoreRuntime","com.bea"));
    add(new MBeanQuerySpecification("webLogicServerSecurityRuntime",            Lres.get().getString("webLogicServerSecurityRuntime"),     	 "com.bea:ServerRuntime=*,Name=*,Type=ServerSecurityRuntime","com.bea"));   
    add(new MBeanQuerySpecification("webLogicJvmRuntime",            	        Lres.get().getString("webLogicJvmRuntime"),                  "com.bea:ServerRuntime=*,Name=*,Type=JVMRuntime","com.bea"));
    add(new MBeanQuerySpecification("webLogicConnectorServiceRuntime",  		Lres.get().getString("webLogicConnectorServiceRuntime"),     "com.bea:ServerRuntime=*,Name=*,Type=ConnectorServiceRuntime","com.bea"));   
    add(new MBeanQuerySpecification("webLogicTimeServiceRuntime",          	 	Lres.get().getString("webLogicTimeServiceRuntime"),     	 "com.bea:ServerRuntime=*,Name=*,Type=TimeServiceRuntime","com.bea"));   
    // Unlike the entries around it, this pattern has no ServerRuntime key, since it selects the
    // ServerRuntime beans themselves by Type.
    add(new MBeanQuerySpecification("webLogicServerRuntime",          	 		Lres.get().getString("webLogicServerRuntime"),     	 		 "com.bea:Name=*,Type=ServerRuntime","com.bea"));   
    add(new MBeanQuerySpecification("webLogicWorkManagerRuntime",          	    Lres.get().getString("webLogicWorkManagerRuntime"),     	 "com.bea:ServerRuntime=*,Name=*,Type=WorkManagerRuntime","com.bea"));  
    add(new MBeanQuerySpecification("webLogicMaxThreadsConstraintRuntime",      Lres.get().getString("webLogicMaxThreadsConstraintRuntime"), "com.bea:ServerRuntime=*,Name=*,Type=MaxThreadsConstraintRuntime","com.bea")); 
    add(new MBeanQuerySpecification("webLogicMinThreadsConstraintRuntime",      Lres.get().getString("webLogicMinThreadsConstraintRuntime"), "com.bea:ServerRuntime=*,Name=*,Type=MinThreadsConstraintRuntime","com.bea")); 

    
    // JBoss
    
    add(new MBeanQuerySpecification("jBossServerDelegate", Lres.get().getString("jBossServerDelegate"), "JMImplementation:type=MBeanServerDelegate*","jboss")); 
    // The JBoss and GlassFish java.lang queries end the type value with an asterisk, so
    // type=Runtime* matches any type value that starts with Runtime, not just the exact value the
    // WebLogic entries use.
    add(new MBeanQuerySpecification("jBossRuntimeImpl", Lres.get().getString("jBossRuntimeImpl"), "java.lang:type=Runtime*","jboss"));
    add(new MBeanQuerySpecification("jBossClassLoading", Lres.get().getString("jBossClassLoading"), "java.lang:type=ClassLoading*","jboss"));
    add(new MBeanQuerySpecification("jBossOperatingSystem", Lres.get().getString("jBossOperatingSystem"), "java.lang:type=OperatingSystem*","jboss"));
    add(new MBeanQuerySpecification("jBossServerConfig", Lres.get().getString("jBossServerConfig"), "jboss.ws:service=ServerConfig*","jboss"));
    add(new MBeanQuerySpecification("jBossServer", Lres.get().getString("jBossServer"), "jboss.as:management-root=server*","jboss"));
    add(new MBeanQuerySpecification("jBossConnector", Lres.get().getString("jBossConnector"), "jboss.as:subsystem=web,connector=http*","jboss"));
    add(new MBeanQuerySpecification("jBossMemory", Lres.get().getString("jBossMemory"), "java.lang:type=Memory*","jboss"));
    add(new MBeanQuerySpecification("jBossThreads", Lres.get().getString("jBossThreads"), "java.lang:type=Threading*","jboss"));
    add(new MBeanQuerySpecification("jBossTransactions", Lres.get().getString("jBossTransactions"), "jboss.as:subsystem=transactions*","jboss")); 
    add(new MBeanQuerySpecification("jBossServerEnvironment", Lres.get().getString("jBossServerEnvironment"), "jboss.as:core-service=server-environment*","jboss"));    
	// Every JBoss entry shares the prefix "jboss"; this one lists every socket binding in the
	// standard-sockets group because the socket-binding value is a wildcard.
	add(new MBeanQuerySpecification("jBossSockets", Lres.get().getString("jBossSockets"), "jboss.as:socket-binding-group=standard-sockets,socket-binding=*","jboss"));
	
    
    //GlassFish
    
    add(new MBeanQuerySpecification("glassFishRuntimeImpl", Lres.get().getString("glassFishRuntimeImpl"), "java.lang:type=Runtime*","amx"));
    // GlassFish entries use the prefix "amx", and the support check is a case-sensitive
    // startsWith, so an asset described as "amx-support" matches while one described as "AMX" does
    // not.
    add(new MBeanQuerySpecification("glassFishOperatingSystem", Lres.get().getString("glassFishOperatingSystem"), "java.lang:type=OperatingSystem*","amx"));
    add(new MBeanQuerySpecification("glassFishClassLoading", Lres.get().getString("glassFishClassLoading"), "java.lang:type=ClassLoading*","amx"));
    add(new MBeanQuerySpecification("glassFishCompilation", Lres.get().getString("glassFishCompilation"), "java.lang:type=Compilation*","amx"));
    add(new MBeanQuerySpecification("glassFishMemory", Lres.get().getString("glassFishMemory"), "java.lang:type=Memory*","amx"));
    add(new MBeanQuerySpecification("glassFishThreads", Lres.get().getString("glassFishThreads"), "java.lang:type=Threading*","amx"));
    add(new MBeanQuerySpecification("glassFishJmxUrl", Lres.get().getString("glassFishJmxUrl"), "amx-support:type=amx-loader,name=startup*","amx"));
    add(new MBeanQuerySpecification("glassFishDomainRoot", Lres.get().getString("glassFishDomainRoot"), "amx:pp=,type=domain-root*","amx"));
    add(new MBeanQuerySpecification("glassFishJ2EEServer", Lres.get().getString("glassFishJ2EEServer"), "amx:pp=/J2EEDomain,type=J2EEServer,name=server,j2eeType=J2EEServer*","amx"));
    // The trailing ",*" makes this a property-list pattern: it matches beans carrying this pp and
    // type=JVM whatever further keys they have.
    add(new MBeanQuerySpecification("glassFishVM", Lres.get().getString("glassFishVM"), "amx:pp=/J2EEDomain/J2EEServer[server],type=JVM,*","amx"));
    add(new MBeanQuerySpecification("glassFishConnection", Lres.get().getString("glassFishConnection"), "amx:pp=/mon/server-mon[server],type=connection-queue-mon,name=network*","amx"));
    add(new MBeanQuerySpecification("glassFishDeployment", Lres.get().getString("glassFishDeployment"), "amx:pp=/mon/server-mon[server],type=deployment-mon,*","amx"));
    add(new MBeanQuerySpecification("glassFishFileCache", Lres.get().getString("glassFishFileCache"), "amx:pp=/mon/server-mon[server],type=file-cache-mon,*","amx"));
    add(new MBeanQuerySpecification("glassFishHttpService", Lres.get().getString("glassFishHttpService"), "amx:pp=/mon/server-mon[server],type=request-mon,name=http-service*","amx"));
    add(new MBeanQuerySpecification("glassFishWebModule", Lres.get().getString("glassFishWebModule"), "amx:pp=/mon/server-mon[server],type=jsp-mon,*","amx"));
    add(new MBeanQuerySpecification("glassFishWebRequest", Lres.get().getString("glassFishWebRequest"), "amx:pp=/mon/server-mon[server],type=web-request-mon,*","amx"));
    // With no wildcard at all, this matches at most the single keep-alive bean registered under
    // exactly that name.
    add(new MBeanQuerySpecification("glassFishKeepAlive", Lres.get().getString("glassFishKeepAlive"), "amx:pp=/mon/server-mon[server],type=keep-alive-mon,name=network/admin-listener/keep-alive","amx"));
    add(new MBeanQuerySpecification("glassFishServlet", Lres.get().getString("glassFishServlet"), "amx:pp=/mon/server-mon[server],type=servlet-instance-mon,name=*","amx"));
    add(new MBeanQuerySpecification("glassFishSession", Lres.get().getString("glassFishSession"), "amx:pp=/mon/server-mon[server],type=session-mon,name=*","amx"));
    add(new MBeanQuerySpecification("glassFishThreadPool", Lres.get().getString("glassFishThreadPool"), "amx:pp=/mon/server-mon[server],type=thread-system-mon,name=*","amx"));
    add(new MBeanQuerySpecification("glassFishThreadInfo", Lres.get().getString("glassFishThreadInfo"), "amx:pp=/mon/server-mon[server],type=threadinfo-mon,name=*","amx"));
    add(new MBeanQuerySpecification("glassFishTransaction", Lres.get().getString("glassFishTransaction"), "amx:pp=/mon/server-mon[server],type=transaction-service-mon,name=*","amx"));
    add(new MBeanQuerySpecification("glassFishVirtualServer", Lres.get().getString("glassFishVirtualServer"), "amx:pp=/mon/server-mon[server],type=virtualserverinfo-mon,name=*","amx"));
    
    //Tomcat
    
    add(new MBeanQuerySpecification("tomcatServer", Lres.get().getString("tomcatServer"), "Catalina:type=Server,*","Catalina"));
    // Tomcat entries use the prefix "Catalina", the same text as their ObjectName domain; each
    // ",*"-terminated pattern picks beans by one key and accepts any others, so type=Mapper,*
    // returns every Mapper bean whatever its remaining keys.
    add(new MBeanQuerySpecification("tomcatMapper", Lres.get().getString("tomcatMapper"), "Catalina:type=Mapper,*","Catalina"));
    add(new MBeanQuerySpecification("tomcatCache", Lres.get().getString("tomcatCache"), "Catalina:type=Cache,*","Catalina"));
    add(new MBeanQuerySpecification("tomcatDeployer", Lres.get().getString("tomcatDeployer"), "Catalina:type=Deployer,*","Catalina"));
    add(new MBeanQuerySpecification("tomcatGlobalRequestProcessor", Lres.get().getString("tomcatGlobalRequestProcessor"), "Catalina:type=GlobalRequestProcessor,*","Catalina"));
    add(new MBeanQuerySpecification("tomcatClassLoader", Lres.get().getString("tomcatClassLoader"), "Catalina:type=WebappClassLoader,*","Catalina"));
    add(new MBeanQuerySpecification("tomcatEngine", Lres.get().getString("tomcatEngine"), "Catalina:type=Engine,*","Catalina"));
    // Selects web modules by the j2eeType key rather than by type, unlike the other Tomcat
    // entries.
    add(new MBeanQuerySpecification("tomcatWebModule", Lres.get().getString("tomcatWebModule"), "Catalina:j2eeType=WebModule,*","Catalina"));
    add(new MBeanQuerySpecification("tomcatConnectors", Lres.get().getString("tomcatConnectors"), "Catalina:type=Connector,*","Catalina"));
    
  }};
  
    
  
  /**
   * Passes the localized group name, a null second argument and the shared TOOL_TYPES list
   * straight to the base class.
   */
  public JmxMonitoringGroup()
  {
    super(Lres.get().getString("jmxMonitoringGroup"), null, TOOL_TYPES);
  }
}
