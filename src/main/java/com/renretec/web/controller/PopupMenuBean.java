/*
 * Turns an ActionMenu tree into ICEfaces menu items for the web desktop's context menu and opens
 * that menu in the browser. showPopupMenu prepares the menu, rebuilds the shared menuItems list
 * through the recursive static builder, highlights the default action, restores a disabled
 * placeholder when nothing was added, then queues a JavaScript call that opens the popup. Choosing
 * an item runs its wrapped Action with an event for the current session.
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

public class PopupMenuBean implements Serializable
{
  private final SessionContext sessionContext;
  /**
   * Holds top-level entries only, since nested entries hang under their parent MenuItem.
   * getMenuItems hands out this same list, so each rebuild changes what the view renders.
   */
  private final List<MenuItemBase> menuItems = new LinkedList<MenuItemBase>();

  public PopupMenuBean()
  {
    sessionContext = SessionContext.getSessionContext();
    // Starts with the placeholder so the list is not empty before the first popup is shown.
    addEmptyItem();
  }

  public static PopupMenuBean get(SessionContext sessionContext)
  {
    SessionInitializerBean sessionInitializerBean = sessionContext.getSessionInitializerBean();
    // Returns null when the session has no initializer bean yet, so callers must check the result.
    if (sessionInitializerBean == null)
    {
      return null;
    }
    return sessionInitializerBean.getPopupMenuBean();
  }

  /**
   * Rebuilds the list, highlights the item matching the menu's default action, and falls back to a
   * disabled placeholder if nothing was added.
   */
  private void setPopupMenu(ActionMenu popupMenu)
  {
    menuItems.clear();

    if (popupMenu != null)
      setPopupMenu(null, popupMenu, menuItems);
    
    // Matching compares a WebActionProxy's action name with the menu's default action name; other
    // Action types are never highlighted.
    if (popupMenu != null && popupMenu.getDefaultAction() != null)
    {
      for (MenuItemBase item : menuItems)
      {
        if (item instanceof MenuAction)
        {
          Action action = ((MenuAction)item).action;
          
          if (action instanceof WebActionProxy && ((WebActionProxy)action).getActionName().equals(popupMenu.getDefaultAction()))
          {
            ((MenuAction) item).setStyleClass("defaultActionItem");
            // Only the first matching item is highlighted.
            break;
          }
        }
      }
    }
    
    addEmptyItem();
  }

  /**
   * Truncates long titles to limit characters plus "..." and keeps the full text as tooltip; e.g.
   * a 60-char title at limit 54 shows 54 chars then "...".
   */
  private static void setItemLimitedValue(MenuItem item, String title, int limit)
  {
    String value;
    
    // A title of exactly limit characters is shown whole; only longer titles are cut and get the
    // full text as tooltip.
    if (title.length() > limit)
    {
      value = title.substring(0, limit) + "...";
      item.setTitle(title);
    }
    else
    {
      value = title;
    }
    
    item.setValue(value);
  }
  
  /**
   * Recursive: top-level calls fill menuItems, nested calls pass null and attach children to
   * parentItem instead.
   */
  public static void setPopupMenu(MenuItem parentItem, ActionMenu actionMenu, List<MenuItemBase> menuItems)
  {

    // Plain actions become MenuAction leaves; submenus become MenuItem nodes filled by recursing
    // with menuItems null, so only this level's items reach the flat list.
    for (ActionMenu.ActionMenuItem child : actionMenu.getChildren())
    {
      MenuItem item = null;
      if (!child.isMenu())
      {
        Action a = child.getAction();

        item = new MenuAction(a);
        // hashCode gives each item a distinct-enough component id.
        item.setId("menuItem" + item.hashCode());
        // Overwritten by the limited value on the next line.
        item.setValue(a.getTitle());
        setItemLimitedValue(item, a.getTitle(), 54);

        if (a.getIcon() != null)
          item.setIcon(a.getIcon());
        else if (actionMenu.isAdjustShifts())
          item.setIcon(ResourceManager.getIconPath("empty_16x16"));

        item.setDisabled(!a.isEnabled());

        if (parentItem != null)
        {
          if (actionMenu.insertSeparatorBefore(child))
            parentItem.getChildren().add(new MenuItemSeparator());
          parentItem.getChildren().add(item);
        }
      }
      else
      {
        ActionMenu menu = child.getSubMenu();

        item = new MenuItem();
        item.setId("menuItem" + item.hashCode());
        // Submenu titles are cut at 48 characters, actions at 54.
        setItemLimitedValue(item, menu.getTitle(), 48);

        if (menu.getIcon() != null)
          item.setIcon(menu.getIcon());
        else
          item.setIcon(ResourceManager.getIconPath("empty_16x16"));

        if (parentItem != null)
          parentItem.getChildren().add(item);
        // Recursion depth follows submenu nesting; the new item is already placed in its parent
        // before its own children are added.
        setPopupMenu(item, menu, null);
      }
      
      // Top level only, so the separator check here covers the case the leaf branch skips when
      // parentItem is null.
      if (menuItems != null && item != null)
      {
        if (actionMenu.insertSeparatorBefore(child))
          menuItems.add(new MenuItemSeparator());
        
        menuItems.add(item);
      }
    }
  }

  private void addEmptyItem()
  {
    // Only adds the placeholder when nothing else is there, so calling it after a rebuild is
    // harmless.
    if (menuItems.isEmpty())
    {
      MenuItem item = new MenuItem();
      // The label text is looked up by key through the session's style manager.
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
    // Assumes the event source is a MenuAction; any other component makes this cast throw
    // ClassCastException.
    MenuAction menuAction = (MenuAction) e.getSource();
    menuAction.getDesktopAction().actionPerformed(new WebActionEvent(SessionContext.getSessionContext()));
  }

  public static class MenuAction extends MenuItem
  {
    private final Action action;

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
      // Does the same work as the bean's listener, but can be bound on the item itself.
      action.actionPerformed(new WebActionEvent(SessionContext.getSessionContext()));
    }
  }

  public void showPopupMenu(ActionMenu popupMenu, UIComponent originator, ModalComponents modalComponents)
  {
    if (popupMenu != null)
    {
      // prepare runs before the rebuild so the children and default action read there reflect its
      // result.
      popupMenu.prepare();
    }
    
    // A null menu still clears the list and leaves only the placeholder.
    setPopupMenu(popupMenu);
    
    StringBuffer handler = new StringBuffer(256);
    
    FacesContext facesContext = FacesContext.getCurrentInstance();
    
    String originatorClientId = originator.getClientId(facesContext);
    String popupID;
    
    // A separate popup id is used while a modal entry is shown.
    if (modalComponents.isNotEmpty())
      popupID = "webDesktopPopupWM_sub";
    else
      popupID = "webDesktopPopup_sub";
    
    // Coordinates come from WebDesktop.Menu globals in the page, and the popup id is prefixed with
    // the webDesktopForm naming container.
    handler.append("Ice.Menu.showPopup(WebDesktop.Menu.menuX, WebDesktop.Menu.menuY, 'webDesktopForm:" + popupID + "');");
    // The originator's client id tells the client-side menu which component opened it.
    handler.append("Ice.Menu.setMenuContext('");
    handler.append(originatorClientId);
    handler.append("');");
    
    JavascriptContext.addJavascriptCall(facesContext, handler.toString());
  }
}
