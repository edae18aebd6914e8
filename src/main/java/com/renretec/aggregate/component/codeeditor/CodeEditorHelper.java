/*
 * Builds a JIDE code editor that holds the given text and wraps it in a CodeEditorPanel.
 */
package com.renretec.aggregate.component.codeeditor;

import com.jidesoft.editor.CodeEditor;

/**
 * Makes code editor panels.
 */
public class CodeEditorHelper
{
  /**
   * A panel editing the text; the mode names the kind of code, which the editor shows in its name.
   */
  public static CodeEditorPanel createEditor(String text, String mode)
  {
    CodeEditor editor = new CodeEditor();
    editor.setName(mode);
    // A null text gives an empty editor.
    editor.setText(text != null ? text : "");
    return new CodeEditorPanel(editor);
  }
}
