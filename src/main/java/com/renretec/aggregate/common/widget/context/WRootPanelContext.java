/*
 * Declares the variables and events of a widget's root panel context, on top of what a panel
 * context already has. Static initialisers build the table formats, event definitions and
 * selection lists once per class. The constructor passes the component and widget to the
 * superclass. That superclass then calls setupMyself and createVariableDefinitions, and each
 * override calls super first and then adds this panel's entries. createBindingErrorData builds the
 * data of the binding error event, using the same field constants that EFT_BINDING_ERROR is built
 * from.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.BindingEventsHelper;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WRootPanel;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingConstants;

/**
 * Context of the root panel of a widget. Besides the panel's own variables it has the widget-wide
 * settings (background image, binding processing, on-screen keyboard) and the widget's events:
 * the operations buttons fire (submit, reset, logout, close), binding errors, template load errors
 * and, when logged, binding executions.
 */
public class WRootPanelContext<T extends WRootPanel> extends WPanelContext<WComponentContext, T>
{
  /**
   * Names of the seven events that setupMyself registers, each paired with the ED_ definition of
   * the same name below.
   */
  public static final String E_SUBMIT = "submit";
  public static final String E_RESET = "reset";
  public static final String E_LOGOUT = "logout";
  public static final String E_CLOSE = "close";
  public static final String E_BINDING_ERROR = "bindingError";
  public static final String E_BINDING_EXECUTION = "bindingExecution";
  public static final String E_LOAD_ERROR = "loadError";
  
  /**
   * Field names of the binding error event data, shared by EFT_BINDING_ERROR and
   * createBindingErrorData so the two cannot disagree.
   */
  public static final String EF_BINDING_ERROR_TARGET = "target";
  public static final String EF_BINDING_ERROR_EXPRESSION = "expression";
  public static final String EF_BINDING_ERROR_METHOD = "method";
  public static final String EF_BINDING_ERROR_ACTIVATOR = "activator";
  public static final String EF_BINDING_ERROR_ERROR = "error";
  
  /**
   * Field names of the load error event data, used only to build EFT_LOAD_ERROR in the static
   * block.
   */
  public static final String EF_LOAD_ERROR_CONTEXT = "context";
  public static final String EF_LOAD_ERROR_ENTITY = "entity";
  public static final String EF_LOAD_ERROR_MESSAGE = "message";
  
  /**
   * Both event formats start empty and are given their fields in the static block, before the
   * event definitions that use them are built.
   */
  public static final TableFormat EFT_BINDING_ERROR = new TableFormat(1, 1);
  public static final TableFormat EFT_LOAD_ERROR = new TableFormat(1, 1);
  
  /**
   * Unlike the other variable formats, this one builds its field with FieldFormat.create, so the
   * field can be made nullable and given the image editor.
   */
  public static final TableFormat VFT_BACKGROUND_IMAGE = new TableFormat(1, 1, FieldFormat.create(WRootPanel.V_BACKGROUND_IMAGE, 'A').setNullable(true).setEditor("image"));
  public static final TableFormat VFT_BACKGROUND_IMAGE_ALIGNMENT = new TableFormat(1, 1);
  public static final TableFormat VFT_IGNORE_BINDING_ERRORS = new TableFormat(1, 1, "<ignoreBindingErrors><B><A=1>");
  public static final TableFormat VFT_STARTUP_BINDINGS_CONCURRENCY = new TableFormat(1, 1, "<startupBindingsConcurrency><B><A=1>");
  public static final TableFormat VFT_LOG_BINDINGS_EXECUTION = new TableFormat(1, 1, "<logBindingsExecution><B><A=0>");
  /**
   * The WRootPanel default constants are spliced into the format strings, so the context and the
   * component read the same value.
   */
  public static final TableFormat VFT_NORMAL_CONCURRENT_BINDINGS = new TableFormat(1, 1, "<normalConcurrentBindings><I><A=" + WRootPanel.DEFAULT_NORMAL_CONCURRENT_BINDINGS + "><V=<L=0 1000>>");
  public static final TableFormat VFT_MAXIMUM_CONCURRENT_BINDINGS = new TableFormat(1, 1, "<maximumConcurrentBindings><I><A=" + WRootPanel.DEFAULT_MAXIMUM_CONCURRENT_BINDINGS + "><V=<L=0 1000>>");
  public static final TableFormat VFT_KEYBOARD_FONT_SIZE = new TableFormat(1, 1, "<embeddedOnscreenKeyboardFontSize><I><A=" + WRootPanel.DEFAULT_ONSCREEN_KEYBOARD_FONT_SIZE + "><V=<L=4 200>>");
  public static final TableFormat VFT_KEYBOARD_COMMAND = new TableFormat(1, 1, "<nativeOnscreenKeyboardCommand><S><F=N>");
  
