// Stand-in for the EngineeringUnits enumeration of the BACnet4J stack (not served by any registry): the engineering units of a value.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class EngineeringUnits extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Only some of the real class's units are named here; 0 and 1, for example, have constants there
   * but none in this stub.
   */
  public static final EngineeringUnits milliamperes = new EngineeringUnits(2);
  public static final EngineeringUnits amperes = new EngineeringUnits(3);
  public static final EngineeringUnits ohms = new EngineeringUnits(4);
  public static final EngineeringUnits volts = new EngineeringUnits(5);
  public static final EngineeringUnits wattHours = new EngineeringUnits(18);
  public static final EngineeringUnits kilowattHours = new EngineeringUnits(19);
  public static final EngineeringUnits hertz = new EngineeringUnits(27);
  public static final EngineeringUnits percentRelativeHumidity = new EngineeringUnits(29);
  public static final EngineeringUnits watts = new EngineeringUnits(47);
  public static final EngineeringUnits kilowatts = new EngineeringUnits(48);
  public static final EngineeringUnits megawatts = new EngineeringUnits(49);
  public static final EngineeringUnits pascals = new EngineeringUnits(53);
  public static final EngineeringUnits kilopascals = new EngineeringUnits(54);
  public static final EngineeringUnits bars = new EngineeringUnits(55);
  public static final EngineeringUnits degreesCelsius = new EngineeringUnits(62);
  public static final EngineeringUnits degreesKelvin = new EngineeringUnits(63);
  public static final EngineeringUnits degreesFahrenheit = new EngineeringUnits(64);
  public static final EngineeringUnits days = new EngineeringUnits(70);
  public static final EngineeringUnits hours = new EngineeringUnits(71);
  public static final EngineeringUnits minutes = new EngineeringUnits(72);
  public static final EngineeringUnits seconds = new EngineeringUnits(73);
  public static final EngineeringUnits noUnits = new EngineeringUnits(95);
  public static final EngineeringUnits percent = new EngineeringUnits(98);
  
  public EngineeringUnits(int value)
  {
    super(value);
  }
  
  public EngineeringUnits(ByteQueue queue)
  {
    super(queue);
  }
}
