package com.renretec.web.visualization;

import com.renretec.web.model.Renderable;

/**
 * Utility interface for unification and encapsulation of web-UI creation logic.
 * @param <T> class of the produced UI element.
 */
public interface UIProducer<T extends Renderable> {

  /**
   * Builds and returns the UI element.
   */
  public T execute();

}
