/*
 * Empty class with no members and no tests.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

public class SoapDeviceDriverAcceptanceCxfEbayShoppingServiceFunctionDefinitionsReadingTests
{
}
