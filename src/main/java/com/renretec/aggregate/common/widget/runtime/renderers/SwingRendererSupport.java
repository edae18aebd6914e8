/*
 * Builds a renderer's Swing component and keeps it in step with its widget component. initView
 * creates and sets it up, componentPropertyChanged applies a changed property either directly or
 * by rebuilding, and renderChanged asks the parent container to lay out again or has the engine
 * rebuild the main component. In interactive mode one shared listener forwards mouse, key and
 * focus actions to the component's context. start and stop attach and detach it, and each rebuild
 * moves it from the old render to the new one. All access to the render goes through the renderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.BaseChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.CompositeChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.ContainerSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Cursor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Does for a renderer what depends on how the widget is shown: creates and sets up the Swing
 * component, applies property changes to it and, when the widget runs (interactive mode), turns
 * the user's mouse, keyboard and focus actions into events of the component's context.
 */
public class SwingRendererSupport<C extends WAbstractComponent, T extends WAbstractContext, O extends JComponent>
{
  /**
   * Properties that never change the look of the component.
   */
  private static final Set<String> IGNORED_PROPERTIES = new HashSet<String>(Arrays.asList("name", "bindings", "allBindings", "headless", "customProperties", "scripts", "buttonGroups"));
  
  private final AbstractSwingRenderer<C, T, O, SwingRendererSupport> renderer;
  
  /**
   * Setting this to false before the render is built keeps listeners off it. Changing it later
   * does not detach listeners already attached; only stop does that.
   */
  private boolean interactive = true;
  
  /**
   * One listener instance is shared by every render this support makes, so detachListeners can
   * remove it by identity from any of them.
   */
  private final EventsListener eventsListener = new EventsListener();
  
  public SwingRendererSupport(AbstractSwingRenderer<C, T, O, SwingRendererSupport> renderer)
  {
    this.renderer = renderer;
  }
  
  public AbstractSwingRenderer<C, T, O, SwingRendererSupport> getRenderer()
  {
    return renderer;
  }
  
  public C getComponent()
  {
    return renderer.getComponent();
  }
  
  public T getComponentContext()
  {
    return renderer.getComponentContext();
  }
  
  /**
   * True while the widget runs for a user, false while it is designed.
   */
  public boolean isInteractive()
  {
    return interactive;
  }
  
  public void setInteractive(boolean interactive)
  {
    this.interactive = interactive;
  }
  
  /**
   * Creates the render with the component's current properties.
   */
  public void initView()
  {
    O old = renderer.getCurrentRender();
    if (old != null)
    {
      // Listeners come off the old render first, so a discarded component fires no more events
      // into the context.
      detachListeners(old);
    }
    
    // Kept without setRender, which renderers extend to stop the canvas their createRender made.
    O render = renderer.createRender();
    renderer.render = render;
    
    // createRender may return null; the render then stays null and no properties or listeners are
    // applied.
    if (render != null)
    {
      WidgetComponentRendererUtilities.initBasicProperties(getComponentContext(), getComponent(), render);
      // The cursor is set only when the context defines the cursor variable; components without
      // one keep Swing's default cursor.
      if (getComponentContext().getVariableDefinition(WAbstractComponent.V_CURSOR) != null)
      {
        render.setCursor(Cursor.getPredefinedCursor(getComponent().getCursor()));
      }
      if (interactive)
      {
        attachListeners(render);
      }
    }
  }
  
  /**
   * The render, sized as the component says.
   */
  public JComponent getProduction()
  {
    O render = renderer.getRender();
    WidgetComponentRendererUtilities.setRendererSize(render, getComponent());
    return render;
  }
  
  /**
   * Applies a changed property to the render: common properties are set on it, other ones make it
   * be created again (a chart's support renders its chart again itself).
   */
  public void componentPropertyChanged(String property)
  {
    O render = renderer.getCurrentRender();
    
    // Nothing happens before the render exists, since it will be built with the current properties
    // anyway. Ignored and custom properties are also skipped.
    if (render == null || property == null || IGNORED_PROPERTIES.contains(property) || getComponent().getCustomProperty(property) != null)
    {
      return;
    }
    
    C component = getComponent();
    
    // Common properties go straight onto the render. Visibility, border, font and size also call
    // renderChanged, because they can change how much room the component takes in its container.
    if (WAbstractComponent.V_ENABLED.equals(property))
    {
      render.setEnabled(component.isEnabled());
    }
    else if (WAbstractComponent.V_VISIBLE.equals(property))
    {
      render.setVisible(component.isVisible());
      renderChanged();
    }
    else if (WAbstractComponent.V_BACKGROUND.equals(property))
    {
      render.setBackground(component.getBackground());
    }
    else if (WAbstractComponent.V_FOREGROUND.equals(property))
    {
      render.setForeground(component.getForeground());
    }
    else if (WAbstractComponent.V_OPAQUE.equals(property))
    {
      render.setOpaque(component.isOpaque());
    }
    else if (WAbstractComponent.V_TOOL_TIP_TEXT.equals(property))
    {
      render.setToolTipText(component.getToolTipText());
    }
    else if (WAbstractComponent.V_FOCUSABLE.equals(property))
    {
      render.setFocusable(component.isFocusable());
    }
    else if (WAbstractComponent.V_CURSOR.equals(property))
    {
      render.setCursor(Cursor.getPredefinedCursor(component.getCursor()));
    }
    else if (WAbstractComponent.V_BORDER.equals(property))
    {
      render.setBorder(component.getBorder());
      renderChanged();
    }
    else if (WAbstractComponent.V_FONT.equals(property))
    {
      render.setFont(component.getFont());
      renderChanged();
    }
    else if ("width".equals(property) || "height".equals(property) || "constraints".equals(property))
    {
      WidgetComponentRendererUtilities.setRendererSize(render, component);
      renderChanged();
    }
    else if (!(this instanceof BaseChartSwingRendererSupport) && !(this instanceof CompositeChartSwingRendererSupport))
    {
      initView();
      renderChanged();
    }
    
    render.repaint();
  }
  
