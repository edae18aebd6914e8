package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;

import javax.swing.JComponent;

/**
 * Adapts a runtime Swing renderer to the editor renderer API by forwarding rendering and property
 * changes to it.
 */
public class WrapperEditorRenderer<C extends WAbstractComponent, T extends WAbstractContext<?, C>, U extends EditableComponent, O extends JComponent>
        extends AbstractEditorRenderer<C, T, U, O>
{
  
  private DefaultSwingComponentRenderer<C, T, O, EditorRendererSupport> delegateRenderer;
  
  public WrapperEditorRenderer(DefaultSwingComponentRenderer<C, T, O, EditorRendererSupport> renderer)
  {
    // The delegate's engine must be a GUIBuilder; any other engine fails this cast with a
    // ClassCastException.
    super((GUIBuilder) renderer.getEngine(), renderer.getComponentContext());
    
    delegateRenderer = renderer;
    // Shares the delegate's support object rather than creating a new one, so both renderers act
    // on the same support state.
    setRendererSupport(delegateRenderer.getRendererSupport());
  }
  
  @Override
  public O createRender()
  {
    return delegateRenderer.createRender();
  }

  @Override
  public void componentPropertyChanged(String prop)
  {
    delegateRenderer.componentPropertyChanged(prop);
  }
  
  @Override
  public O getRender()
  {
    return delegateRenderer.getRender();
  }
  
  /**
   * The delegate holds the render and builds the view once; this renderer has no render of its own
   * and would otherwise build a new view each time the form asks for it.
   */
  @Override
  public JComponent getProduction()
  {
    getRender();
    return getRendererSupport().getProduction();
  }
}
