/*
 * Holds the settings of one stored SQL query as a bean whose table format, FORMAT, is built once
 * by the two static blocks when the class loads. The first block produces a sample parameterizer
 * source, and the second block uses it as the default of the parameterizer field, so the blocks
 * must keep their order. FORMAT pairs each field with display names, validators, editors and
 * visibility bindings, and the private fields below carry the same names as those format fields.
 * The output format is kept as a DataTable, which a setter can also build from its text encoding.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.util.ParameterizerUtils;
import com.renretec.linkserver.Lsres;

public class Query extends AggreGateBean
{
    /**
     * These names are shared by FORMAT and by the converter in QueryContext. FIELD_OUTPUT_FORMAT
     * is never added to FORMAT and is only read from older stored values, while FIELD_OUT_FORMAT
     * holds the current table-valued output format.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_PARAMETERIZED = "parameterized";
    public static final String FIELD_QUERY = "query";
    public static final String FIELD_PARAMETERIZER = "parameterizer";
    public static final String FIELD_DISABLE_EDITABLE_RESULT = "disableEditableResult";
    public static final String FIELD_OUTPUT_FORMAT = "outputFormat";
    public static final String FIELD_OUT_FORMAT = "outFormat";
    
    /**
     * Assigned in the next static block. The FORMAT block reads it as a field default, which works
     * because Java runs static initializers in source order.
     */
    public static String PARAMETERIZER_SOURCE;
    
    static
    {
        // The sample template declares a boolean condition, a string and an integer parameter. Its
        // second paragraph is enabled by {condition}, and "WHERE true" lets that clause start with
        // "and" whether or not it is included.
        String format = "<<condition><B><D=Condition>> "
                      + "<<string><S><D=String Parameter>> "
                      + "<<integer><I><D=Integer Parameter>>";
        String expression = "<p>SELECT * FROM CONTEXT_REFERENCE WHERE true</p>"
                          + "<p enabled=\"{condition}\"> and STRING_FIELD like '<e>{string}</e>' and INTEGER_FIELD = <e>{integer}</e> </p>";

        PARAMETERIZER_SOURCE = ParameterizerUtils.createSourceData(format, expression);
    }    
    
    public static TableFormat FORMAT = new TableFormat(1, 1);
    
    static
    {
        // The name field gets both length and syntax validators, plus help text from the common
        // resources.
        FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Lsres.get().getString("sqlQueryName") + ">");
        ff.setHelp(Cres.get().getString("conNameChangeWarning"));
        
        ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
        
        FORMAT.addField(ff);
        
        ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Lsres.get().getString("sqlQueryDesc") + ">");
        ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
        ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_PARAMETERIZED + "><B><D=" + Cres.get().getString("parameterizerParameterized") + ">");
        FORMAT.addField(ff);
        
        ff = FieldFormat.create("<" + FIELD_QUERY + "><S><D=" + Lsres.get().getString("sqlQueryText") + ">"
                + "<E=" + "text" + ">"
                + "<O=" + "sql" + ">");
        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_PARAMETERIZER + "><S><D=" + Cres.get().getString("parameterizerSource") + ">"
                + "<E=" + "text" + ">"
                + "<O=" + "xml" + ">");
        // A new query therefore starts with a usable sample template instead of an empty
        // parameterizer.
        ff.setDefault(PARAMETERIZER_SOURCE);
        FORMAT.addField(ff);
        
        ff = FieldFormat.create("<" + FIELD_OUT_FORMAT + "><T><D=" + Lsres.get().getString("sqlOutputFormat") + ">");
        // The default output format is a table built on DataTableBuilding.TABLE_FORMAT, the same
        // table shape that setOutFormat(String) produces through formatToTable.
        ff.setDefault(new DataTable(DataTableBuilding.TABLE_FORMAT, true));
        FORMAT.addField(ff);
        
        FORMAT.addField(FieldFormat.create("<" + FIELD_DISABLE_EDITABLE_RESULT + "><B><D=" + Lsres.get().getString("sqlDisableEditableResult") + ">"));
        
        // The two bindings are opposites. With parameterized true, the raw query field is hidden
        // and the parameterizer is shown; with it false, the reverse holds, so the editor shows
        // exactly one source of SQL text.
        String ref = FIELD_QUERY + "#hidden";
        String exp = "{" + FIELD_PARAMETERIZED + "}";
        FORMAT.addBinding(ref, exp);
        
        ref = FIELD_PARAMETERIZER + "#hidden";
        exp = "!{" + FIELD_PARAMETERIZED + "}";
        
        FORMAT.addBinding(ref, exp);
        
    }  
	
	private String name;
	private String description;
	
	private boolean parameterized;
	
	private String query;
	private String parameterizer;
	private boolean disableEditableResult;
	private DataTable outFormat;
	
	/**
	 * Every constructor ends in a FORMAT-based superclass constructor; the three-argument one
	 * chains through the two-argument one to this one.
	 */
	public Query()
    {
	    super(FORMAT);
	}

	public Query(String name, String description)
    {
        this();
        this.name = name;
        this.description = description;
    }
	
	public Query(String name, String description, String query)
    {
        this(name, description);
        this.query = query;
    }

	public Query(DataRecord data)
    {
	    super(FORMAT, data);
	}

	public String getName()
    {
        return name;
    }

	public void setName(String name)
    {
        this.name = name;
    }

	public String getDescription()
    {
        return description;
    }

	public void setDescription(String description)
    {
        this.description = description;
    }

	public boolean isParameterized()
    {
        return parameterized;
    }

	public void setParameterized(boolean parameterized)
    {
        this.parameterized = parameterized;
    }

	public String getQuery()
    {
        return query;
    }

	public void setQuery(String query)
    {
        this.query = query;
    }

	public String getParameterizer()
    {
        return parameterizer;
    }

	public void setParameterizer(String parameterizer)
    {
        this.parameterizer = parameterizer;
    }
	
	public DataTable getOutFormat() {
		return outFormat;
	}
	
	/**
	 * Parses the text with classic encoding settings into a TableFormat, turns it into its table
	 * form and stores that through the DataTable setter. The declared ContextException covers
	 * failures of this conversion.
	 */
	public void setOutFormat(String format) throws ContextException {
		TableFormat tf = new TableFormat(format, new ClassicEncodingSettings(true));
		DataTable dt = DataTableBuilding.formatToTable(tf, false);
		setOutFormat(dt);
	}
	
	public void setOutFormat(DataTable format) {
		this.outFormat = format;
	}

	public boolean isDisableEditableResult()
    {
        return disableEditableResult;
    }

	public void setDisableEditableResult(boolean disableEditableResult)
    {
        this.disableEditableResult = disableEditableResult;
    }
}
