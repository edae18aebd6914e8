/*
 * Builds the variable list of a radial gauge context. It starts from the generic component
 * variables and removes four generic ones. It then adds one variable per gauge property, each with
 * a field format, a group and, where the property is an enum, font or list, a value class.
 * Snapshots taken before and after the additions let setupVariableString() mark exactly the added
 * names as gauge variables. Choice converters for three library enums are built and registered
 * when the class loads, and GaugeHelper and FCSection are initialized at the same time.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCFont;

import eu.hansolo.steelseries.tools.ColorDef;
import eu.hansolo.steelseries.tools.Direction;
import eu.hansolo.steelseries.tools.ForegroundType;
import eu.hansolo.steelseries.tools.FrameType;
import eu.hansolo.steelseries.tools.GaugeType;
import eu.hansolo.steelseries.tools.KnobStyle;
import eu.hansolo.steelseries.tools.KnobType;
import eu.hansolo.steelseries.tools.LcdColor;
import eu.hansolo.steelseries.tools.NumberSystem;
import eu.hansolo.steelseries.tools.PointerType;
import eu.hansolo.steelseries.tools.Section;
import eu.hansolo.steelseries.tools.TicklabelOrientation;

import java.awt.Font;
import java.util.List;

/**
 * Context of the radial gauge: one variable for each property of the gauge, "value" being the
 * default one. The contexts of the other steel gauges drop the variables their gauge lacks.
 */
public class WRadialGaugeContext extends WAbstractGaugeContext
{
  // Gauge shapes and pointer kinds are named as the gauge library names them
  public static final ChoicesConverter FC_GAUGE_TYPE = enumChoices(GaugeType.class);
  /**
   * Built at class load before the static block runs, in textual order; enumChoices registers each
   * one with DataTableConversion.
   */
  public static final ChoicesConverter FC_FOREGROUND_TYPE = enumChoices(ForegroundType.class);
  public static final ChoicesConverter FC_POINTER_TYPE = enumChoices(PointerType.class);
  
  static
  {
    // Creating throwaway instances forces GaugeHelper and FCSection to be loaded and initialized
    // before any context of this class builds its variables from their static formats.
    new GaugeHelper();
    new FCSection();
  }
  
  public WRadialGaugeContext(WRadialGauge component, WidgetTemplate widget)
  {
    // The base constructor calls createVariableDefinitions(), so by the time this returns, the
    // variables and the gauge variable set already exist.
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Runs first so that the generic component variables exist before four of them are removed and
    // before the first snapshot is taken.
    super.createVariableDefinitions();
    
    // Generic properties that the gauge does not show
    removeVariableDefinition("foreground");
    removeVariableDefinition("background");
    removeVariableDefinition("opaque");
    removeVariableDefinition("font");
    
    // Taken after the removals, so the removed names appear in neither snapshot and never enter or
    // leave the gauge variable set.
    List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);
    
