/*
 * Holds the shared resource bundle that supplies this package's localized strings. It is loaded
 * once, at class initialization, for the resource manager's locale, and wrapped in a
 * WrappingResourceBundle.
 */
package com.renretec.linkserver.plugin.device.file;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class   Lres
    {
        private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());

        public static ResourceBundle get()
        {
            return bundle;
        }

        public static ResourceBundle fetch(Class clazz, Locale locale)
        {
            // The bundle base name is the class's fully qualified name, and the cast requires that
            // bundle to be a properties-file bundle.
            return new WrappingResourceBundle((PropertyResourceBundle)ResourceBundle.getBundle(clazz.getName(), locale));
        }

        public void reinit(Locale locale)
        {
            // Although this is an instance method, it replaces the static bundle that get()
            // returns to every caller.
            bundle = fetch(getClass(), locale);
        }
    }