  /**
   * Tells the container of the component that its representation changed, so that the container
   * lays out its children again (the main component of the widget is rebuilt for the root).
   */
  public void renderChanged()
  {
    AbstractSwingWidgetEngine engine = renderer.getEngine();
    
    O render = renderer.getCurrentRender();
    // The component's own render is refreshed first, even when there is no engine or viewer to
    // notify.
    if (render != null)
    {
      render.revalidate();
      render.repaint();
    }
    
    // Without an engine, a widget or a viewer there is no container to tell.
    if (engine == null || engine.getWidget() == null || engine.getViewer() == null)
    {
      return;
    }
    
    WContainer parent = WidgetUtils.getComponentParent(getComponent(), engine.getWidget());
    
    // With no parent container, the engine rebuilds the main component if this is the widget's
    // root panel; any other parentless component is left as is.
    if (parent == null)
    {
      if (getComponent() == engine.getWidget().getRootPanel())
      {
        engine.resetMainComponent();
      }
      return;
    }
    
    Object parentRenderer = engine.getViewer().getComponentRenderer(parent);
    // A container laying out its children (as it builds its render) places this one itself
    if (parentRenderer instanceof ContainerSwingRenderer && !((ContainerSwingRenderer) parentRenderer).isComposing())
    {
      ContainerSwingRenderer containerRenderer = (ContainerSwingRenderer) parentRenderer;
      containerRenderer.setShouldRecompose(true);
      JComponent production = containerRenderer.getProduction();
      if (production != null)
      {
        production.revalidate();
        production.repaint();
      }
    }
  }
  
  /**
   * Called when the widget starts: the user's actions on the render fire the context's events from
   * now on.
   */
  public void start()
  {
    O render = renderer.getCurrentRender();
    // Nothing is attached in design mode or before the render exists. attachListeners removes
    // first, so a render that initView already wired gets the listener only once.
    if (interactive && render != null)
    {
      attachListeners(render);
    }
  }
  
  /**
   * Called when the widget stops: no more events are fired for the render.
   */
  public void stop()
  {
    // Detaches even in design mode; Swing ignores removing a listener that was never added.
    O render = renderer.getCurrentRender();
    if (render != null)
    {
      detachListeners(render);
    }
  }
  
  protected void attachListeners(JComponent render)
  {
    // Swing keeps duplicate registrations, so removing first makes each user action reach the
    // context once.
    detachListeners(render);
    render.addMouseListener(eventsListener);
    render.addKeyListener(eventsListener);
    render.addFocusListener(eventsListener);
  }
  
  protected void detachListeners(JComponent render)
  {
    render.removeMouseListener(eventsListener);
    render.removeKeyListener(eventsListener);
    render.removeFocusListener(eventsListener);
  }
  
  /**
   * Fires the events of the component's context for the user's actions on the render.
   */
  private class EventsListener implements MouseListener, KeyListener, FocusListener
  {
    /**
     * Each callback passes the AWT event unchanged to the context under the matching event name.
     * Mouse moves and drags are not forwarded, since only MouseListener is implemented.
     */
    public void mouseClicked(MouseEvent e)
    {
      getComponentContext().fireMouseEvent(WAbstractContext.E_MOUSE_CLICKED, e);
    }
    
    public void mousePressed(MouseEvent e)
    {
      getComponentContext().fireMouseEvent(WAbstractContext.E_MOUSE_PRESSED, e);
    }
    
    public void mouseReleased(MouseEvent e)
    {
      getComponentContext().fireMouseEvent(WAbstractContext.E_MOUSE_RELEASED, e);
    }
    
    public void mouseEntered(MouseEvent e)
    {
      getComponentContext().fireMouseEvent(WAbstractContext.E_MOUSE_ENTERED, e);
    }
    
    public void mouseExited(MouseEvent e)
    {
      getComponentContext().fireMouseEvent(WAbstractContext.E_MOUSE_EXITED, e);
    }
    
    public void keyTyped(KeyEvent e)
    {
      getComponentContext().fireKeyEvent(WAbstractContext.E_KEY_TYPED, e);
    }
    
    public void keyPressed(KeyEvent e)
    {
      getComponentContext().fireKeyEvent(WAbstractContext.E_KEY_PRESSED, e);
    }
    
    public void keyReleased(KeyEvent e)
    {
      getComponentContext().fireKeyEvent(WAbstractContext.E_KEY_RELEASED, e);
    }
    
    public void focusGained(FocusEvent e)
    {
      getComponentContext().fireFocusEvent(WAbstractContext.E_FOCUS_GAINED, e);
    }
    
    public void focusLost(FocusEvent e)
    {
      getComponentContext().fireFocusEvent(WAbstractContext.E_FOCUS_LOST, e);
    }
  }
}
