/*
 * Measures licensed usage every minute, aggregates it every hour and reports the hourly figures to
 * billing servers. After start, a Timer task runs every 60 seconds. calculateEveryMinuteValues
 * reads each licensed context set and its plugins into minuteVals and puts a snapshot into
 * hourBuffer. When the local minute is 0, calculateEveryHourValues folds that buffer into
 * hourVals, and the result is sent to the license's billing servers one after another.
 * prevMinuteVals keeps the last raw readings so per-day units become per-minute increments. If no
 * server accepts the data, the whole server is stopped.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.server.BillingServerContextConstants;
import com.renretec.linkserver.Server;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class BillingStatistics {

    private static final Logger LOGGER = Log.BILLING;

    /**
     * Used both as the first delay and as the period of the minute task.
     */
    private static final long TIMER_INTERVAL = 60000; //milliseconds
    private static final int LAST_MINUTE = 0;
    /**
     * Subtracted from the top-of-hour time so the report timestamp falls in the middle of the hour
     * being reported.
     */
    private static final int HALF_OF_HOUR = 30;
    private static final String BILLING_SERVER_CONTEXT_PATH = "com.renretec.linkserver.plugin.context.billing-server";
    
    private final SecurityDirector securityDirector;
    
    /**
     * Last raw registry reading for each id and unit, used to turn per-day counters into
     * increments.
     */
    private final BillingStaticticsValues prevMinuteVals;
    /**
     * Holds the minute snapshots taken since the last hourly run, each under its own random UUID;
     * calculateEveryHourValues empties it.
     */
    private final Map<UUID, BillingStaticticsValues> hourBuffer;
    /**
     * Overwritten in place every minute; getMinuteValues returns this live object, which the timer
     * thread keeps changing.
     */
    private final BillingStaticticsValues minuteVals;
    /**
     * Never cleared, so a pair missing from a new hour keeps its earlier hourly value.
     */
    private final BillingStaticticsValues hourVals;
    private final Timer everyMinuteAggregationTimer;
    
    private boolean isStarted = false;

    public BillingStatistics(SecurityDirector aSecurityDirector) {
        securityDirector = aSecurityDirector;
        this.prevMinuteVals = new BillingStaticticsValues();
        this.hourBuffer = new ConcurrentHashMap<>();
        this.minuteVals = new BillingStaticticsValues();
        this.hourVals = new BillingStaticticsValues();
        this.everyMinuteAggregationTimer = new Timer();
    }

    /**
     * Schedules the task only when the license lists billing servers, and the first run comes one
     * interval after this call.
     */
    public void start() {
        if (securityDirector.getLicense().hasBillingServers()) {
            LOGGER.info("Starting billing counters");
            EveryMinuteAggregationTask everyMuniteTask = new EveryMinuteAggregationTask();
            everyMinuteAggregationTimer.schedule(everyMuniteTask, TIMER_INTERVAL, TIMER_INTERVAL);
            isStarted = true;
        } else {
            LOGGER.info("Billing disabled");
        }
    }

    public void stop() {
        if (isStarted) {
            LOGGER.info("Stopping billing counters");
            everyMinuteAggregationTimer.cancel();
        }
    }

    public void calculateEveryHourValues() {
        BillingStaticticsValues newHourVals = new BillingStaticticsValues();
        // Counts the snapshots before the buffer is cleared; this count is the divisor for
        // averaging.
        int cnt = hourBuffer.size();
        //add hour vals
        for (BillingStaticticsValues hourVal : hourBuffer.values()) {
            for (String id : hourVal.getIds()) {
                for (String licensingUnit : hourVal.getUsedLicensingUnits(id)) {
                    Float val = newHourVals.getVal(id, licensingUnit);
                    // Sums the snapshots, starting from 0 for a pair not yet seen. The flag from
                    // the last snapshot visited wins, while the name stays the first one seen.
                    val += hourVal.getVal(id, licensingUnit);
                    newHourVals.setVal(id, licensingUnit, val, hourVal.isSetVal(id, licensingUnit), hourVal.getName(id));
                }
            }
        }
        //clear buffer
        hourBuffer.clear();
        //add new vals
        for (String id : newHourVals.getIds()) {
            for (String licensingUnit : newHourVals.getUsedLicensingUnits(id)) {
                Float val = 0F;
                Float newVal = newHourVals.getVal(id, licensingUnit);
                // Per-day units keep the hourly sum of their increments, and other units are
                // averaged over the snapshots. Example: 60 snapshots summing to 600 give 10 for an
                // ordinary unit, while per-day increments of 2, 3 and 0 give 5.
                val = (LicensingUnitsConstants.isPerDayUnit(licensingUnit)) ? newVal : newVal / cnt;
                hourVals.setVal(id, licensingUnit, val, newHourVals.isSetVal(id, licensingUnit), newHourVals.getName(id));
            }
        }
        LOGGER.debug("Every hour billing statistics:\n" + hourVals.toString());
    }

    /**
     * Runs on the timer thread. For every licensed unit of a set, the set is recorded under its id
     * with flag true, and each of its plugins under the plugin id with flag false.
     */
    public void calculateEveryMinuteValues() {
        List<LicensedContextSet> sets = securityDirector.getLicense().getLicensedContextSets().getSets();
        for (LicensedContextSet set : sets) {
            // A set with no licensed units is skipped entirely, including its plugins.
            if (set.getLicensedUnits() == null) {
                continue;
            }
            Set<String> units = set.getLicensedUnits().keySet();
            //set values
            for (String unit : units) {
                calculateSetValue(unit, set);
            }
            //plugin values
            for (Map.Entry<String, String> plugin : set.getPlugins().entrySet()) {
                for (String unit : units) {
                    calculatePluginValue(unit, plugin.getKey(), plugin.getValue());
                }
            }
        }
        //add minute vals to buffer
        addHourVal();
        LOGGER.debug("Every minute billing statistics:\n" + minuteVals.toString());
    }

    private void calculateSetValue(String licensingUnit, LicensedContextSet set) {
        Float val = 0F;
        Float newVal = new Float(LicensedContextStatisticsRegistry.getSetLicensingUnitValue(licensingUnit, set));
        if (LicensingUnitsConstants.isPerDayUnit(licensingUnit)) {
            Float prevVal = prevMinuteVals.getVal(set.getId(), licensingUnit);
            // Per-day units report only the growth since the previous minute; the first reading is
            // compared with 0 and so counts in full. Example: readings of 120 and then 125 give 5.
            val = newVal - prevVal;
        } else {
            val = newVal;
        }
        // The raw reading is stored only after the difference is taken, ready for the next minute.
        prevMinuteVals.setVal(set.getId(), licensingUnit, newVal, true, set.getDescription());
        minuteVals.setVal(set.getId(), licensingUnit, val, true, set.getDescription());
    }

    private void calculatePluginValue(String licensingUnit, String plgnId, String plgnName) {
        Float val = 0F;
        Float newVal = new Float(LicensedContextStatisticsRegistry.getPluginLicensingUnitValue(licensingUnit, plgnId));
        if (LicensingUnitsConstants.isPerDayUnit(licensingUnit)) {
            Float prevVal = prevMinuteVals.getVal(plgnId, licensingUnit);
            val = newVal - prevVal;
        } else {
            val = newVal;
        }
        prevMinuteVals.setVal(plgnId, licensingUnit, newVal, false, plgnName);
        minuteVals.setVal(plgnId, licensingUnit, val, false, plgnName);
    }

    private void addHourVal() {
        // Stores a deep copy, because minuteVals is overwritten in place the next minute.
        hourBuffer.put(UUID.randomUUID(), new BillingStaticticsValues(minuteVals));
    }

    public BillingStaticticsValues getMinuteValues() {
        return minuteVals;
    }

    public BillingStaticticsValues getHourValues() {
        return hourVals;
    }
    
    private class EveryMinuteAggregationTask extends TimerTask
    {

        @Override
        public void run()
        {
            LOGGER.debug("Every minute billing statistics aggregation");
            calculateEveryMinuteValues();
            LocalDateTime dt = LocalDateTime.now();
            // The hourly work runs on the first tick whose local minute is 0, after this minute
            // has already been buffered above.
            if (dt.getMinute() == LAST_MINUTE) {
                //calculate every hour
                LOGGER.debug("Every hour billing statistics aggregation");
                calculateEveryHourValues();
                //send to billing server
                LOGGER.debug("Sending statistics to billing server");
                dt = dt.minusMinutes(HALF_OF_HOUR);
                // Converts using the system default time zone.
                Date timestamp = Date.from(dt.atZone(ZoneId.systemDefault()).toInstant());
                sendHourValuesToBillingServer(timestamp);
            }
        }

    }
    
    private void sendHourValuesToBillingServer(Date timestamp) {

        // Each server gets up to three attempts before the next server is tried.
        int attemptsCount = 3;

        // try send to one server
        boolean isSuccess = false;
        for (BillingServer server : securityDirector.getLicense().getBillingServers().getServers()) {
            String address = server.getAddress();
            int port = server.getPort();
            String username = server.getUsername();
            String password = server.getPassword();
            isSuccess = connectAndSendData(address, port, username, password, attemptsCount, timestamp);
            if (isSuccess) {
                LOGGER.debug("Billing statistics was sent to Billing Server " + address);
                break;
            } else {
                LOGGER.warn("Could not send billing statistics to Billing Server " + address);
            }
        }

        // not successful on all servers
        if (!isSuccess) {
            LOGGER.fatal("Could not send billing statistics to Billing Servers. Stopping server");
            // Also reached when the license lists no billing servers, because isSuccess then stays
            // false.
            Server.stop();
        }

    }
    
    /**
     * Each attempt builds a new RemoteServer and controller, and a failed connect moves on to the
     * next attempt. Once connected, the finally block disconnects whether login and sending
     * succeed, fail or throw. Any exception is logged and counts as a failed attempt.
     */
    private boolean connectAndSendData(String address, int port, String username, String password, int attemptsCount, Date timestamp) {
        boolean isSuccess = false;
        int i = 0;
        for (i = 0; (i < attemptsCount) && !isSuccess; i++) {
            try {
                RemoteServer server = new RemoteServer(address, port, username, password);
                RemoteServerController controller = new RemoteServerController(server, false);
                try {
                    controller.connect();
                } catch (Exception ex) {
                    LOGGER.debug("Connection to server failed: " + ex.getMessage());
                    continue;
                }
                try {
                    controller.login();
                    LOGGER.debug("Authorized as user '" + server.getUsername() + "'");
                    ContextManager cm = (ContextManager) controller.getContextManager();
                    isSuccess = sendStatisticsData(cm, timestamp);
                    if (!isSuccess) {
                        continue;
                    }
                } finally {
                    controller.disconnect();
                }
                break;
            } catch (Exception ex) {
                LOGGER.debug("Send data to Billing Server failed " + ex.getMessage());
            }
        }
        return isSuccess;
    }

    /**
     * Calls updateBillingStatistics on the billing-server plugin's global config context with one
     * record holding the license key, the timestamp and hourVals as a nested table.
     */
    private boolean sendStatisticsData(ContextManager cm, Date timestamp) throws ContextException {
        boolean isSuccess = false;

        //Obtaining billing server global config
        Context billingServerContext = cm.get(ContextUtils.pluginGlobalConfigContextPath(BILLING_SERVER_CONTEXT_PATH), cm.getCallerController());

        //Create billing info
        DataTable statData = new SimpleDataTable(BillingServerContextConstants.FIFT_UPDATE_BILLING_STATISTICS);
        DataRecord dr = statData.addRecord();
        dr.setValue("activationKey", securityDirector.getLicense().getKey());
        dr.setValue("updateTimestamp", timestamp);
        dr.setValue("billingStatistics", getHourValues().toDataTable());
        
        //Save statistics info
        DataTable res = billingServerContext.callFunction("updateBillingStatistics", statData);

        // A null reply counts as failure; otherwise the flag is read from the first record of the
        // reply.
        if(res!=null)
          isSuccess = res.rec().getBoolean("isSuccessfull");

        return isSuccess;
    }
}
