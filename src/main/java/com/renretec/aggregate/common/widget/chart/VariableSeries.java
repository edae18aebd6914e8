/*
 * Describes one chart series taken from a variable, as a row of the table format built once in the
 * static block. Bindings fill the entity choices and expression options from the context and
 * entity fields, and a key-field validator checks the table. Constructors hand FORMAT to
 * EntitySeries, then fill it through the inherited init and setters.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.util.EntitySeries;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.util.Aggregation;
import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.widget.Res;

public class VariableSeries extends EntitySeries {
    
    public static final int HISTORY_SERIES_RAW_HISTORY = 0;
    public static final int HISTORY_SERIES_STATISTICS = 1;
    
	public final static TableFormat FORMAT = new TableFormat(true);
	
	static
	{
		// Cres and Res are read once, when the class loads, and the strings they return are fixed
		// into FORMAT.
		FORMAT.addField("<name><S><F=K><A=Data><D=" + Cres.get().getString("name") + "><V=<L=1 " + Integer.MAX_VALUE + ">>");
		FORMAT.addField("<context><S><D=" + Cres.get().getString("context") + "><E=context>");
		FORMAT.addField("<entity><S><F=E><D=" + Cres.get().getString("variable") + ">");
		FORMAT.addField("<expression><S><D=" + Cres.get().getString("expression") + "><E=" + "expression" + ">");
        FORMAT.addField("<propagate><B><D=" + Res.get().getString("chPropagate") + ">");

        // Aggregation and type take their selection values from Aggregation and ChangeProcessor.
        FieldFormat aggregation = FieldFormat.create("<aggregation><I><A=0><D=" + Res.get().getString("chAggregation") + ">");
        aggregation.setSelectionValues(Aggregation.getSelectionValues());
        FORMAT.addField(aggregation);
        
        FieldFormat type = FieldFormat.create("<type><I><A=0><D=" + Cres.get().getString("type") + ">");
        type.setSelectionValues(ChangeProcessor.getSelectionValues());
        FORMAT.addField(type);
		
		// Entity choices depend on the context field, and expression options depend on both
		// context and entity, so those fields are named inside the binding expressions.
		FORMAT.addBinding("entity#choices", "{utilities:variablesByMask('absolute({context})')}");
		FORMAT.addBinding("expression#options", "expressionEditorOptions(absolute({context}), {entity}, 1)");
		
		FORMAT.addTableValidator(new TableKeyFieldsValidator());
	}
	
	/**
	 * Set only by the five-argument constructor, and so by the seven-argument one; the no-argument
	 * constructor leaves it null.
	 */
	private String variable;
	
    public VariableSeries() {
        super(FORMAT);
    }
    
    public VariableSeries(String name, String context, String variable, String expression, int aggregation) {
        this();
        init(name, context, variable, expression, aggregation); 
        this.variable = variable;
    }
    
    public VariableSeries(String name, String context, String variable, String expression, int aggregation, boolean propagate, int type) {
        this(name, context, variable, expression, aggregation);
        setPropagate(propagate);
        setType(type);
    }
    
    @Override
    public VariableSeries clone() {
        return (VariableSeries) super.clone();
    }
    
    public String getVariable()        
    {
    	return variable;
    }
    

}
