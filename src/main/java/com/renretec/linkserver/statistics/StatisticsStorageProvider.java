package com.renretec.linkserver.statistics;

/**
 * Interface for objects that provide access to a storage for statistical channels.
 */
public interface StatisticsStorageProvider
{
    /**
     * Gets a storage for a specified statistics channel
     * 
     * @param id the identifier of a statistics channel
     * @return the storage for a specified statistics channel
     */
    public StatisticsStorage getStatisticsStorage(String id);
}
