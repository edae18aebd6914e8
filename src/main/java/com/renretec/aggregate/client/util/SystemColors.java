/*
 * Reads colours from UIManager once, when the class loads, and falls back to AWT system colours.
 * Later changes of look and feel are not picked up.
 */
package com.renretec.aggregate.client.util;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.UIManager;

/**
 * Colours of the platform's look and feel, with fixed values where the look and feel defines none.
 */
public class SystemColors
{
  /**
   * Background of panels and controls.
   */
  public static final Color CONTROL = color("control", SystemColor.control);
  
  private static Color color(String key, Color fallback)
  {
    Color c = UIManager.getColor(key);
    // Copying only the RGB value gives a plain, opaque Color, even if the look and feel returned a
    // resource colour or one with alpha.
    return new Color((c != null ? c : fallback).getRGB());
  }
}
