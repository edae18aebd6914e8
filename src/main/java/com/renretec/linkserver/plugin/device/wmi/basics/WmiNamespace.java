/*
 * Provides helpers for building backslash-separated WMI namespace paths, and a wrapper that pairs
 * a queried namespace object with its parent's path. The full name joins the parent path and the
 * object's own name, and it is read from the wrapped object on each call, so it can throw
 * WmiException.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;

public class WmiNamespace {

    public static final String SEPARATOR = "\\";
    public static final String ROOT = "ROOT";

    /**
     * Appends each part followed by a separator, then drops the final separator; (ROOT, CIMV2)
     * gives ROOT\CIMV2. With no arguments, substring(0, -1) throws.
     */
    public static String buildFullNamespace(String... namespaces) {
        String result = "";
        for (String namespace : namespaces) {
            result += namespace + SEPARATOR;
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * ROOT\CIMV2 becomes ROOT|CIMV2, and convertGroupToNamespace reverses this, so a round trip is
     * exact only when the name has no bar.
     */
    public static String convertNamespaceToGroup(String namespace) {
        return namespace.replace(SEPARATOR, "|");
    }

    public static String convertGroupToNamespace(String groupString) {
        return groupString.replace("|", SEPARATOR);
    }

    public static final String CIMV2_FULL = buildFullNamespace(ROOT, "CIMV2");
    public static final String VIRTUALIZATION_FULL = buildFullNamespace(ROOT, "VIRTUALIZATION");

    private final SWbemObject instance;
    private final String parentNamespace;

    public WmiNamespace(String parentNamespaceString, SWbemObject anSWbemObject) {
        parentNamespace = parentNamespaceString;
        instance = anSWbemObject;
    }

    public String getOriginalName() throws WmiException {
        return instance.getName();
    }

    public String getFullName() throws WmiException {
        return parentNamespace + SEPARATOR + getOriginalName();
    }

    @Override
    public String toString() {
        try {
            return "WMI Namespace[ " + getFullName() + "]";
        } catch (WmiException ex) {
            // Catches the checked exception so that toString never throws.
            return "A WMI Namespace with unknown name (" + ex.toString() + ")";
        }
    }

}
