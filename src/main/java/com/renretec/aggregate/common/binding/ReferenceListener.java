/*
 * Contract between a binding provider and the processor: the provider calls referenceChanged() on
 * each change of a trigger reference, passing the ChangeCache of that change, and can keep
 * per-listener data through setContent() for deregistering later.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.expression.Reference;

import java.util.Map;

/**
 * Told by a binding provider that a reference a binding depends on has changed. The content is
 * whatever the provider needs to stop listening later.
 */
public interface ReferenceListener<T>
{
  /**
   * @param cause the reference that changed
   * @param environment values known to this change (e.g. the fields of an event), or null
   * @param cache the change being propagated
   * @param asynchronousProcessing whether the binding may be evaluated in another thread
   */
  void referenceChanged(Reference cause, Map<String, Object> environment, ChangeCache cache, boolean asynchronousProcessing) throws BindingException;
  
  Binding getBinding();
  
  T getContent();
  
  void setContent(T content);
}
