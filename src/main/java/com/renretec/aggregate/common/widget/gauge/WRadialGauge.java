/*
 * Holds the settings of a radial steel gauge as bean properties, each with a getter, a setter and
 * a V_ name constant. Every setter stores the new value and then fires a property change named by
 * its constant, which is how listeners and the context's variables learn of edits. Fields start at
 * fixed defaults, and the list properties are copied on clone. Subclasses reuse all properties
 * through the six-argument constructor, passing their own key, context class and texts.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;

import eu.hansolo.steelseries.tools.ColorDef;
import eu.hansolo.steelseries.tools.Direction;
import eu.hansolo.steelseries.tools.ForegroundType;
import eu.hansolo.steelseries.tools.FrameType;
import eu.hansolo.steelseries.tools.GaugeType;
import eu.hansolo.steelseries.tools.KnobStyle;
import eu.hansolo.steelseries.tools.KnobType;
import eu.hansolo.steelseries.tools.LcdColor;
import eu.hansolo.steelseries.tools.NumberSystem;
import eu.hansolo.steelseries.tools.Orientation;
import eu.hansolo.steelseries.tools.PointerType;
import eu.hansolo.steelseries.tools.Section;
import eu.hansolo.steelseries.tools.TicklabelOrientation;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

/**
 * Radial gauge, the base of the other steel gauges. Its properties have the names of the
 * properties of the gauge that renders it, so the renderer copies them over by name; the defaults
 * are the ones of that gauge.
 */
public class WRadialGauge extends WAbstractComponent
{
  /**
   * Each string equals the bean property name of its getter and setter, and the context uses the
   * same constants as variable names. Changing a string here without renaming the accessors
   * separates the variable from its property.
   */
  public static final String V_ORIENTATION = "orientation";
  public static final String V_VALUE = "value";
  public static final String V_MIN_VALUE = "minValue";
  public static final String V_MAX_VALUE = "maxValue";
  public static final String V_TITLE = "title";
  public static final String V_UNIT_STRING = "unitString";
  public static final String V_THRESHOLD = "threshold";
  public static final String V_THRESHOLD_VISIBLE = "thresholdVisible";
  public static final String V_LED_VISIBLE = "ledVisible";
  public static final String V_LED_BLINKING = "ledBlinking";
  public static final String V_MIN_MEASURED_VALUE_VISIBLE = "minMeasuredValueVisible";
  public static final String V_MAX_MEASURED_VALUE_VISIBLE = "maxMeasuredValueVisible";
  public static final String V_RANGE_OF_MEASURED_VALUES_VISIBLE = "rangeOfMeasuredValuesVisible";
  public static final String V_GAUGE_TYPE = "gaugeType";
  public static final String V_FRAME_TYPE = "frameType";
  public static final String V_FOREGROUND_TYPE = "foregroundType";
  public static final String V_POINTER_TYPE = "pointerType";
  public static final String V_POINTER_COLOR = "pointerColor";
  public static final String V_CUSTOM_POINTER_COLOR = "customPointerColor";
  public static final String V_POINTER_SHADOW_VISIBLE = "pointerShadowVisible";
  public static final String V_KNOB_TYPE = "knobType";
  public static final String V_KNOB_STYLE = "knobStyle";
  public static final String V_TICKMARK_DIRECTION = "tickmarkDirection";
  public static final String V_TICKLABEL_ORIENTATION = "ticklabelOrientation";
  public static final String V_SECTIONS = "sections";
  public static final String V_SECTIONS_VISIBLE = "sectionsVisible";
  /**
   * The string follows the accessor name isSection3DEffectVisible, not the constant's spelling;
   * the same holds for V_AREA3_DEFFECT_VISIBLE.
   */
  public static final String V_SECTION3_DEFFECT_VISIBLE = "section3DEffectVisible";
  public static final String V_EXPANDED_SECTIONS_ENABLED = "expandedSectionsEnabled";
  public static final String V_AREAS = "areas";
  public static final String V_AREAS_VISIBLE = "areasVisible";
  public static final String V_HIGHLIGHT_AREA = "highlightArea";
  public static final String V_AREA3_DEFFECT_VISIBLE = "area3DEffectVisible";
  public static final String V_TRANSPARENT_AREAS_ENABLED = "transparentAreasEnabled";
  public static final String V_LCD_VISIBLE = "lcdVisible";
  public static final String V_LCD_VALUE = "lcdValue";
  public static final String V_LCD_COLOR = "lcdColor";
  public static final String V_LCD_DECIMALS = "lcdDecimals";
  public static final String V_LCD_INFO_STRING = "lcdInfoString";
  public static final String V_LCD_INFO_FONT = "lcdInfoFont";
  public static final String V_LCD_NUMBER_SYSTEM = "lcdNumberSystem";
  public static final String V_LCD_SCIENTIFIC_FORMAT = "lcdScientificFormat";
  public static final String V_LCD_THRESHOLD_VISIBLE = "lcdThresholdVisible";
  public static final String V_LCD_THRESHOLD = "lcdThreshold";
  public static final String V_LCD_THRESHOLD_BEHAVIOUR_INVERTED = "lcdThresholdBehaviourInverted";
  public static final String V_LCD_UNIT_STRING_VISIBLE = "lcdUnitStringVisible";
  public static final String V_LCD_VALUE_FONT = "lcdValueFont";
  public static final String V_LCD_UNIT_STRING = "lcdUnitString";
  public static final String V_LCD_UNIT_FONT = "lcdUnitFont";
  public static final String V_DIGITAL_FONT = "digitalFont";

