/*
 * Holds this package's localized strings, loaded once for the ResourceManager locale and wrapped
 * in a WrappingResourceBundle; reinit replaces that single shared bundle, so every later get call
 * sees the new locale.
 */
package com.renretec.linkserver.plugin.device.jmx;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres
{

    private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());

    public static ResourceBundle get()
    {
        return bundle;
    }

    public static ResourceBundle fetch(Class clazz, Locale locale)
    {
        // The bundle found must be a PropertyResourceBundle, otherwise the cast throws
        // ClassCastException.
        return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
    }

    public void reinit(Locale locale)
    {
        bundle = fetch(getClass(), locale);
    }
}
