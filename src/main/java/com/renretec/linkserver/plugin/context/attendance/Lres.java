/*
 * Gives static access to the resource bundle named after this class, loaded at class
 * initialization for ResourceManager's locale and wrapped in a WrappingResourceBundle.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/*
 * The class is resource bundle wrapper.
 */
public class Lres {
    private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());
        
    public static ResourceBundle get() {
        return bundle;
    }

    public static ResourceBundle fetch(Class clazz, Locale locale) {
        // The cast needs a properties-based bundle, and a class-based bundle would fail with
        // ClassCastException.
        ResourceBundle bnd = new WrappingResourceBundle((PropertyResourceBundle)ResourceBundle.getBundle(clazz.getName(), locale));
        
        return bnd;
    }
    
    /**
     * Though an instance method, it replaces the static bundle seen by every caller of get().
     */
    public void reinit(Locale locale) {
        bundle = fetch(this.getClass(), locale);                
    }
}
