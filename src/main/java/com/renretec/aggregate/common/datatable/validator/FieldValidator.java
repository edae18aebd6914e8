/*
 * Contract for field checks: validate returns the value to keep or throws, while getType and
 * encode give the letter and parameters that a field format writes.
 */
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.ValidationException;

/**
 * Checks a field value; may return it changed (normalized).
 */
public interface FieldValidator<T>
{
  public T validate(T value) throws ValidationException;
  
  /**
   * The letter that names this validator in an encoded field format.
   */
  public char getType();
  
  /**
   * The validator's parameters as written in an encoded field format.
   */
  public String encode();
}
