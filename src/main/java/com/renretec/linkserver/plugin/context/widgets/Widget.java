/*
 * Holds a widget's definition as a bean described by the static FORMAT record, with the template
 * kept as XML text. The static block builds FORMAT once for all instances, with validators,
 * defaults, a relative/absolute type choice and bindings that hide three fields depending on the
 * type. The validity expression is parsed lazily and kept until its text is replaced.
 * prepareTemplate returns the template localized through the named resource bundle, or the raw XML
 * when there is no bundle or loading fails.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ResourceHelper;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;
import java.util.ResourceBundle;

public class Widget extends AggreGateBean
{
  /**
   * Values of the type field; TYPE_RELATIVE is its default in FORMAT.
   */
  public static final int TYPE_RELATIVE = 0;
  public static final int TYPE_ABSOLUTE = 1;

  /**
   * Filled once by the static block below and shared by every Widget.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FieldFormat ff = FieldFormat.create("<name><S><F=C><D=" + Lsres.get().getString("widWidgetName") + ">");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<description><S><F=C><D=" + Lsres.get().getString("widWidgetDescription") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    FieldFormat template = FieldFormat.create("<template><S><D=" + Lsres.get().getString("widWidgetTemplate") + "><E=text><O=xml>");
    
    try
    {
      // If exporting the empty template fails, the error is logged and the field is added without
      // a default.
      template.setDefault(WidgetExport.exportToXML(new WidgetTemplate()));
    }
    catch (Exception ex)
    {
      Log.WIDGETS.error("Error constructing empty widget", ex);
    }
    
    FORMAT.addField(template);
    
    // Defaults to TYPE_RELATIVE and offers only the two type constants as choices.
    ff = FieldFormat.create("<type><I><A=" + TYPE_RELATIVE + "><D=" + Cres.get().getString("type") + ">");
    ff.addSelectionValue(TYPE_RELATIVE, Cres.get().getString("relative"));
    ff.addSelectionValue(TYPE_ABSOLUTE, Cres.get().getString("absolute"));
    FORMAT.addField(ff);

    ff = FieldFormat.create("<validityExpression><S><D=" + Lsres.get().getString("conValidityExpression") + "><E=expression>");
    // The expression editor is offered the extra references that InstallableContext supplies for
    // validity expressions.
    ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<validityListeners><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
    ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<defaultContext><S><F=N><D=" + Cres.get().getString("conDefaultContext") + "><E=context>"));
    
    ff = FieldFormat.create("<defaultLocation><T><D=" + Lsres.get().getString("widDefaultLocation") + ">");
    ff.setDefault(new WindowLocation(1, 3, 0).toDataTable());
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<defaultDashboard><T><D=" + Cres.get().getString("dashboard") + ">");
    ff.setDefault(new DashboardProperties().toDataTable());
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<resourceBundle><S><F=NRH>");
    FORMAT.addField(ff);

    // Fields only relevant to absolute widgets are hidden for relative ones
    String ref = "validityExpression#hidden";
    String exp = "{type} == " + TYPE_ABSOLUTE;
    // Each of these bindings sets its field's hidden flag from whether the type field equals
    // TYPE_ABSOLUTE.
    FORMAT.addBinding(ref, exp);
    
    ref = "validityListeners#hidden";
    exp = "{type} == " + TYPE_ABSOLUTE;
    FORMAT.addBinding(ref, exp);
    
    ref = "defaultContext#hidden";
    exp = "{type} == " + TYPE_ABSOLUTE;
    FORMAT.addBinding(ref, exp);
  }
  
  private String name;
  private String description;
  
  private String template;
  
  private int type;
  
  private String validityExpression;
  private List<ValidityListenerInfo> validityListeners;
  
  private String defaultContext;
  
  private String resourceBundle;

  private WindowLocation defaultLocation;
  private DashboardProperties defaultDashboard;
  
  /**
   * Parsed form of validityExpression. It is built on first request and cleared by
   * setValidityExpression.
   */
  private Expression cachedValidityExpression;
    
  public Widget()
  {
    super(FORMAT);
  }
  
  /**
   * Sets only name and description; every other field keeps its default.
   */
  public Widget(String name, String description)
  {
    this();
    
    this.name = name;
    this.description = description;
  }
  
  public Widget(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public String getDefaultContext()
  {
    return defaultContext;
  }
  
  public void setDefaultContext(String defaultContext)
  {
    this.defaultContext = defaultContext;
  }
  
  public String getTemplate()
  {
    return template;
  }
  
  public void setTemplate(String template)
  {
    this.template = template;
  }

  /**
   * Stores the template as XML text, the same form that getTemplate returns and the string setter
   * accepts.
   */
  public void setTemplate(WidgetTemplate template)
  {
    this.template = WidgetExport.exportToXML(template);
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
  
  public void setValidityExpression(String validityExpression)
  {
    this.validityExpression = validityExpression;
    // Clearing the cache makes the next getCachedValidityExpression call parse the new text.
    this.cachedValidityExpression = null;
  }
  
  /**
   * Returns the same Expression object until the text changes, and builds it from
   * validityExpression as it stands, even when that is null.
   */
  public Expression getCachedValidityExpression()
  {
    if (cachedValidityExpression == null)
      cachedValidityExpression = new Expression(validityExpression);
    
    return cachedValidityExpression;
  }
  
  public List<ValidityListenerInfo> getValidityListeners()
  {
    return validityListeners;
  }
  
  public void setValidityListeners(List<ValidityListenerInfo> validityListeners)
  {
    this.validityListeners = validityListeners;
  }

  public void addValidityListener(ValidityListenerInfo validityListener)
  {
    // Appends to the list object passed to setValidityListeners, so the caller's list changes as
    // well.
    this.validityListeners.add(validityListener);
  }

  public String getResourceBundle()
  {
    return resourceBundle;
  }

  public void setResourceBundle(String resourceBundle)
  {
    this.resourceBundle = resourceBundle;
  }

  public WindowLocation getDefaultLocation()
  {
    return defaultLocation;
  }

  public void setDefaultLocation(WindowLocation defaultLocation)
  {
    this.defaultLocation = defaultLocation;
  }
  
  public DashboardProperties getDefaultDashboard()
  {
    return defaultDashboard;
  }
  
  public void setDefaultDashboard(DashboardProperties defaultDashboard)
  {
    this.defaultDashboard = defaultDashboard;
  }

  /**
   * With a null or empty bundle name, returns the stored XML unchanged. Otherwise it imports the
   * template with the loaded bundle and exports it again. On any exception it logs the bundle and
   * widget names and returns the unchanged XML.
   */
  public String prepareTemplate()
  {
    String template = getTemplate();
    
    if (getResourceBundle() != null && getResourceBundle().length() > 0)
    {
      try
      {
        ResourceBundle bundle = ResourceHelper.loadResourceBundle(getResourceBundle());
        
        template = WidgetExport.exportToXML(WidgetExport.importWidget(getTemplate(), bundle, null));
      }
      catch (Exception ex)
      {
        Log.WIDGETS.error("Error loading resource bundle '" + getResourceBundle() + "' for widget '" + getName() + "': " + ex.getMessage(), ex);
      }
    }
    
    return template;
  }
}
