/*
 * Declares an iterable view over a collection-valued property with add, remove, clear, index-based
 * get, insert and swap, paired with the query methods isAddSupported, isRemoveSupported and
 * isSortable; add takes no argument and returns an Object.
 */
package com.renretec.web.databinding.access;

import java.util.Iterator;

public interface MultiplePropertyAccessor extends Iterable
{
	
    public Iterator iterator();
 
    public boolean isAddSupported();

    public Object add();
 
    public boolean isRemoveSupported();

    public void remove(Object oldObject);
    
    public void remove(int index);
   
    public void clear();
   
    public boolean isSortable();
   
    public Object get(int index);
   
    public void insert(int index, Object object);
 
    public void swap(int index1, int index2);
	
}
