/*
 * Exposes TrackersHelper's format under this name; both fields hold the same object, so an edit to
 * one shows in both.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Output of the "trackers" function of a trackers context.
 */
public interface TrackersTableFormat
{
  public static final TableFormat TRACKERS_FORMAT = TrackersHelper.TRACKERS_FORMAT;
}
