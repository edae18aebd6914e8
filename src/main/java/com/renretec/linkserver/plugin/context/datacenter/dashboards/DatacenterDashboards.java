package com.renretec.linkserver.plugin.context.datacenter.dashboards;

/**
 * Marker class only; its package locates the dashboard .properties files.
 */
public class DatacenterDashboards {
    //property builders creates over .properties files
}
