/*
 * Lets a component add and remove listeners of one platform listener type.
 */
package com.renretec.aggregate.client.macro;

public interface ControllableComponent<T extends PlatformEventListener>
{
    
    public void addListener(T l);
    public void removeListener(T l);
    
}
