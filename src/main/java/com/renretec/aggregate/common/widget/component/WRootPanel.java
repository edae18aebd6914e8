/*
 * Holds the settings of the outermost panel: a background image and its alignment, flags and
 * limits for bindings, and on-screen keyboard options. Each setter saves the previous value,
 * stores the new one and fires a property change event with both, so listeners registered through
 * the superclass see every change. The constructor hands the key "root" and WRootPanelContext to
 * WPanel, then applies the default size and background colour. The two overrides at the end fix
 * the basic and opaque answers regardless of any stored state.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.client.util.SystemColors;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;

/**
 * Top-level panel of a widget, 500 by 500 by default, always reported as opaque.
 */
public class WRootPanel extends WPanel
{
  public static final String DEFAULT_NAME = "root";
  public static final int DEFAULT_APP_WIDTH = 500;
  public static final int DEFAULT_APP_HEIGHT = 500;
  public static final String V_BACKGROUND_IMAGE = "backgroundImage";
  public static final String V_BACKGROUND_IMAGE_ALIGNMENT = "backgroundImageAlignment";
  /**
   * The concurrency defaults are 3 normal and 30 maximum. Their setters do not check that normal
   * stays at or below maximum.
   */
  public static final int DEFAULT_NORMAL_CONCURRENT_BINDINGS = 3;
  public static final int DEFAULT_MAXIMUM_CONCURRENT_BINDINGS = 30;
  public static final int DEFAULT_ONSCREEN_KEYBOARD_FONT_SIZE = 14;
  
  private Data backgroundImage;
  /**
   * No setter is called for this in the constructor, so alignment starts at 0.
   */
  private int backgroundImageAlignment;
  /**
   * Binding errors are ignored unless this is switched off.
   */
  private boolean ignoreBindingErrors = true;
  private boolean startupBindingsConcurrency = true;
  private boolean logBindingsExecution = false;
  private int normalConcurrentBindings = DEFAULT_NORMAL_CONCURRENT_BINDINGS;
  private int maximumConcurrentBindings = DEFAULT_MAXIMUM_CONCURRENT_BINDINGS;
  private int embeddedOnscreenKeyboardFontSize = DEFAULT_ONSCREEN_KEYBOARD_FONT_SIZE;
  /**
   * Starts as null until a command is set.
   */
  private String nativeOnscreenKeyboardCommand;
  
  public WRootPanel(String name)
  {
    // The three-argument WPanel constructor swaps in the root key and context type while keeping
    // the panel's title and icons.
    super(name, "root", WRootPanelContext.class);
    
    // Also recorded in the superclass, though isOpaque below always returns true.
    setOpaque(true);
    // Width and height go through the superclass setters, so each may fire its own change event
    // during construction.
    setWidth(DEFAULT_APP_WIDTH);
    setHeight(DEFAULT_APP_HEIGHT);
    setBackground(SystemColors.CONTROL);
  }
  
  public Data getBackgroundImage()
  {
    return backgroundImage;
  }
  
  public void setBackgroundImage(Data backgroundImage)
  {
    Data oldIcon = this.backgroundImage;
    this.backgroundImage = backgroundImage;
    firePropertyChange(V_BACKGROUND_IMAGE, oldIcon, backgroundImage);
  }
  
  public int getBackgroundImageAlignment()
  {
    return backgroundImageAlignment;
  }
  
  public void setBackgroundImageAlignment(int value)
  {
    // The old int is boxed before the field is overwritten, so the event carries the previous
    // value, not the new one twice.
    Object oldBackgroundImageAlignment = this.backgroundImageAlignment;
    this.backgroundImageAlignment = value;
    // Reading the field after assignment gives the same number as value.
    firePropertyChange(V_BACKGROUND_IMAGE_ALIGNMENT, oldBackgroundImageAlignment, this.backgroundImageAlignment);
  }
  
  public boolean isIgnoreBindingErrors()
  {
    return ignoreBindingErrors;
  }
  
  public void setIgnoreBindingErrors(boolean ignoreBindingErrors)
  {
    boolean oldIBE = this.ignoreBindingErrors;
    this.ignoreBindingErrors = ignoreBindingErrors;
    firePropertyChange("ignoreBindingErrors", oldIBE, this.ignoreBindingErrors);
  }
  
  /**
   * The no-argument form names the panel "root".
   */
  public WRootPanel()
  {
    this(DEFAULT_NAME);
  }
  
  public boolean isStartupBindingsConcurrency()
  {
    return startupBindingsConcurrency;
  }
  
  public void setStartupBindingsConcurrency(boolean startupBindingsConcurrency)
  {
    // The pattern of saving old, assigning, then firing is kept in every setter so listeners
    // always receive old and new in that order.
    boolean old = this.startupBindingsConcurrency;
    this.startupBindingsConcurrency = startupBindingsConcurrency;
    firePropertyChange("startupBindingsConcurrency", old, startupBindingsConcurrency);
  }
  
  public boolean isLogBindingsExecution()
  {
    return logBindingsExecution;
  }
  
  public void setLogBindingsExecution(boolean logBindingsExecution)
  {
    boolean old = this.logBindingsExecution;
    this.logBindingsExecution = logBindingsExecution;
    firePropertyChange("logBindingsExecution", old, logBindingsExecution);
  }
  
  public int getNormalConcurrentBindings()
  {
    return normalConcurrentBindings;
  }
  
  public void setNormalConcurrentBindings(int normalConcurrentBindings)
  {
    int old = this.normalConcurrentBindings;
    this.normalConcurrentBindings = normalConcurrentBindings;
    firePropertyChange("normalConcurrentBindings", old, normalConcurrentBindings);
  }
  
  public int getMaximumConcurrentBindings()
  {
    return maximumConcurrentBindings;
  }
  
  public void setMaximumConcurrentBindings(int maximumConcurrentBindings)
  {
    int old = this.maximumConcurrentBindings;
    this.maximumConcurrentBindings = maximumConcurrentBindings;
    firePropertyChange("maximumConcurrentBindings", old, maximumConcurrentBindings);
  }
  
  public int getEmbeddedOnscreenKeyboardFontSize()
  {
    return embeddedOnscreenKeyboardFontSize;
  }
  
  public void setEmbeddedOnscreenKeyboardFontSize(int embeddedOnscreenKeyboardFontSize)
  {
    int old = this.embeddedOnscreenKeyboardFontSize;
    this.embeddedOnscreenKeyboardFontSize = embeddedOnscreenKeyboardFontSize;
    firePropertyChange("embeddedOnscreenKeyboardFontSize", old, embeddedOnscreenKeyboardFontSize);
  }
  
  public String getNativeOnscreenKeyboardCommand()
  {
    return nativeOnscreenKeyboardCommand;
  }
  
  public void setNativeOnscreenKeyboardCommand(String nativeOnscreenKeyboardCommand)
  {
    String old = this.nativeOnscreenKeyboardCommand;
    this.nativeOnscreenKeyboardCommand = nativeOnscreenKeyboardCommand;
    firePropertyChange("nativeOnscreenKeyboardCommand", old, nativeOnscreenKeyboardCommand);
  }
  
  @Override
  public boolean isBasic()
  {
    // The root panel always answers false here, whatever its children or settings.
    return false;
  }
  
  @Override
  public boolean isOpaque()
  {
    // A call to setOpaque(false) still updates the superclass state, but this method keeps
    // returning true.
    return true;
  }
  
  @Override
  public WRootPanel clone()
  {
    // The covariant return type lets callers get a WRootPanel copy without casting.
    return (WRootPanel)super.clone();
  }
}
