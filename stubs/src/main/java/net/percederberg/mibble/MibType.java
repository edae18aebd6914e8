// Stands in for the MIB parser library's MibType: a resolved ASN.1/SMI type with its name, tag and
// the named type symbol it was reached through (e.g. DisplayString).
package net.percederberg.mibble;

public abstract class MibType
{
  private final String name;
  private MibTypeTag tag;
  private MibTypeSymbol referenceSymbol;

  protected MibType(String name, MibTypeTag tag)
  {
    this.name = name;
    this.tag = tag;
  }

  public String getName()
  {
    return name;
  }

  public MibTypeTag getTag()
  {
    return tag;
  }

  /**
   * The type symbol named in the syntax this type was built from, or null for a type written out
   * directly (INTEGER, OCTET STRING, ...).
   */
  public MibTypeSymbol getReferenceSymbol()
  {
    return referenceSymbol;
  }

  /**
   * A copy of this type under another name and tag, for a syntax or type assignment that refers to
   * it or refines it.
   */
  protected abstract MibType copy(String newName, MibTypeTag newTag);

  MibType derive(String newName, MibTypeTag newTag, MibTypeSymbol reference)
  {
    MibType type = copy(newName == null ? name : newName, newTag == null ? tag : newTag);
    if (type != this)
    {
      type.referenceSymbol = reference;
    }
    return type;
  }

  @Override
  public String toString()
  {
    return name + (tag == null ? "" : " " + tag);
  }
}
