/*
 * Session bean holding the flat item list of the desktop's context menu popup. showContextMenu
 * prepares an ActionMenu and rebuilds the list through the recursive static setContextMenu,
 * marking the default action. It then queues JavaScript that opens the popup at
 * WebDesktop.Menu.menuX and menuY for the clicked component. A chosen item comes back through
 * actionPerformed, which runs its action. The private rebuild and the constructor each end with a
 * disabled placeholder item when the list is empty.
 */
package com.renretec.web.controller;

import com.icesoft.faces.component.menubar.MenuItem;
import com.icesoft.faces.component.menubar.MenuItemBase;
import com.icesoft.faces.component.menubar.MenuItemSeparator;
import com.icesoft.faces.context.effects.JavascriptContext;
import com.renretec.linkserver.web.WebActionProxy;
import com.renretec.web.SessionContext;
import com.renretec.web.SessionInitializerBean;
import com.renretec.web.model.Action;
import com.renretec.web.model.ActionMenu;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

public class ContextMenuBean implements Serializable
{
  private SessionContext sessionContext;
  private List<MenuItemBase> menuItems = new LinkedList<MenuItemBase>();

  public ContextMenuBean()
  {
    this.sessionContext = SessionContext.getSessionContext();
    // Starts with the placeholder so the popup has something to show before any menu is set.
    addEmptyItem();
  }

  public static ContextMenuBean get(SessionContext sessionContext)
  {
    SessionInitializerBean sessionInitializerBean = sessionContext.getSessionInitializerBean();
    if (sessionInitializerBean == null)
    {
      // Null while the session has no initializer bean.
      return null;
    }
    return sessionInitializerBean.getContextMenuBean();
  }

  private void setContextMenu(ActionMenu contextMenu)
  {
    menuItems.clear();
    setContextMenu(null, contextMenu, menuItems);
    // The default action is matched by name only against top-level WebActionProxy items. The first
    // match gets the defaultActionItem style.
    if (contextMenu.getDefaultAction() != null)
    {
      for (MenuItemBase item : menuItems)
      {
        if (item instanceof MenuAction)
        {
          Action action = ((MenuAction) item).action;
          if (action instanceof WebActionProxy)
          {
            if (((WebActionProxy) action).getActionName().equals(contextMenu.getDefaultAction()))
            {
              ((MenuAction)item).setStyleClass("defaultActionItem");
              break;
            }
          }
        }
      }
    }
    addEmptyItem();
  }

  private static void setItemLimitedValue(MenuItem item, String title, int limit)
  {
    String value;
    // Long titles are cut and given an ellipsis, and the full text is kept in the item's title. A
    // 60-character title at limit 54 shows its first 54 characters plus "...".
    if (title.length() > limit)
    {
      value = title.substring(0, limit) + "...";
      item.setTitle(title);
    } else
    {
      value = title;
    }
    item.setValue(value);
  }

  public static void setContextMenu(MenuItem parentItem, ActionMenu actionMenu, List<MenuItemBase> menuItems)
  {
    // Top-level calls pass a null parent and a list to fill. A submenu is recursed with itself as
    // parent and a null list, so nested entries go only into their parent's children. The flat
    // list holds only top-level items, each preceded by a separator where the menu asks for one.
    for (ActionMenu.ActionMenuItem child : actionMenu.getChildren())
    {
      MenuItem item = null;
      if (!child.isMenu())
      {
        Action a = child.getAction();
        item = new MenuAction(a);
        // Ids come from the item's identity hash code, so they differ between rebuilds.
        item.setId("menuItem" + item.hashCode());
        item.setValue(a.getTitle());
        setItemLimitedValue(item, a.getTitle(), 54);

        if (a.getIcon() != null)
        {
          item.setIcon(a.getIcon());
        } else if (actionMenu.isAdjustShifts())
        {
          item.setIcon(ResourceManager.getIconPath("empty_16x16"));
        }
        item.setDisabled(!a.isEnabled());
        if (parentItem != null)
        {
          if (actionMenu.insertSeparatorBefore(child))
          {
            parentItem.getChildren().add(new MenuItemSeparator());
          }
          parentItem.getChildren().add(item);
        }
      } else
      {
        ActionMenu menu = child.getSubMenu();
        item = new MenuItem();
        item.setId("menuItem" + item.hashCode());
        // Submenu titles have a shorter limit of 48 and always get an icon, the empty one if none
        // is set.
        setItemLimitedValue(item, menu.getTitle(), 48);
        if (menu.getIcon() != null)
        {
          item.setIcon(menu.getIcon());
        } else
        {
          item.setIcon(ResourceManager.getIconPath("empty_16x16"));
        }
        if (parentItem != null)
        {
          parentItem.getChildren().add(item);
        }
        setContextMenu(item, menu, null);
      }
      if (menuItems != null && item != null)
      {
        if (actionMenu.insertSeparatorBefore(child))
        {
          menuItems.add(new MenuItemSeparator());
        }
        menuItems.add(item);
      }
    }
  }

  private void addEmptyItem()
  {
    if (menuItems.isEmpty())
    {
      MenuItem item = new MenuItem();
      item.setValue(sessionContext.getStyleManager().getResourceString("webDesktop_ContextMenu_noActions"));
      item.setDisabled(true);
      menuItems.add(item);
    }
  }

  public List<MenuItemBase> getMenuItems()
  {
    return menuItems;
  }

  public void actionPerformed(ActionEvent e)
  {
    // The event source must be a MenuAction, or the cast fails.
    MenuAction menuAction = (MenuAction) e.getSource();

    menuAction.getDesktopAction().actionPerformed(new WebActionEvent(SessionContext.getSessionContext()));
  }

  public static class MenuAction extends MenuItem
  {
    private Action action;

    public MenuAction(Action action)
    {
      this.action = action;
    }

    public Action getDesktopAction()
    {
      return action;
    }

    public void actionPerformed(ActionEvent e)
    {
      action.actionPerformed(new WebActionEvent(SessionContext.getSessionContext()));
    }
  }

  public void showContextMenu(ActionMenu contextMenu, UIComponent originator, ModalComponents modalComponents)
  {
    if (contextMenu != null) {
      contextMenu.prepare();
    }

        setContextMenu(contextMenu);

        StringBuffer handler = new StringBuffer(256);

        FacesContext facesContext = FacesContext.getCurrentInstance();

        String originatorClientId = originator.getClientId(facesContext);
        String popupID;
        // The popup id changes while modal components are open, which selects the WM variant.
        if (modalComponents.isNotEmpty())
        {
          popupID = "webDesktopPopupWM_sub";
        } else
        {
          popupID = "webDesktopPopup_sub";
        }

        handler.append("Ice.Menu.showPopup(WebDesktop.Menu.menuX, WebDesktop.Menu.menuY, ").append("'webDesktopForm:").append(popupID).append("');");

        // Records the clicked component's client id as the menu context.
        handler.append("Ice.Menu.setMenuContext(\'").append(originatorClientId).append("');");

        JavascriptContext.addJavascriptCall(facesContext, handler.toString());
  }
}
