package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

/**
 * Provides existential queries on stage holder state.
 */
public interface StageHolderProvider {
  
  public StageHolder getStageHolder();
  
  /**
   * @return true if stage info meaningful for user and it's decent to display
   *         it
   */
  public boolean getShowStatusReport();
  
}
