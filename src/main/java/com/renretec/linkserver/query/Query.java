/*
 * Bean describing one saved SQL query. It holds a name, a description, plain SQL text,
 * parameterizer source, a parameterized flag choosing between those two, an output format string
 * and a flag that disables editing of results. FORMAT is the table format the bean is bound to. It
 * adds validators on name and description, and bindings that show only the text field matching the
 * parameterized flag. PARAMETERIZER_SOURCE is the default offered in the parameterizer field.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.util.ParameterizerUtils;
import com.renretec.linkserver.Lsres;

public class Query extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_PARAMETERIZED = "parameterized";
  public static final String FIELD_QUERY = "query";
  public static final String FIELD_PARAMETERIZER = "parameterizer";
  public static final String FIELD_DISABLE_EDITABLE_RESULT = "disableEditableResult";
  public static final String FIELD_OUTPUT_FORMAT = "outputFormat"; 

  /**
   * Built once in the static block below and used as the default of the parameterizer field.
   */
  public static String PARAMETERIZER_SOURCE;
  
  static
  {
    String format = "<<condition><B><D=Condition>> <<string><S><D=String Parameter>> <<integer><I><D=Integer Parameter>>";
    String expression = "<p>SELECT * FROM CONTEXT_REFERENCE WHERE true</p><p enabled=\"{condition}\"> and STRING_FIELD like <e>'{string}' and INTEGER_FIELD = {integer} </e></p>";
    // createSourceData combines the sample parameter format and the template into one source
    // string.
    PARAMETERIZER_SOURCE = ParameterizerUtils.createSourceData(format, expression);
  }
  
  /**
   * Filled field by field in the next static block, using the FIELD_* constants as field names.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);
  static
  {
    // Name and description each get a length validator and a syntax validator.
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Lsres.get().getString("sqlQueryName") + ">");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Lsres.get().getString("sqlQueryDesc") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_PARAMETERIZED + "><B><D=" + Cres.get().getString("parameterizerParameterized") + ">");
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_QUERY + "><S><D=" + Lsres.get().getString("sqlQueryText") + "><E=" + "text" + "><O=" + "sql" + ">");
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + Query.FIELD_PARAMETERIZER + "><S><D=" + Cres.get().getString("parameterizerSource") + "><E=" + "text" + "><O=" + "xml" + ">");
    ff.setDefault(PARAMETERIZER_SOURCE);
    FORMAT.addField(ff);
    
    FORMAT.addField(FieldFormat.create("<" + Query.FIELD_OUTPUT_FORMAT + "><S><D=" + Lsres.get().getString("sqlOutputFormat") + "><E=" + "textarea" + ">"));

    FORMAT.addField(FieldFormat.create("<" + Query.FIELD_DISABLE_EDITABLE_RESULT
        + "><B><D=" + Lsres.get().getString("sqlDisableEditableResult")
        + ">"));
    
    // The query text field is hidden while parameterized is true, and the parameterizer field is
    // hidden while it is false, so one of them is visible at a time. For parameterized=true,
    // query#hidden is true and parameterizer#hidden is !true, which is false.
    String ref = FIELD_QUERY + "#hidden";
    String exp = "{" + Query.FIELD_PARAMETERIZED + "}";
    FORMAT.addBinding(ref, exp);
    
    ref = Query.FIELD_PARAMETERIZER + "#hidden";
    exp = "!{" + Query.FIELD_PARAMETERIZED + "}";
    FORMAT.addBinding(ref, exp);
    
  }
  
  private String name;
  private String description;
  /**
   * When true, ExecuteQueryAction and DebugQueryAction run the parameterizer's output; when false
   * they run the query text.
   */
  private boolean parameterized;
  private String query;
  private String parameterizer;
  /**
   * When true, ExecuteQueryAction shows results without editing; on the non-parameterized path it
   * then reads the context's data variable.
   */
  private boolean disableEditableResult;
  /**
   * A null or empty value means no output format, and FormatHelper.createOutputFormat returns null
   * for it.
   */
  private String outputFormat;

  public Query()
  {
    // Binds the bean to FORMAT; the name and query constructors chain through here.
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
  
  /**
   * Builds the bean from a record through AggreGateBean instead of this constructor.
   */
  public Query(DataRecord data)
  {
    super(data);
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

  public String getOutputFormat()
  {
    return outputFormat;
  }

  public void setOutputFormat(String format)
  {
    this.outputFormat = format;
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
