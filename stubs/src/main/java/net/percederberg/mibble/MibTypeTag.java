// Stands in for the MIB parser library's MibTypeTag: the ASN.1 tag (class and number) of a type,
// e.g. [UNIVERSAL 4] for OCTET STRING or [APPLICATION 1] for Counter32.
package net.percederberg.mibble;

public class MibTypeTag
{
  public static final int UNIVERSAL_CATEGORY   = 0;
  public static final int APPLICATION_CATEGORY = 1;
  public static final int CONTEXT_SPECIFIC_CATEGORY = 2;
  public static final int PRIVATE_CATEGORY     = 3;

  private final int category;
  private final int value;

  public MibTypeTag(int category, int value)
  {
    this.category = category;
    this.value = value;
  }

  public int getCategory()
  {
    return category;
  }

  public int getValue()
  {
    return value;
  }

  @Override
  public String toString()
  {
    switch (category)
    {
      case UNIVERSAL_CATEGORY:
        return "[UNIVERSAL " + value + "]";
      case APPLICATION_CATEGORY:
        return "[APPLICATION " + value + "]";
      case PRIVATE_CATEGORY:
        return "[PRIVATE " + value + "]";
      default:
        return "[" + value + "]";
    }
  }
}
