// Stand-in for a commercial code editor component: binds key strokes to the editor's actions.
package com.jidesoft.editor.action;

import javax.swing.JComponent;

public interface InputHandler
{
  /**
   * Installs the bindings on the editor's text component.
   */
  void install(JComponent component);
}
