/*
 * Loads this package's localized property strings once, for the locale that ResourceManager
 * reports, and serves them from one static bundle.
 */
package com.renretec.linkserver.plugin.device.agent;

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
		return (bundle);
	}
	

    public static ResourceBundle fetch(Class clazz, Locale locale)
	{
		// The bundle's base name is the class's fully qualified name, and the cast requires a
		// properties-file bundle.
		return (new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale)));
	}
	
	
	public void reinit(Locale locale)
	{
		// This instance method replaces the shared static bundle, so later get() calls from
		// anywhere return the new locale.
		bundle = fetch(getClass(), locale);
	}
	
}
