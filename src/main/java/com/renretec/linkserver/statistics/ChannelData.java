/*
 * Immutable pair of a channel definition and its properties; both references are set once by the
 * constructor and are only read afterwards.
 */
package com.renretec.linkserver.statistics;

public class ChannelData {

  private final ChannelDefinition definition;
  private final ChannelProperties properties;

  public ChannelDefinition getDefinition() {
    return definition;
  }

  public ChannelProperties getProperties() {
    return properties;
  }

  public ChannelData(ChannelDefinition definition, ChannelProperties properties) {
    this.definition = definition;
    this.properties = properties;
  }
}
