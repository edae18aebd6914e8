package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class provides access to the bundle corresponding to the current
 * locale. The bundle may be reloaded for another locale with reinit.
 */
public class Lres {
	
	/**
	 * Loaded once, when the class initializes, for the locale ResourceManager reports at that
	 * point.
	 */
	private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());
	
	public static ResourceBundle get() {
		return bundle;
	}
	
	public static ResourceBundle fetch(Class clazz, Locale locale) {
		// The cast assumes the bundle for the class name was loaded from a properties file.
		return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
	}
	
	/**
	 * An instance method that replaces the shared static bundle for every caller.
	 */
	public void reinit(Locale locale) {
		bundle = fetch(this.getClass(), locale);
	}
	
}
