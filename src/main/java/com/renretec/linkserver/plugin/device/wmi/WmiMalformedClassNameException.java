/*
 * Raised with the parts of a class name string that failed to split into namespace and class.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import java.util.Arrays;

public class WmiMalformedClassNameException extends WmiException
  {
	public WmiMalformedClassNameException(String[] namespaceAndClass) {
		super("Malformed class name: " + Arrays.toString(namespaceAndClass));
      }

  }
