/*
 * Keeps channel data in a two-level registry keyed first by variable and then by channel name. The
 * define calls create the per-variable map on first use and then insert or replace an entry, and
 * the getters return the live maps.
 */
package com.renretec.linkserver.spc;

import com.renretec.linkserver.statistics.ChannelDefinition;
import com.renretec.linkserver.statistics.ChannelProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatisticsManager
{
  /**
   * Both levels are LinkedHashMaps, so iteration follows the order in which variables and names
   * were first defined.
   */
  private final Map<String, Map<String, ChannelData>> statisticsChannels = new LinkedHashMap<String, Map<String, ChannelData>>();

  public void defineStatisticsChannel (String name, String variable, ChannelProperties properties, boolean override)
  {
    // Channels defined through this overload always start enabled.
    defineStatisticsChannel(name, variable, true, properties, override);
  }

  public void defineStatisticsChannel (String name, String variable, boolean enabled, ChannelProperties properties, boolean override)
  {
    Map<String, ChannelData> names = statisticsChannels.get(variable);
    if (names == null)
    {
      names = new LinkedHashMap<String, ChannelData>();
      statisticsChannels.put(variable, names);
    }
    // If override is false, a name already defined for this variable keeps its first definition,
    // and the later call is ignored.
    if (override || !names.containsKey(name))
    {
      names.put(name, new ChannelData(new ChannelDefinition(enabled, name, variable), properties));
    }
  }

  public Map<String, ChannelData> getStatisticsChannels (String variable)
  {
    return statisticsChannels.get(variable);
  }

  public Map<String, Map<String, ChannelData>> getStatisticsChannels ()
  {
    return statisticsChannels;
  }
}
