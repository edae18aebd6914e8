/*
 * Forwards abbot's mouse and key events unchanged to InputState's own state tracking, adding no
 * behavior.
 */
package com.renretec.aggregate.client.guibuilder;

import abbot.tester.InputState;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class WrappedState extends InputState {

  @Override public void updateState(MouseEvent me) {
    super.updateState(me);
  }
  
  @Override public void updateState(KeyEvent ke) {
    super.updateState(ke);
  }
}