  /**
   * The defaults give a 0 to 100 scale with the value at 0 and the threshold at 50, halfway along.
   */
  private double value = 0;
  private double minValue = 0;
  private double maxValue = 100;
  private String title = "Title";
  private String unitString = "Unit";
  private double threshold = 50;
  private boolean thresholdVisible = false;
  /**
   * Only the LED, the LCD and the pointer shadow start switched on; every other visibility and
   * effect flag starts off.
   */
  private boolean ledVisible = true;
  private boolean ledBlinking = false;
  private boolean minMeasuredValueVisible = false;
  private boolean maxMeasuredValueVisible = false;
  private boolean rangeOfMeasuredValuesVisible = false;
  /**
   * Enum defaults are constants of the gauge library; in the context, each enum property takes its
   * choices from a converter over the same enum type.
   */
  private GaugeType gaugeType = GaugeType.TYPE4;
  private FrameType frameType = FrameType.ROUND;
  private ForegroundType foregroundType = ForegroundType.FG_TYPE1;
  private PointerType pointerType = PointerType.TYPE1;
  private ColorDef pointerColor = ColorDef.RED;
  /**
   * Kept apart from pointerColor; each has its own setter and event, so changing one leaves the
   * other as it was.
   */
  private Color customPointerColor = Color.RED;
  private boolean pointerShadowVisible = true;
  private KnobType knobType = KnobType.SMALL_STD_KNOB;
  private KnobStyle knobStyle = KnobStyle.SILVER;
  private Direction tickmarkDirection = Direction.CLOCKWISE;
  private TicklabelOrientation ticklabelOrientation = TicklabelOrientation.TANGENT;
  /**
   * Sections and areas start as empty, mutable lists, so the getters of a new gauge return a list
   * rather than null.
   */
  private List<Section> sections = new ArrayList<Section>();
  private boolean sectionsVisible = false;
  private boolean section3DEffectVisible = false;
  private boolean expandedSectionsEnabled = false;
  private List<Section> areas = new ArrayList<Section>();
  private boolean areasVisible = false;
  private boolean highlightArea = false;
  private boolean area3DEffectVisible = false;
  private boolean transparentAreasEnabled = false;
  private boolean lcdVisible = true;
  private double lcdValue = 0;
  private LcdColor lcdColor = LcdColor.WHITE_LCD;
  private int lcdDecimals = 0;
  /**
   * Text fields start empty rather than null, while the three LCD fonts start null, matching the
   * nullable font format the context gives them.
   */
  private String lcdInfoString = "";
  private Font lcdInfoFont = null;
  private NumberSystem lcdNumberSystem = NumberSystem.DEC;
  private boolean lcdScientificFormat = false;
  private boolean lcdThresholdVisible = false;
  private double lcdThreshold = 0;
  private boolean lcdThresholdBehaviourInverted = false;
  private boolean lcdUnitStringVisible = false;
  private Font lcdValueFont = null;
  private String lcdUnitString = "";
  private Font lcdUnitFont = null;
  private boolean digitalFont = false;
  /**
   * Orientation has a V_ constant and accessors like the rest, but the radial gauge context
   * defines no variable for it.
   */
  private Orientation orientation = Orientation.NORTH;
  