  /**
   * The four button operations carry no data, so they all use TableFormat.EMPTY_FORMAT.
   */
  public static final EventDefinition ED_SUBMIT = new EventDefinition(E_SUBMIT, TableFormat.EMPTY_FORMAT, Cres.get().getString("wSubmit"), "default");
  public static final EventDefinition ED_RESET = new EventDefinition(E_RESET, TableFormat.EMPTY_FORMAT, Res.get().getString("wReset"), "default");
  public static final EventDefinition ED_LOGOUT = new EventDefinition(E_LOGOUT, TableFormat.EMPTY_FORMAT, Cres.get().getString("wLogout"), "default");
  public static final EventDefinition ED_CLOSE = new EventDefinition(E_CLOSE, TableFormat.EMPTY_FORMAT, Cres.get().getString("close"), "default");
  /**
   * Blank final, assigned in the static block only after EFT_BINDING_ERROR has all five fields;
   * ED_LOAD_ERROR is handled the same way.
   */
  public static final EventDefinition ED_BINDING_ERROR;
  /**
   * The execution data format comes from BindingEventsHelper, not from this class.
   */
  public static final EventDefinition ED_BINDING_EXECUTION = new EventDefinition(E_BINDING_EXECUTION, BindingEventsHelper.EFT_BINDING_EXECUTION, Res.get().getString("wBindingExecution"), "default");
  public static final EventDefinition ED_LOAD_ERROR;
  
  /**
   * Runs after the field initialisers above, because it appears after them in the source, so the
   * empty formats already exist here.
   */
  static
  {
    EFT_BINDING_ERROR.addField(FieldFormat.create(EF_BINDING_ERROR_TARGET, 'S', Cres.get().getString("target")).setNullable(true));
    EFT_BINDING_ERROR.addField(FieldFormat.create(EF_BINDING_ERROR_EXPRESSION, 'S', Cres.get().getString("expression")).setNullable(true));
    // Method is the only field left non-nullable, and createBindingErrorData always sets it from
    // its int argument.
    EFT_BINDING_ERROR.addField(FieldFormat.create(EF_BINDING_ERROR_METHOD, 'I', Res.get().getString("wMethod")));
    EFT_BINDING_ERROR.addField(FieldFormat.create(EF_BINDING_ERROR_ACTIVATOR, 'S', Res.get().getString("wActivator")).setNullable(true));
    EFT_BINDING_ERROR.addField(FieldFormat.create(EF_BINDING_ERROR_ERROR, 'S', Cres.get().getString("error")).setNullable(true));
    
    // Built only once the format is complete; moving this line above the addField calls would give
    // the event a format with fewer fields.
    ED_BINDING_ERROR = new EventDefinition(E_BINDING_ERROR, EFT_BINDING_ERROR, Res.get().getString("wBindingError"), "default");
    
    // What the GUI builder could not read of a template: the component, its property (none for the whole component) and why
    EFT_LOAD_ERROR.addField(FieldFormat.create(EF_LOAD_ERROR_CONTEXT, 'S', Cres.get().getString("context")).setNullable(true));
    EFT_LOAD_ERROR.addField(FieldFormat.create(EF_LOAD_ERROR_ENTITY, 'S', Cres.get().getString("entity")).setNullable(true));
    EFT_LOAD_ERROR.addField(FieldFormat.create(EF_LOAD_ERROR_MESSAGE, 'S', Cres.get().getString("message")).setNullable(true));
    
    ED_LOAD_ERROR = new EventDefinition(E_LOAD_ERROR, EFT_LOAD_ERROR, Res.get().getString("wLoadError"), "default");
    
    // The alignment field is built here rather than in a format string, because it needs a map of
    // selection values.
    FieldFormat<Integer> alignment = FieldFormat.create("<" + WRootPanel.V_BACKGROUND_IMAGE_ALIGNMENT + "><I><A=0>");
    Map<Integer, String> alignments = new LinkedHashMap<Integer, String>();
    // SwingConstants.CENTER is 0 and NORTH_WEST is 8; the LinkedHashMap keeps the four choices in
    // the order they are put in.
    alignments.put(SwingConstants.CENTER, Cres.get().getString("wCenter"));
    alignments.put(SwingConstants.NORTH_WEST, Res.get().getString("wNorthWest"));
    // -1 and -2 are outside the SwingConstants values used above, so they can never collide with
    // the CENTER or NORTH_WEST keys.
    alignments.put(-1, Res.get().getString("wStretch"));
    alignments.put(-2, Res.get().getString("wTile"));
    alignment.setSelectionValues(alignments);
    // The field goes into the format last, once its selection values are set.
    VFT_BACKGROUND_IMAGE_ALIGNMENT.addField(alignment);
  }
  
