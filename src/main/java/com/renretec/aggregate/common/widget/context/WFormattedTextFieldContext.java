/*
 * Declares the editable properties of a formatted text field as table formats with bounds 1 and 1,
 * most of them built inline from format strings that use the component's own variable names. The
 * validation-mode and focus-lost formats start without fields and are filled in the static block.
 * That block runs once at class load, after the field initializers and before any constructor, so
 * createVariableDefinitions always sees these formats complete. That method chains to the text
 * field definitions first, then registers each format under its WFormattedTextField name. The
 * formats are static and shared by every instance, so changing one changes it for all contexts.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WFormattedTextField;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JFormattedTextField;

/**
 * Context of a formatted text field: how input is validated (by a mask or a regular expression)
 * and what happens to invalid input when the field loses focus.
 */
public class WFormattedTextFieldContext extends WTextFieldContext<WComponentContext, WFormattedTextField>
{
  /**
   * Created without fields; the static block adds the selectable mode field and the two bindings
   * that depend on it.
   */
  public static final TableFormat VFT_VALIDATION_MODE = new TableFormat(1, 1);
  public static final TableFormat VFT_FOCUS_LOST_BEHAVIOR = new TableFormat(1, 1);
  /**
   * Each format string takes its field name from the WFormattedTextField constant, so the field
   * name always equals the property name it is registered under below.
   */
  public static final TableFormat VFT_MASK = new TableFormat(1, 1, "<" + WFormattedTextField.V_MASK + "><S><F=N>");
  public static final TableFormat VFT_REG_EX = new TableFormat(1, 1, "<" + WFormattedTextField.V_REG_EX + "><S><F=N>");
  public static final TableFormat VFT_OVERWRITES_TEXT = new TableFormat(1, 1, "<" + WFormattedTextField.V_OVERWRITES_TEXT + "><B><A=1>");
  public static final TableFormat VFT_VALID_CHARACTERS = new TableFormat(1, 1, "<" + WFormattedTextField.V_VALID_CHARACTERS + "><S><F=N>");
  public static final TableFormat VFT_INVALID_CHARACTERS = new TableFormat(1, 1, "<" + WFormattedTextField.V_INVALID_CHARACTERS + "><S><F=N>");
  public static final TableFormat VFT_PLACEHOLDER = new TableFormat(1, 1, "<" + WFormattedTextField.V_PLACEHOLDER + "><S><F=N>");
  public static final TableFormat VFT_PLACEHOLDER_CHARACTER = new TableFormat(1, 1, "<" + WFormattedTextField.V_PLACEHOLDER_CHARACTER + "><S><F=N>");
  
  static
  {
    // The A= entry is MODE_MASK, which is also the first key offered in the map below.
    FieldFormat<Integer> mode = FieldFormat.create("<" + WFormattedTextField.V_VALIDATION_MODE + "><I><A=" + WFormattedTextField.MODE_MASK + ">");
    // A LinkedHashMap keeps insertion order, so the choices are listed mask first, then regular
    // expression.
    Map<Integer, String> modes = new LinkedHashMap<Integer, String>();
    modes.put(WFormattedTextField.MODE_MASK, Res.get().getString("wMask"));
    modes.put(WFormattedTextField.MODE_REGEX, Res.get().getString("wRegEx"));
    mode.setSelectionValues(modes);
    VFT_VALIDATION_MODE.addField(mode);
    // The two bindings compare the mode to opposite constants, so at most one expression holds at
    // a time; with the mode at MODE_REGEX, only the regex binding's expression is true.
    VFT_VALIDATION_MODE.addBinding(WFormattedTextField.V_MASK + "$#enabled", "{" + WFormattedTextField.V_VALIDATION_MODE + "} == " + WFormattedTextField.MODE_MASK);
    VFT_VALIDATION_MODE.addBinding(WFormattedTextField.V_REG_EX + "$#enabled", "{" + WFormattedTextField.V_VALIDATION_MODE + "} == " + WFormattedTextField.MODE_REGEX);
    
    // The A= entry is COMMIT_OR_REVERT, the same value a Swing JFormattedTextField uses for focus
    // loss by default.
    FieldFormat<Integer> behavior = FieldFormat.create("<" + WFormattedTextField.V_FOCUS_LOST_BEHAVIOR + "><I><A=" + JFormattedTextField.COMMIT_OR_REVERT + ">");
    Map<Integer, String> behaviors = new LinkedHashMap<Integer, String>();
    // Keys are the four JFormattedTextField focus-lost constants, listed in insertion order with a
    // localized label for each.
    behaviors.put(JFormattedTextField.COMMIT, Res.get().getString("wCommit"));
    behaviors.put(JFormattedTextField.COMMIT_OR_REVERT, Res.get().getString("wCommitOrRevert"));
    behaviors.put(JFormattedTextField.REVERT, Res.get().getString("wRevert"));
    behaviors.put(JFormattedTextField.PERSIST, Res.get().getString("wPersist"));
    behavior.setSelectionValues(behaviors);
    VFT_FOCUS_LOST_BEHAVIOR.addField(behavior);
  }
  
  public WFormattedTextFieldContext(WFormattedTextField component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Runs first so the inherited text field definitions exist before the formatted-field
    // properties are added after them.
    super.createVariableDefinitions();
    addComponentPropertyDefinition(WFormattedTextField.V_VALIDATION_MODE, Res.get().getString("wValidationMode"), VFT_VALIDATION_MODE);
    addComponentPropertyDefinition(WFormattedTextField.V_MASK, Res.get().getString("wMask"), VFT_MASK);
    addComponentPropertyDefinition(WFormattedTextField.V_REG_EX, Res.get().getString("wRegEx"), VFT_REG_EX);
    addComponentPropertyDefinition(WFormattedTextField.V_FOCUS_LOST_BEHAVIOR, Res.get().getString("wFocusLostBehavior"), VFT_FOCUS_LOST_BEHAVIOR);
    addComponentPropertyDefinition(WFormattedTextField.V_OVERWRITES_TEXT, Res.get().getString("wOverwritesText"), VFT_OVERWRITES_TEXT);
    addComponentPropertyDefinition(WFormattedTextField.V_VALID_CHARACTERS, Res.get().getString("wValidCharacters"), VFT_VALID_CHARACTERS);
    addComponentPropertyDefinition(WFormattedTextField.V_INVALID_CHARACTERS, Res.get().getString("wInvalidCharacters"), VFT_INVALID_CHARACTERS);
    addComponentPropertyDefinition(WFormattedTextField.V_PLACEHOLDER, Res.get().getString("wPlaceholder"), VFT_PLACEHOLDER);
    addComponentPropertyDefinition(WFormattedTextField.V_PLACEHOLDER_CHARACTER, Res.get().getString("wPlaceholderCharacter"), VFT_PLACEHOLDER_CHARACTER);
  }
}
