/*
 * Builds a set of shared choice converters for gauge appearance options and registers each one
 * with DataTableConversion. The options are colors, frame type, knob type and style, tick label
 * direction and orientation, LCD number system and LCD colors. Each converter is created in a
 * static field initializer and filled in the static block right after it. Java runs these in
 * textual order, so each block sees its own field already constructed. Registration happens once,
 * at class initialization, which occurs when a field is first read or an instance is made.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.widget.Res;

import eu.hansolo.steelseries.tools.ColorDef;
import eu.hansolo.steelseries.tools.Direction;
import eu.hansolo.steelseries.tools.FrameType;
import eu.hansolo.steelseries.tools.KnobStyle;
import eu.hansolo.steelseries.tools.KnobType;
import eu.hansolo.steelseries.tools.LcdColor;
import eu.hansolo.steelseries.tools.NumberSystem;
import eu.hansolo.steelseries.tools.TicklabelOrientation;

/**
 * Everything here is static; callers use the FC_ fields directly and never need per-instance
 * state.
 */
public class GaugeHelper
{
  // Colors
  public static final ChoicesConverter FC_COLOR = new ChoicesConverter(ColorDef.class);
  
  /**
   * Fills the color converter with the fourteen ColorDef choices below before it is registered.
   */
  static
  {
    // Each add call takes three arguments. The first is the constant's toString() text, so
    // changing an enum's toString() changes the keys this converter is built with. The second is
    // the label from the Res bundle, and the third is the enum value itself.
    FC_COLOR.add(ColorDef.BLACK.toString(), Res.get().getString("gaBlack"), ColorDef.BLACK);
    FC_COLOR.add(ColorDef.BLUE.toString(), Res.get().getString("gaBlue"), ColorDef.BLUE);
    FC_COLOR.add(ColorDef.CUSTOM.toString(), Res.get().getString("gaCustom"), ColorDef.CUSTOM);
    FC_COLOR.add(ColorDef.CYAN.toString(), Res.get().getString("gaCyan"), ColorDef.CYAN);
    FC_COLOR.add(ColorDef.GRAY.toString(), Res.get().getString("gaGray"), ColorDef.GRAY);
    FC_COLOR.add(ColorDef.GREEN.toString(), Res.get().getString("gaGreen"), ColorDef.GREEN);
    FC_COLOR.add(ColorDef.GREEN_LCD.toString(), Res.get().getString("gaGreenLcd"), ColorDef.GREEN_LCD);
    FC_COLOR.add(ColorDef.JUG_GREEN.toString(), Res.get().getString("gaJugGreen"), ColorDef.JUG_GREEN);
    FC_COLOR.add(ColorDef.MAGENTA.toString(), Res.get().getString("gaMagenta"), ColorDef.MAGENTA);
    FC_COLOR.add(ColorDef.ORANGE.toString(), Res.get().getString("gaOrange"), ColorDef.ORANGE);
    FC_COLOR.add(ColorDef.RAITH.toString(), Res.get().getString("gaRaith"), ColorDef.RAITH);
    FC_COLOR.add(ColorDef.RED.toString(), Res.get().getString("gaRed"), ColorDef.RED);
    FC_COLOR.add(ColorDef.WHITE.toString(), Res.get().getString("gaWhite"), ColorDef.WHITE);
    FC_COLOR.add(ColorDef.YELLOW.toString(), Res.get().getString("gaYellow"), ColorDef.YELLOW);
    
    // Registration is the last step of every block, so DataTableConversion receives a converter
    // that already holds all of its choices.
    DataTableConversion.registerFormatConverter(FC_COLOR);
  }
  
  // Frame
  public static final ChoicesConverter FC_FRAME_TYPE = new ChoicesConverter(FrameType.class);
  /**
   * Only two frame choices, ROUND and SQUARE, are offered. The ROUND label comes from the chRound
   * key, which is looked up in the same Res bundle as the ga keys.
   */
  static
  {
    FC_FRAME_TYPE.add(FrameType.ROUND.toString(), Res.get().getString("chRound"), FrameType.ROUND);
    FC_FRAME_TYPE.add(FrameType.SQUARE.toString(), Res.get().getString("gaSquare"), FrameType.SQUARE);
    
    DataTableConversion.registerFormatConverter(FC_FRAME_TYPE);
  }
  
