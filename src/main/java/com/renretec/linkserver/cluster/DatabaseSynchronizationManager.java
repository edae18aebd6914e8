/*
 * Registry, shared across the process, of running database synchronizations keyed by database
 * name. start records details, stop removes them, and getDetails looks them up, giving null when
 * no entry exists for that name.
 */
package com.renretec.linkserver.cluster;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DatabaseSynchronizationManager {
    
    /**
     * The synchronized wrapper serializes each single put, remove or get across threads. Calling
     * start again for the same name replaces the earlier details.
     */
    private static final Map<String, SynchronizationDetails> SYNCHRONIZATIONS = Collections.synchronizedMap(new HashMap<String, SynchronizationDetails>());
    
    public static void start(String databaseName, SynchronizationDetails details) {
        SYNCHRONIZATIONS.put(databaseName, details);
    }

    public static void stop(String databaseName) {
        SYNCHRONIZATIONS.remove(databaseName);
    }
    
    public static SynchronizationDetails getDetails(String databaseName) {
        return SYNCHRONIZATIONS.get(databaseName);
    }
    
    /**
     * Holds the start time of one synchronization, which can be changed after it is registered.
     */
    public static class SynchronizationDetails {
        
        private Date startTime;

        public SynchronizationDetails(Date startTime) {
            this.startTime = startTime;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }
        
        
    }

}
