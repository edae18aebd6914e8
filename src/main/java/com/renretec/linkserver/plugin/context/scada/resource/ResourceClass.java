package com.renretec.linkserver.plugin.context.scada.resource;

/**
 * Empty placeholder class of the resource package: the widget templates and model tables of the
 * plugin are loaded relative to it.
 */
public class ResourceClass {
}
