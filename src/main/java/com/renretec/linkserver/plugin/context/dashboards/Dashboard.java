/*
 * Defines the bean for one dashboard record. A static block builds FORMAT once, with field types,
 * defaults, validators, selection values and hide bindings, and every constructor hands that
 * format to AggreGateBean, either empty or from a DataRecord. Plain accessors hold the window
 * settings and the validity settings. The validity expression text is paired with a lazily parsed
 * Expression that setValidityExpression clears, so getCachedValidityExpression parses again only
 * after the text changes.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * Bean for a dashboard record described by FORMAT: its window layout and, for relative dashboards,
 * the validity expression and listeners that choose the contexts it is offered for.
 */
public class Dashboard extends AggreGateBean
{
  /**
   * Codes stored in the "type" field; the field defaults to TYPE_RELATIVE, and the hide bindings
   * below test for TYPE_ABSOLUTE.
   */
  public static final int TYPE_RELATIVE = 0;
  public static final int TYPE_ABSOLUTE = 1;
  
  public static TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // The name field carries a rename warning as help text plus length and syntax validators; the
    // description field below gets the matching pair of checks.
    FieldFormat ff = FieldFormat.create("<name><S><F=C><D=" + Cres.get().getString("name") + ">");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<description><S><F=C><D=" + Cres.get().getString("description") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    // The title is edited as an expression and defaults to empty, so a new record has no title
    // expression.
    FORMAT.addField(FieldFormat.create("<title><S><A=><D=" + Cres.get().getString("title") + "><E=expression>"));
    
    FORMAT.addField(FieldFormat.create("<layout><I><A=" + DashboardProperties.LAYOUT_DOCKABLE + "><D=" + Cres.get().getString("layout") + ">"));
    
    FORMAT.addField(FieldFormat.create("<columns><I><A=" + DashboardProperties.DEFAULT_COLUMNS + "><D=" + Cres.get().getString("dpColumns") + ">"));
    FORMAT.addField(FieldFormat.create("<closable><B><A=1><D=" + Cres.get().getString("wlClosable") + ">"));
    FORMAT.addField(FieldFormat.create("<launchViaManage><B><A=1><D=" + Lsres.get().getString("dbLaunchViaManage") + ">"));
    
    // Only the two type codes are offered as selection values, with relative as the default.
    ff = FieldFormat.create("<type><I><A=" + TYPE_RELATIVE + "><D=" + Cres.get().getString("type") + ">");
    ff.addSelectionValue(TYPE_RELATIVE, Cres.get().getString("relative"));
    ff.addSelectionValue(TYPE_ABSOLUTE, Cres.get().getString("absolute"));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<validityExpression><S><D=" + Lsres.get().getString("conValidityExpression") + "><E=expression>");
    ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<validityListeners><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
    // The listeners default to an empty table in ValidityListenerInfo.FORMAT, not to null.
    ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
    FORMAT.addField(ff);
    
    // Validity settings only matter for relative dashboards
    FORMAT.addBinding("validityExpression#hidden", "{type} == " + TYPE_ABSOLUTE);
    FORMAT.addBinding("validityListeners#hidden", "{type} == " + TYPE_ABSOLUTE);
  }
  
  private String name;
  private String description;
  private String title;
  private int layout;
  private int columns;
  private boolean closable;
  private boolean launchViaManage;
  private int type;
  private String validityExpression;
  private List<ValidityListenerInfo> validityListeners;
  
  /**
   * Parsed form of validityExpression; null means it has not been built yet or was cleared by
   * setValidityExpression.
   */
  private Expression cachedValidityExpression;
  
  public Dashboard()
  {
    super(FORMAT);
  }
  
  /**
   * Only name and description are set here; the other fields keep Java defaults such as 0 for type
   * (relative) and false for closable.
   */
  public Dashboard(String name, String description)
  {
    this();
    this.name = name;
    this.description = description;
  }
  
  public Dashboard(DataRecord data)
  {
    // Builds the bean from a record in FORMAT through the base class.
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
  
  /**
   * A null title is returned as "", so callers can test length() without a null check.
   */
  public String getTitle()
  {
    return title != null ? title : "";
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  public int getLayout()
  {
    return layout;
  }
  
  public void setLayout(int layout)
  {
    this.layout = layout;
  }
  
  public int getColumns()
  {
    return columns;
  }
  
  public void setColumns(int columns)
  {
    this.columns = columns;
  }
  
  public boolean isClosable()
  {
    return closable;
  }
  
  public void setClosable(boolean closable)
  {
    this.closable = closable;
  }
  
  public boolean isLaunchViaManage()
  {
    return launchViaManage;
  }
  
  public void setLaunchViaManage(boolean launchViaManage)
  {
    this.launchViaManage = launchViaManage;
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public String getValidityExpression()
  {
    return validityExpression;
  }
  
  /**
   * Clears the cached expression so the next getCachedValidityExpression call parses the new text.
   */
  public void setValidityExpression(String validityExpression)
  {
    this.validityExpression = validityExpression;
    this.cachedValidityExpression = null;
  }
  
  /**
   * The first call parses the current text; later calls return the same Expression object until
   * setValidityExpression resets the cache.
   */
  public Expression getCachedValidityExpression()
  {
    if (cachedValidityExpression == null)
    {
      cachedValidityExpression = new Expression(validityExpression);
    }
    return cachedValidityExpression;
  }
  
  public List<ValidityListenerInfo> getValidityListeners()
  {
    return validityListeners;
  }
  
  public void setValidityListeners(List<ValidityListenerInfo> validityListeners)
  {
    // The list is stored by reference, so later addValidityListener calls add to the caller's
    // list.
    this.validityListeners = validityListeners;
  }
  
  public void addValidityListener(ValidityListenerInfo validityListener)
  {
    // A list is created on the first add when none is set, so a fresh bean can collect listeners
    // without a setter call.
    if (validityListeners == null)
    {
      validityListeners = new LinkedList<ValidityListenerInfo>();
    }
    validityListeners.add(validityListener);
  }
}
