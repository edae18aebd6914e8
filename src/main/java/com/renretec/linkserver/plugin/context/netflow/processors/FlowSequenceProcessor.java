/*
 * Keeps one sequence tracker per sensor name in a process-wide singleton map. registration feeds
 * in a packet's sequence number and record count, getLossRate reads out the running loss
 * percentage, and reset forgets a sensor so that its counting starts afresh.
 */
package com.renretec.linkserver.plugin.context.netflow.processors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Follows the sequence numbers of each sensor to estimate the share of lost flows. Each packet
 * tells its sequence number and how many numbers it uses up; a packet whose number is above the one
 * expected after the previous packet means the numbers between were lost.
 */
public class FlowSequenceProcessor
{
  private static final FlowSequenceProcessor INSTANCE = new FlowSequenceProcessor();
  
  private final Map<String, SensorSequence> sensors = new ConcurrentHashMap<String, SensorSequence>();
  
  public static FlowSequenceProcessor get()
  {
    return INSTANCE;
  }
  
  public void registration(String sensor, long sequence, int count)
  {
    if (sensor == null)
    {
      return;
    }
    SensorSequence s = sensors.get(sensor);
    if (s == null)
    {
      s = new SensorSequence();
      sensors.put(sensor, s);
    }
    s.register(sequence, count);
  }
  
  /**
   * Percent of the sequence numbers of the sensor that were never received, or null when nothing
   * was received from it.
   */
  public Float getLossRate(String sensor)
  {
    SensorSequence s = sensor != null ? sensors.get(sensor) : null;
    return s != null ? s.getLossRate() : null;
  }
  
  public void reset(String sensor)
  {
    sensors.remove(sensor);
  }
  
  private static class SensorSequence
  {
    /**
     * This stays null until the first packet, so that packet only sets the baseline and counts no
     * loss.
     */
    private Long expected;
    private long received;
    private long lost;
    
    synchronized void register(long sequence, int count)
    {
      // A number below the expected one means the exporter restarted or packets came out of order:
      // counting starts again from it
      if (expected != null && sequence > expected)
      {
        lost += sequence - expected;
      }
      received += Math.max(count, 0);
      // Negative counts are taken as zero. The next expected number wraps at 32 bits: sequence
      // 0xFFFFFFFE with count 5 gives 3.
      expected = (sequence + Math.max(count, 0)) & 0xFFFFFFFFL;
    }
    
    synchronized Float getLossRate()
    {
      long total = received + lost;
      // Example: with 100 expected, a packet with sequence 105 and count 10 adds 5 lost and 10
      // received and expects 115. The rate is then 5 * 100 / 15 = 33.3 percent.
      return total > 0 ? (float) lost * 100f / total : null;
    }
  }
}
