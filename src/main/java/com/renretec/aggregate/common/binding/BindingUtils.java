/*
 * Finds the function, if any, that a binding is about: the target is checked first, then the
 * references of its expression in the order they are found.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;

public class BindingUtils
{
  /**
   * The function a binding deals with: the function its target calls or sets a parameter of, or
   * else the first function its expression reads. The reference returned names the function
   * only (no field, row or property). Only references of the given schema count (any schema if
   * null). Null if the binding deals with no function.
   */
  public static Reference isFunctionBinding(Binding binding, String schema) throws SyntaxErrorException
  {
    Reference target = binding.getReference();
    
    if (isFunction(target, schema))
    {
      return functionOnly(target);
    }
    
    for (Reference ref : ExpressionUtils.findReferences(binding.getExpression()))
    {
      if (isFunction(ref, schema))
      {
        return functionOnly(ref);
      }
    }
    
    return null;
  }
  
  private static boolean isFunction(Reference ref, String schema)
  {
    // A function reference without an entity does not count; a null schema accepts any reference,
    // otherwise the schema must equal the reference's schema.
    return ref != null && ref.getEntityType() == Reference.ET_FUNCTION && ref.getEntity() != null && (schema == null || Util.equals(schema, ref.getSchema()));
  }
  
  private static Reference functionOnly(Reference ref)
  {
    // Works on a clone with field, row and property cleared, so the binding's own reference is
    // left unchanged; e.g. a function reference carrying a field comes back as the bare function.
    Reference res = ref.clone();
    res.setField(null);
    res.setRow(null);
    res.setProperty(null);
    return res;
  }
}
