// Stand-in for the Scale class of the BACnet4J stack (not served by any registry): the scale of a pulse converter: a real or an integer factor.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class Scale extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private Real real;
  private SignedInteger signedInteger;
  
  public Scale(Real real)
  {
    this.real = real;
  }
  
  public Scale(SignedInteger signedInteger)
  {
    this.signedInteger = signedInteger;
  }
  
  public Scale(ByteQueue queue)
  {
    read(queue);
  }
  
  public boolean isReal()
  {
    return real != null;
  }
  
  public Real getReal()
  {
    return real;
  }
  
  public boolean isSignedInteger()
  {
    return signedInteger != null;
  }
  
  public SignedInteger getSignedInteger()
  {
    return signedInteger;
  }
  
  @Override
  public String toString()
  {
    return real != null ? String.valueOf(real) : String.valueOf(signedInteger);
  }
}