  public WRadialGauge(String name)
  {
    // Uses key radialGauge with WRadialGaugeContext. The size is set after the base constructor,
    // so subclasses that go through the other constructor must set their own size, as WArcGauge
    // does.
    this(name, "radialGauge", WRadialGaugeContext.class, Cres.get().getString("wRadialGauge"), "gb_component_radial_gauge", "ls_widgets_radial_gauge");
    setWidth(200);
    setHeight(200);
  }
  
  public WRadialGauge(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    // Passes everything to the base class unchanged and sets no size, leaving width and height to
    // the base class or the subclass.
    super(name, key, contextType, description, iconId, helpId);
  }
  
  @Override
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    // Every subclass inherits the GAUGES group unless it overrides this method.
    return WidgetComponentFactory.ComponentGroup.GAUGES;
  }
  
  @Override
  public WRadialGauge clone()
  {
    // The base clone shares every field with the original; the immutable enums, strings, colours
    // and fonts can be shared, but the two lists cannot.
    WRadialGauge clone = (WRadialGauge) super.clone();
    // Fresh lists keep getSections().add on the clone from changing the original; the Section
    // objects inside are still the same instances in both.
    clone.sections = new ArrayList<Section>(sections);
    clone.areas = new ArrayList<Section>(areas);
    return clone;
  }
  
  public Orientation getOrientation()
  {
    return orientation;
  }
  
  public void setOrientation(Orientation orientation)
  {
    // Every setter follows this order: read the old value, store the new one, then fire. Listeners
    // that read the getter during the event therefore see the new value.
    Object old = this.orientation;
    this.orientation = orientation;
    firePropertyChange(V_ORIENTATION, old, orientation);
  }
  
  public double getValue()
  {
    return value;
  }
  
  public void setValue(double value)
  {
    // The primitive old value is boxed to Double here and the new one is autoboxed in the call. No
    // check against minValue or maxValue is made, so 150 on a 0 to 100 scale is stored as 150.
    Object old = this.value;
    this.value = value;
    firePropertyChange(V_VALUE, old, value);
  }
  
  public double getMinValue()
  {
    return minValue;
  }
  
  public void setMinValue(double minValue)
  {
    // The bounds are separate properties. Moving the scale from 0..100 to 200..300 takes two
    // calls, and listeners see the state between them: min 200 with max 100 if min is set first.
    Object old = this.minValue;
    this.minValue = minValue;
    firePropertyChange(V_MIN_VALUE, old, minValue);
  }
  
  public double getMaxValue()
  {
    return maxValue;
  }
  
  public void setMaxValue(double maxValue)
  {
    // See setMinValue for the order of the two bound calls.
    Object old = this.maxValue;
    this.maxValue = maxValue;
    firePropertyChange(V_MAX_VALUE, old, maxValue);
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    Object old = this.title;
    this.title = title;
    firePropertyChange(V_TITLE, old, title);
  }
  
  public String getUnitString()
  {
    return unitString;
  }
  
  public void setUnitString(String unitString)
  {
    // unitString and lcdUnitString are separate properties with different defaults, Unit and the
    // empty string; setting one does not change the other.
    Object old = this.unitString;
    this.unitString = unitString;
    firePropertyChange(V_UNIT_STRING, old, unitString);
  }
  
  public double getThreshold()
  {
    return threshold;
  }
  
  public void setThreshold(double threshold)
  {
    // Independent of thresholdVisible: showing the threshold and moving it are two properties and
    // two events.
    Object old = this.threshold;
    this.threshold = threshold;
    firePropertyChange(V_THRESHOLD, old, threshold);
  }
  
  public boolean isThresholdVisible()
  {
    return thresholdVisible;
  }
  
  public void setThresholdVisible(boolean thresholdVisible)
  {
    // Boolean setters box the old flag the same way. Each one calls firePropertyChange even when
    // given the value already set, so any filtering of unchanged values is left to that method.
    Object old = this.thresholdVisible;
    this.thresholdVisible = thresholdVisible;
    firePropertyChange(V_THRESHOLD_VISIBLE, old, thresholdVisible);
  }
  
  public boolean isLedVisible()
  {
    return ledVisible;
  }
  
  public void setLedVisible(boolean ledVisible)
  {
    // ledVisible and ledBlinking are separate, so blinking can be set while the LED is hidden, and
    // both values are kept.
    Object old = this.ledVisible;
    this.ledVisible = ledVisible;
    firePropertyChange(V_LED_VISIBLE, old, ledVisible);
  }
  
  public boolean isLedBlinking()
  {
    return ledBlinking;
  }
  
  public void setLedBlinking(boolean ledBlinking)
  {
    Object old = this.ledBlinking;
    this.ledBlinking = ledBlinking;
    firePropertyChange(V_LED_BLINKING, old, ledBlinking);
  }
  
  public boolean isMinMeasuredValueVisible()
  {
    return minMeasuredValueVisible;
  }
  
  public void setMinMeasuredValueVisible(boolean minMeasuredValueVisible)
  {
    // The three measured-value flags are independent of one another and of value; none of them is
    // reset when value changes.
    Object old = this.minMeasuredValueVisible;
    this.minMeasuredValueVisible = minMeasuredValueVisible;
    firePropertyChange(V_MIN_MEASURED_VALUE_VISIBLE, old, minMeasuredValueVisible);
  }
  
  public boolean isMaxMeasuredValueVisible()
  {
    return maxMeasuredValueVisible;
  }
  
  public void setMaxMeasuredValueVisible(boolean maxMeasuredValueVisible)
  {
    Object old = this.maxMeasuredValueVisible;
    this.maxMeasuredValueVisible = maxMeasuredValueVisible;
    firePropertyChange(V_MAX_MEASURED_VALUE_VISIBLE, old, maxMeasuredValueVisible);
  }
  
  public boolean isRangeOfMeasuredValuesVisible()
  {
    return rangeOfMeasuredValuesVisible;
  }
  
  public void setRangeOfMeasuredValuesVisible(boolean rangeOfMeasuredValuesVisible)
  {
    Object old = this.rangeOfMeasuredValuesVisible;
    this.rangeOfMeasuredValuesVisible = rangeOfMeasuredValuesVisible;
    firePropertyChange(V_RANGE_OF_MEASURED_VALUES_VISIBLE, old, rangeOfMeasuredValuesVisible);
  }
  
  public GaugeType getGaugeType()
  {
    return gaugeType;
  }
  
  public void setGaugeType(GaugeType gaugeType)
  {
    // Accepts any GaugeType; the context offers every constant through FC_GAUGE_TYPE.
    Object old = this.gaugeType;
    this.gaugeType = gaugeType;
    firePropertyChange(V_GAUGE_TYPE, old, gaugeType);
  }
  
  public FrameType getFrameType()
  {
    return frameType;
  }
  
  public void setFrameType(FrameType frameType)
  {
    // The context offers frame choices through GaugeHelper.FC_FRAME_TYPE.
    Object old = this.frameType;
    this.frameType = frameType;
    firePropertyChange(V_FRAME_TYPE, old, frameType);
  }
  
  public ForegroundType getForegroundType()
  {
    return foregroundType;
  }
  
  public void setForegroundType(ForegroundType foregroundType)
  {
    // Choices in the context come from FC_FOREGROUND_TYPE, which lists every ForegroundType
    // constant.
    Object old = this.foregroundType;
    this.foregroundType = foregroundType;
    firePropertyChange(V_FOREGROUND_TYPE, old, foregroundType);
  }
  
  public PointerType getPointerType()
  {
    return pointerType;
  }
  
  public void setPointerType(PointerType pointerType)
  {
    Object old = this.pointerType;
    this.pointerType = pointerType;
    firePropertyChange(V_POINTER_TYPE, old, pointerType);
  }
  
  public ColorDef getPointerColor()
  {
    return pointerColor;
  }
  
  public void setPointerColor(ColorDef pointerColor)
  {
    // A ColorDef constant from the gauge library, distinct from the java.awt.Color held in
    // customPointerColor.
    Object old = this.pointerColor;
    this.pointerColor = pointerColor;
    firePropertyChange(V_POINTER_COLOR, old, pointerColor);
  }
  
  public Color getCustomPointerColor()
  {
    return customPointerColor;
  }
  
  public void setCustomPointerColor(Color customPointerColor)
  {
    // A java.awt.Color, edited in the context through a plain colour field rather than a choices
    // list.
    Object old = this.customPointerColor;
    this.customPointerColor = customPointerColor;
    firePropertyChange(V_CUSTOM_POINTER_COLOR, old, customPointerColor);
  }
  
  public boolean isPointerShadowVisible()
  {
    return pointerShadowVisible;
  }
  
  public void setPointerShadowVisible(boolean pointerShadowVisible)
  {
    Object old = this.pointerShadowVisible;
    this.pointerShadowVisible = pointerShadowVisible;
    firePropertyChange(V_POINTER_SHADOW_VISIBLE, old, pointerShadowVisible);
  }
  
  public KnobType getKnobType()
  {
    return knobType;
  }
  
  public void setKnobType(KnobType knobType)
  {
    // Knob type and style are set and fired separately, each with choices from GaugeHelper in the
    // context.
    Object old = this.knobType;
    this.knobType = knobType;
    firePropertyChange(V_KNOB_TYPE, old, knobType);
  }
  
  public KnobStyle getKnobStyle()
  {
    return knobStyle;
  }
  
  public void setKnobStyle(KnobStyle knobStyle)
  {
    Object old = this.knobStyle;
    this.knobStyle = knobStyle;
    firePropertyChange(V_KNOB_STYLE, old, knobStyle);
  }
  
  public Direction getTickmarkDirection()
  {
    return tickmarkDirection;
  }
  
  public void setTickmarkDirection(Direction tickmarkDirection)
  {
    // Defaults to CLOCKWISE; the context reads its choices from
    // GaugeHelper.FC_TICKLABEL_DIRECTION.
    Object old = this.tickmarkDirection;
    this.tickmarkDirection = tickmarkDirection;
    firePropertyChange(V_TICKMARK_DIRECTION, old, tickmarkDirection);
  }
  
  public TicklabelOrientation getTicklabelOrientation()
  {
    return ticklabelOrientation;
  }
  
  public void setTicklabelOrientation(TicklabelOrientation ticklabelOrientation)
  {
    // Defaults to TANGENT; its choices come from GaugeHelper.FC_TICKLABEL_ORIENTATION.
    Object old = this.ticklabelOrientation;
    this.ticklabelOrientation = ticklabelOrientation;
    firePropertyChange(V_TICKLABEL_ORIENTATION, old, ticklabelOrientation);
  }
  
  public List<Section> getSections()
  {
    return sections;
  }
  
  public void setSections(List<Section> sections)
  {
    // Stores the caller's list itself, not a copy, and getSections() hands back that same list.
    // Edits made to it in place change the gauge without firing any event, because only this
    // setter fires.
    Object old = this.sections;
    this.sections = sections;
    firePropertyChange(V_SECTIONS, old, sections);
  }
  
  public boolean isSectionsVisible()
  {
    return sectionsVisible;
  }
  
  public void setSectionsVisible(boolean sectionsVisible)
  {
    // Visibility, 3D effect and expansion of sections are separate flags; setting the sections
    // list does not make it visible.
    Object old = this.sectionsVisible;
    this.sectionsVisible = sectionsVisible;
    firePropertyChange(V_SECTIONS_VISIBLE, old, sectionsVisible);
  }
  
  public boolean isSection3DEffectVisible()
  {
    return section3DEffectVisible;
  }
  
  public void setSection3DEffectVisible(boolean section3DEffectVisible)
  {
    Object old = this.section3DEffectVisible;
    this.section3DEffectVisible = section3DEffectVisible;
    firePropertyChange(V_SECTION3_DEFFECT_VISIBLE, old, section3DEffectVisible);
  }
  
  public boolean isExpandedSectionsEnabled()
  {
    return expandedSectionsEnabled;
  }
  
  public void setExpandedSectionsEnabled(boolean expandedSectionsEnabled)
  {
    Object old = this.expandedSectionsEnabled;
    this.expandedSectionsEnabled = expandedSectionsEnabled;
    firePropertyChange(V_EXPANDED_SECTIONS_ENABLED, old, expandedSectionsEnabled);
  }
  
  public List<Section> getAreas()
  {
    return areas;
  }
  
  public void setAreas(List<Section> areas)
  {
    // Same ownership as setSections: the list is kept by reference, and in-place edits fire
    // nothing.
    Object old = this.areas;
    this.areas = areas;
    firePropertyChange(V_AREAS, old, areas);
  }
  
  public boolean isAreasVisible()
  {
    return areasVisible;
  }
  
  public void setAreasVisible(boolean areasVisible)
  {
    // The four area flags mirror the section ones and are independent of the areas list and of
    // each other.
    Object old = this.areasVisible;
    this.areasVisible = areasVisible;
    firePropertyChange(V_AREAS_VISIBLE, old, areasVisible);
  }
  
  public boolean isHighlightArea()
  {
    return highlightArea;
  }
  
  public void setHighlightArea(boolean highlightArea)
  {
    Object old = this.highlightArea;
    this.highlightArea = highlightArea;
    firePropertyChange(V_HIGHLIGHT_AREA, old, highlightArea);
  }
  
  public boolean isArea3DEffectVisible()
  {
    return area3DEffectVisible;
  }
  
  public void setArea3DEffectVisible(boolean area3DEffectVisible)
  {
    Object old = this.area3DEffectVisible;
    this.area3DEffectVisible = area3DEffectVisible;
    firePropertyChange(V_AREA3_DEFFECT_VISIBLE, old, area3DEffectVisible);
  }
  
  public boolean isTransparentAreasEnabled()
  {
    return transparentAreasEnabled;
  }
  
  public void setTransparentAreasEnabled(boolean transparentAreasEnabled)
  {
    Object old = this.transparentAreasEnabled;
    this.transparentAreasEnabled = transparentAreasEnabled;
    firePropertyChange(V_TRANSPARENT_AREAS_ENABLED, old, transparentAreasEnabled);
  }
  
  public boolean isLcdVisible()
  {
    return lcdVisible;
  }
  
  public void setLcdVisible(boolean lcdVisible)
  {
    // Starts true; in the context, this and the LCD properties after it are grouped under
    // GROUP_LCD.
    Object old = this.lcdVisible;
    this.lcdVisible = lcdVisible;
    firePropertyChange(V_LCD_VISIBLE, old, lcdVisible);
  }
  
  public double getLcdValue()
  {
    return lcdValue;
  }
  
  public void setLcdValue(double lcdValue)
  {
    // lcdValue is its own property and setValue never touches it, so keeping the LCD in step with
    // the dial takes a call to each setter.
    Object old = this.lcdValue;
    this.lcdValue = lcdValue;
    firePropertyChange(V_LCD_VALUE, old, lcdValue);
  }
  
  public LcdColor getLcdColor()
  {
    return lcdColor;
  }
  
  public void setLcdColor(LcdColor lcdColor)
  {
    Object old = this.lcdColor;
    this.lcdColor = lcdColor;
    firePropertyChange(V_LCD_COLOR, old, lcdColor);
  }
  
  public int getLcdDecimals()
  {
    return lcdDecimals;
  }
  
  public void setLcdDecimals(int lcdDecimals)
  {
    // Stored as given with no range check; the context gives it an integer field.
    Object old = this.lcdDecimals;
    this.lcdDecimals = lcdDecimals;
    firePropertyChange(V_LCD_DECIMALS, old, lcdDecimals);
  }
  
  public String getLcdInfoString()
  {
    return lcdInfoString;
  }
  
  public void setLcdInfoString(String lcdInfoString)
  {
    // Starts as the empty string, not null, and is stored as given.
    Object old = this.lcdInfoString;
    this.lcdInfoString = lcdInfoString;
    firePropertyChange(V_LCD_INFO_STRING, old, lcdInfoString);
  }
  
  public Font getLcdInfoFont()
  {
    return lcdInfoFont;
  }
  
  public void setLcdInfoFont(Font lcdInfoFont)
  {
    // Null is a valid value and the default; the three LCD font setters behave alike.
    Object old = this.lcdInfoFont;
    this.lcdInfoFont = lcdInfoFont;
    firePropertyChange(V_LCD_INFO_FONT, old, lcdInfoFont);
  }
  
  public NumberSystem getLcdNumberSystem()
  {
    return lcdNumberSystem;
  }
  
  public void setLcdNumberSystem(NumberSystem lcdNumberSystem)
  {
    // Defaults to DEC; choices come from GaugeHelper.FC_LCD_NUMBER_SYSTEM in the context.
    Object old = this.lcdNumberSystem;
    this.lcdNumberSystem = lcdNumberSystem;
    firePropertyChange(V_LCD_NUMBER_SYSTEM, old, lcdNumberSystem);
  }
  
  public boolean isLcdScientificFormat()
  {
    return lcdScientificFormat;
  }
  
  public void setLcdScientificFormat(boolean lcdScientificFormat)
  {
    Object old = this.lcdScientificFormat;
    this.lcdScientificFormat = lcdScientificFormat;
    firePropertyChange(V_LCD_SCIENTIFIC_FORMAT, old, lcdScientificFormat);
  }
  
  public boolean isLcdThresholdVisible()
  {
    return lcdThresholdVisible;
  }
  
  public void setLcdThresholdVisible(boolean lcdThresholdVisible)
  {
    Object old = this.lcdThresholdVisible;
    this.lcdThresholdVisible = lcdThresholdVisible;
    firePropertyChange(V_LCD_THRESHOLD_VISIBLE, old, lcdThresholdVisible);
  }
  
  public double getLcdThreshold()
  {
    return lcdThreshold;
  }
  
  public void setLcdThreshold(double lcdThreshold)
  {
    // Separate from threshold: moving the dial threshold leaves the LCD threshold at its own
    // value, 0 by default.
    Object old = this.lcdThreshold;
    this.lcdThreshold = lcdThreshold;
    firePropertyChange(V_LCD_THRESHOLD, old, lcdThreshold);
  }
  
  public boolean isLcdThresholdBehaviourInverted()
  {
    return lcdThresholdBehaviourInverted;
  }
  
  public void setLcdThresholdBehaviourInverted(boolean lcdThresholdBehaviourInverted)
  {
    // Independent of lcdThresholdVisible and lcdThreshold; each of the three fires its own event.
    Object old = this.lcdThresholdBehaviourInverted;
    this.lcdThresholdBehaviourInverted = lcdThresholdBehaviourInverted;
    firePropertyChange(V_LCD_THRESHOLD_BEHAVIOUR_INVERTED, old, lcdThresholdBehaviourInverted);
  }
  
  public boolean isLcdUnitStringVisible()
  {
    return lcdUnitStringVisible;
  }
  
  public void setLcdUnitStringVisible(boolean lcdUnitStringVisible)
  {
    // The flag and lcdUnitString are separate properties; turning the flag on does not fill the
    // string.
    Object old = this.lcdUnitStringVisible;
    this.lcdUnitStringVisible = lcdUnitStringVisible;
    firePropertyChange(V_LCD_UNIT_STRING_VISIBLE, old, lcdUnitStringVisible);
  }
  
  public Font getLcdValueFont()
  {
    return lcdValueFont;
  }
  
  public void setLcdValueFont(Font lcdValueFont)
  {
    Object old = this.lcdValueFont;
    this.lcdValueFont = lcdValueFont;
    firePropertyChange(V_LCD_VALUE_FONT, old, lcdValueFont);
  }
  
  public String getLcdUnitString()
  {
    return lcdUnitString;
  }
  
  public void setLcdUnitString(String lcdUnitString)
  {
    Object old = this.lcdUnitString;
    this.lcdUnitString = lcdUnitString;
    firePropertyChange(V_LCD_UNIT_STRING, old, lcdUnitString);
  }
  
  public Font getLcdUnitFont()
  {
    return lcdUnitFont;
  }
  
  public void setLcdUnitFont(Font lcdUnitFont)
  {
    Object old = this.lcdUnitFont;
    this.lcdUnitFont = lcdUnitFont;
    firePropertyChange(V_LCD_UNIT_FONT, old, lcdUnitFont);
  }
  
  public boolean isDigitalFont()
  {
    return digitalFont;
  }
  
  public void setDigitalFont(boolean digitalFont)
  {
    // Starts false and is set and fired like the other LCD flags; nothing else in this class reads
    // it.
    Object old = this.digitalFont;
    this.digitalFont = digitalFont;
    firePropertyChange(V_DIGITAL_FONT, old, digitalFont);
  }
}
