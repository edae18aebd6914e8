package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.util.OSDetector;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import de.t68.utils.keyboard.KeyboardLayout;
import de.t68.utils.keyboard.LanguageMap;
import de.t68.utils.keyboard.VKeyboard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This Keyboard is shown on text field components when the on-screen keyboard mode is set to a non-zero value<br>
 * The keyboard can be of two types: 
 * 1. Java. This keyboard is shown if the user clicks on text field and Native keyboard command is not set <br>
 * 2. Native OS keyboard. This keyboard is shown if the user clicks on text field and Native keyboard command is set <br>
 */

public class OnScreenKeyboard
{

  public static final String CMD_EXE = "cmd.exe";
  public static final String EXECUTE_COMMAND_FLAG = "/C";
  /**
   * Margin in pixels kept between the embedded keyboard frame and the screen edges when it is
   * placed.
   */
  public static final int BOUNDS = 50;
  private JFrame vkFrame;
  private VKeyboard vKeyboard;
  private Process keyboardProcess;

  private DefaultSwingComponentRenderer<? extends WAbstractComponent, ? extends WAbstractContext, ? extends JTextField, ? extends SwingRendererSupport> renderer;

  /**
   * Mode 0 disables the keyboard; 1 opens it on a single click, 2 on a double click, and any other
   * value installs listeners that never open it. Calling again replaces the frame but adds another
   * pair of listeners to the text field.
   */
  protected void createVirtualKeyboard(DefaultSwingComponentRenderer<? extends WAbstractComponent, ? extends WAbstractContext, ? extends JTextField, ? extends SwingRendererSupport> renderer, final int onscreenKeyboard)
  {
    if (onscreenKeyboard == 0)
    {
      return;
    }

    this.renderer = renderer;

    final JTextField textField = renderer.getRender();

    // VKeyboard is built around a throwaway field, which is then removed so that it types into the
    // renderer's own field instead.
    final JTextField fakeTextField = new JTextField();
    vKeyboard = new VKeyboard(LanguageMap.getInstance().getKeyboardLayoutForCurrentLocale(),
            getRootPanel().getEmbeddedOnscreenKeyboardFontSize(), fakeTextField);
    vKeyboard.remove(fakeTextField);
    vKeyboard.setTextField(textField);

    // Create Frame for the Keyboard
    if (vkFrame != null)
    {
      
      // A previous frame from an earlier call is released before it is replaced.
      vkFrame.dispose();
    }
    vkFrame = new JFrame();
    final JComboBox languagesCombo = createLanguagesCombo();
    vkFrame.setLayout(new BorderLayout());
    vkFrame.getContentPane().add(languagesCombo, BorderLayout.NORTH);
    vkFrame.getContentPane().add(vKeyboard, BorderLayout.CENTER);
    vkFrame.pack();
    vkFrame.setLocationByPlatform(true);
    vkFrame.setAlwaysOnTop(true);

    // Life-Cycle of the Keyboard - focus lost
    textField.addFocusListener(new FocusAdapter()
    {
      // Closing the native keyboard process happens on every focus loss, even when focus moves
      // into the embedded keyboard frame.
      public void focusLost(FocusEvent e)
      {
        if (keyboardProcess != null)
        {
          keyboardProcess.destroy();
        }

        // Whether focus is gained by vKeyboard or any other window?
        // If so we don't want to close vkFrame
        if (e.getOppositeComponent() == null || !vkFrame.equals(SwingUtilities.windowForComponent(e.getOppositeComponent())))
        {
          // Close the container
          vkFrame.setVisible(false);

        }

      }
    });

    // Single click or double click fires the event
    textField.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // A double click also delivers a first event with click count 1, so mode 2 relies on the
        // count check to ignore it.
        boolean singleClickShowKeyboard = e.getClickCount() == 1 && 1 == onscreenKeyboard;
        boolean doubleClickShowKeyboard = e.getClickCount() == 2 && 2 == onscreenKeyboard;
        
        if (singleClickShowKeyboard || doubleClickShowKeyboard)
        {
          boolean nativeKeyboardShown = showNativeKeyboard();

          // Java Keyboard is shown if NativeKeyboardCommand is not set
          if (!nativeKeyboardShown)
          {
            showEmbeddedKeyboard(textField);

          }
          // textField lost focus to vKeyboard
          textField.requestFocus();
        }

      }
    });

  }

  private JComboBox createLanguagesCombo()
  {

    LanguageMap lm = LanguageMap.getInstance();
    // Lists every layout known to LanguageMap, preselecting the one for the current locale to
    // match the keyboard built in createVirtualKeyboard.
    final JComboBox languagesCombo = new JComboBox(new Vector(lm.values()));
    languagesCombo.setSelectedItem(lm.getKeyboardLayoutForCurrentLocale());
    languagesCombo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The layout swap and resize are deferred to a later event-queue pass rather than run
        // inside the combo's own event.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            vKeyboard.setKeyboardLayout((KeyboardLayout)languagesCombo.getSelectedItem());
            placeAndResizeKeyboard((JTextField)renderer.getRender());
          }
        });
      }
    });

    return languagesCombo;
  }

  /**
   * Returns true only when a command is configured and the process started; false sends the caller
   * to the embedded keyboard, including after a launch failure that is reported.
   */
  private boolean showNativeKeyboard()
  {
    String nativeOnscreenKeyboardCommand = getRootPanel().getNativeOnscreenKeyboardCommand();

    if (StringUtils.isEmpty(nativeOnscreenKeyboardCommand))
    {
      return false;
    }

    try
    {
      if (OSDetector.isWindows())
      {        
        // On Windows the command goes through cmd.exe /C so shell syntax in it is interpreted.
        ProcessBuilder builder = new ProcessBuilder(CMD_EXE, EXECUTE_COMMAND_FLAG, nativeOnscreenKeyboardCommand);
        keyboardProcess = builder.start();
      }
      else
      {        
        keyboardProcess = Runtime.getRuntime().exec(nativeOnscreenKeyboardCommand);
      }
      
      return true;
    }
    catch (Exception ex)
    {
      renderer.getComponentContext()
              .fireExceptionEvent(
                                  Res.get().getString("wErrShowingNativeKeyboard") + "'" +
                                          nativeOnscreenKeyboardCommand +
                                          "': " + ex.getMessage(), ex);
      return false;
    }
  }

  private void showEmbeddedKeyboard(JTextField textField)
  {

    placeAndResizeKeyboard(textField);

    // Show the keyboard, textField lost focus
    vkFrame.setVisible(true);
  }

  /**
   * Example: font size 12 gives height 200 + 96 = 296 and width 1036; on a 1920-wide screen x is
   * (1920-1036)/2 = 442, never below 50.
   */
  private void placeAndResizeKeyboard(JTextField textField)
  {
    Dimension screenSize = GuiUtils.getVisibleScreenSize(textField.getGraphicsConfiguration());
    int upperSpace = textField.getLocationOnScreen().y;
    int lowerSpace = screenSize.height - textField.getHeight() - upperSpace;

    // Packing first gives the frame valid bounds to start from before size and position are
    // overwritten.
    vkFrame.pack();
    // take the packed bounds of the 'vkFrame' as a starting point
    Rectangle bounds = vkFrame.getBounds();

    // the height is computed depending on the vKeyboard's key font size
    bounds.height = 200 + 8 * vKeyboard.getKeyFontSize();

    // the width is 3.5 times the height
    bounds.width = (int)(3.5 * bounds.height);

    // place to center of the screen
    bounds.x = Math.max((screenSize.width - bounds.width) / 2, BOUNDS);

    // arrange the keyboard at the top or bottom of the screen, depending on where the input is located
    bounds.y = upperSpace > lowerSpace ? BOUNDS : screenSize.height - bounds.height - BOUNDS;

    // apply new bounds
    vkFrame.setBounds(bounds);
  }

  private WRootPanel getRootPanel()
  {
    return (WRootPanel)renderer.getEngine().getViewer().getRootContext().getComponent();
  }

}
