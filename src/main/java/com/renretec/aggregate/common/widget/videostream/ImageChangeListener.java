/*
 * Called by VideoStream on its reader thread after each new picture.
 */
package com.renretec.aggregate.common.widget.videostream;

import java.util.EventListener;

public interface ImageChangeListener extends EventListener
{
  void imageChanged(ImageChangeEvent event);
}
