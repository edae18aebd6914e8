package com.renretec.linkserver.plugin.context.attendance.resource;

/**
 * Empty placeholder class of the resource package.
 */
public class ResourceClass {
}
