// Stand-in for a commercial docking framework: a titled frame that a docking manager places in its holder.
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DockableFrame extends JPanel
{
  public static final int BUTTON_CLOSE = 1;
  public static final int BUTTON_AUTOHIDE = 2;
  public static final int BUTTON_FLOATING = 4;
  public static final int BUTTON_MAXIMIZE = 8;
  public static final int BUTTON_HIDE_AUTOHIDE = 16;

  public static final int CLOSE_ACTION_TO_HIDE = 0;
  public static final int CLOSE_ACTION_TO_REMOVE = 2;

  private String key;
  private String title;
  private String tabTitle;
  private Icon frameIcon;
  private final DockContext context = new DockContext();
  private final JPanel contentPane = new JPanel(new BorderLayout());
  private final JPanel titleBar = new JPanel(new BorderLayout());
  private final JLabel titleLabel = new JLabel();
  private final JButton closeButton = new JButton("x");
  private JComponent titleBarComponent;
  private boolean showTitleBar = true;
  private int availableButtons = -1;
  private int defaultCloseAction = CLOSE_ACTION_TO_HIDE;
  private Action closeAction;
  private boolean transientFrame;
  private boolean hidable = true;
  private boolean resizable = true;
  private boolean hidden = true;
  private boolean active;
  private boolean maximized;
  private DockingManager dockingManager;
  private final List<DockableFrameListener> listeners = new CopyOnWriteArrayList<DockableFrameListener>();
  private boolean internalAdd;

  public DockableFrame()
  {
    this("");
  }

  public DockableFrame(String key)
  {
    this(key, null);
  }

  public DockableFrame(String key, Icon frameIcon)
  {
    internalAdd = true;
    setLayout(new BorderLayout());
    this.key = key;
    this.title = key;
    this.frameIcon = frameIcon;
    titleLabel.setIcon(frameIcon);
    titleLabel.setText(key);
    closeButton.setMargin(new java.awt.Insets(0, 4, 0, 4));
    closeButton.setFocusable(false);
    closeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        close();
      }
    });
    titleBar.add(titleLabel, BorderLayout.CENTER);
    updateTitleBarButtons();
    add(titleBar, BorderLayout.NORTH);
    add(contentPane, BorderLayout.CENTER);
    internalAdd = false;
  }

  /**
   * Outside the constructor components go to the content pane, as with a top-level window.
   */
  @Override
  protected void addImpl(Component comp, Object constraints, int index)
  {
    if (internalAdd || contentPane == null)
    {
      super.addImpl(comp, constraints, index);
    }
    else
    {
      contentPane.add(comp, constraints == null ? BorderLayout.CENTER : constraints, index);
    }
  }

  public Container getContentPane()
  {
    return contentPane;
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
    titleLabel.setText(title);
  }

  public String getTabTitle()
  {
    return tabTitle != null ? tabTitle : title;
  }

  public void setTabTitle(String tabTitle)
  {
    this.tabTitle = tabTitle;
    if (dockingManager instanceof DefaultDockingManager)
    {
      ((DefaultDockingManager) dockingManager).frameChanged(this);
    }
  }

  public Icon getFrameIcon()
  {
    return frameIcon;
  }

  public void setFrameIcon(Icon frameIcon)
  {
    this.frameIcon = frameIcon;
    titleLabel.setIcon(frameIcon);
    if (dockingManager instanceof DefaultDockingManager)
    {
      ((DefaultDockingManager) dockingManager).frameChanged(this);
    }
  }

  public DockContext getContext()
  {
    return context;
  }

  public JComponent getTitleBarComponent()
  {
    return titleBarComponent;
  }

  public void setTitleBarComponent(JComponent component)
  {
    if (titleBarComponent != null)
    {
      titleBar.remove(titleBarComponent);
    }
    titleBarComponent = component;
    if (component != null)
    {
      titleBar.add(component, BorderLayout.WEST);
    }
    titleBar.revalidate();
  }

  public boolean isShowTitleBar()
  {
    return showTitleBar;
  }

  public void setShowTitleBar(boolean showTitleBar)
  {
    this.showTitleBar = showTitleBar;
    titleBar.setVisible(showTitleBar);
  }

  public int getAvailableButtons()
  {
    return availableButtons;
  }

  public void setAvailableButtons(int availableButtons)
  {
    this.availableButtons = availableButtons;
    updateTitleBarButtons();
  }

  /**
   * Only the close button is ever shown in this stub, unlike JIDE, which also shows the autohide,
   * floating and maximize buttons whose bits are set.
   */
  private void updateTitleBarButtons()
  {
    titleBar.remove(closeButton);
    if ((availableButtons & BUTTON_CLOSE) != 0 && hidable)
    {
      titleBar.add(closeButton, BorderLayout.EAST);
    }
    titleBar.revalidate();
  }

  public int getDefaultCloseAction()
  {
    return defaultCloseAction;
  }

  public void setDefaultCloseAction(int defaultCloseAction)
  {
    this.defaultCloseAction = defaultCloseAction;
  }

  public Action getCloseAction()
  {
    return closeAction;
  }

  public void setCloseAction(Action closeAction)
  {
    this.closeAction = closeAction;
  }

  /**
   * What the close button does: the close action when one is set, else hiding or removing the frame
   * by the default close action; removal may be vetoed by the frame.
   */
  public void close()
  {
    if (closeAction != null)
    {
      closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
      return;
    }
    if (dockingManager == null)
    {
      return;
    }
    if (defaultCloseAction == CLOSE_ACTION_TO_REMOVE)
    {
      if (!shouldVetoRemoving())
      {
        dockingManager.removeFrame(key);
      }
    }
    else
    {
      dockingManager.hideFrame(key);
    }
  }

  /**
   * Whether removing this frame is refused; a subclass that needs a check first overrides it.
   */
  public boolean shouldVetoRemoving()
  {
    return false;
  }

  public boolean isTransient()
  {
    return transientFrame;
  }

  public void setTransient(boolean transientFrame)
  {
    this.transientFrame = transientFrame;
  }

  public boolean isHidable()
  {
    return hidable;
  }

  public void setHidable(boolean hidable)
  {
    this.hidable = hidable;
    updateTitleBarButtons();
  }

  public boolean isResizable()
  {
    return resizable;
  }

  public void setResizable(boolean resizable)
  {
    this.resizable = resizable;
  }

  public boolean isHidden()
  {
    return hidden;
  }

  void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }

  /**
   * Whether the frame fills its holder alone; the plain layout of this docking manager never
   * maximizes frames.
   */
  public boolean isMaximized()
  {
    return maximized;
  }

  public boolean isActive()
  {
    return active;
  }

  void setActive(boolean active)
  {
    this.active = active;
  }

  public DockingManager getDockingManager()
  {
    return dockingManager;
  }

  void setDockingManager(DockingManager dockingManager)
  {
    this.dockingManager = dockingManager;
  }

  public void addDockableFrameListener(DockableFrameListener l)
  {
    listeners.add(l);
  }

  public void removeDockableFrameListener(DockableFrameListener l)
  {
    listeners.remove(l);
  }

  public DockableFrameListener[] getDockableFrameListeners()
  {
    return listeners.toArray(new DockableFrameListener[listeners.size()]);
  }

  void fireFrameEvent(int id)
  {
    new DockableFrameEvent(this, id).dispatch(listeners);
  }

  /**
   * Releases the frame once its manager has dropped it.
   */
  public void dispose()
  {
    listeners.clear();
    dockingManager = null;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + key + "]";
  }
}
