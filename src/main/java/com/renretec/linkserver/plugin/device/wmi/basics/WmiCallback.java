/*
 * Declares an empty class with no fields or methods.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

public class WmiCallback {
}
