/*
 * Tracks one variable's alert trigger state: whether it is active or in hysteresis, the time of a
 * pending change, the raised alert, a recent value history, and a flapping flag with its own
 * alert. The activation and flapping updates raise or clear alerts through AlertContext only when
 * the state actually changes. detectFlapping counts changes between consecutive stored values to
 * get a percentage, then decides whether flapping begins or ends.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

class VariableTriggerStatus {

    /**
     * Keeping 101 values gives 100 consecutive pairs for the flapping percentage.
     */
    private static final int VALUES_QUEUE_SIZE = 101;
    /**
     * With fewer than 11 values (10 pairs), detectFlapping reports nothing.
     */
    private static final int MIN_FLAPPING_DETECTION_SAMPLES = 11;
    
    private boolean activeOrActivationHysteresis;
    private Date time;
    private Event alert;
    private final List<Object> values = new LinkedList<>();
    private boolean flapping;
    private Event flappingAlert;
    
    public VariableTriggerStatus() {
        
    }
    
    boolean isActiveOrActivationHysteresis() {
        return activeOrActivationHysteresis;
    }

    void updateActivationDetails(AlertContext alertContext, ServerContext context, boolean active, Date time, Event alert)
    {
        this.activeOrActivationHysteresis = active;
        this.time = time;
        
        // A non-null time means a state change is still pending, so the alert is left untouched
        if (time == null)
        {
            if (!active && this.alert != null)
                alertContext.deactivateAlert(context, this.alert);
            else if (active && this.alert == null)
                alertContext.activateAlert(context, alert, 1);
            
            // The stored alert is replaced even when neither branch ran, so a repeated active
            // update swaps the reference without activating again.
            this.alert = alert;
        }
    }
    
    void resetHysteresisTime()
    {
        this.time = new Date();
    }
    
    Date getTime() {
        return time;
    }
    
    Event getAlert() {
        return alert;
    }
    
    void updateFlappingDetails(AlertContext alertContext, ServerContext context, boolean flapping, Event flappingAlert)
    {
        if (!flapping && this.flappingAlert != null)
            alertContext.deactivateAlert(context, this.flappingAlert);
        else if (flapping && this.flappingAlert == null)
            alertContext.activateAlert(context, flappingAlert, 1);
        
        this.flapping = flapping;
        this.flappingAlert = flappingAlert;
    }
    
    boolean isFlapping()
    {
        return flapping;
    }
    
    // Active when settled as active, or while a pending deactivation has not yet completed
    boolean isActive()
    {
        return (isActiveOrActivationHysteresis() && getTime() == null) || (!isActiveOrActivationHysteresis() && getTime() != null);
    }
    
    boolean hasValues()
    {
        return !values.isEmpty();
    }
    
    Object getLastValue()
    {
        // The newest value is at index 0; LinkedList.get throws on an empty list, so check
        // hasValues first.
        return values.get(0);
    }
    
    void addValue(Object value)
    {
        // Inserting at the head and trimming the tail keeps the list ordered newest to oldest.
        values.add(0, value);
        while (values.size() > VALUES_QUEUE_SIZE)
            values.remove(values.size() - 1);
    }
    
    int getFlappingSampleCount()
    {
        // This is the number of adjacent pairs that detectFlapping compares.
        return values.size() - 1;
    }
    
    Float detectFlapping(AlertContext alertContext, ServerContext context, Flapping config)
    {
        if (!config.isEnabled())
        {
            // Disabling detection also clears any flapping alert that is already raised.
            updateFlappingDetails(alertContext, context, false, null);
            return null;
        }
        
        if (values.size() < MIN_FLAPPING_DETECTION_SAMPLES)
            return null;
        
        boolean oldFlapping = flapping;
        int differences = 0;
        
        for (int i = 0; i < values.size() - 1; i++)
        {
            Object current = values.get(i);
            Object previous = values.get(i + 1);
            if (!Util.equals(current, previous))
                differences++;
        }
        
        // The division is done on ints before the float conversion, so the result is truncated: 1
        // change over 15 pairs gives 6, not 6.67.
        float percentage = differences * 100 / (values.size() - 1);
        Log.ALERTS.debug("Flapping percentage is " + percentage + " over " + values.size() + " samples");
        
        // When flapping newly starts, this method only returns the percentage and never sets
        // flapping itself. A percentage between the two thresholds leaves the state unchanged.
        if (percentage > config.getActivationThreshold() && !oldFlapping)
            return percentage;
        else if (percentage < config.getDeactivationThreshold())
            updateFlappingDetails(alertContext, context, false, null);
        
        return null;
    }

    Event getFlappingAlert()
    {
        return flappingAlert;
    }
}