  public WRootPanelContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  /**
   * The data of the binding error event.
   */
  public static DataTable createBindingErrorData(Binding binding, int method, String activator, Exception error)
  {
    // Starts a record of EFT_BINDING_ERROR, so only its five fields can be set; fields left unset
    // keep the record's initial values.
    DataRecord rec = new DataRecord(EFT_BINDING_ERROR);
    // With a null binding, target and expression are never set, which their nullable fields allow.
    if (binding != null)
    {
      // Each part of the binding is checked for null on its own, so a binding with a reference but
      // no expression still records its target.
      rec.setValue(EF_BINDING_ERROR_TARGET, binding.getReference() != null ? binding.getReference().getImage() : null);
      rec.setValue(EF_BINDING_ERROR_EXPRESSION, binding.getExpression() != null ? binding.getExpression().getText() : null);
    }
    rec.setValue(EF_BINDING_ERROR_METHOD, method);
    rec.setValue(EF_BINDING_ERROR_ACTIVATOR, activator);
    // Prefers the exception message and falls back to toString when the message is null; for
    // example, new NullPointerException() yields "java.lang.NullPointerException", and a null
    // error leaves the field null.
    rec.setValue(EF_BINDING_ERROR_ERROR, error != null ? (error.getMessage() != null ? error.getMessage() : error.toString()) : null);
    // Returns the single record as a DataTable, the type the event data takes.
    return rec.wrap();
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    // Super first, so the panel's own setup is done before the widget-wide events are added.
    super.setupMyself();
    addEventDefinition(ED_SUBMIT);
    addEventDefinition(ED_RESET);
    addEventDefinition(ED_LOGOUT);
    addEventDefinition(ED_CLOSE);
    addEventDefinition(ED_BINDING_ERROR);
    addEventDefinition(ED_BINDING_EXECUTION);
    addEventDefinition(ED_LOAD_ERROR);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Super first, so the inherited panel variables are defined before the widget-wide settings
    // are added.
    super.createVariableDefinitions();
    addComponentPropertyDefinition(WRootPanel.V_BACKGROUND_IMAGE, Res.get().getString("wBackgroundImage"), VFT_BACKGROUND_IMAGE);
    addComponentPropertyDefinition(WRootPanel.V_BACKGROUND_IMAGE_ALIGNMENT, Res.get().getString("wBackgroundImageAlignment"), VFT_BACKGROUND_IMAGE_ALIGNMENT);
    // These property names are plain literals that must match the field names inside the
    // corresponding format strings above.
    addComponentPropertyDefinition("ignoreBindingErrors", Res.get().getString("wIgnoreBindingErrors"), VFT_IGNORE_BINDING_ERRORS);
    addComponentPropertyDefinition("startupBindingsConcurrency", Res.get().getString("wStartupBindingsConcurrency"), VFT_STARTUP_BINDINGS_CONCURRENCY);
    addComponentPropertyDefinition("logBindingsExecution", Res.get().getString("wLogBindingsExecution"), VFT_LOG_BINDINGS_EXECUTION);
    addComponentPropertyDefinition("normalConcurrentBindings", Res.get().getString("wNormalConcurrentBindings"), VFT_NORMAL_CONCURRENT_BINDINGS);
    addComponentPropertyDefinition("maximumConcurrentBindings", Res.get().getString("wMaximumConcurrentBindings"), VFT_MAXIMUM_CONCURRENT_BINDINGS);
    addComponentPropertyDefinition("embeddedOnscreenKeyboardFontSize", Res.get().getString("wOnscreenKeyboardFontSize"), VFT_KEYBOARD_FONT_SIZE);
    addComponentPropertyDefinition("nativeOnscreenKeyboardCommand", Res.get().getString("wOnscreenKeyboardCommand"), VFT_KEYBOARD_COMMAND);
  }
}
