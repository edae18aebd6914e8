/*
 * Renders an HTML area widget as a JTextPane that shows its text as HTML, copies its enabled and
 * editable flags and adds undo support. createRender builds this pane for the component of this
 * renderer's context.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WHtmlArea;
import com.renretec.aggregate.common.widget.context.WHtmlAreaContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JTextPane;

public class HtmlAreaSwingRenderer extends DefaultSwingComponentRenderer<WHtmlArea, WHtmlAreaContext, JTextPane, SwingRendererSupport> 
{
  public static JTextPane createComponent(WHtmlArea htmlArea)
  {
    JTextPane textPane = new JTextPane();
    // The content type is set before setText so that the text is parsed as HTML rather than shown
    // as raw markup.
    textPane.setContentType("text/html");
    textPane.setText(htmlArea.getText());
    textPane.setEnabled(htmlArea.isEnabled());
    textPane.setEditable(htmlArea.isEditable());
    AbstractTextFieldSwingRenderer.enableUndo(textPane);
    return textPane;
  }

  public HtmlAreaSwingRenderer(WHtmlAreaContext ta, AbstractSwingWidgetEngine engine)
  {
    super(ta, engine);
  }

  @Override
  public JTextPane createRender()
  {
    return createComponent(getComponentContext().getComponent());
  }
}
