/*
 * Runs one discovery pass over a list of addresses. Each address gets a Scan submitted to an
 * executor sized by the options' thread count and per-task time limit. The executor is then given
 * at most the options' overall time limit to finish. Afterwards each scan's result is added, in
 * address order, to the result repository. This happens even after a timeout. Progress messages go
 * to the caller controller when one is present. Total run time is logged.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.linkserver.context.ServerCallerData;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class Discovery {

    public final static String PING_SERVICE_NAME = "ping";


    private final List<String> addresses;
    private final DiscoveryResultRepository results;
    private final DiscoveryOptions options;
    
    private final Map<String, DiscoverableServiceDefinition> serviceDefinitions;
    
    private final CallerController<ServerCallerData> callerController;
    
    public Discovery(List<String> addresses, Map<String, DiscoverableServiceDefinition> serviceDefinitions,
            DiscoveryOptions options, CallerController<ServerCallerData> callerController)
    {
        super();
        this.addresses = addresses;
        this.options = options;
        this.serviceDefinitions = serviceDefinitions;
        this.results = new DiscoveryResultRepository();
        this.callerController = callerController;
    }
    
    public void execute()
    {
        // Taken before any work, so the logged duration includes submission, waiting and result
        // processing.
        long start = System.currentTimeMillis();
        
        
        feedback(Lres.get().getString("discoveryStarted"));
        
        DiscoveryTaskExecutor executor = new DiscoveryTaskExecutor(getThreadCount(), getTaskLimitMilliseconds());
        // Created before the scans because each Scan receives it, and its task count must be set
        // before any submission.
        TasksFeedbacker fb = new TasksFeedbacker(callerController);
        List<Scan> scans = createAndSubmitScans(executor, fb);
        
        fb.start(Lres.get().getString("performingDiscovery"));
        // When the returned flag is true, the timed-out message is chosen, otherwise the completed
        // message.
        boolean timedOut = executor.waitFinishing(maxTimeMilliseconds(), TimeUnit.MILLISECONDS);
        String finishStatus = timedOut ? Lres.get().getString("discoveryTimedOut") : Lres.get().getString("discoveryCompleted");
        feedback(finishStatus);
        
        // Runs whether or not the wait timed out, so every scan is asked for its result at this
        // point.
        processResults(scans);
        
        long finish = System.currentTimeMillis();
        DiscoveryPerformer.getLogger().info(new StringBuilder().append("Discovery finished in ").append(finish - start).append(" ms.").toString());
    }

    private void processResults(List<Scan> scans) {
        feedback(Lres.get().getString("processingDiscoveryResults"));
        for (Scan each: scans)
        {
            DiscoveryResult result = each.getDiscoveryResult();
            feedback(new StringBuilder().append(Lres.get().getString("processingResultFor")).append(result.getAddress()).toString());
            results.add(result);
        }
        feedback(Lres.get().getString("processingDiscoveryResultsFinished"));
    }

    private List<Scan> createAndSubmitScans(ExecutorService executor, TasksFeedbacker fb)
    {
        List<Scan> scans = new LinkedList<Scan>();
        
        fb.setTaskCount(addresses.size());
        for (String each : addresses)
        {
            // Each scan receives the same options and result repository that this discovery holds.
            Scan scan = new Scan(each, serviceDefinitions, options, fb, results);
            scans.add(scan);
            scan.submitTo(executor);
        }
        
        return scans;
    }

    private void feedback(String message)
    {
        // Without a caller controller, messages are silently dropped.
        if (callerController == null)
            return;
        callerController.sendFeedback(message);
    }

    private long maxTimeMilliseconds()
    {
        return options.maxTimeMilliseconds();
    }
    
    private long getTaskLimitMilliseconds()
    {
        return options.getTaskLimitMilliseconds();
    }
    
    private int getThreadCount()
    {
        return options.getThreadCount();
    }
    
    /**
     * Writes into the shared options object, so it affects only executors created by a later call
     * to execute.
     */
    public void setThreadCount(int threadCount)
    {
        options.setThreadCount(threadCount);
    }

    public DiscoveryResultRepository getResults()
    {
        return results;
    }

	public Map<String, DiscoverableServiceDefinition> getServiceDefinitions() {
		return serviceDefinitions;
	}
    
}
