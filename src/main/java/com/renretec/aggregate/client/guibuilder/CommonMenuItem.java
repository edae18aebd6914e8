/*
 * Describes one menu entry: its kind, name, action listeners, optional submenu, separator flag, a
 * usage counter and an ordering index that defaults to 1000.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenu;

public class CommonMenuItem implements Comparable
{
    private List<ActionListener> listeners = new LinkedList<ActionListener>();
    private int counter;
    private int kind;
    private String name;
    private boolean hasMenu;
    private boolean separatorNeeded;
    private JMenu subMenu;
    private int index = 1000;

    CommonMenuItem(int kind, String name)
    {
        this.kind = kind;
        this.name = name;
    }
    
    public void touch()
    {
        // Counts uses of this entry; getCounter returns the total.
        counter++;
    }

    public void addSubMenu(JMenu subMenu)
    {
        // Adding a submenu also sets the flag that isSubMenu reports.
        setSubMenu(true);
        
        this.subMenu = subMenu;
    }
    
    public String getName()
    {
        return name;
    }

    public List<ActionListener> getListeners()
    {
        // Returns the live list, so changes made by callers affect this item.
        return listeners;
    }
    
    public void addActionListener(ActionListener listener)
    {
        listeners.add(listener);
    }

    public int getKind()
    {
        return kind;
    }

    public boolean isSubMenu()
    {
        return hasMenu;
    }

    public void setSubMenu(boolean subMenu)
    {
        this.hasMenu = subMenu;
    }

    public boolean isSeparatorNeeded()
    {
        return separatorNeeded;
    }

    public void setSeparatorNeeded(boolean separatorNeeded)
    {
        this.separatorNeeded = separatorNeeded;
    }

    public int getCounter()
    {
        return counter;
    }

    public JMenu getSubMenu()
    {
        return subMenu;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int compareTo(Object o)
    {
        if(o instanceof CommonMenuItem)
        {
            // Subtraction is reversed so higher indices sort first: this index 5 against 10 gives
            // 5, placing this item after the other. Any other object compares as equal.
            return ((CommonMenuItem)o).index - index;
        }
        return 0;
    }
}
