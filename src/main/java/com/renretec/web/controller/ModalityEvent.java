/*
 * Event whose source is a Renderable and which also carries the ModalComponents stack; getSource's
 * cast holds because the constructor accepts only a Renderable.
 */
package com.renretec.web.controller;

import com.renretec.web.model.Renderable;

import java.util.EventObject;

public class ModalityEvent extends EventObject {
  
  private ModalComponents modalComponents;

  public ModalityEvent(Renderable source, ModalComponents modalComponents) {
    super(source);
    this.modalComponents = modalComponents;
  }

  @Override
  public Renderable getSource() {
    return (Renderable) super.getSource();
  }

  public ModalComponents getModalComponents() {
    return modalComponents;
  }

  public void setModalComponents(ModalComponents modalComponents) {
    this.modalComponents = modalComponents;
  }
}
