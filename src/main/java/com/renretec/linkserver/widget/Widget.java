/*
 * Holds the settings of a configured widget as a bean described by FORMAT: name, description,
 * template as XML text, relative or absolute type, validity settings, default context and
 * location, and an optional resource bundle name. The static block defines that format with its
 * validators, defaults and bindings that hide the context-related fields for absolute widgets.
 * prepareTemplate returns the stored template, re-imported with the resource bundle when one is
 * named.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ResourceHelper;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Configured widget.
 */
public class Widget extends AggreGateBean
{
  /**
   * Values of the type field; TYPE_ABSOLUTE hides the validity and default-context fields through
   * the bindings in the static block.
   */
  public static final int TYPE_RELATIVE = 0;
  public static final int TYPE_ABSOLUTE = 1;
  /**
   * Shared table format handed to the bean superclass by the no-argument constructor.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    // Name and description each carry a length and a syntax validator.
    FieldFormat ff = FieldFormat.create("<name><S><F=C><D=" + Lsres.get().getString("widWidgetName") + ">");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);

    FORMAT.addField(ff);
    ff = FieldFormat.create("<description><S><F=C><D=" + Lsres.get().getString("widWidgetDescription") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);

    FieldFormat template = FieldFormat.create("<template><S><D=" + Lsres.get().getString("widWidgetTemplate") + "><E=" + "text" +
        "><O=" + "xml" + ">");
    try
    {
      // The default template is the XML of an empty WidgetTemplate; if exporting fails, the error
      // is logged and the field is added without that default.
      template.setDefault(WidgetExport.exportToXML(new WidgetTemplate()));
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.widgets").error("Error constructing empty widget", ex);
    }
    FORMAT.addField(template);

    ff = FieldFormat.create("<type><I><A=" + Widget.TYPE_RELATIVE + "><D=" + Cres.get().getString("type") + ">");
    ff.addSelectionValue(Widget.TYPE_RELATIVE, Cres.get().getString("relative"));
    ff.addSelectionValue(Widget.TYPE_ABSOLUTE, Cres.get().getString("absolute"));
    FORMAT.addField(ff);

    ff = FieldFormat.create("<validityExpression><S><D=" + Lsres.get().getString("conValidityExpression") + "><E=" + "expression" + ">");
    // The validity expression editor is given the extra references that installable contexts
    // define for validity expressions.
    ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
    FORMAT.addField(ff);

    ff = FieldFormat.create("<validityListeners><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
    ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<defaultContext><S><F=N><D=" + Cres.get().getString("conDefaultContext") + "><E=" + "context" + ">"));
    
    ff = FieldFormat.create("<defaultLocation><T><D=" + Lsres.get().getString("widDefaultLocation") + ">");
    ff.setDefault(new WindowLocation(1, 3, 0).toDataTable());
    FORMAT.addField(ff);
    
    // The resource bundle name stored here is what prepareTemplate loads.
    ff = FieldFormat.create("<resourceBundle><S><F=NRH>");
    FORMAT.addField(ff);

    // For an absolute widget each of these bindings evaluates {type} == 1 to true and hides its
    // field.
    FORMAT.addBinding("validityExpression#hidden", "{type} == " + TYPE_ABSOLUTE);
    FORMAT.addBinding("validityListeners#hidden", "{type} == " + TYPE_ABSOLUTE);
    FORMAT.addBinding("defaultContext#hidden", "{type} == " + TYPE_ABSOLUTE);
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

  public Widget()
  {
    super(FORMAT);
  }

  /**
   * Calls this() first so the bean is built on FORMAT before name and description are set.
   */
  public Widget(String name, String description)
  {
    this();
    this.name = name;
    this.description = description;
  }

  public Widget(DataRecord data)
  {
    super(data);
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
   * The String overload stores XML as given; this one exports the template object to XML first.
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
  }

  public List<ValidityListenerInfo> getValidityListeners()
  {
    return validityListeners;
  }

  public void setValidityListeners(List<ValidityListenerInfo> validityListeners)
  {
    this.validityListeners = validityListeners;
  }

  /**
   * Appends to the current list, which may be one passed to setValidityListeners.
   */
  public void addValidityListener(ValidityListenerInfo validityListener)
  {
    // Creates the list if none was set (the constructors set it from the format's default).
    if (validityListeners == null)
    {
      validityListeners = new ArrayList<ValidityListenerInfo>();
    }
    validityListeners.add(validityListener);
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

  /**
   * With no bundle name (null or empty), the stored XML is returned unchanged. Otherwise the
   * template is imported with the loaded bundle and exported again, so the result reflects that
   * bundle.
   */
  public String prepareTemplate()
  {
    String template = getTemplate();
    if (getResourceBundle() != null && getResourceBundle().length() > 0)
    {
      ResourceBundle bundle = ResourceHelper.loadResourceBundle(getResourceBundle());
      try
      {
        template = WidgetExport.exportToXML(WidgetExport.importWidget(getTemplate(), bundle, null));
      }
      catch (Exception ex)
      {
        // Import or export failures are rethrown unchecked as IllegalStateException, keeping the
        // cause.
        throw new IllegalStateException(ex.getMessage(), ex);
      }
    }
    return template;
  }
}
