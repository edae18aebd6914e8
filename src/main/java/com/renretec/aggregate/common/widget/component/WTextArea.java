/*
 * Models a text area widget by adding two flags to the text component: wrapping long lines, and
 * wrapping them at word boundaries. Each setter stores the new value, then fires a property change
 * that carries the old and new values.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WTextAreaContext;

public class WTextArea extends WTextComponent
{
  private boolean lineWrap;
  private boolean wrapStyleWord;

  public WTextArea(String name)
  {
    super(name, "textArea", WTextAreaContext.class, Cres.get().getString("wTextArea"), "gb_component_textarea", "ls_widgets_text_area");

    // A new text area is opaque, has empty (non-null) text, and wraps lines but not at word
    // boundaries.
    setOpaque(true);
    setText("");
    setLineWrap(true);

    // The default size is 100 by 70.
    setWidth(100);
    setHeight(70);
  }

  public boolean isLineWrap()
  {
    return lineWrap;
  }

  public void setLineWrap(boolean lineWrap)
  {
    // The old value is read before the assignment so the event can report it. The constructor's
    // setLineWrap(true) therefore fires a change from false to true.
    boolean oldLW = this.lineWrap;
    this.lineWrap = lineWrap;
    firePropertyChange("lineWrap", oldLW, lineWrap);
  }

  public boolean isWrapStyleWord()
  {
    return wrapStyleWord;
  }

  public void setWrapStyleWord(boolean wrapStyleWord)
  {
    // This flag is never set by the constructor, so it stays false until this setter is called.
    boolean oldWSW = this.wrapStyleWord;
    this.wrapStyleWord = wrapStyleWord;
    firePropertyChange("wrapStyleWord", oldWSW, wrapStyleWord);
  }

  @Override
  public WTextArea clone()
  {
    return (WTextArea) super.clone();
  }
}
