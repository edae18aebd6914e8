/*
 * List entry pairing a Reference with an optional label. Equality and hash use only the
 * reference's image, so two entries with different descriptions for the same reference count as
 * duplicates.
 */
package com.renretec.aggregate.component.expressionbuilder;

import com.renretec.aggregate.common.expression.Reference;

/**
 * Reference offered in the expression builder's list: shown by its description, equal when the
 * references are.
 */
public class ReferenceListElement
{
  private final Reference reference;
  private final String description;
  
  public ReferenceListElement(Reference reference, String description)
  {
    this.reference = reference;
    this.description = description;
  }
  
  public Reference getReference()
  {
    return reference;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  @Override
  public String toString()
  {
    // Without a description, the list shows the reference's image.
    return description != null ? description : reference.getImage();
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ReferenceListElement))
    {
      return false;
    }
    Reference other = ((ReferenceListElement) o).reference;
    // Two null references are equal; a null reference and a non-null one are not.
    return reference == null ? other == null : other != null && reference.getImage().equals(other.getImage());
  }
  
  @Override
  public int hashCode()
  {
    return reference != null ? reference.getImage().hashCode() : 0;
  }
}
