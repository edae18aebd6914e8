/*
 * Target for binding results: one call per written value, naming the reference; failures surface
 * as BindingException.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.expression.Reference;

/**
 * Something that takes values written to references, like an editor whose fields bindings set.
 */
public interface ReferenceWriter
{
  void writeReference(Reference ref, Object value) throws BindingException;
}