  // Knob type
  public static final ChoicesConverter FC_KNOB_TYPE = new ChoicesConverter(KnobType.class);
  /**
   * Offers four knob types; the label keys are separate from the enum names, so relabeling needs
   * only bundle changes.
   */
  static
  {
    FC_KNOB_TYPE.add(KnobType.BIG_CHROME_KNOB.toString(), Res.get().getString("gaBigChromeKnob"), KnobType.BIG_CHROME_KNOB);
    FC_KNOB_TYPE.add(KnobType.BIG_STD_KNOB.toString(), Res.get().getString("gaBigStdKnob"), KnobType.BIG_STD_KNOB);
    FC_KNOB_TYPE.add(KnobType.METAL_KNOB.toString(), Res.get().getString("gaBigMetalKnob"), KnobType.METAL_KNOB);
    FC_KNOB_TYPE.add(KnobType.SMALL_STD_KNOB.toString(), Res.get().getString("gaSmallStdKnob"), KnobType.SMALL_STD_KNOB);
    
    DataTableConversion.registerFormatConverter(FC_KNOB_TYPE);
  }
  
  // Knob style
  public static final ChoicesConverter FC_KNOB_STYLE = new ChoicesConverter(KnobStyle.class);
  static
  {
    // The gaBlack label key is also used by FC_COLOR and FC_LCD_COLOR, so editing that bundle
    // entry changes the text in all three lists.
    FC_KNOB_STYLE.add(KnobStyle.BLACK.toString(), Res.get().getString("gaBlack"), KnobStyle.BLACK);
    FC_KNOB_STYLE.add(KnobStyle.BRASS.toString(), Res.get().getString("gaBrass"), KnobStyle.BRASS);
    FC_KNOB_STYLE.add(KnobStyle.SILVER.toString(), Res.get().getString("gaSilver"), KnobStyle.SILVER);
    
    DataTableConversion.registerFormatConverter(FC_KNOB_STYLE);
  }
  
  // Direction
  public static final ChoicesConverter FC_TICKLABEL_DIRECTION = new ChoicesConverter(Direction.class);
  /**
   * Tick label direction has exactly two choices, clockwise and counter-clockwise.
   */
  static
  {
    FC_TICKLABEL_DIRECTION.add(Direction.CLOCKWISE.toString(), Res.get().getString("gaClockwise"), Direction.CLOCKWISE);
    FC_TICKLABEL_DIRECTION.add(Direction.COUNTER_CLOCKWISE.toString(), Res.get().getString("gaCounterClockwise"), Direction.COUNTER_CLOCKWISE);
    
    DataTableConversion.registerFormatConverter(FC_TICKLABEL_DIRECTION);
  }
  
  // Tick label orientation
  public static final ChoicesConverter FC_TICKLABEL_ORIENTATION = new ChoicesConverter(TicklabelOrientation.class);
  static
  {
    // Offers three tick label orientations. NORMAL takes its label from chNormal, while the other
    // two use ga keys.
    FC_TICKLABEL_ORIENTATION.add(TicklabelOrientation.HORIZONTAL.toString(), Res.get().getString("gaHorizontal"),
        TicklabelOrientation.HORIZONTAL);
    FC_TICKLABEL_ORIENTATION.add(TicklabelOrientation.NORMAL.toString(), Res.get().getString("chNormal"), TicklabelOrientation.NORMAL);
    FC_TICKLABEL_ORIENTATION.add(TicklabelOrientation.TANGENT.toString(), Res.get().getString("gaTangent"), TicklabelOrientation.TANGENT);
    
    DataTableConversion.registerFormatConverter(FC_TICKLABEL_ORIENTATION);
  }
  
  // Lcd numbersystem
  public static final ChoicesConverter FC_LCD_NUMBER_SYSTEM = new ChoicesConverter(NumberSystem.class);
  /**
   * The LCD number system offers DEC, HEX and OCT, each with its own label key.
   */
  static
  {
    FC_LCD_NUMBER_SYSTEM.add(NumberSystem.DEC.toString(), Res.get().getString("gaDEC"), NumberSystem.DEC);
    FC_LCD_NUMBER_SYSTEM.add(NumberSystem.HEX.toString(), Res.get().getString("gaHEX"), NumberSystem.HEX);
    FC_LCD_NUMBER_SYSTEM.add(NumberSystem.OCT.toString(), Res.get().getString("gaOCT"), NumberSystem.OCT);
    
    DataTableConversion.registerFormatConverter(FC_LCD_NUMBER_SYSTEM);
    
  }
  
