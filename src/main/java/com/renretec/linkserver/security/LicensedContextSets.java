/*
 * Holds the license's list of context sets and answers lookups over it: which sets name a given
 * plugin, which set has a given id, and the union of plugin ids across all sets. Sets are kept in
 * insertion order in one list, and every query is a linear scan of it. The result of any lookup
 * therefore depends on what addSet or addAllSets put in beforehand.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LicensedContextSets
{
  /**
   * Kept in insertion order. addSet does not check for duplicates, so the same set, or the same
   * id, can appear more than once.
   */
  private List<LicensedContextSet> sets = new ArrayList<LicensedContextSet>();

  /**
   * Returns a new list of every set whose plugin map has pluginId as a key. A plugin found in no
   * set gives an empty list, not null.
   */
  public List<LicensedContextSet> getSetsForPlugin(String pluginId)
  {
    List<LicensedContextSet> res = new ArrayList<>();
    
    for(LicensedContextSet set : sets)
    {
      if(set.getPlugins().keySet().contains(pluginId))
      {
        res.add(set);
      }
    }
    
    return res;
  }
  
  /**
   * Returns the first set whose id equals setId, or null when none does. With duplicate ids, only
   * the earliest added is ever found.
   */
  public LicensedContextSet getSetById(String setId)
  {
    for(LicensedContextSet set : sets)
    {
      if(set.getId().equals(setId))
      {
        return set;
      }
    }
    
    return null;
  }
  
  public void addSet(LicensedContextSet set)
  {
    sets.add(set);
  }
    
  @Override
  public String toString()
  {
    return StringUtils.print(sets);
  }

    /**
     * Returns a boxed Boolean, which is never null here since it wraps List.isEmpty.
     */
    public Boolean isEmpty()
    {
        return sets.isEmpty();
    }

    /**
     * Returns the internal list itself, so callers that add to it or remove from it change this
     * object.
     */
    public List<LicensedContextSet> getSets() {
        return sets;
    }

    /**
     * Builds a fresh HashSet from the plugin-map keys of every set. A plugin listed in several
     * sets appears once, and no order is kept.
     */
    public Set<String> getPlugins()
    {
        Set<String> pluginIds = new HashSet<>();
        
        for(LicensedContextSet set : sets)
        {
            pluginIds.addAll(set.getPlugins().keySet());
        }
        
        return pluginIds;
    }

  /**
   * Appends each predefined set from LicensedContextSet's static getters, in this fixed order,
   * after whatever is already held. Calling it twice adds every set again, and getSetById then
   * returns the first copies.
   */
  public void addAllSets() {
    addSet(LicensedContextSet.getDeviceSetA());
    addSet(LicensedContextSet.getDeviceSetB());
    addSet(LicensedContextSet.getDeviceSetC());
    addSet(LicensedContextSet.getLocalAgentSet());
    addSet(LicensedContextSet.getVirtualDeviceSet());
    addSet(LicensedContextSet.getDeviceSetD());
    addSet(LicensedContextSet.getAlertsSet());
    addSet(LicensedContextSet.getAutoRunSet());
    addSet(LicensedContextSet.getClassesSet());
    addSet(LicensedContextSet.getDashboardsSet());
    addSet(LicensedContextSet.getLdapSet());
    addSet(LicensedContextSet.getDdnsSet());
    addSet(LicensedContextSet.getDiscoverySet());
    addSet(LicensedContextSet.getDistributedSet());
    addSet(LicensedContextSet.getEMailSet());
    addSet(LicensedContextSet.getFiltersSet());
    addSet(LicensedContextSet.getFavouritesSet());
    addSet(LicensedContextSet.getGeoFencesSet());
    addSet(LicensedContextSet.getJobSet());
    addSet(LicensedContextSet.getWebWidgetsSet());
    addSet(LicensedContextSet.getModelsSet());
    addSet(LicensedContextSet.getModelInstancesSet());
    addSet(LicensedContextSet.getQueriesSet());
    addSet(LicensedContextSet.getReportsSet());
    addSet(LicensedContextSet.getRestSet());
    addSet(LicensedContextSet.getScriptsSet());
    addSet(LicensedContextSet.getSearchSet());
    addSet(LicensedContextSet.getSmsSet());
    addSet(LicensedContextSet.getTrackersSet());
    addSet(LicensedContextSet.getSqlViewsSet());
    addSet(LicensedContextSet.getWidgetsSet());
    addSet(LicensedContextSet.getFileStoreSet());
    addSet(LicensedContextSet.getNoSqlSet());
    addSet(LicensedContextSet.getSqlSet());
    addSet(LicensedContextSet.getGraphdbSet());
    addSet(LicensedContextSet.getMachineLearningSet());
    addSet(LicensedContextSet.getApplicationsSet());
    addSet(LicensedContextSet.getWorkflowsSet());
    addSet(LicensedContextSet.getHttpServerSet());
    addSet(LicensedContextSet.getAssetManagementSet());
    addSet(LicensedContextSet.getCmdbSet());
    addSet(LicensedContextSet.getCcmSet());
    addSet(LicensedContextSet.getComplianceSet());
    addSet(LicensedContextSet.getIpamSet());
    addSet(LicensedContextSet.getIpslaSet());
    addSet(LicensedContextSet.getNetflowSet());
    addSet(LicensedContextSet.getNetmanagementSet());
    addSet(LicensedContextSet.getSyslogSet());
    addSet(LicensedContextSet.getVirtualizationSet());
    addSet(LicensedContextSet.getVoipSet());
    addSet(LicensedContextSet.getProcessControlSet());
    addSet(LicensedContextSet.getScadaDemosSet());
    addSet(LicensedContextSet.getCardholdersSet());
    addSet(LicensedContextSet.getAttendanceSet());
    addSet(LicensedContextSet.getAccessControlSet());
    addSet(LicensedContextSet.getDeviceServersSet());
    addSet(LicensedContextSet.getDeviceSetE());
    addSet(LicensedContextSet.getEkomSet());
    addSet(LicensedContextSet.getKeytrollerSet());
    addSet(LicensedContextSet.getTpsSet());
    addSet(LicensedContextSet.getDatacenterSet());
    addSet(LicensedContextSet.getIoSet());
    addSet(LicensedContextSet.getMaintenanceSet());
    addSet(LicensedContextSet.getRequestsSet());
    addSet(LicensedContextSet.getUtilsSet());
    addSet(LicensedContextSet.getVendingSet());
    addSet(LicensedContextSet.getWebserverSet());
    addSet(LicensedContextSet.getCommonSet());
    addSet(LicensedContextSet.getUsersSet());
    addSet(LicensedContextSet.getGeneralSet());
    addSet(LicensedContextSet.getPLCSet());
  }
}
