/*
 * Tree-shaped menu model: an ordered list of items, each wrapping either an Action or a nested
 * ActionMenu, plus a title, icon, a default action name and an adjust-shifts flag. Separators are
 * not items; addSeparator records the current last item, and insertSeparatorBefore reports for an
 * item whether the item just before it has such a record.
 */
package com.renretec.web.model;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ActionMenu
{
   /**
    * Package-visible list; callers outside the package get only the read-only view from
    * getChildren.
    */
   LinkedList<ActionMenuItem> children = new LinkedList<ActionMenuItem>();
   private String title;
   private String icon;
   private boolean adjustShifts;
   private String defaultAction;
   /**
    * Items a separator follows, matched with equals, which ActionMenuItem leaves as object
    * identity.
    */
   private List<ActionMenuItem> separatorsAfter = new LinkedList<ActionMenuItem>();
   
   public ActionMenu()
   {  
   }
   
   public void addAction(Action action)
   {
      if (action == null) throw new NullPointerException();
      // Each call wraps the action in a new item, so adding the same action twice gives two items.
      children.add(new ActionMenuItem(action));
   }

   public void addAction(Action action, int index)
   {
      if (action == null) throw new NullPointerException();
      // Inserts at index, shifting later items; an index below 0 or above the item count throws
      // IndexOutOfBoundsException. Separator records stay with their items, so with A, separator,
      // B, inserting X at 1 gives A, separator, X, B.
      children.add(index, new ActionMenuItem(action));
   }
   
   public String getDefaultAction()
   {
      return defaultAction;
   }

   public void setDefaultAction(String defaultAction)
   {
      this.defaultAction = defaultAction;
   }

   public boolean isAdjustShifts()
   {
      return adjustShifts;
   }

   public void setAdjustShifts(boolean adjustShifts)
   {
      this.adjustShifts = adjustShifts;
   }

   public void addSubMenu(ActionMenu submenu)
   {
      if (submenu == null) throw new NullPointerException();
      children.add(new ActionMenuItem(submenu));
   }
   
   public void clear()
   {
      children.clear();
   }

   public void removeChild(Renderable r)
   {
      children.remove(r);
   }

   public void prepare()
   {    
   }

   public List<ActionMenuItem> getChildren()
   {
      // Read-only view backed by the live list, so it reflects later additions.
      return Collections.unmodifiableList(children);
   }
   
   public int getChildCount()
   {
      return children.size();
   }
   
   public String getTitle()
   {
      return title;
   }
   
   public String getIcon()
   {
      return icon;
   }
   
   public void setIcon(String icon)
   {
      this.icon = icon;
   }

   public void setTitle(String title)
   {
      this.title = title;
   }
   
   public void addSeparator()
   {
      // On an empty menu nothing is recorded, so no separator can come before the first item;
      // recording the same last item twice still shows one separator.
      if (children.size()>0) separatorsAfter.add(children.getLast());
   }
   
   public boolean insertSeparatorBefore(ActionMenuItem component) 
   {
      // Example: after adding A, calling addSeparator, then adding B, B sits at position 1 and its
      // previous item A is recorded, so the result is true; A at position 0, or an item not in
      // this menu at position -1, gives false.
      int pos = children.indexOf(component);
      if (pos>0)
      {
         ActionMenuItem previous = children.get(pos-1);
         return separatorsAfter.contains(previous);
      }
      else return false;
   }
   
   /**
    * Inner class, so each item is tied to the menu instance that created it; menu is true only for
    * items built from a submenu.
    */
   public class ActionMenuItem
   {
      private boolean menu;
      private Action action;
      private ActionMenu subMenu;
      
      public ActionMenuItem(Action action)
      {
         this.action = action;
      }
      
      public ActionMenuItem(ActionMenu subMenu)
      {
         this.menu = true;
         this.subMenu = subMenu;
      }
      
      public boolean isMenu()
      {
         return menu;
      }
      
      public void setMenu(boolean menu)
      {
         this.menu = menu;
      }
      
      public Action getAction()
      {
         return action;
      }
      
      public void setAction(Action action)
      {
         this.action = action;
      }
      
      public ActionMenu getSubMenu()
      {
         return subMenu;
      }
      
      public void setSubMenu(ActionMenu subMenu)
      {
         this.subMenu = subMenu;
      }
   }
   
}
