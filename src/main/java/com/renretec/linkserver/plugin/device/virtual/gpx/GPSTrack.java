package com.renretec.linkserver.plugin.device.virtual.gpx;

/**
 * Track described by track points and a name 
 */

public interface GPSTrack extends GPSRoute {}
