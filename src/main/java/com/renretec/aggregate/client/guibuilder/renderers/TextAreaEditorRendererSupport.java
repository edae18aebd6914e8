/*
 * Editor support for a text area. When the view is set up, it copies the widget's enabled, wrap
 * and editable settings onto the Swing text area. Property changes go to the text-area renderer
 * first, and only unclaimed ones reach the generic text handling. A fill listener, registered in
 * initView and removed in stop, clears the production panel's border once the fill becomes BOTH.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WTextArea;
import com.renretec.aggregate.common.widget.context.WTextAreaContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.TextAreaSwingRenderer;

import java.awt.GridBagConstraints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextArea;

public class TextAreaEditorRendererSupport extends TextComponentEditorRendererSupport<WTextArea, WTextAreaContext, JTextArea>
{
  /**
   * When the fill becomes BOTH, the production panel's border is removed so the text area fills
   * the cell.
   */
  private PropertyChangeListener listener = new PropertyChangeListener()
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      if (evt.getPropertyName().equals("fill"))
      {
        // The new value of a "fill" event is cast to WGridConstraints, so the whole constraints
        // object arrives here. Only a fill of BOTH acts; any other fill leaves the border as it
        // is.
        WGridConstraints cs = (WGridConstraints) evt.getNewValue();
        
        if (cs.getFill() == GridBagConstraints.BOTH)
        {
          getProduction().setBorder(null);
        }
      }
    }
  };
  
  public TextAreaEditorRendererSupport(AbstractSwingRenderer<WTextArea, WTextAreaContext, JTextArea, SwingRendererSupport> renderer)
  {
    super(renderer);
  }
  
  public void initView()
  {
    WTextArea ta = getRenderer().getComponent();
    
    // These settings are applied to the render before super.initView, which then pushes the
    // widget's text into it.
    getRenderer().getRender().setEnabled(ta.isEnabled());
    getRenderer().getRender().setLineWrap(ta.isLineWrap());
    getRenderer().getRender().setWrapStyleWord(ta.isWrapStyleWord());
    getRenderer().getRender().invalidate();
    getRenderer().getRender().setEditable(ta.isEditable());
    
    // Removing before adding keeps a repeated initView from registering the listener twice.
    ta.removePropertyChangeListener(listener);
    ta.addPropertyChangeListener(listener);
    
    super.initView();
  }

  public void componentPropertyChanged(String prop)
  {
    // Properties the text-area renderer handles itself end here and are not passed on to the
    // generic handling.
    if (TextAreaSwingRenderer.textAreaPropertyChanged(getRenderer().getComponentContext(), prop, getRenderer().getRender()))
    {
      return;
    }
    
    super.componentPropertyChanged(prop);
  }
  
  @Override
  public void stop()
  {
    WTextArea ta = getRenderer().getComponent();

    // Detached before super.stop, so a later fill change on the widget no longer touches this
    // support's production panel.
    ta.removePropertyChangeListener(listener);
    
    super.stop();
  }
}
