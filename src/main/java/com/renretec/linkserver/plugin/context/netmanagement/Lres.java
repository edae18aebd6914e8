/*
 * Holds one resource bundle for this package, shared by every caller of get. It is loaded when the
 * class loads, using the resource manager's locale, and reinit replaces it for another locale.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres {

    private static ResourceBundle bundle;

    public static ResourceBundle fetch(Class clazz, Locale locale) {
        // The cast requires the bundle found for the class name to be properties-backed.
        return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
    }

    public static ResourceBundle get() {
        return bundle;
    }

    static {
        bundle = fetch(Lres.class, ResourceManager.getLocale());
    }

    public void reinit(Locale locale) {
        // Although this is an instance method, it replaces the static bundle seen by all callers.
        bundle = fetch(this.getClass(), locale);
    }
}
