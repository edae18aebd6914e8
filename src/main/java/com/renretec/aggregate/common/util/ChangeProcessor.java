/*
 * Keeps the previous time and value of one sequence and converts each new point according to the
 * chosen type. process() must be called in time order, on one instance per sequence.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a sequence of timed values into what a series shows, as round-robin statistics do: a gauge
 * passes the value; a counter gives its growth per second (a counter that went down wrapped around
 * 2^32, or 2^64 if that is not enough); a derive gives the change per second, which may be negative; an
 * absolute value is taken as the amount since the previous point, per second. All but the gauge
 * need a previous point, so they give nothing for the first one. Nothing (null) goes in, nothing
 * comes out, and the previous point stays.
 */
public class ChangeProcessor
{
  public static final int GAUGE = 0;
  public static final int COUNTER = 1;
  public static final int DERIVE = 2;
  public static final int ABSOLUTE = 3;
  
  private static final double WRAP_32 = Math.pow(2, 32);
  private static final double WRAP_64 = Math.pow(2, 64);
  
  private final int type;
  
  /**
   * Both stay null until the first non-gauge point; a gauge never sets them.
   */
  private Long previousTime;
  private Double previousValue;
  
  public ChangeProcessor(int type)
  {
    this.type = type;
  }
  
  public static Map<Object, String> getSelectionValues()
  {
    Map<Object, String> res = new LinkedHashMap<Object, String>();
    res.put(GAUGE, Cres.get().getString("changeTypeGauge"));
    res.put(COUNTER, Cres.get().getString("changeTypeCounter"));
    res.put(DERIVE, Cres.get().getString("changeTypeDerive"));
    res.put(ABSOLUTE, Cres.get().getString("changeTypeAbsolute"));
    return res;
  }
  
  /**
   * Synchronized because every non-gauge call reads and replaces the previous point.
   */
  public synchronized Number process(long time, Double value)
  {
    if (value == null)
    {
      return null;
    }
    
    if (type == GAUGE)
    {
      return value;
    }
    
    // The point becomes the new base before the time check. A point at or before the previous time
    // therefore gives null and restarts the rate from itself.
    Long prevTime = previousTime;
    Double prevValue = previousValue;
    
    previousTime = time;
    previousValue = value;
    
    if (prevTime == null || time <= prevTime)
    {
      return null;
    }
    
    // Elapsed seconds: a counter at 100 at time 0 and at 350 at 5000 ms gives 250 / 5 = 50 per
    // second.
    double seconds = (time - prevTime) / 1000.0;
    
    switch (type)
    {
      case COUNTER:
        double growth = value - prevValue;
        // A drop means a wrap: 4294967290 followed by 10 gives -4294967280 + 2^32 = 16. Only if
        // the result is still negative is the rest of the 64-bit range added.
        growth += growth < 0 ? WRAP_32 : 0;
        growth += growth < 0 ? WRAP_64 - WRAP_32 : 0;
        return growth / seconds;
        
      case DERIVE:
        return (value - prevValue) / seconds;
        
      case ABSOLUTE:
        // The value itself is the amount for the interval: 30 over 10 seconds gives 3.
        return value / seconds;
        
      default:
        throw new IllegalStateException("Unknown change type: " + type);
    }
  }
}
