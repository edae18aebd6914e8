/*
 * Stores a key code and InputEvent modifier bits exactly as given, but compares, hashes and prints
 * them through normalizedModifiers, which folds the old-style masks into their extended DOWN_MASK
 * bits. So a stroke built with CTRL_MASK equals one built with CTRL_DOWN_MASK for the same key.
 * The text form looks up the VK_ name of the key by reflection over KeyEvent.
 */
package com.renretec.aggregate.common.action;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A key with its modifiers that starts an action (an accelerator). Unlike the Swing class it needs no
 * display; toString() gives the text that javax.swing.KeyStroke.getKeyStroke(String) reads back, e.g.
 * "ctrl pressed C".
 */
public class KeyStroke
{
  private final int keyCode;
  private final int modifiers;
  
  private KeyStroke(int keyCode, int modifiers)
  {
    this.keyCode = keyCode;
    this.modifiers = modifiers;
  }
  
  /**
   * Modifiers are InputEvent masks, old style (CTRL_MASK) or extended (CTRL_DOWN_MASK).
   */
  public static KeyStroke getKeyStroke(int keyCode, int modifiers)
  {
    return new KeyStroke(keyCode, modifiers);
  }
  
  public int getKeyCode()
  {
    return keyCode;
  }
  
  public int getModifiers()
  {
    return modifiers;
  }
  
  @Override
  public int hashCode()
  {
    // Uses the normalized modifiers so that strokes which are equal also hash alike.
    return keyCode * 31 + normalizedModifiers();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof KeyStroke))
    {
      return false;
    }
    KeyStroke other = (KeyStroke) obj;
    return keyCode == other.keyCode && normalizedModifiers() == other.normalizedModifiers();
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    int mods = normalizedModifiers();
    // The words always come in the order shift, ctrl, meta, alt, altGraph, whatever order the bits
    // were given in: SHIFT_MASK plus ALT_DOWN_MASK with VK_F1 gives "shift alt pressed F1".
    if ((mods & InputEvent.SHIFT_DOWN_MASK) != 0)
    {
      sb.append("shift ");
    }
    if ((mods & InputEvent.CTRL_DOWN_MASK) != 0)
    {
      sb.append("ctrl ");
    }
    if ((mods & InputEvent.META_DOWN_MASK) != 0)
    {
      sb.append("meta ");
    }
    if ((mods & InputEvent.ALT_DOWN_MASK) != 0)
    {
      sb.append("alt ");
    }
    if ((mods & InputEvent.ALT_GRAPH_DOWN_MASK) != 0)
    {
      sb.append("altGraph ");
    }
    sb.append("pressed ");
    sb.append(keyName(keyCode));
    return sb.toString();
  }
  
  private int normalizedModifiers()
  {
    // Keeps only the five extended bits this class prints; any other bits, such as mouse button
    // masks, play no part in comparison or text.
    int mods = modifiers & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK);
    // Old-style masks are separate low bits, so each is mapped onto its extended counterpart;
    // setting both forms for one key gives the same result as either form alone.
    if ((modifiers & InputEvent.SHIFT_MASK) != 0)
    {
      mods |= InputEvent.SHIFT_DOWN_MASK;
    }
    if ((modifiers & InputEvent.CTRL_MASK) != 0)
    {
      mods |= InputEvent.CTRL_DOWN_MASK;
    }
    if ((modifiers & InputEvent.META_MASK) != 0)
    {
      mods |= InputEvent.META_DOWN_MASK;
    }
    if ((modifiers & InputEvent.ALT_MASK) != 0)
    {
      mods |= InputEvent.ALT_DOWN_MASK;
    }
    if ((modifiers & InputEvent.ALT_GRAPH_MASK) != 0)
    {
      mods |= InputEvent.ALT_GRAPH_DOWN_MASK;
    }
    return mods;
  }
  
  /**
   * The name of the VK_ constant without its prefix, as Swing expects it.
   */
  private static String keyName(int keyCode)
  {
    // Takes the first public static int VK_ field whose value matches; when several constants
    // share a value, whichever one getFields lists first gives the name.
    for (Field field : KeyEvent.class.getFields())
    {
      if (field.getName().startsWith("VK_") && field.getType() == int.class && Modifier.isStatic(field.getModifiers()))
      {
        try
        {
          if (field.getInt(null) == keyCode)
          {
            return field.getName().substring(3);
          }
        }
        catch (IllegalAccessException ex)
        {
          // public constants are always readable
        }
      }
    }
    // A code that matches no constant is printed as its decimal number.
    return String.valueOf(keyCode);
  }
}
