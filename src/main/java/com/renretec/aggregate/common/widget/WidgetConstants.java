/*
 * Gathers constants used across the widget code: the rule for valid names and its check, the names
 * of the constraint properties of every layout, the custom properties group, and bracketed anchor
 * titles read from the widget resources when the class loads.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Constants shared by the widget model and its editor.
 */
public class WidgetConstants
{
  /**
   * Names of components, button groups and scripts: a letter or underscore followed by letters,
   * digits and underscores.
   */
  public static final String RESOURCE_NAME_PATTERN_EXPRESSION = "^[A-Za-z_][A-Za-z0-9_]*$";
  
  private static final Pattern RESOURCE_NAME_PATTERN = Pattern.compile(RESOURCE_NAME_PATTERN_EXPRESSION);
  
  /**
   * Names of the properties of the constraints of a component in its container, of every layout.
   */
  public static final List<String> CONSTRAINTS_PROPERTIES_LIST = Collections.unmodifiableList(Arrays.asList("gridx", "gridy", "gridwidth", "gridheight", "anchor", "fill", "insetsTop",
      "insetsLeft", "insetsBottom", "insetsRight", "weightx", "weighty", "xCoordinate", "yCoordinate", "zOrder", "constraints"));
  
  /**
   * Same value as the context's custom group, so the editor and the context use one group name.
   */
  public static final String GROUP_CUSTOM_PROPERTIES = WAbstractContext.GROUP_CUSTOM;
  
  /**
   * Each title is the resource text in parentheses with a leading space, ready to append to an
   * anchor name; the titles are fixed once at class load, so a later locale change does not alter
   * them.
   */
  public static final String ANCHOR_CENTER_TITLE = " (" + Res.get().getString("wCenter") + ")";
  public static final String ANCHOR_NORTH_TITLE = " (" + Res.get().getString("wNorth") + ")";
  public static final String ANCHOR_NORTHEAST_TITLE = " (" + Res.get().getString("wNorthEast") + ")";
  public static final String ANCHOR_EAST_TITLE = " (" + Res.get().getString("wEast") + ")";
  public static final String ANCHOR_SOUTHEAST_TITLE = " (" + Res.get().getString("wSouthEast") + ")";
  public static final String ANCHOR_SOUTH_TITLE = " (" + Res.get().getString("wSouth") + ")";
  public static final String ANCHOR_SOUTHWEST_TITLE = " (" + Res.get().getString("wSouthWest") + ")";
  public static final String ANCHOR_WEST_TITLE = " (" + Res.get().getString("wWest") + ")";
  public static final String ANCHOR_NORTHWEST_TITLE = " (" + Res.get().getString("wNorthWest") + ")";
  
  /**
   * True when the name is not a valid name of a component, button group or script.
   */
  public static boolean hasInvalidResourceID(String id)
  {
    // Null is invalid; "_a1" passes, while "1a" (digit first), "a-b" and the empty string fail.
    return id == null || !RESOURCE_NAME_PATTERN.matcher(id).matches();
  }
}
