package com.renretec.linkserver.plugin.context.datacenter.models;

/**
 * Marker class only; its package locates the model .properties files.
 */
public class DatacenterModels {
    //property builders creates over .properties files
}
