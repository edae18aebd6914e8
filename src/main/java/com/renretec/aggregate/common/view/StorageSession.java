package com.renretec.aggregate.common.view;

/**
 * An open view over a storage, kept in the caller's session until closed.
 */
public interface StorageSession
{
  /**
   * Releases what the view holds; closing twice does nothing.
   */
  void close();
}
