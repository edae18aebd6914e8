/*
 * Track type reusing GPSRouteImpl's waypoint storage unchanged, adding no members.
 */
package com.renretec.linkserver.plugin.device.virtual.gpx;

public class GPSTrackImpl extends GPSRouteImpl implements GPSTrack {}
