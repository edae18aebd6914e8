/*
 * Bean for one row of a dashboard's elements table: a title, an element type chosen from five
 * selectable kinds, a window location, a nested parameter table and a validity expression. FORMAT
 * describes that row layout. It binds the parameters field to the dashboard's parameters function,
 * so the parameter table is reshaped to match the chosen type. Elements are built empty, from an
 * action command plus a location, or from a record.
 */
package com.renretec.linkserver.dashboard;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;

public class DashboardElement extends AggreGateBean {

	public static final String FIELD_TITLE = "title";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_LOCATION = "location";
	public static final String FIELD_PARAMETERS = "parameters";
	public static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";

	/**
	 * A shared static format, used for the dashboard's elements variable and for bean conversions
	 * in both directions.
	 */
	public static TableFormat FORMAT = new TableFormat(true);

	static {
		FORMAT.addField(FieldFormat.create("<" + FIELD_TITLE + "><S><D=" + Cres.get().getString("title") + ">"));
		
		// Defaults to launchWidget. The selection keys listed here are the strings later passed to
		// ActionCommandWrapper.getWrapper.
		FieldFormat ff = FieldFormat.create("<" + FIELD_TYPE + "><S><A=launchWidget><D=" + Cres.get().getString("type") + ">");
		ff.addSelectionValue("launchWidget", Cres.get().getString("widget"));
		ff.addSelectionValue("editData", Cres.get().getString("dtDataTable"));
		ff.addSelectionValue("editProperties", Cres.get().getString("properties"));
		ff.addSelectionValue("showEventLog", Cres.get().getString("elEventLog"));
		ff.addSelectionValue("showSystemTree", Lsres.get().getString("dbSystemTree"));
		FORMAT.addField(ff);
		
		ff = FieldFormat.create("<" + FIELD_LOCATION + "><T><D=" + Lsres.get().getString("acWindowLocation") + ">");
		// A freshly constructed WindowLocation, converted to a table, supplies the default
		// location.
		ff.setDefault(new WindowLocation().toDataTable());
		FORMAT.addField(ff);
        
		ff = FieldFormat.create("<" + FIELD_PARAMETERS + "><T><D=" + Cres.get().getString("parameters") + ">");
		FORMAT.addField(ff);
		
        FORMAT.addField(FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("dbValidityExpression") + "><E=expression>"));
		
		String ref = FIELD_PARAMETERS;
		// Example: with the field names above, the expression becomes {.:parameters('{type}',
		// '{parameters}')}, which calls the context's parameters function with this record's type
		// and parameters.
		String exp = "{.:" + DashboardContext.F_PARAMETERS + "('{" + DashboardElement.FIELD_TYPE + "}', '{" + DashboardElement.FIELD_PARAMETERS + "}')}";
		FORMAT.addBinding(ref, exp);
	}

	private String title;
	private String type;
	private WindowLocation location;
	private DataTable parameters;
	private String validityExpression;
	
	public DashboardElement() {
		super(FORMAT);
	}
	
	/**
	 * Takes the title, type and parameters from the command; the validity expression is not taken
	 * from it, so builders set it afterwards.
	 */
	public DashboardElement(WindowLocation location, GenericActionCommand action) {
		this();
		this.title = action.getTitle();
		this.type = action.getType();
		this.location = location;
		this.parameters = action.getParameters();
	}

	public DashboardElement(DataRecord data) {
		super(data);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public WindowLocation getLocation() {
		return location;
	}
	
	public void setLocation(WindowLocation location) {
		this.location = location;
	}
	
	public DataTable getParameters() {
        return parameters;
    }

    public void setParameters(DataTable parameters) {
        this.parameters = parameters;
    }
    
    public String getValidityExpression() {
        return validityExpression;
    }

    public void setValidityExpression(String dependency) {
        this.validityExpression = dependency;
    }

    @Override
	public String toString() {
		// Used in the error log when showing an element fails.
		return new StringBuilder("[type=").append(type).append(", title=").append(title).append("]").toString();
	}
}
