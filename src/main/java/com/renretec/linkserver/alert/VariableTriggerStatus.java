/*
 * Tracks the state of one variable trigger for one context: a flag and a timestamp that together
 * encode four phases, the last alert raised, and a bounded history of evaluated values. addValue
 * pushes each new value to the front, and detectFlapping counts how often neighbouring entries
 * differ to set or clear the flapping flag.
 */
package com.renretec.linkserver.alert;

import com.renretec.linkserver.plugin.context.alerts.Flapping;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.util.Util;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class VariableTriggerStatus
{
  /**
   * Caps the history at 101 values, giving at most 100 neighbouring pairs for the flapping
   * percentage.
   */
  private static final int VALUES_QUEUE_SIZE = 101;
  private static final int MIN_FLAPPING_DETECTION_SAMPLES = 11;
  private boolean activeOrActivationHysteresis;
  private Date time;
  private Event alert;
  private List<Object> values = new LinkedList<Object>();
  private boolean flapping;
  private Event flappingAlert;

  public VariableTriggerStatus()
  {
  }

  public VariableTriggerStatus(boolean active, Date time)
  {
    activeOrActivationHysteresis = active;
    this.time = time;
  }

  public boolean isActiveOrActivationHysteresis()
  {
    return activeOrActivationHysteresis;
  }

  public void setActiveOrActivationHysteresis(boolean active)
  {
    activeOrActivationHysteresis = active;
  }

  public Date getTime()
  {
    return time;
  }

  public void setTime(Date time)
  {
    this.time = time;
  }

  public Event getAlert()
  {
    return alert;
  }

  public void setAlert(Event alert)
  {
    this.alert = alert;
  }

  public void setFlapping(boolean flapping)
  {
    this.flapping = flapping;
  }

  public boolean isFlapping()
  {
    return flapping;
  }

  public boolean isActive()
  {
    // Flag true with no time means active, and flag false with a time means deactivation
    // hysteresis, so both count as active; flag true with a time is activation hysteresis and flag
    // false with no time is inactive.
    if ((isActiveOrActivationHysteresis() && getTime() == null) || (!isActiveOrActivationHysteresis() && getTime() != null))
    {
      return true;
    }
    return false;
  }

  public boolean hasValues()
  {
    return !values.isEmpty();
  }

  public Object getLastValue()
  {
    return values.get(0);
  }

  public void addValue(Object value)
  {
    // The newest value goes to index 0, which getLastValue reads; calling getLastValue on an empty
    // history throws.
    values.add(0, value);

    while (values.size() > VALUES_QUEUE_SIZE)
    {
      values.remove(values.size() - 1);
    }
  }

  public int getFlappingSampleCount()
  {
    return values.size() - 1;
  }

  public Float detectFlapping(Flapping config)
  {
    if (!config.isEnabled())
    {
      flapping = false;
      return null;
    }

    // With fewer than 11 values no percentage is computed and the flapping flag keeps its value.
    if (values.size() < MIN_FLAPPING_DETECTION_SAMPLES)
    {
      return null;
    }

    boolean oldFlapping = flapping;
    int differences = 0;
    for (int i = 0; i < values.size() - 1; i++)
    {
      Object current = values.get(i);
      Object previous = values.get(i + 1);
      if (!Util.equals(current, previous))
      {
        ++differences;
      }
    }
    // Integer division runs before the float conversion, so 7 changes over 11 values gives 700 /
    // 10 = 70.0, and 1 change over 15 values gives 100 / 14 = 7.0.
    float percentage = differences * 100 / (values.size() - 1);
    Logger.getLogger("ag.alerts").debug("Flapping percentage is " + percentage + " over" + " " + values.size() + " samples");
    // Returns the percentage only on the step into flapping; a value between the two thresholds
    // leaves the flag as it was.
    if (percentage > config.getActivationThreshold())
    {
      flapping = true;
      if (!oldFlapping)
      {
        return percentage;
      }
    }
    if (percentage < config.getDeactivationThreshold())
    {
      flapping = false;
    }
    return null;
  }

  public Event getFlappingAlert()
  {
    return flappingAlert;
  }

  public void setFlappingAlert(Event flappingAlert)
  {
    this.flappingAlert = flappingAlert;
  }

}
