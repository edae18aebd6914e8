package com.renretec.linkserver.statistics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provider of access to the storage of statistics channels enabled for all objects.
 */
public class StatisticsManager
{

    /**
     * Map: variable name to its statistics channels, keyed by channel name
     */
    private final Map<String, Map<String, ChannelData>> statisticsChannels;
    /**
     * Map: default statistics channel name to its variable
     */
    private final Map<String, String> defaultStatisticsChannel;

    public StatisticsManager()
    {
        this.statisticsChannels = new LinkedHashMap<>();
        this.defaultStatisticsChannel = new HashMap<>();
    }

    /**
     * Defines a statistics channel for a specified variable. Statistics channel is enabled by default.
     * The channel is also registered as a default statistics channel.
     *
     * @param name       statistics channel name.
     * @param variable   variable name
     * @param properties statistics channel properties
     * @param override   flag allows to override an existing channel
     */
    public void defineStatisticsChannel(String name, String variable, ChannelProperties properties, boolean override) {
        // The name is registered as default even when the channel already exists and override is
        // false.
        defaultStatisticsChannel.put(name, variable);
        
    	defineStatisticsChannel(name, variable, true, properties, override);
    }

    /**
     * Defines a statistics channel for a specified variable.
     *
     * Statistics channel is defined only if the channel is not defined yet or override=true.
     *
     * @param name       statistics channel name.
     * @param enabled    if is {@code true} then statistics channel is enabled
     * @param variable   variable name
     * @param properties statistics channel properties
     * @param override   flag allows to override an existing channel
     */
    public void defineStatisticsChannel(String name, String variable, boolean enabled, ChannelProperties properties, boolean override)
    {
        // Variables are created lazily. A LinkedHashMap keeps variables and channels in definition
        // order.
        Map<String, ChannelData> names = statisticsChannels.get(variable);
        if (names == null)
        {
            names = new LinkedHashMap<>();
            statisticsChannels.put(variable, names);
        }

        // Overriding replaces the whole ChannelData, including the enabled flag and properties.
        if (override || ! names.containsKey(name))
            names.put(name, new ChannelData(new ChannelDefinition(enabled, name, variable), properties));
    }

    /**
     * Gets a map with the definitions and properties of statistics channels for specified variable
     * @param variable variable name
     * @return a map with the definitions and properties of statistics channels for specified variable
     */
    public Map<String, ChannelData> getStatisticsChannels(String variable)
    {
        // Returns null for a variable with no channels. The returned map is the internal one, so
        // changes affect this manager.
        return statisticsChannels.get(variable);
    }


    /**
     * Returns a map with the definitions and properties of all existing statistics channels for all variables
     */
    public Map<String, Map<String, ChannelData>> getStatisticsChannels()
    {
        // This is the live internal map, not a copy.
        return statisticsChannels;
    }

    /**
     * Returns default statistics channel names mapped to their variables
     */
    public Map<String, String> getDefaultStatisticsChannel() {
        return defaultStatisticsChannel;
    }

}
