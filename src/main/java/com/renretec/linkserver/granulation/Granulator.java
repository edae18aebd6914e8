/*
 * Granulates one data table. It asks the Supplier for the granules matching a variable definition
 * at a timestamp, feeds them the table, and issues the results to the Consumer. The class also
 * defines VFT_PROPERTIES, the table format of granulator settings rows, with field names held in
 * the F_ constants. Supplier and Consumer are fixed at construction and shared by every call.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;

import java.util.Date;

public class Granulator {
	
	
	private final Supplier supplier;
	private final Consumer consumer;
	
	
	
	
	public Granulator(Supplier aSupplier, Consumer aConsumer) {
		supplier = aSupplier;
		consumer = aConsumer;
	}
	
	
	/**
	 * The Date is wrapped in a Timestamp before being passed to the supplier. Nothing is done when
	 * the supplier returns null.
	 */
	public void granulateAsAtWithin(DataTable aDataTable, VariableDefinition aVariableDefinition, Date timestampDate, AggreGateEnvironment anAggreGateEnvironment) {
		// The debug line is written only when the variable name is null or "ping". The null check
		// comes first, so a null name never reaches equals.
		if (aVariableDefinition.getName() == null || aVariableDefinition.getName().equals("ping"))
			Log.GRANULATION.debug("Granulating " + aDataTable + " as " + aVariableDefinition.getName() + " at " + timestampDate + " within " + anAggreGateEnvironment);
		Dragade granules = supplier.supplyGranulesForAtWithin(aVariableDefinition, new Timestamp(timestampDate), anAggreGateEnvironment);
		if (granules == null)
			return;
		
		// The table must be sintered into the granules before they are issued, or the consumer
		// would receive granules without this table's data.
		granules.sinter(aDataTable);
		granules.issueTo(consumer);
	}
	
	
	/**
	 * Package-private so that tests in this package can inspect the supplier.
	 */
	Supplier getSupplier() {
		return supplier;
	}
	
	
	/**
	 * A double-brace anonymous TableFormat. The initializer uses the F_ constants declared further
	 * down, which works because static final String fields set to constant expressions are
	 * compile-time constants inlined at each use.
	 */
	public final static TableFormat VFT_PROPERTIES = new TableFormat() {{
		addField(FieldFormat.create("<" + F_NAME + "><S><D=" + Lsres.get().getString("grnGranuleName") + "><F=NK><V=<L=1 " + Integer.MAX_VALUE + ">>")
						 .addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR));
		addField("<" + F_VARIABLE + "><S><F=E><D=" + Cres.get().getString("variable") + "><I=" + "fi_variable" + ">");
		addField("<" + F_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");
		
		// Marks name as the key field, the field that the TableKeyFieldsValidator added below
		// works with.
		getField(F_NAME).setKeyField(true);
		
		// Granule value description
		addField(FieldFormat.create("<" + F_FORMAT + "><T><D=" + Lsres.get().getString("grnGranuleValueFormat") + ">")
						 .setDefault(new SimpleDataTable(DataTableBuilding.TABLE_FORMAT, true)));
		addField(FieldFormat.create("<" + F_SINTER_EXPRESSION + "><S><F=E><D=" + Lsres.get().getString("grnGranuleValueExpression") + ">")
						 .setEditor("expression"));
		
		// Granule timestamp description
		addField(FieldFormat.create("<" + F_TIMESTAMP_EXPRESSION + "><S><F=E><D=" + Lsres.get().getString("grnGranuleTimestampExpression") + ">")
						 .setEditor("expression"));
		
		// Other
		addField(FieldFormat.create("<" + F_EXPIRATION_PERIOD + "><L><F=E><D=" + Lsres.get().getString("grnGranuleExpirationPeriod") + ">")
						 .setDefault(31_536_000_000L)
						 .setEditor("period")
		);
		// The timestamp precision defaults to 10 and is flagged as an advanced field.
		addField(FieldFormat.create("<" + F_TIMESTAMP_PRECISION + "><L><F=E><D=" + Lsres.get().getString("grnGranuleTimestampPrecision") + ">")
						 .setDefault(10)
						 .setEditor("period")
						 .setAdvanced(true));
		
		addTableValidator(new TableKeyFieldsValidator());
		
		
		String ref = "variable" + "#choices";
		String exp = "{utilities:variablesByMask({.:})}";
		// Binds the variable field's choices reference to the expression, so the selectable
		// variables are computed rather than stored.
		addBinding(ref, exp);
		
	}};
	
	
	public static final String F_ENABLED = "enabled";
	public static final String F_NAME = "name";
	public static final String F_VARIABLE = "variable";
	public static final String F_FORMAT = "granuleValueFormat";
	public static final String F_SINTER_EXPRESSION = "granuleValueExpression";
	public static final String F_TIMESTAMP_EXPRESSION = "granuleTimestampExpression";
	public static final String F_TIMESTAMP_PRECISION = "granuleTimestampPrecision";
	public static final String F_EXPIRATION_PERIOD = "granuleExpirationPeriod";
	
	
}
