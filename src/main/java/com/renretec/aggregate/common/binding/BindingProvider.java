/*
 * Contract between a binding processor and the source of its bindings. createBindings() supplies
 * each binding with its evaluation options, listeners report changes to the references they read,
 * and writeReference() stores results. The process methods report each execution or failure. The
 * ChangeCache passed to a write lets a single change be followed through further bindings.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.expression.Reference;

import java.util.Map;

/**
 * Gives a binding processor its bindings, tells it when the references they read change, and
 * writes their results. The method codes are those of EvaluationOptions (STARTUP, EVENT,
 * PERIODIC). T is the content the provider keeps in its reference listeners.
 */
public interface BindingProvider<T>
{
  Map<Binding, EvaluationOptions> createBindings();
  
  void start();
  
  void stop();
  
  void writeReference(int method, Reference destination, Reference cause, Object value, ChangeCache cache) throws BindingException;
  
  void addReferenceListener(Reference ref, ReferenceListener<T> listener) throws BindingException;
  
  void removeReferenceListener(ReferenceListener<T> listener);
  
  void processExecution(int method, Binding binding, EvaluationOptions options, Reference cause, Object result);
  
  void processError(Binding binding, int method, Reference cause, Exception error);
}
