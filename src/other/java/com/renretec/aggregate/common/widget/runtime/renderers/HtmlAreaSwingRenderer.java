/*
 * Renders an HTML area widget as a JTextPane that shows the widget's text as HTML. The pane is
 * built once from the model's text, enabled and editable flags.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WHtmlArea;
import com.renretec.aggregate.common.widget.context.WHtmlAreaContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JTextPane;

public class HtmlAreaSwingRenderer extends DefaultSwingComponentRenderer<WHtmlArea, WHtmlAreaContext, JTextPane, SwingRendererSupport> {

  public HtmlAreaSwingRenderer(final WHtmlAreaContext ta, final AbstractSwingWidgetEngine engine) {

    super(ta, engine);
  }

  @Override
  public JTextPane createRender() {

    return createComponent((WHtmlArea) getComponentContext().getComponent());
  }

  /**
   * Static, so the pane can be built from a widget model without a renderer instance.
   */
  public static JTextPane createComponent(final WHtmlArea htmlArea) {

    JTextPane textPane = new JTextPane();

    // The content type is set before the text so the string is parsed as HTML.
    textPane.setContentType("text/html");
    textPane.setText(htmlArea.getText());
    textPane.setEnabled(htmlArea.isEnabled());
    textPane.setEditable(htmlArea.isEditable());
    
    return textPane;
  }
}
