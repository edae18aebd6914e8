/*
 * Builds a fixed catalogue of WMI queries, written in WQL, that read Windows performance counters
 * and service states, and presents it as one tool group. The catalogue is a static list filled
 * once, in source order, by an initializer block that runs when the class is first initialized.
 * Each entry pairs a key string, a display string fetched from Lres under that same key, the query
 * text and a WMI class name. The constructor fetches the group's own display string and hands it,
 * a null and the shared list to AbstractToolGroup. All display strings are looked up during class
 * initialization, so Lres must already answer lookups when this class is first touched.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.wmi;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds no state or behaviour of its own beyond the constructor; all it contributes is the
 * contents of TOOL_TYPES.
 */
public class WmiMonitoringGroup extends AbstractToolGroup
{
  /**
   * Built as an anonymous LinkedList subclass whose instance initializer calls add, so the list is
   * already full before any code can read the field. The field is static, so every
   * WmiMonitoringGroup receives this same list object, and anything added to or removed from it is
   * seen by all of them. Entries keep insertion order, so reordering the calls below reorders the
   * list.
   */
  public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>()
  {
    {
      // IIS

      add(new WqlQuerySpecification("msIISWebService", Lres.get().getString("msIISWebService"),
          "SELECT * FROM Win32_PerfFormattedData_W3SVC_WebService", "Win32_PerfFormattedData_W3SVC_WebService"));

      // In each entry the first argument doubles as the Lres key for the second, and in most
      // entries the fourth repeats the class named after FROM. SELECT * asks for every property
      // the class defines.
      add(new WqlQuerySpecification("msIISHTTPServiceRequestQueues", Lres.get().getString("msIISHTTPServiceRequestQueues"),
          "SELECT * FROM Win32_PerfFormattedData_Counters_HTTPServiceRequestQueues", "Win32_PerfFormattedData_Counters_HTTPServiceRequestQueues"));

      add(new WqlQuerySpecification("msIISWebServiceCache", Lres.get().getString("msIISWebServiceCache"),
          "SELECT * FROM Win32_PerfFormattedData_W3SVC_WebServiceCache", "Win32_PerfFormattedData_W3SVC_WebServiceCache"));

      // .Net

      add(new WqlQuerySpecification("msDotNetLocksAndThreads", Lres.get().getString("msDotNetLocksAndThreads"),
          "SELECT Name,CurrentQueueLength,NumberofcurrentlogicalThreads,NumberofcurrentphysicalThreads,Numberofcurrentrecognizedthreads, Numberoftotalrecognizedthreads,QueueLengthPeak FROM Win32_PerfFormattedData_NETFramework_NETCLRLocksAndThreads",
          "Win32_PerfFormattedData_NETFramework_NETCLRLocksAndThreads"));

      // This entry and the next two all read Win32_PerfFormattedData_NETFramework_NETCLRMemory
      // with different column lists, so the class name alone does not tell these three entries
      // apart; only their keys do.
      add(new WqlQuerySpecification("msDotNetGC", Lres.get().getString("msDotNetGC"),
          "SELECT Name,NumberGCHandles,NumberGen0Collections,NumberGen1Collections,NumberGen2Collections,NumberInducedGC,PercentTimeinGC FROM Win32_PerfFormattedData_NETFramework_NETCLRMemory",
          "Win32_PerfFormattedData_NETFramework_NETCLRMemory"));

      add(new WqlQuerySpecification("msDotNetMemory", Lres.get().getString("msDotNetMemory"),
          "SELECT Name,NumberofPinnedObjects,NumberofSinkBlocksinuse,NumberTotalcommittedBytes,NumberTotalreservedBytes,PromotedFinalizationMemoryfromGen0,PromotedMemoryfromGen0,PromotedMemoryfromGen1 FROM Win32_PerfFormattedData_NETFramework_NETCLRMemory",
          "Win32_PerfFormattedData_NETFramework_NETCLRMemory"));

      // The double space after SELECT is plain whitespace in the query text and does not change
      // which columns are selected.
      add(new WqlQuerySpecification("msDotNetHeapMemory", Lres.get().getString("msDotNetHeapMemory"),
          "SELECT  Name,FinalizationSurvivors,Gen0heapsize,Gen1heapsize,Gen2heapsize,LargeObjectHeapsize,NumberBytesinallHeaps FROM Win32_PerfFormattedData_NETFramework_NETCLRMemory",
          "Win32_PerfFormattedData_NETFramework_NETCLRMemory"));

      // An explicit column list limits each row to the named counters; Name comes first so every
      // returned row can be matched to the counter instance it describes.
      add(new WqlQuerySpecification("msDotNetJIT", Lres.get().getString("msDotNetJIT"),
          "SELECT Name,NumberofILBytesJitted,NumberofMethodsJitted,PercentTimeinJit,StandardJitFailures FROM Win32_PerfFormattedData_NETFramework_NETCLRJit",
          "Win32_PerfFormattedData_NETFramework_NETCLRJit"));

      // Only one counter is read beside Name; adding another means appending its property name to
      // the comma-separated list, spelled exactly as in the WMI class.
      add(new WqlQuerySpecification("msDotNetExceptions", Lres.get().getString("msDotNetExceptions"),
          "SELECT Name,NumberofExcepsThrown FROM Win32_PerfFormattedData_NETFramework_NETCLRExceptions",
          "Win32_PerfFormattedData_NETFramework_NETCLRExceptions"));

      add(new WqlQuerySpecification("msDotNetInterop", Lres.get().getString("msDotNetInterop"),
          "SELECT Name,NumberofCCWs,Numberofmarshalling,NumberofStubs FROM Win32_PerfFormattedData_NETFramework_NETCLRInterop",
          "Win32_PerfFormattedData_NETFramework_NETCLRInterop"));

      add(new WqlQuerySpecification("msDotNetLoading", Lres.get().getString("msDotNetLoading"),
          "SELECT Name,AssemblySearchLength,BytesinLoaderHeap,Currentappdomains,CurrentAssemblies,CurrentClassesLoaded FROM Win32_PerfFormattedData_NETFramework_NETCLRLoading",
          "Win32_PerfFormattedData_NETFramework_NETCLRLoading"));

      add(new WqlQuerySpecification("msDotNetRemoting", Lres.get().getString("msDotNetRemoting"),
          "SELECT Name,Channels,ContextBoundClassesLoaded,ContextProxies,Contexts,TotalRemoteCalls FROM Win32_PerfFormattedData_NETFramework_NETCLRRemoting",
          "Win32_PerfFormattedData_NETFramework_NETCLRRemoting"));

      add(new WqlQuerySpecification("msDotNetSecurity", Lres.get().getString("msDotNetSecurity"),
          "SELECT Name,NumberLinkTimeChecks,PercentTimeinRTchecks,PercentTimeSigAuthenticating,StackWalkDepth,TotalRuntimeChecks FROM Win32_PerfFormattedData_NETFramework_NETCLRSecurity",
          "Win32_PerfFormattedData_NETFramework_NETCLRSecurity"));

      // Share Point

      add(new WqlQuerySpecification("sharePointServerFoundation", Lres.get().getString("sharePointServerFoundation"),
          "SELECT * FROM Win32_PerfFormattedData_MicrosoftWindowsSharePointMicrosoftSharePointFoundation4_SharePointFoundation",
          "Win32_PerfFormattedData_MicrosoftWindowsSharePointMicrosoftSharePointFoundation4_SharePointFoundation"));

      // The getString call is only wrapped for width; its key still matches the first argument.
      add(new WqlQuerySpecification("sharePointServerSandboxedCodeProcessPool", Lres.get()
          .getString("sharePointServerSandboxedCodeProcessPool"),
          "SELECT * FROM Win32_PerfFormattedData_MicrosoftWindowsSharePointMicrosoftSharePointFoundation4_SandboxedCodeProcessPool",
          "Win32_PerfFormattedData_MicrosoftWindowsSharePointMicrosoftSharePointFoundation4_SandboxedCodeProcessPool"));

      add(new WqlQuerySpecification("sharePointServerExcelCalculationServices", Lres.get()
          .getString("sharePointServerExcelCalculationServices"),
          "SELECT * FROM Win32_PerfFormattedData_MicrosoftWindowsSharePointSharePointServer_ExcelCalculationServices",
          "Win32_PerfFormattedData_MicrosoftWindowsSharePointSharePointServer_ExcelCalculationServices"));

      add(new WqlQuerySpecification("sharePointServerOssSearchArchivalPlugin", Lres.get()
          .getString("sharePointServerOssSearchArchivalPlugin"),
          "SELECT * FROM Win32_PerfFormattedData_MicrosoftWindowsSharePointSharePointServer_OSSSearchArchivalPlugin",
          "Win32_PerfFormattedData_MicrosoftWindowsSharePointSharePointServer_OSSSearchArchivalPlugin"));

      add(new WqlQuerySpecification("sharePointServerCacheInstances", Lres.get()
          .getString("sharePointServerCacheInstances"),
          "SELECT * FROM Win32_PerfFormattedData_MicrosoftWindowsSharePointSharePointServer_SharePointServerCacheinstances",
          "Win32_PerfFormattedData_MicrosoftWindowsSharePointSharePointServer_SharePointServerCacheinstances"));

      add(new WqlQuerySpecification("sharePointServerOfficeWebAppsStorage", Lres.get()
          .getString("sharePointServerOfficeWebAppsStorage"),
          "SELECT * FROM Win32_PerfFormattedData_MicrosoftWindowsSharePointWac_OfficeWebAppsStorage",
          "Win32_PerfFormattedData_MicrosoftWindowsSharePointSharePointServer_SharePointServerCacheinstances"));

      add(new WqlQuerySpecification("sharePointServerPowerPointWebAppViewing", Lres.get()
          .getString("sharePointServerPowerPointWebAppViewing"),
          "SELECT * FROM Win32_PerfFormattedData_MicrosoftWindowsSharePointWac_OfficeWebAppsWordWebAppandPowerPointWebAppviewing",
          "Win32_PerfFormattedData_MicrosoftWindowsSharePointWac_OfficeWebAppsWordWebAppandPowerPointWebAppviewing"));

      // Active Directory

      String activeDirectoryQuery = "SELECT Name, PageFileBytes, PercentProcessorTime, ThreadCount, VirtualBytes, WorkingSet ";
      // The previous fragment ends with a space and this one ends with "WHERE ", so the joined
      // text reads "...WorkingSet FROM Win32_PerfFormattedData_PerfProc_Process WHERE Name LIKE
      // ..."; dropping either space would fuse two tokens and break the query.
      activeDirectoryQuery += "FROM Win32_PerfFormattedData_PerfProc_Process WHERE ";
      // A LIKE pattern without % matches only that exact name, while 'svchost%' matches any name
      // starting with svchost, for example both svchost and svchost#1. The OR terms are
      // independent filters, and a process is returned once however many of them it satisfies.
      activeDirectoryQuery += "Name LIKE 'dfsrs' OR Name LIKE 'dfssvc' OR Name LIKE 'dfsrro' OR Name LIKE 'dns' OR Name LIKE 'ismserv' OR Name LIKE 'ntfrs' OR Name LIKE 'svchost%' OR Name LIKE 'lsass%'";

      // The query string is passed as it stands at this point; the later reassignments of
      // activeDirectoryQuery build new strings and leave this entry's query unchanged.
      add(new WqlQuerySpecification("activeDirectoryProcesses", Lres.get().getString("activeDirectoryProcesses"),
          activeDirectoryQuery, "Win32_PerfFormattedData_PerfProc_Process"));

      // Plain assignment, not +=, starts a fresh query; appending here would glue the service
      // query onto the end of the process query above.
      activeDirectoryQuery = "SELECT Name, DisplayName, ErrorControl, ExitCode, Started, StartMode, StartName, State, Status";
      // Starts with a space because the previous fragment ends right after Status with none.
      activeDirectoryQuery += " FROM Win32_BaseService WHERE ";
      // Names such as 'Netlogon' carry no wildcard and match only that service, whereas 'dns%' and
      // 'dfs%' pick up every service whose name begins with those letters.
      activeDirectoryQuery += "Name LIKE  'dns%' OR Name LIKE  'dfs%' OR Name LIKE  'kdc' OR Name LIKE  'Netlogon' OR Name LIKE  'RpcSs' OR Name LIKE  'SamSs' OR Name LIKE  'LanmanServer' OR Name LIKE  'W32Time' OR Name LIKE  'LanmanWorkstation'";

      // Win32_BaseService describes service configuration and state rather than counters, so this
      // entry returns text and flags such as State and StartMode instead of numeric samples.
      add(new WqlQuerySpecification("activeDirectoryServices", Lres.get().getString("activeDirectoryServices"),
          activeDirectoryQuery, "Win32_BaseService"));

      // Queries that read a whole performance class use SELECT * with no WHERE, so one row comes
      // back for each instance the class exposes.
      add(new WqlQuerySpecification("activeDirectoryNtds", Lres.get().getString("activeDirectoryNtds"),
          "SELECT * FROM Win32_PerfFormattedData_NTDS_NTDS", "Win32_PerfFormattedData_NTDS_NTDS"));

      add(new WqlQuerySpecification("activeDirectoryAdws", Lres.get().getString("activeDirectoryAdws"),
          "SELECT * FROM Win32_PerfFormattedData_ADWS_ADWS", "Win32_PerfFormattedData_ADWS_ADWS"));

      // Ends with a comma and no space; the next fragment begins with a space so the column list
      // stays well formed.
      activeDirectoryQuery = "SELECT Name, DatabaseCachePercentHit, DatabaseCacheSizeMB, DefragmentationTasks, DefragmentationTasksPending, IODatabaseReadsAverageLatency,";
      activeDirectoryQuery += " IODatabaseWritesAverageLatency, IOLogWritesAverageLatency, LogThreadsWaiting, PagesConverted, RecordsConverted, SessionsInUse FROM Win32_PerfFormattedData_ESENT_Database";

      add(new WqlQuerySpecification("activeDirectoryEsentDatabase", Lres.get().getString("activeDirectoryEsentDatabase"),
          activeDirectoryQuery, "Win32_PerfFormattedData_ESENT_Database"));

      // The only column is the queue length, without Name, so the rows from this query carry no
      // instance label.
      add(new WqlQuerySpecification("activeDirectoryDfsApiQueueLength", Lres.get()
          .getString("activeDirectoryDfsApiQueueLength"),
          "SELECT NetDfsAPIQueueLength FROM Win32_PerfFormattedData_DFSNServerService_DFSNamespaceServiceAPIQueue",
          "Win32_PerfFormattedData_DFSNServerService_DFSNamespaceServiceAPIQueue"));

      // This query and the one built below select the same three columns from two different
      // classes; reassigning the variable before each add gives each entry its own text.
      activeDirectoryQuery = "SELECT Name, RequestsFailed, RequestsProcessed FROM Win32_PerfFormattedData_DFSNServerService_DFSNamespaceServiceAPIRequests";

      add(new WqlQuerySpecification("activeDirectoryDfsNamespaceServiceApiRequests", Lres.get()
          .getString("activeDirectoryDfsNamespaceServiceApiRequests"), activeDirectoryQuery,
          "Win32_PerfFormattedData_DFSNServerService_DFSNamespaceServiceAPIRequests"));

      // Reassigned again, so the referrals entry gets this text while the API requests entry keeps
      // the query it was built with.
      activeDirectoryQuery = "SELECT Name, RequestsFailed, RequestsProcessed FROM Win32_PerfFormattedData_DFSNServerService_DFSNamespaceServiceReferrals";

      add(new WqlQuerySpecification("activeDirectoryDfsNamespaceServiceReferrals", Lres.get()
          .getString("activeDirectoryDfsNamespaceServiceReferrals"), activeDirectoryQuery,
          "Win32_PerfFormattedData_DFSNServerService_DFSNamespaceServiceReferrals"));

      // DNS

      add(new WqlQuerySpecification("msDnsServer", Lres.get().getString("msDnsServer"),
          "SELECT * FROM Win32_PerfFormattedData_DNS_DNS", "Win32_PerfFormattedData_DNS_DNS"));

      /*
       * Microsoft Exchange Services
       */

      add(new WqlQuerySpecification("msExchangeServices", Lres.get().getString("msExchangeServices"),
          "SELECT Name, DisplayName, ErrorControl, ExitCode, Started, StartMode, StartName, State, Status FROM Win32_BaseService WHERE Name LIKE  'MSExchange%'", "Win32_BaseService"));

      // Uses the same columns as the activeDirectoryProcesses query but filters to process names
      // that begin with the prefix before the trailing %.
      add(new WqlQuerySpecification("msExchangeProcesses", Lres.get().getString("msExchangeProcesses"),
          "SELECT Name, PageFileBytes, PercentProcessorTime, ThreadCount, VirtualBytes, WorkingSet FROM Win32_PerfFormattedData_PerfProc_Process  WHERE Name LIKE  'MSExchange%'", "Win32_PerfFormattedData_PerfProc_Process"));

      /*
       *  Microsoft Exchange Server
       */

      add(new WqlQuerySpecification("msExchangeDatabase", Lres.get().getString("msExchangeDatabase"),
          "SELECT * FROM Win32_PerfFormattedData_ESE_MSExchangeDatabase",
          "Win32_PerfFormattedData_ESE_MSExchangeDatabase"));

      add(new WqlQuerySpecification("msExchangeAddressBook", Lres.get().getString("msExchangeAddressBook"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeAB_MSExchangeAB",
          "Win32_PerfFormattedData_MSExchangeAB_MSExchangeAB"));

      add(new WqlQuerySpecification("msExchangeDatabaseInstances", Lres.get().getString("msExchangeDatabaseInstances"),
          "SELECT * FROM Win32_PerfFormattedData_ESE_MSExchangeDatabaseInstances",
          "Win32_PerfFormattedData_ESE_MSExchangeDatabaseInstances"));

      add(new WqlQuerySpecification("msExchangeActiveSync", Lres.get().getString("msExchangeActiveSync"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeActiveSync_MSExchangeActiveSync",
          "Win32_PerfFormattedData_MSExchangeActiveSync_MSExchangeActiveSync"));

      // Reads a single counter without Name, so the returned rows are not labelled by instance.
      add(new WqlQuerySpecification("msExchangeAdAccessCaches", Lres.get().getString("msExchangeAdAccessCaches"),
          "SELECT LDAPSearchesTotal FROM Win32_PerfFormattedData_MSExchangeADAccess_MSExchangeADAccessCaches",
          "Win32_PerfFormattedData_MSExchangeADAccess_MSExchangeADAccessCaches"));

      add(new WqlQuerySpecification("msExchangeAdAccessProcesses", Lres.get().getString("msExchangeAdAccessProcesses"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeADAccess_MSExchangeADAccessProcesses",
          "Win32_PerfFormattedData_MSExchangeADAccess_MSExchangeADAccessProcesses"));

      add(new WqlQuerySpecification("msExchangeAssistants", Lres.get().getString("msExchangeAssistants"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeAssistantsPerAssistant_MSExchangeAssistantsPerAssistant",
          "Win32_PerfFormattedData_MSExchangeAssistantsPerAssistant_MSExchangeAssistantsPerAssistant"));

      add(new WqlQuerySpecification("msExchangeAssistantsPerDatabase", Lres.get()
          .getString("msExchangeAssistantsPerDatabase"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeAssistantsPerDatabase_MSExchangeAssistantsPerDatabase",
          "Win32_PerfFormattedData_MSExchangeAssistantsPerDatabase_MSExchangeAssistantsPerDatabase"));

      add(new WqlQuerySpecification("msExchangeConnectionFiltering", Lres.get()
          .getString("msExchangeConnectionFiltering"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeConnectionFilteringAgent_MSExchangeConnectionFilteringAgent",
          "Win32_PerfFormattedData_MSExchangeConnectionFilteringAgent_MSExchangeConnectionFilteringAgent"));

      add(new WqlQuerySpecification("msExchangeContentFilter", Lres.get().getString("msExchangeContentFilter"),
          "SELECT MessagesDeleted, MessagesQuarantined, MessagesRejected, MessagesScanned FROM Win32_PerfFormattedData_MSExchangeContentFilterAgent_MSExchangeContentFilterAgent",
          "Win32_PerfFormattedData"));

      add(new WqlQuerySpecification("msExchangeIs", Lres.get().getString("msExchangeIs"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeIS_MSExchangeIS",
          "Win32_PerfFormattedData_MSExchangeIS_MSExchangeIS"));

      add(new WqlQuerySpecification("msExchangeIsPublic", Lres.get().getString("msExchangeIsPublic"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeIS_MSExchangeISPublic",
          "Win32_PerfFormattedData_MSExchangeIS_MSExchangeISPublic"));

      add(new WqlQuerySpecification("msExchangeIsClient", Lres.get().getString("msExchangeIsClient"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeIS_MSExchangeISClient ",
          "Win32_PerfFormattedData_MSExchangeIS_MSExchangeISClient"));

      // In a WQL LIKE pattern the underscore matches any single character, so '_Total' matches the
      // _Total aggregate row and also any other name made of one character followed by Total.
      add(new WqlQuerySpecification("msExchangeIsMailbox", Lres.get().getString("msExchangeIsMailbox"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeIS_MSExchangeISMailbox WHERE Name LIKE  '_Total'",
          "Win32_PerfFormattedData_MSExchangeIS_MSExchangeISMailbox"));

      add(new WqlQuerySpecification("msExchangeOwa", Lres.get().getString("msExchangeOwa"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeOWA_MSExchangeOWA",
          "Win32_PerfFormattedData_MSExchangeOWA_MSExchangeOWA"));

      add(new WqlQuerySpecification("msExchangeProtocolAnalysisAgent", Lres.get()
          .getString("msExchangeProtocolAnalysisAgent"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeProtocolAnalysisAgent_MSExchangeProtocolAnalysisAgent",
          "Win32_PerfFormattedData_MSExchangeProtocolAnalysisAgent_MSExchangeProtocolAnalysisAgent"));

      add(new WqlQuerySpecification("msExchangeRecipientCache", Lres.get().getString("msExchangeRecipientCache"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeRecipientCache_MSExchangeRecipientCache",
          "Win32_PerfFormattedData_MSExchangeRecipientCache_MSExchangeRecipientCache"));

      add(new WqlQuerySpecification("msExchangeRecipientFilterAgent", Lres.get()
          .getString("msExchangeRecipientFilterAgent"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeRecipientFilterAgent_MSExchangeRecipientFilterAgent",
          "Win32_PerfFormattedData_MSExchangeRecipientFilterAgent_MSExchangeRecipientFilterAgent"));

      add(new WqlQuerySpecification("msExchangeSenderIdAgent", Lres.get().getString("msExchangeSenderIdAgent"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeSenderIdAgent_MSExchangeSenderIdAgent",
          "Win32_PerfFormattedData_MSExchangeSenderIdAgent_MSExchangeSenderIdAgent"));

      add(new WqlQuerySpecification("msExchangeStoreDriver", Lres.get().getString("msExchangeStoreDriver"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeStoreDriver_MSExchangeStoreDriver",
          "Win32_PerfFormattedData_MSExchangeStoreDriver_MSExchangeStoreDriver"));

      add(new WqlQuerySpecification("msExchangeTransportRules", Lres.get().getString("msExchangeTransportRules"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeTransportRules_MSExchangeTransportRules",
          "Win32_PerfFormattedData_MSExchangeTransportRules_MSExchangeTransportRules"));

      // Same pattern in lower case; WQL string comparison ignores case, so '_total' and '_Total'
      // select the same rows.
      add(new WqlQuerySpecification("msExchangeSmtpReceive", Lres.get().getString("msExchangeSmtpReceive"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeTransportSMTPReceive_MSExchangeTransportSMTPReceive WHERE Name LIKE '_total'",
          "Win32_PerfFormattedData_MSExchangeTransportSMTPReceive_MSExchangeTransportSMTPReceive"));

      add(new WqlQuerySpecification("msExchangeReplication", Lres.get().getString("msExchangeReplication"),
          "SELECT * FROM Win32_PerfFormattedData_MSExchangeReplication_MSExchangeReplication WHERE Name LIKE  '_Total'",
          "Win32_PerfFormattedData_MSExchangeReplication_MSExchangeReplication"));

    }
  };

  /**
   * Each construction looks up the group's display string again under the key wmiMonitoringGroup,
   * but always reuses the one static TOOL_TYPES list rather than building a new one.
   */
  public WmiMonitoringGroup()
  {
    // Passes null as the second superclass argument and the shared list as the group's tools; the
    // super call has to remain the constructor's first statement.
    super(Lres.get().getString("wmiMonitoringGroup"), null, TOOL_TYPES);
  }
}
