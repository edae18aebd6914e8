/*
 * A transparent, empty content panel that keeps every default hook of its base, so the parent's
 * background shows through it.
 */
package com.renretec.aggregate.component;

/**
 * Placeholder shown by a frame that has no component of its own.
 */
public class EmptyDmfComponent extends DmfComponent<Object>
{
  public EmptyDmfComponent()
  {
    setOpaque(false);
  }
}
