package com.renretec.linkserver.plugin.context.datacenter.widgets;

/**
 * Marker class only; its package locates the widget .properties files.
 */
public class DatacenterWidgets {
    //property builders creates over .properties files
}
