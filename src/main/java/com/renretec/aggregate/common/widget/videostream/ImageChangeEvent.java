/*
 * Sent by VideoStream for each new picture; the picture itself is read from the source's
 * getCurrent.
 */
package com.renretec.aggregate.common.widget.videostream;

import java.util.EventObject;

public class ImageChangeEvent extends EventObject
{
  public ImageChangeEvent(Object source)
  {
    super(source);
  }
}
