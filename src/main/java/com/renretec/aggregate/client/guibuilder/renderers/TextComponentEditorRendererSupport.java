/*
 * Provides designer-mode support for text widgets. On initView it makes the editable component
 * opaque and copies the model's text into the rendered Swing component through a reflective
 * setText(String) call. On property changes it resizes for name, text and margin changes, and it
 * drops the render on icon changes for labels and buttons. All other properties go to the
 * superclass.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.widget.component.WTextComponent;
import com.renretec.aggregate.common.widget.context.WTextComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.lang.reflect.Method;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class TextComponentEditorRendererSupport<C extends WTextComponent, T extends WTextComponentContext<?, C>, O extends JComponent> extends DefaultEditorComponentRendererSupport<C, T, O>
{
  /**
   * Name of the public one-String-argument method looked up on the render class to push the model
   * text into it.
   */
  public static final String SET_TEXT_METHOD = "setText";
  
  public TextComponentEditorRendererSupport(AbstractSwingRenderer<C, T, O, SwingRendererSupport> renderer)
  {
    super(renderer);
  }

  public void initView()
  {
    // The editable component is built lazily on the first initView.
    if (getEditableComponent() == null)
    {
      recreateEditableComponent();
    }

    ((DesignerModeComponentRenderer) getEditableComponent()).setOpaque(true);
    
    initText();
    
    super.initView();
  }

  /**
   * Looks up a public setText(String) on the render's class and calls it with the model text; a
   * render with no such method is skipped silently, and security or invocation failures are logged
   * rather than thrown.
   */
  protected void initText()
  {
    Method setter = null;


    try
    {
      setter = getRenderer().getRender().getClass().getMethod(SET_TEXT_METHOD, String.class);
    }
    catch (SecurityException ex)
    {
      Logger.getLogger("ag.widgets").warn("Failed to init text property for renderer of element: " + getRenderer().getComponentContext().getName(), ex);
      return;
    }
    catch (NoSuchMethodException ex)
    {
      return;
    }

    if (setter == null)
    {
      return;
    }

    String text = getRenderer().getComponentContext().getComponent().getText();

    try
    {
      setter.invoke(getRenderer().getRender(), text);
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.widgets").warn("Failed to init text property for renderer of element: " + getRenderer().getComponentContext().getName(), ex);
    }
  }

  public void componentPropertyChanged(String prop)
  {
    // A new name or text can change the preferred size, so width and height are reset and the
    // parent's width refreshed.
    if (prop.equals("name") || prop.equals("text"))
    {
      resetWidth();
      resetHeight();
      refreshParentWidth();
    }
    
    String componentKey = getRenderer().getComponent().getKey();

    // For a label, an icon change drops the render so it is recreated, and the superclass is not
    // called.
    if ("label".equals(componentKey) && WidgetComponentRendererUtilities.isIconProperty(prop))
    {
      getRenderer().setRender(null);
      refreshParentWidth();
      
      return;
    }
    else if (("button".equals(componentKey) || "toggleButton".equals(componentKey) || "radioButton".equals(componentKey)) && handleButtonPropertyChange(prop, this))
    {
      return;
    }
    
    super.componentPropertyChanged(prop);
  }
  
  /**
   * Returns true only for icon properties, telling the caller to stop after the render is dropped.
   * A margin change resizes but returns false, so the caller still passes it to the superclass,
   * and any other property does nothing and returns false.
   */
  public static boolean handleButtonPropertyChange(String prop, EditorRendererSupport support)
  {
    boolean result = false;
    
    if (WidgetComponentRendererUtilities.isIconProperty(prop))
    {
      support.getRenderer().setRender(null);
      support.refreshParentWidth();
      
      result = true;
    }
    else if ("margin".equals(prop))
    {
      support.resetWidth();
      support.resetHeight();
      support.refreshParentWidth();
      
      result = false;
    }
    
    return result;
  }
}
