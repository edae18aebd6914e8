/*
 * Carries the outcome of a properties edit as a code string and a list of the property names that
 * were saved.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.action.DefaultActionResult;

import java.util.Collections;
import java.util.List;

/**
 * How the properties editor was closed ("saved", "closed", ...) and which properties were saved.
 */
public class EditPropertiesResult extends DefaultActionResult
{
  private final String code;
  private final List<String> changedProperties;
  
  public EditPropertiesResult(String code)
  {
    this(code, null);
  }
  
  public EditPropertiesResult(String code, List<String> changedProperties)
  {
    this.code = code;
    // The list is never null: null becomes the immutable empty list, and a given list is kept by
    // reference rather than copied.
    this.changedProperties = changedProperties != null ? changedProperties : Collections.<String> emptyList();
  }
  
  public String getCode()
  {
    return code;
  }
  
  public List<String> getChangedProperties()
  {
    return changedProperties;
  }
}
