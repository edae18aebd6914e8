/*
 * Loads this class's message bundle once, at class initialisation, in ResourceManager's locale,
 * and shares it via get().
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres
{
    private static ResourceBundle bundle;
    
    public static ResourceBundle get()
    {
        return bundle;
    }
    
    public static ResourceBundle fetch(Class clazz, Locale locale)
    {
        // The base name is the full class name, and a bundle that is not properties-based fails
        // this cast.
        return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
    }
    
    static
    {
        Lres.bundle = fetch(Lres.class, ResourceManager.getLocale());
    }
    
    /**
     * Although this is an instance method, it replaces the static bundle that every caller of
     * get() sees.
     */
    public void reinit(Locale locale)
    {
        bundle = fetch(getClass(), locale);
    }
}
