/*
 * Configures Swing's look and feel once per AWT application context. It switches to the platform
 * look and feel, fills in missing text-area defaults and installs the JIDE extension. It then
 * overrides many UIManager keys with the application's background, border and title colours, and
 * sets localized option-pane labels and tooltip timings. An optional ui.properties file in the
 * configured home directory is applied last, so it can override any key, and every write goes
 * through putUI.
 */
package com.renretec.aggregate.common.widget.runtime.util;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.Color;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;

import sun.awt.AppContext;

/**
 * Static-only helper: setup is the entry point, and putUI is the single writer used for every key.
 */
public class UIHelper
{
  /**
   * Appended directly to the configured home directory string to locate the optional override
   * file.
   */
  private static final String UI_PROPERTIES_FILE_NAME = "ui.properties";
  
  /**
   * Milliseconds before a tooltip appears; the dismiss delay below keeps it visible for 30
   * seconds.
   */
  private static final int TOOLTIP_DELAY = 1000;
  private static final int TOOLTIP_DISMISS_DELAY = 30000;

  
  /**
   * Exceptions from the look-and-feel switch propagate to the caller, while failures in the JIDE
   * block and in the properties file are only logged.
   */
  public static void setup() throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException
  {
    // The flag lives in the current AppContext, so a repeat call in the same context returns at
    // once and leaves the earlier overrides in place.
    if (AppContext.getAppContext().get("CustomLookAndFeelSetup") != null)
    {
      return;
    }
    
    // Set before any other work, so even if the look-and-feel switch below throws, later calls in
    // this context still return early.
    AppContext.getAppContext().put("CustomLookAndFeelSetup", Boolean.TRUE);

    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    
    (new RepeatingReleasedEventsFixer()).install();

    try
    {
      // These checks only fill keys the system look and feel leaves empty, so values it already
      // supplies are kept.
      if (UIManager.getLookAndFeelDefaults().get("activeCaption") == null)
      {
        UIManager.getLookAndFeelDefaults().put("activeCaption", Color.gray.darker());
      }
      
      if (UIManager.getColor("TextArea.selectionBackground") == null)
      {
        // Copies the platform highlight colour; if textHighlight is also absent, this stores null.
        UIManager.getLookAndFeelDefaults().put("TextArea.selectionBackground", UIManager.getColor("textHighlight"));
      }
      
      if (UIManager.getColor("TextArea.inactiveForeground") == null)
      {
        UIManager.getLookAndFeelDefaults().put("TextArea.inactiveForeground", new ColorUIResource(Color.gray));
      }
  
      // getInt yields 0 for a missing key, so a missing rate and a non-positive rate both become
      // 500.
      if (UIManager.getInt("TextArea.caretBlinkRate") <= 0)
      {
        UIManager.getLookAndFeelDefaults().put("TextArea.caretBlinkRate", 500);
      }
      
      LookAndFeelFactory.installJideExtension(5);
    }
    catch (Throwable e)
    {
      // Any Throwable, including linkage errors from the JIDE library, is logged here and setup
      // continues with the colour overrides.
      Log.CORE.error("Error installing JIDE extensions", e);
    }
    
    // Keys are written in order, so where a key appears more than once the last write wins;
    // DockableFrame.background, for instance, ends up as frameTitle and not the shared background
    // colour.
    putUI("Button.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("CheckBoxMenuItem.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("CheckBox.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("CollapsiblePane.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("ColorChooser.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("ComboBox.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("ContentContainer.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Content.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Desktop.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("DockableFrame.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("EditorPane.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("FormattedTextField.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("HeaderBox.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("JideButton.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("JideLabel.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("JideSplitPaneDivider.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("JideTabbedPane.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Label.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("List.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Menu.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("MenuBar.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("MenuItem.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("OptionPane.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Panel.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("PasswordField.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("PopupMenuSeparator.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("PopupMenu.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("ProgressBar.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("RadioButton.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("RadioButtonMenuItem.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("ScrollBar.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("ScrollPane.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Separator.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("SidePane.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Slider.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Spinner.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("SplitPane.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("StatusBar.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("TabbedPane.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("TableHeader.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("ToggleButton.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("ToolBar.background", ComponentHelper.BACKGROUND_COLOR);
    
    putUI("Table.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("TextArea.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("TextField.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("TextPane.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("ToolBar.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Tree.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Viewport.background", ComponentHelper.BACKGROUND_COLOR);
    putUI("Workspace.background", ComponentHelper.BACKGROUND_COLOR);
    
    // The generic control colour keys are set too, so components that take their shading from them
    // get the same background.
    putUI("control", ComponentHelper.BACKGROUND_COLOR);
    putUI("controlDkShadow", ComponentHelper.BACKGROUND_COLOR);
    putUI("controlHighlight", ComponentHelper.BACKGROUND_COLOR);
    putUI("controlLtHighlight", ComponentHelper.BACKGROUND_COLOR);
    putUI("controlShadow", ComponentHelper.BACKGROUND_COLOR);
    
    putUI("ContentContainer.background", ComponentHelper.BACKGROUND_COLOR);

    putUI("JideTabbedPane.ignoreContentBorderInsetsIfNoTabs", true);
    // Gives tab content a one-pixel inset on every side.
    putUI("JideTabbedPane.contentBorderInsets", new Insets(1, 1, 1, 1));
    putUI("JideTabbedPane.selectedTabBackground", ComponentHelper.BACKGROUND_COLOR);
    putUI("JideTabbedPane.selectedTabBackgroundLt", ComponentHelper.BACKGROUND_COLOR);
    putUI("JideTabbedPane.foreground", Color.BLACK);
    putUI("JideTabbedPane.showIconOnTab", true);
    putUI("JideTabbedPane.shadow", ComponentHelper.BORDER_COLOR);
    
    // Used for both the second active-title background key and the dockable frame background
    // below.
    Color frameTitle = new Color(227, 235, 245);

    putUI("DockableFrame.activeTitleForeground", Color.BLACK);
    putUI("DockableFrame.activeTitleBackground", new Color(247, 217, 121));
    putUI("DockableFrame.activeTitleBackground2", frameTitle);
    putUI("DockableFrame.background", frameTitle);
    putUI("DockableFrame.border", BorderFactory.createEmptyBorder());
    
    putUI("DockableFrameTitlePane.titleBarComponent", Boolean.TRUE);
    
    putUI("SidePane.alwaysShowTabText", true);
    
    putUI("SplitPane.dividerSize", 9);
    // Draws a top and bottom line in the border colour, with one pixel of empty padding on each
    // side inside it.
    putUI("SplitPaneDivider.border", BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, ComponentHelper.BORDER_COLOR), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
    
    putUI("Table.scrollPaneBorder", BorderFactory.createLineBorder(ComponentHelper.BORDER_COLOR, 1));
    putUI("Table.gridColor", ComponentHelper.BORDER_COLOR);
    
    // Tooltip delays.
    
    ToolTipManager.sharedInstance().setInitialDelay(TOOLTIP_DELAY);
    ToolTipManager.sharedInstance().setDismissDelay(TOOLTIP_DISMISS_DELAY);
    
    // Option pane buttons (localizable)
    
    putUI("OptionPane.yesButtonText", Cres.get().getString("yes"));
    // Labels are looked up through Cres once, when setup runs, so a later change there does not
    // update them.
    putUI("OptionPane.noButtonText", Cres.get().getString("no"));
    putUI("OptionPane.okButtonText", Cres.get().getString("ok"));
    putUI("OptionPane.cancelButtonText", Cres.get().getString("cancel"));
    
    // Loading custom properties.
    
    try
    {
      // No separator is inserted, so the home directory string must end with one for the file to
      // be found.
      File propertiesFile = new File(ComponentHelper.getConfig().getHomeDirectory() + UI_PROPERTIES_FILE_NAME);
      
      if (propertiesFile.exists())
      {
        Log.CORE.info("Loading custom UI properties file: " + propertiesFile.getAbsolutePath());
        
        Properties properties = new Properties();
        // Properties.load reads the standard key=value format, so every key and value arrives as a
        // String.
        properties.load(new FileInputStream(propertiesFile));
        
        for (Map.Entry<Object, Object> entry : properties.entrySet())
        {
          Object value = entry.getValue();
          
          // Only a value of exactly # plus six hex digits becomes a Color; e.g. "#1A2B3C" gives
          // red 0x1A=26, green 0x2B=43 and blue 0x3C=60, while numbers, booleans and other text
          // stay Strings.
          if (value != null && (value instanceof String) && Pattern.matches("#[0-9a-fA-F]{6}", value.toString()))
          {
            value = new Color(Integer.parseInt(value.toString().substring(1, 3), 16), Integer.parseInt(value.toString().substring(3, 5), 16), Integer.parseInt(value.toString().substring(5, 7), 16));
          }
          
          // Runs after all built-in overrides, so a file entry replaces any of them that share its
          // key.
          putUI(entry.getKey(), value);
        }
      }
    }
    catch (Exception e)
    {
      // Any failure in reading or parsing the file is logged, and the remaining setup, including
      // the cookie manager, still runs.
      Log.DATABASE.error("Error loading custom UI properties", e);
    }
    
    // Default cookie manager
    CookieHandler.setDefault(new CookieManager());
  }
  
  /**
   * Writes to UIManager's developer defaults and to the current look-and-feel defaults, so lookups
   * through either table return the value; a later look-and-feel switch brings a fresh
   * look-and-feel table without it.
   */
  static void putUI(Object key, Object value)
  {
    UIManager.put(key, value);
    UIManager.getLookAndFeelDefaults().put(key, value);
  }
}
