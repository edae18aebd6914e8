/*
 * Builds a Machine from one configuration record. It reads the enabled flag, the event name, the
 * value format and the expiration period. It then obtains the event definition, the sinter plant
 * and the maker from their creators, and gives the machine a timing evaluator backed by a new
 * Evaluator. A disabled record, or one without a name, yields null, so callers must handle that
 * before using the result.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;

public class MachineCreator {

    private final TimeIntervalEvaluatorCreator timeIntervalEvaluatorCreator;
    private final SinterPlantCreator sinterPlantCreator;
    private final MakerCreator makerCreator;
    private final EventDefinitionProvider eventDefinitionProvider;

    public MachineCreator(
        TimeIntervalEvaluatorCreator aTimeIntervalEvaluatorCreator,
        MakerCreator aMakerCreator,
        SinterPlantCreator aSinterPlantCreator,
        EventDefinitionProvider anEventDefinitionProvider
    ) {
        timeIntervalEvaluatorCreator = aTimeIntervalEvaluatorCreator;
        sinterPlantCreator = aSinterPlantCreator;
        makerCreator = aMakerCreator;
        eventDefinitionProvider = anEventDefinitionProvider;
    }
    
    public Machine createFromWithin(
        DataRecord aDataRecord,
        AggreGateEnvironment anAggreGateEnvironment
    ) {
        
        // Checked before anything else, so a disabled record builds nothing, not even an event
        // definition.
        if (!aDataRecord.getBoolean("enabled")) {
            
            return null;
            
        }
        
        String eventName = aDataRecord.getString("name");
        
        if (eventName == null) {
            
            return null;
            
        }
        
        DataTable eventFormatDataTable = aDataRecord.getDataTable("granuleValueFormat");

        long granuleExpirationPeriod = aDataRecord.getLong("granuleExpirationPeriod");

        EventDefinition eventDefinition = eventDefinitionProvider.provide(
            eventName,
            eventFormatDataTable,
            anAggreGateEnvironment,
            granuleExpirationPeriod
        );
        
        SinterPlant sinterPlant = sinterPlantCreator.createFromWithin(
            aDataRecord,
            anAggreGateEnvironment
        );

        // Must come after the two steps above, since the maker takes both the event definition and
        // the sinter plant.
        Maker maker = makerCreator.createOnInWith(
            eventDefinition,
            anAggreGateEnvironment,
            sinterPlant
        );
        
        // Each call builds its own resolver and Evaluator, carrying the environment's caller
        // controller, and hands them to the timing evaluator creator.
        DefaultReferenceResolver resolver = new DefaultReferenceResolver();
        resolver.setCallerController(anAggreGateEnvironment.getCallerController());

        Evaluator evaluator = new Evaluator(resolver);
        GranuleTimingEvaluator timeIntervalEvaluator = timeIntervalEvaluatorCreator.create(
            aDataRecord,
            evaluator,
            anAggreGateEnvironment
        );

        return new Machine(
            eventDefinition,
            timeIntervalEvaluator,
            maker,
            sinterPlant
        );
        
    }

}
