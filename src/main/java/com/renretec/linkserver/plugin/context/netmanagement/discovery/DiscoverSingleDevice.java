/*
 * Builds an admin-only function, and a UI action that calls it, which run discovery against one
 * host the user types in. The function gathers every known service definition, runs a one-thread,
 * one-address Discovery with a one-minute limit, then writes the results back under the parent
 * context's name. The action and the function share one name constant, and the action calls the
 * function by that name.
 */
package com.renretec.linkserver.plugin.context.netmanagement.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.plugin.context.discovery.Discovery;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryResult;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryResultRepository;
import com.renretec.linkserver.plugin.context.discovery.HostNameResolver;
import com.renretec.linkserver.plugin.context.discovery.Lres;
import com.renretec.linkserver.plugin.device.ip.ping.PingDiscoverableService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DiscoverSingleDevice
{
  private static final String F_DISCOVER_SINGLE_DEVICE = "discoverSingleDevice";
  private static final String A_DISCOVER_SINGLE_DEVICE = "discoverSingleDevice";

  private static final String FIF_HOST = "host";

  /**
   * Input format for the function; the static block below fills it with the single host field.
   */
  private static final TableFormat FIFT_INPUT = new TableFormat(1, 1);
  static
  {
    // A string field holding either an IP address or a host name.
    FIFT_INPUT.addFields(FieldFormat.create(FIF_HOST, 'S', Lres.get().getString("ipAddressOrHostName")));
  }

  public static ServerActionDefinition createActionDefinition(Context aContext)
  {
    CallFunctionAction action = new CallFunctionAction(F_DISCOVER_SINGLE_DEVICE, Lres.get().getString(A_DISCOVER_SINGLE_DEVICE), aContext, F_DISCOVER_SINGLE_DEVICE);
    // Opens the parameter dialog so the user enters the host before the function runs.
    action.setShowParamsDialog(true);
    action.setPermissions(ServerPermissionChecker.getAdminPermissions());
    return action;
  }

  public static FunctionDefinition createFunctionDefinition()
  {
    // The output format is empty, which matches execute returning null.
    FunctionDefinition fd = new FunctionDefinition(F_DISCOVER_SINGLE_DEVICE, FIFT_INPUT, TableFormat.EMPTY_FORMAT, Lres.get().getString(F_DISCOVER_SINGLE_DEVICE));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    fd.setImplementation(new FunctionImplementation()
      {

        @Override
        public DataTable execute(Context aContext, FunctionDefinition aFunctionDefinition, CallerController aCallerController, RequestController aRequestController, DataTable parametersDataTable) throws ContextException
        {
          // The host is read from the first record exactly as entered; it is passed on without any
          // checks.
          String host = parametersDataTable.rec().getString(FIF_HOST);

          // We don't know in advance which services to try, so we need to construct the complete list of them
          Map<String, DiscoverableServiceDefinition> serviceDefinitions = new Hashtable<String, DiscoverableServiceDefinition>();

          // First we add ping service
          serviceDefinitions.put("ping", PingDiscoverableService.createDefinition());

          // Keys are service names, so a provider service named "ping" replaces the ping
          // definition added above, and a later provider replaces an earlier one with the same
          // name. Hashtable throws NullPointerException if a name is null.
          for (DiscoveryProvider eachProvider : Server.getDiscoveryManager().getDiscoveryProviders())
          {
            List<DiscoverableServiceDefinition> definitions = eachProvider.getAvailableServices();
            for (DiscoverableServiceDefinition eachDefinition : definitions)
            {
              serviceDefinitions.put(eachDefinition.getName(), eachDefinition);
            }
          }

          // A one-element address list, so discovery probes only this host.
          List<String> addresses = Arrays.asList(new String[]
            { host });

          DiscoveryOptions discoveryOptions = new DiscoveryOptions();
          discoveryOptions.setNameResolver(new HostNameResolver());
          // Stops discovery after 60000 ms, one minute; one thread is enough for a single address.
          discoveryOptions.setMaxTimeMilliseconds(60000);
          discoveryOptions.setThreadCount(1);

          Discovery discovery = new Discovery(addresses, serviceDefinitions, discoveryOptions, aCallerController);
          discovery.execute();

          DiscoveryResultRepository results = discovery.getResults();

          // Address names are built before the results table is made on the next lines.
          results.buildAddressNames(discoveryOptions, serviceDefinitions);

          Collection<DiscoveryResult> unfinishedResults = results.getUnfinishedResults();
          // Unfinished services are only logged; the results that did finish are still applied
          // below.
          if (!unfinishedResults.isEmpty())
          {
            Logger.getLogger("ag.netmanagement").warn("Unfinished results of single device discovery of " + host + ": " + unfinishedResults);
          }

          // Turns the results into table records and applies those records back, both times using
          // the parent context's name.
          results.apply(results.asResultsTable(aCallerController, discoveryOptions, aContext.getParent().getName()).getRecords(), aCallerController, aContext.getParent().getName());

          return null;
        }
      });

    return fd;
  }

}