    // Value alone uses the inherited overload directly, with true as its flag and no group; every
    // other property goes through the group-taking overloads.
    addComponentPropertyDefinition(WRadialGauge.V_VALUE, Res.get().getString("chValue"), FieldFormat.create(WRadialGauge.V_VALUE, 'E').wrapSimple(), null, true);
    addComponentPropertyDefinition(Res.get().getString("gaMinValue"), FieldFormat.create(WRadialGauge.V_MIN_VALUE, 'E'), "default");
    addComponentPropertyDefinition(Res.get().getString("gaMaxValue"), FieldFormat.create(WRadialGauge.V_MAX_VALUE, 'E'), "default");
    addComponentPropertyDefinition(Res.get().getString("chTitle"), FieldFormat.create(WRadialGauge.V_TITLE, 'S'), "default");
    addComponentPropertyDefinition(Res.get().getString("gaUnitString"), FieldFormat.create(WRadialGauge.V_UNIT_STRING, 'S'), "default");
    addComponentPropertyDefinition(Res.get().getString("gaThreshold"), FieldFormat.create(WRadialGauge.V_THRESHOLD, 'E'), "default");
    addComponentPropertyDefinition(Res.get().getString("gaThresholdVisible"), FieldFormat.create(WRadialGauge.V_THRESHOLD_VISIBLE, 'B'), "default");
    addComponentPropertyDefinition(Res.get().getString("gaLedVisible"), FieldFormat.create(WRadialGauge.V_LED_VISIBLE, 'B'), "default");
    addComponentPropertyDefinition(Res.get().getString("gaLedBlinking"), FieldFormat.create(WRadialGauge.V_LED_BLINKING, 'B'), "default");
    addComponentPropertyDefinition(Res.get().getString("gaMinMeasuredValueVisible"), FieldFormat.create(WRadialGauge.V_MIN_MEASURED_VALUE_VISIBLE, 'B'), "default");
    addComponentPropertyDefinition(Res.get().getString("gaMaxMeasuredValueVisible"), FieldFormat.create(WRadialGauge.V_MAX_MEASURED_VALUE_VISIBLE, 'B'), "default");
    addComponentPropertyDefinition(Res.get().getString("gaRangeOfMeasuredValuesVisible"), FieldFormat.create(WRadialGauge.V_RANGE_OF_MEASURED_VALUES_VISIBLE, 'B'), "default");
    // Enum properties use the long form. The field comes from a choices converter and is wrapped
    // as a one-field table, the name is passed separately, and the enum class is given as the
    // value class.
    addComponentPropertyDefinition(WRadialGauge.V_GAUGE_TYPE, Res.get().getString("gaGaugeType"), FC_GAUGE_TYPE.createFieldFormat(WRadialGauge.V_GAUGE_TYPE).wrapSimple(), GaugeType.class, GROUP_APPEARANCE);
    addComponentPropertyDefinition(WRadialGauge.V_FRAME_TYPE, Res.get().getString("gaFrameType"), GaugeHelper.FC_FRAME_TYPE.createFieldFormat(WRadialGauge.V_FRAME_TYPE).wrapSimple(), FrameType.class, GROUP_APPEARANCE);
    addComponentPropertyDefinition(WRadialGauge.V_FOREGROUND_TYPE, Res.get().getString("gaForegroundType"), FC_FOREGROUND_TYPE.createFieldFormat(WRadialGauge.V_FOREGROUND_TYPE).wrapSimple(), ForegroundType.class, GROUP_APPEARANCE);
    addComponentPropertyDefinition(WRadialGauge.V_POINTER_TYPE, Res.get().getString("gaPointerType"), FC_POINTER_TYPE.createFieldFormat(WRadialGauge.V_POINTER_TYPE).wrapSimple(), PointerType.class, GROUP_APPEARANCE);
    addComponentPropertyDefinition(WRadialGauge.V_POINTER_COLOR, Res.get().getString("gaPointerColor"), GaugeHelper.FC_COLOR.createFieldFormat(WRadialGauge.V_POINTER_COLOR).wrapSimple(), ColorDef.class, GROUP_APPEARANCE);
    addComponentPropertyDefinition(Res.get().getString("gaCustomPointerColor"), FieldFormat.create(WRadialGauge.V_CUSTOM_POINTER_COLOR, 'C'), GROUP_APPEARANCE);
    addComponentPropertyDefinition(Res.get().getString("gaPointerShadowVisible"), FieldFormat.create(WRadialGauge.V_POINTER_SHADOW_VISIBLE, 'B'), GROUP_APPEARANCE);
    addComponentPropertyDefinition(WRadialGauge.V_KNOB_TYPE, Res.get().getString("gaKnobType"), GaugeHelper.FC_KNOB_TYPE.createFieldFormat(WRadialGauge.V_KNOB_TYPE).wrapSimple(), KnobType.class, GROUP_APPEARANCE);
    addComponentPropertyDefinition(WRadialGauge.V_KNOB_STYLE, Res.get().getString("gaKnobStyle"), GaugeHelper.FC_KNOB_STYLE.createFieldFormat(WRadialGauge.V_KNOB_STYLE).wrapSimple(), KnobStyle.class, GROUP_APPEARANCE);
    // The tickmark direction takes its choices from GaugeHelper.FC_TICKLABEL_DIRECTION and sits in
    // the scale group with the tick label orientation.
    addComponentPropertyDefinition(WRadialGauge.V_TICKMARK_DIRECTION, Res.get().getString("gaTickmarkDirection"), GaugeHelper.FC_TICKLABEL_DIRECTION.createFieldFormat(WRadialGauge.V_TICKMARK_DIRECTION).wrapSimple(), Direction.class, GROUP_SCALE);
    addComponentPropertyDefinition(WRadialGauge.V_TICKLABEL_ORIENTATION, Res.get().getString("gaTicklabelOrientation"), GaugeHelper.FC_TICKLABEL_ORIENTATION.createFieldFormat(WRadialGauge.V_TICKLABEL_ORIENTATION).wrapSimple(), TicklabelOrientation.class, GROUP_SCALE);
    // Sections and areas share FCSection.FORMAT wrapped by createListFormat, with Section as the
    // value class, matching the List<Section> properties.
    addComponentPropertyDefinition(WRadialGauge.V_SECTIONS, Res.get().getString("gaSections"), createListFormat(FCSection.FORMAT), Section.class, GROUP_SCALE);
    addComponentPropertyDefinition(Res.get().getString("gaSectionsVisible"), FieldFormat.create(WRadialGauge.V_SECTIONS_VISIBLE, 'B'), GROUP_SCALE);
    addComponentPropertyDefinition(Res.get().getString("gaSection3DEffectVisible"), FieldFormat.create(WRadialGauge.V_SECTION3_DEFFECT_VISIBLE, 'B'), GROUP_SCALE);
    addComponentPropertyDefinition(Res.get().getString("gaExpandedSectionsEnabled"), FieldFormat.create(WRadialGauge.V_EXPANDED_SECTIONS_ENABLED, 'B'), GROUP_SCALE);
    addComponentPropertyDefinition(WRadialGauge.V_AREAS, Res.get().getString("gaAreas"), createListFormat(FCSection.FORMAT), Section.class, GROUP_SCALE);
    addComponentPropertyDefinition(Res.get().getString("gaAreasVisible"), FieldFormat.create(WRadialGauge.V_AREAS_VISIBLE, 'B'), GROUP_SCALE);
    addComponentPropertyDefinition(Res.get().getString("gaHighlightArea"), FieldFormat.create(WRadialGauge.V_HIGHLIGHT_AREA, 'B'), GROUP_SCALE);
    addComponentPropertyDefinition(Res.get().getString("gaArea3DEffectVisible"), FieldFormat.create(WRadialGauge.V_AREA3_DEFFECT_VISIBLE, 'B'), GROUP_SCALE);
    addComponentPropertyDefinition(Res.get().getString("gaTransparentAreasEnabled"), FieldFormat.create(WRadialGauge.V_TRANSPARENT_AREAS_ENABLED, 'B'), GROUP_SCALE);
    // From here on, every variable goes into GROUP_LCD.
    addComponentPropertyDefinition(Res.get().getString("gaLcdVisible"), FieldFormat.create(WRadialGauge.V_LCD_VISIBLE, 'B'), GROUP_LCD);
    addComponentPropertyDefinition(Res.get().getString("gaLcdValue"), FieldFormat.create(WRadialGauge.V_LCD_VALUE, 'E'), GROUP_LCD);
    addComponentPropertyDefinition(WRadialGauge.V_LCD_COLOR, Res.get().getString("gaLcdColor"), GaugeHelper.FC_LCD_COLOR.createFieldFormat(WRadialGauge.V_LCD_COLOR).wrapSimple(), LcdColor.class, GROUP_LCD);
    addComponentPropertyDefinition(Res.get().getString("gaLcdDecimals"), FieldFormat.create(WRadialGauge.V_LCD_DECIMALS, 'I'), GROUP_LCD);
    addComponentPropertyDefinition(Res.get().getString("gaLcdInfoString"), FieldFormat.create(WRadialGauge.V_LCD_INFO_STRING, 'S'), GROUP_LCD);
    // The three LCD fonts share FCFont.FORMAT_NULLABLE, in line with their null defaults on the
    // component.
    addComponentPropertyDefinition(WRadialGauge.V_LCD_INFO_FONT, Res.get().getString("gaLcdInfoFont"), FCFont.FORMAT_NULLABLE, Font.class, GROUP_LCD);
    addComponentPropertyDefinition(WRadialGauge.V_LCD_NUMBER_SYSTEM, Res.get().getString("gaLcdNumberSystem"), GaugeHelper.FC_LCD_NUMBER_SYSTEM.createFieldFormat(WRadialGauge.V_LCD_NUMBER_SYSTEM).wrapSimple(), NumberSystem.class, GROUP_LCD);
    addComponentPropertyDefinition(Res.get().getString("gaLcdScientificFormat"), FieldFormat.create(WRadialGauge.V_LCD_SCIENTIFIC_FORMAT, 'B'), GROUP_LCD);
    addComponentPropertyDefinition(Res.get().getString("gaLcdThresholdVisible"), FieldFormat.create(WRadialGauge.V_LCD_THRESHOLD_VISIBLE, 'B'), GROUP_LCD);
    addComponentPropertyDefinition(Res.get().getString("gaLcdThreshold"), FieldFormat.create(WRadialGauge.V_LCD_THRESHOLD, 'E'), GROUP_LCD);
    addComponentPropertyDefinition(Res.get().getString("gaLcdThresholdBehaviourInverted"), FieldFormat.create(WRadialGauge.V_LCD_THRESHOLD_BEHAVIOUR_INVERTED, 'B'), GROUP_LCD);
    addComponentPropertyDefinition(Res.get().getString("gaLcdUnitStringVisible"), FieldFormat.create(WRadialGauge.V_LCD_UNIT_STRING_VISIBLE, 'B'), GROUP_LCD);
    addComponentPropertyDefinition(WRadialGauge.V_LCD_VALUE_FONT, Res.get().getString("gaLcdValueFont"), FCFont.FORMAT_NULLABLE, Font.class, GROUP_LCD);
    addComponentPropertyDefinition(Res.get().getString("gaLcdUnitString"), FieldFormat.create(WRadialGauge.V_LCD_UNIT_STRING, 'S'), GROUP_LCD);
    addComponentPropertyDefinition(WRadialGauge.V_LCD_UNIT_FONT, Res.get().getString("gaLcdUnitFont"), FCFont.FORMAT_NULLABLE, Font.class, GROUP_LCD);
    addComponentPropertyDefinition(Res.get().getString("gaDigitalFont"), FieldFormat.create(WRadialGauge.V_DIGITAL_FONT, 'B'), GROUP_LCD);
    
    // Everything added since the first snapshot appears only in this list, so it is what
    // setupVariableString() marks as gauge variables; value is included, since it is added after
    // that snapshot.
    List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);
    
    // Subclasses that drop variables after calling this method need another pair of snapshots
    // around their removals, or the dropped names stay in the gauge set.
    setupVariableString(beforeVDs, afterVDs);
  }
  
  /**
   * Builds a converter for one enum, adding each constant with name() as its key, toString() as
   * its label and the constant as its value. For GaugeType.TYPE4 the key is TYPE4, and the label
   * is the same unless the enum overrides toString().
   */
  private static ChoicesConverter enumChoices(Class<? extends Enum> enumClass)
  {
    ChoicesConverter fc = new ChoicesConverter(enumClass);
    for (Enum constant : enumClass.getEnumConstants())
    {
      fc.add(constant.name(), constant.toString(), constant);
    }
    // Registered with DataTableConversion before being returned, once per enum, since the three
    // calls run from static field initializers at class load.
    DataTableConversion.registerFormatConverter(fc);
    return fc;
  }
}
