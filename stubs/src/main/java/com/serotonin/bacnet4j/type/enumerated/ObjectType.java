// Stand-in for the ObjectType enumeration of the BACnet4J stack (not served by any registry): the type of a BACnet object.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class ObjectType extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final ObjectType analogInput = new ObjectType(0);
  public static final ObjectType analogOutput = new ObjectType(1);
  public static final ObjectType analogValue = new ObjectType(2);
  public static final ObjectType binaryInput = new ObjectType(3);
  public static final ObjectType binaryOutput = new ObjectType(4);
  public static final ObjectType binaryValue = new ObjectType(5);
  public static final ObjectType calendar = new ObjectType(6);
  public static final ObjectType command = new ObjectType(7);
  public static final ObjectType device = new ObjectType(8);
  public static final ObjectType eventEnrollment = new ObjectType(9);
  public static final ObjectType file = new ObjectType(10);
  public static final ObjectType group = new ObjectType(11);
  public static final ObjectType loop = new ObjectType(12);
  public static final ObjectType multiStateInput = new ObjectType(13);
  public static final ObjectType multiStateOutput = new ObjectType(14);
  public static final ObjectType notificationClass = new ObjectType(15);
  public static final ObjectType program = new ObjectType(16);
  public static final ObjectType schedule = new ObjectType(17);
  public static final ObjectType averaging = new ObjectType(18);
  public static final ObjectType multiStateValue = new ObjectType(19);
  public static final ObjectType trendLog = new ObjectType(20);
  public static final ObjectType lifeSafetyPoint = new ObjectType(21);
  public static final ObjectType lifeSafetyZone = new ObjectType(22);
  public static final ObjectType accumulator = new ObjectType(23);
  public static final ObjectType pulseConverter = new ObjectType(24);
  public static final ObjectType eventLog = new ObjectType(25);
  public static final ObjectType globalGroup = new ObjectType(26);
  public static final ObjectType trendLogMultiple = new ObjectType(27);
  public static final ObjectType loadControl = new ObjectType(28);
  public static final ObjectType structuredView = new ObjectType(29);
  public static final ObjectType accessDoor = new ObjectType(30);
  
  public ObjectType(int value)
  {
    super(value);
  }
  
  public ObjectType(ByteQueue queue)
  {
    super(queue);
  }
}
