/*
 * Holds a channel definition together with its properties; both references are final, set once by
 * the constructor and returned by getters, with no null checks.
 */
package com.renretec.linkserver.spc;

import com.renretec.linkserver.statistics.ChannelDefinition;
import com.renretec.linkserver.statistics.ChannelProperties;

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
