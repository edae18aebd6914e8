/*
 * Loads localized strings from a property bundle named after a class and wraps it in a
 * WrappingResourceBundle. One shared static bundle is kept, first loaded for the locale
 * ResourceManager reports when this class initializes.
 */
package com.renretec.web.lang;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Res
{

    private static ResourceBundle bundle = fetch(Res.class, ResourceManager.getLocale());

    public static ResourceBundle get()
    {
        return bundle;
    }
    
    public static ResourceBundle fetch(Class clazz, Locale locale)
    {
        // The cast throws ClassCastException if the bundle found for that name is not
        // property-file based.
        return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
    }

    /**
     * Although it is an instance method, this replaces the shared static bundle that every get()
     * caller sees, and it uses the runtime class name as the bundle name.
     */
    public void reinit(Locale locale)
    {
        bundle = fetch(getClass(), locale);
    }
}