  // Lcd colors
  public static final ChoicesConverter FC_LCD_COLOR = new ChoicesConverter(LcdColor.class);
  /**
   * Fills twenty-five LcdColor choices. The label keys gaBlack, gaBlue, gaGray, gaGreen, gaOrange,
   * gaRed, gaWhite and gaYellow are shared with FC_COLOR, so those labels read the same in both
   * lists.
   */
  static
  {
    FC_LCD_COLOR.add(LcdColor.AMBER_LCD.toString(), Res.get().getString("gaAmber"), LcdColor.AMBER_LCD);
    FC_LCD_COLOR.add(LcdColor.BEIGE_LCD.toString(), Res.get().getString("gaBeige"), LcdColor.BEIGE_LCD);
    FC_LCD_COLOR.add(LcdColor.BLACK_LCD.toString(), Res.get().getString("gaBlack"), LcdColor.BLACK_LCD);
    FC_LCD_COLOR.add(LcdColor.BLACKRED_LCD.toString(), Res.get().getString("gaBlackRed"), LcdColor.BLACKRED_LCD);
    FC_LCD_COLOR.add(LcdColor.BLUE_LCD.toString(), Res.get().getString("gaBlue"), LcdColor.BLUE_LCD);
    FC_LCD_COLOR.add(LcdColor.BLUE2_LCD.toString(), Res.get().getString("gaBlue2"), LcdColor.BLUE2_LCD);
    FC_LCD_COLOR.add(LcdColor.BLUEBLACK_LCD.toString(), Res.get().getString("gaBlueBlack"), LcdColor.BLUEBLACK_LCD);
    FC_LCD_COLOR.add(LcdColor.BLUEBLUE_LCD.toString(), Res.get().getString("gaBlueBluer"), LcdColor.BLUEBLUE_LCD);
    FC_LCD_COLOR.add(LcdColor.BLUEDARKBLUE_LCD.toString(), Res.get().getString("gaBlueDarkBlue"), LcdColor.BLUEDARKBLUE_LCD);
    FC_LCD_COLOR.add(LcdColor.BLUEGRAY_LCD.toString(), Res.get().getString("gaBlueGray"), LcdColor.BLUEGRAY_LCD);
    FC_LCD_COLOR.add(LcdColor.BLUELIGHTBLUE_LCD.toString(), Res.get().getString("gaBlueLightBlue"), LcdColor.BLUELIGHTBLUE_LCD);
    FC_LCD_COLOR.add(LcdColor.DARKBLUE_LCD.toString(), Res.get().getString("gaDarkBlue"), LcdColor.DARKBLUE_LCD);
    FC_LCD_COLOR.add(LcdColor.DARKGREEN_LCD.toString(), Res.get().getString("gaDarkGreen"), LcdColor.DARKGREEN_LCD);
    FC_LCD_COLOR.add(LcdColor.GRAY_LCD.toString(), Res.get().getString("gaGray"), LcdColor.GRAY_LCD);
    FC_LCD_COLOR.add(LcdColor.GREEN_LCD.toString(), Res.get().getString("gaGreen"), LcdColor.GREEN_LCD);
    FC_LCD_COLOR.add(LcdColor.LIGHTBLUE_LCD.toString(), Res.get().getString("gaLightBlue"), LcdColor.LIGHTBLUE_LCD);
    FC_LCD_COLOR.add(LcdColor.LILA_LCD.toString(), Res.get().getString("gaLila"), LcdColor.LILA_LCD);
    FC_LCD_COLOR.add(LcdColor.ORANGE_LCD.toString(), Res.get().getString("gaOrange"), LcdColor.ORANGE_LCD);
    FC_LCD_COLOR.add(LcdColor.RED_LCD.toString(), Res.get().getString("gaRed"), LcdColor.RED_LCD);
    FC_LCD_COLOR.add(LcdColor.REDDARKRED_LCD.toString(), Res.get().getString("gaRedDarkRed"), LcdColor.REDDARKRED_LCD);
    FC_LCD_COLOR.add(LcdColor.SECTIONS_LCD.toString(), Res.get().getString("gaSections"), LcdColor.SECTIONS_LCD);
    FC_LCD_COLOR.add(LcdColor.STANDARD_GREEN_LCD.toString(), Res.get().getString("gaStandardGreen"), LcdColor.STANDARD_GREEN_LCD);
    FC_LCD_COLOR.add(LcdColor.STANDARD_LCD.toString(), Res.get().getString("chStandard"), LcdColor.STANDARD_LCD);
    FC_LCD_COLOR.add(LcdColor.WHITE_LCD.toString(), Res.get().getString("gaWhite"), LcdColor.WHITE_LCD);
    FC_LCD_COLOR.add(LcdColor.YELLOW_LCD.toString(), Res.get().getString("gaYellow"), LcdColor.YELLOW_LCD);
    
    // Registered last, like the other converters, after its final entry is added.
    DataTableConversion.registerFormatConverter(FC_LCD_COLOR);
  }
  
  /**
   * The constructor does nothing itself. Creating an instance only triggers class initialization,
   * which builds and registers all converters if that has not happened yet.
   */
  public GaugeHelper()
  {
    
  }
  
}
