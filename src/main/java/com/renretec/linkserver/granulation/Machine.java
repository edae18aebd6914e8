/*
 * Produces or restores the granule for a timestamp. If the Eventory already holds an event for
 * this machine, the Maker rebuilds the granule from that event. Otherwise the timing evaluator
 * turns the timestamp into the granule's moment, and the Maker creates a fresh granule there. The
 * same evaluator also yields the interval used to search for existing granules. Both evaluations
 * receive the timestamp as a DataTable and rethrow failures with the timestamp added to the
 * message.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;

public class Machine {
    
    private final EventDefinition eventDefinition;
    private final GranuleTimingEvaluator granuleTimingEvaluator;
    private final SinterPlant sinterPlant;
    private final Maker maker;

    public Machine(
        EventDefinition anEventDefinition,
        GranuleTimingEvaluator aTimeIntervalEvaluator,
        Maker aMaker,
        SinterPlant aSinterPlant
    ) {
        eventDefinition = anEventDefinition;
        granuleTimingEvaluator = aTimeIntervalEvaluator;
        maker = aMaker;
        sinterPlant = aSinterPlant;
    }
    
    public Granule produce(Timestamp aTimestamp, Eventory anEventory)
    throws
        GranulationException
    {
        
        Log.GRANULATION.debug("*** Producing granule at " + aTimestamp);
        
        Event event = anEventory.getEventFor(this);
        
        Log.GRANULATION.debug("*** with event: " + event + (event != null ? " at " + event.getCreationtime() : ""));
        
        // Only the creation path evaluates the timing expression; an existing event goes to the
        // Maker as it is.
        if (event == null) {
        
            try {

                // The Maker receives the evaluated granule moment, not the input timestamp.
                Timestamp granuleTimestamp = granuleTimingEvaluator.evaluateTimestamp(aTimestamp.toDataTable());
                return maker.createAt(granuleTimestamp);
            
            }
            catch (GranulationException ex) {
                throw new GranulationException("Unable to produce a granule at " + aTimestamp, ex);
            }
            
        }
        else {
            return maker.recreateFrom(event);
        }
        
    }

    public SinterPlant getSinterPlant() {
        return sinterPlant;
    }
    
    public EventDefinition getEventDefinition() {
        return eventDefinition;
    }
    
    public String getEventName() {
        return eventDefinition.getName();
    }

    public Maker getMaker() {
        return maker;
    }
    
    /**
     * The interval centres on the evaluated granule moment, not on the input timestamp, and spans
     * the evaluator's precision on either side.
     */
    public TimeInterval calculateGranuleSearchTimeInterval(Timestamp aTimestamp)
    throws
        GranulationException
    {
        try {
            
            Log.GRANULATION.debug(">>> Evaluating granule search interval for " + aTimestamp);
            
            TimeInterval interval = granuleTimingEvaluator.evaluateInterval(aTimestamp.toDataTable());
            
            Log.GRANULATION.debug(">>> ... done with " + interval);
            
            return interval;

        }
        catch (GranulationException ex) {
            throw new GranulationException(
                "Unable to calculate search time interval for " + aTimestamp,
                ex
            );
        }
    }

    public GranuleTimingEvaluator getTimeIntervalEvaluator() {
        return granuleTimingEvaluator;
    }
    
}
