/*
 * Declares an empty class that has no fields and no methods.
 */
package com.renretec.linkserver.plugin.context.datacenter.devices;

public class DatacenterDevices {
}
