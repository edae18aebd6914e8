// Stand-in for the SequenceOf class of the BACnet4J stack (not served by any registry): a BACnet
// list of values, indexed from 1 as in BACnet arrays.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.util.queue.ByteQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SequenceOf<E extends Encodable> extends BaseType implements Iterable<E>
{
  private static final long serialVersionUID = 1L;
  
  protected List<E> values;
  
  public SequenceOf()
  {
    values = new ArrayList<E>();
  }
  
  public SequenceOf(List<E> values)
  {
    this.values = new ArrayList<E>(values);
  }
  
  public SequenceOf(ByteQueue queue)
  {
    read(queue);
  }
  
  public int getCount()
  {
    return values.size();
  }
  
  /**
   * The value at a position from 1.
   */
  public E get(int indexBase1)
  {
    return values.get(indexBase1 - 1);
  }
  
  public void add(E value)
  {
    values.add(value);
  }
  
  public List<E> getValues()
  {
    return values;
  }
  
  @Override
  public Iterator<E> iterator()
  {
    return values.iterator();
  }
  
  @Override
  public String toString()
  {
    return values.toString();
  }
}
