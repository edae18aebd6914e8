/*
 * Getter-only contract: an int kind, and four strings naming the writer, its mask, its event and
 * its format.
 */
package com.renretec.aggregate.common.event;

/**
 * One configured custom event writer: its kind, key name and the events it takes (a context mask
 * and an event name).
 */
public interface EventWriterConfiguration
{
  int getType();
  
  String getName();
  
  String getMask();
  
  String getEvent();
  
  /**
   * The encoded format of the events written, or null for events of dynamic format.
   */
  String getFormat();
}
