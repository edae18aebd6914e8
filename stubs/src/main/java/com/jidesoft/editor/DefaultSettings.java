// Stand-in for a commercial code editor component: the settings shared by the editors, among them
// the key bindings.
package com.jidesoft.editor;

import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.editor.action.InputHandler;

public class DefaultSettings
{
  private static final DefaultSettings DEFAULTS = new DefaultSettings();

  private InputHandler inputHandler = new DefaultInputHandler();

  public static DefaultSettings getDefaults()
  {
    return DEFAULTS;
  }

  public InputHandler getInputHandler()
  {
    return inputHandler;
  }

  public void setInputHandler(InputHandler inputHandler)
  {
    this.inputHandler = inputHandler;
  }
}
