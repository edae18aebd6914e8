/*
 * Receives VideoStream's messages: a note when a stream ends, each read error, and a final failure
 * when it gives up.
 */
package com.renretec.aggregate.common.widget.videostream;

public interface ExceptionReporter
{
  void reportNote(String note);

  void reportFailure(String failure);

  void reportError(Throwable error);
}
