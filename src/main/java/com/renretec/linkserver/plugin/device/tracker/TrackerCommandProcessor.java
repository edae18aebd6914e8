/*
 * Turns one raw tracker message into a variable update on the matching device. The message text
 * goes through the configuration's parsing rules, and the resulting table is evaluated against the
 * device ID and variable name expressions. The device is then looked up by that ID, and the table
 * is delivered to it as an asynchronous value of that variable. Each failed step fires an error
 * event in the driver's global config context and stops. Exceptions are caught, logged and
 * reported the same way, so process never throws.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;
import com.renretec.linkserver.plugin.context.models.rules.SequentialRulesProcessor;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class TrackerCommandProcessor {
    
    private final TrackerConfiguration config;
    private final TrackerDeviceDriver plugin;
    
    public TrackerCommandProcessor(TrackerDeviceDriver plugin, TrackerConfiguration config) {
        this.plugin = plugin;
        this.config = config;
    }
    
    public void process(TrackerCommand cmd) {
        
        TrackerDeviceDriver.LOGGER.debug("Processing tracker command from " + config + ": " + cmd);
        
        // A new rules processor is built on each call from the current rule list, so rule changes
        // apply from the next message on.
        SequentialRulesProcessor processor = new SequentialRulesProcessor(new RuleSet(config.getParsingRules()));
        
        try {
            
            // The raw message is exposed to the rules as env/command, which the default rules read
            // as {env/command}.
            Map<String, Object> environment = Collections.singletonMap("command", cmd.getContent());
            
            Object processingResult = processor.process(null, null, null, null, environment);

            // Rules that yield null or anything other than a DataTable abort processing. The
            // offending result is put into the message.
            if (processingResult == null || !(processingResult instanceof DataTable)) {
                
                String msg = MessageFormat.format(Lres.get().getString("incorrectParsingRulesResult"), processingResult) + cmd.getContent();
                EventHelper.fireInfoEvent(plugin.getGlobalConfigContext(), EventLevel.ERROR, msg);
                
                return;
            }
            
            DataTable commandTable = (DataTable)processingResult;
            TrackerDeviceDriver.LOGGER.debug("Parser tracker command: " + commandTable.dataAsString());

            // The parsed table is passed to the evaluator, so expressions such as {element[1]}
            // read from its rows.
            Evaluator evaluator = new Evaluator(null, null, commandTable, null);
            
            String deviceId = evaluator.evaluateToString(new Expression(config.getDeviceIdExpression()));
            
            if (deviceId == null) {
                
                String msg = Lres.get().getString("deviceIdNotDetected") + commandTable;
                EventHelper.fireInfoEvent(plugin.getGlobalConfigContext(), EventLevel.ERROR, msg);
                
                return;
            }
            
            TrackerDeviceDriver.LOGGER.debug("Evaluated device ID '" + deviceId + "' for command: " + commandTable);
            
            // The lookup runs with the server's caller controller. A missing or inaccessible
            // device gives null, handled below.
            DeviceContext deviceContext = Server.getDeviceManager().findDevice(deviceId, Server.getCallerController());
            
            if (deviceContext == null) {
                String msg = Lres.get().getString("deviceContextNotFound") + deviceId;
                EventHelper.fireInfoEvent(plugin.getGlobalConfigContext(), EventLevel.ERROR, msg);
                
                return;
            }
            
            TrackerDeviceDriver.LOGGER.debug("Identified device as '" + deviceContext.toDetailedString() + "' for command: " + commandTable);
            
            // This variant returns null for a null expression result. That is how the GlobalSat
            // expression's null for non-'GSr' messages ends up rejected below.
            String variableName = evaluator.evaluateToStringOrNull(new Expression(config.getVariableNameExpression()));
            
            if (variableName == null) {
                
                String msg = Lres.get().getString("deviceVariableNotDetected") + commandTable;
                EventHelper.fireInfoEvent(plugin.getGlobalConfigContext(), EventLevel.ERROR, msg);
                
                return;
            }
            
            TrackerDeviceDriver.LOGGER.debug("Identified command type (variable) as '" + variableName  + "' for command: " + commandTable);
            
            // The device must define a variable of the evaluated name; otherwise nothing is
            // updated.
            if (deviceContext.getVariableDefinition(variableName) == null) {
                String msg = MessageFormat.format(Lres.get().getString("deviceVariableNotAvailable"), variableName) + deviceContext.toDetailedString();
                EventHelper.fireInfoEvent(plugin.getGlobalConfigContext(), EventLevel.ERROR, msg);
                
                return;
            }
            
            // The whole parsed table becomes the variable's new value.
            deviceContext.asyncVariableUpdate(variableName, commandTable);
            // The cast requires the device to be driven by a TrackerDeviceDriver. Any other driver
            // throws ClassCastException, which the catch below reports. The reception time is set
            // only after a successful update.
            TrackerDeviceDriver driver = (TrackerDeviceDriver)deviceContext.getDriver();
            driver.setLastValueReceptionTime(new Date());
            
        } catch (Exception ex) {
            
            // The message text and the exception are reported both as an event and in the log.
            String msg = Lres.get().getString("errProcessingCommand") + cmd.getContent() + ": " + ex.toString();
            EventHelper.fireInfoEvent(plugin.getGlobalConfigContext(), EventLevel.ERROR, msg);
            TrackerDeviceDriver.LOGGER.error(msg, ex);
            
        }
    }
}
