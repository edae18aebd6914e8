/*
 * Builds the table of built-in tracker configurations. It creates two TrackerConfiguration beans,
 * one per device family, and converts them into rows of TrackerConfiguration.VFT_CONFIG in list
 * order. Each bean sets its own listening port and the "!" separator. Each also sets the parsing
 * rules that turn a message into a table, and the expressions that pull the device ID, variable
 * name and coordinates from that table.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.plugin.context.models.rules.Rule;

import java.util.LinkedList;
import java.util.List;

public class DefaultTrackersConfigurationBuilder {
    
    public static DataTable buildDefaultTrackersConfiguration () {
        
        List<TrackerConfiguration> res = new LinkedList<>();
        
        res.add(createGlobalSatStandardConfiguration());
        res.add(createMaestroMicroTrackerConfiguration());
        
        try {
            // A conversion failure is wrapped in an unchecked IllegalStateException, so callers
            // don't have to handle DataTableException.
            return DataTableConversion.beansToTable(res, TrackerConfiguration.VFT_CONFIG);
        } catch (DataTableException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
    
    private static TrackerConfiguration createGlobalSatStandardConfiguration () {
        
        TrackerConfiguration c = new TrackerConfiguration("GlobalSat", "GlobalSat (most models)");
        
        c.setTcpPort(26460);
        c.setUdpPort(26460);
        
        c.setMessageSeparator("!");
        
        // The Java literal '\\\\*' becomes the expression text '\\*', an escaped asterisk, so the
        // command is split on '*'. The second rule reads this result as {env/parameters} and
        // splits it on commas into rows with an 'element' field.
        c.addParsingRule(new Rule("parameters", "cell(split({env/command}, '\\\\*'))", ""));
        c.addParsingRule(new Rule("split({env/parameters}, ',', 'element')"));
        
        // The device ID is the second comma-separated field.
        c.setDeviceIdExpression("{element[1]}");
        // Only messages whose first field is 'GSr' map to the report variable. Any other message
        // yields null, and the processor drops it with an error event.
        c.setVariableNameExpression("{element[0]} == 'GSr' ? 'report' : null");
        c.addVariable(new TrackerVariable("report", "Report"));

        // When field 10 begins with a letter, the text is saved as 'p' and parsed as hemisphere,
        // degrees and minutes. For "N2503.1234" the point is at index 5, so degrees are
        // substring(1, 3) = 25 and minutes are "03.1234" / 60 ≈ 0.05206, giving about 25.052. The
        // sign is positive only for 'N'; otherwise the raw value passes through.
        c.setLatitudeExpression("isLetter(st('p', {.:report$element[10]})) ? ((float(substring(ld('p'), index(ld('p'), '.') - 4, index(ld('p'), '.') - 2)) + substring(ld('p'), index(ld('p'), '.') - 2) / 60) * (startsWith(ld('p'), 'N') ? 1 : -1)) : ld('p')");
        // The same conversion as latitude, but the degrees are all digits after the letter and the
        // sign comes from 'E' versus 'W'.
        c.setLongitudeExpression("isLetter(st('p', {.:report$element[9]})) ? ((float(substring(ld('p'), 1, index(ld('p'), '.') - 2)) + substring(ld('p'), index(ld('p'), '.') - 2) / 60) * (startsWith(ld('p'), 'E') ? 1 : -1)) : ld('p')");
        
        return c;
    }
    
    private static TrackerConfiguration createMaestroMicroTrackerConfiguration () {
        
        TrackerConfiguration c = new TrackerConfiguration("MaestroMicroTracker", "Maestro MicroTracker MT-01");
        
        c.setTcpPort(26461);
        c.setUdpPort(26461);
        
        c.setMessageSeparator("!");
        
        // Unlike GlobalSat, there is no '*' stage: the whole command is split on commas.
        c.addParsingRule(new Rule("split({env/command}, ',')"));
        
        // The device ID is the first field without its first character.
        c.setDeviceIdExpression("substring({element[0]}, 1)");
        // Every message is treated as a report, with no filtering by message type.
        c.setVariableNameExpression("'report'");
        c.addVariable(new TrackerVariable("report", "Report"));

        // Field 10 is used as the latitude and field 11 as the longitude, without conversion.
        c.setLatitudeExpression("{.:report$element[10]}");
        c.setLongitudeExpression("{.:report$element[11]}");
        
        return c;
    }
    
}
