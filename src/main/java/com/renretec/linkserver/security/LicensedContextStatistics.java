/*
 * Keeps per-context licensing usage for two kinds of unit. Named units map to a list of distinct
 * item names, and the list size is the usage. Countable units map to an ItemCounter that counts
 * increments within the current day. getLicensingUnitValue picks between the two maps by asking
 * LicensingUnitsConstants whether the unit is per-day, and clean empties both kinds while keeping
 * their keys.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Log;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class LicensedContextStatistics
{
  /**
   * Counts events on the day of its last update. inc restarts at 1 when the day of year has
   * changed: with a last update on day 40 and count 7, an inc on day 41 gives 1, and a second inc
   * that day gives 2.
   */
  private class ItemCounter
  {
    private final Logger LOG = Log.DEVICE_LICENSE;
    private int count = 0;
    private LocalDateTime lastUpdate = LocalDateTime.now();

    public void inc()
    {
      final LocalDateTime now = LocalDateTime.now();

      count = ((lastUpdate.getDayOfYear() == now.getDayOfYear()) ? count + 1 : 1);
      lastUpdate = now;
      LOG.debug("Counter was incremented at: " + lastUpdate + " new value: " + count);
    }

    public int getCount()
    {
      return count;
    }

    public LocalDateTime getLastUpdate()
    {
      return lastUpdate;
    }

    public void setLastUpdate(LocalDateTime value)
    {
      lastUpdate = value;
    }

    /**
     * Zeroes the count but keeps lastUpdate, so a later inc on the same day goes from 0 to 1.
     */
    public void reset()
    {
      count = 0;
    }
  }

  /**
   * Maps each licensing unit to the distinct item names counted against it; the list size is the
   * unit's value.
   */
  private final Map<String, List<String>> namedLicensedItems;
  /**
   * Maps each licensing unit to its daily counter, used for units that LicensingUnitsConstants
   * reports as per-day.
   */
  private final Map<String, ItemCounter> countableLicensedItems;

  public LicensedContextStatistics()
  {
    namedLicensedItems = new ConcurrentHashMap<>(100, 0.75f, 32);
    countableLicensedItems = new ConcurrentHashMap<>(100, 0.75f, 32);
  }

  /**
   * Creates an empty list for an unseen unit, then appends the item only if it is absent, so
   * adding the same item twice leaves the count unchanged.
   */
  public void addLicensedItem(String licensingUnit, String licensedItem)
  {
    if (!containsLicenseUnit(licensingUnit))
    {
      namedLicensedItems.put(licensingUnit, new LinkedList<String>());
    }

    if (!containsLicensedItem(licensingUnit, licensedItem))
    {
      namedLicensedItems.get(licensingUnit).add(licensedItem);
    }
  }

  public void cleanLicensedItems(String licensingUnit)
  {
    if (containsLicenseUnit(licensingUnit))
    {
      namedLicensedItems.get(licensingUnit).clear();
    }
  }

  protected boolean containsLicenseUnit(String licensingUnit)
  {
    return (namedLicensedItems.containsKey(licensingUnit));
  }

  public boolean containsLicensedItem(String licensingUnit, String licensedItem)
  {
    return (containsLicenseUnit(licensingUnit) ? namedLicensedItems.get(licensingUnit).contains(licensedItem) : false);
  }

  /**
   * Returns the live list for a known unit, so changes to it change these statistics. An unknown
   * unit gets a new empty list that is not stored in the map.
   */
  public List<String> getLicensedItems(String licensingUnit)
  {
    return (containsLicenseUnit(licensingUnit) ? namedLicensedItems.get(licensingUnit) : new LinkedList<String>());
  }

  protected int getLicensedItemsCount(String licensingUnit)
  {
    return (containsLicenseUnit(licensingUnit) ? namedLicensedItems.get(licensingUnit).size() : 0);
  }

  public void removeLicensedItem(String licensingUnit, String licensedItem)
  {
    if (containsLicenseUnit(licensingUnit))
    {
      namedLicensedItems.get(licensingUnit).remove(licensedItem);
    }
  }

  /**
   * Creates the counter on first use. A new counter's lastUpdate is its creation time, so the
   * first inc on that day yields 1.
   */
  public void incCountableUnit(String licensingUnit)
  {
    if (!containsCountableUnit(licensingUnit))
    {
      countableLicensedItems.put(licensingUnit, new ItemCounter());
    }

    countableLicensedItems.get(licensingUnit).inc();
  }

  protected boolean containsCountableUnit(String licensingUnit)
  {
    return (countableLicensedItems.containsKey(licensingUnit));
  }

  protected int getCountableUnitValue(String licensingUnit)
  {
    return (containsCountableUnit(licensingUnit) ? countableLicensedItems.get(licensingUnit).getCount() : 0);
  }

  public LocalDateTime getCountableUnitLastUpdate(String licensingUnit)
  {
    // Unknown units report the current time rather than null.
    return (containsCountableUnit(licensingUnit) ? countableLicensedItems.get(licensingUnit).getLastUpdate() : LocalDateTime.now());
  }

  public void setCountableUnitLastUpdate(String licensingUnit, LocalDateTime value)
  {
    if (containsCountableUnit(licensingUnit))
    {
      countableLicensedItems.get(licensingUnit).setLastUpdate(value);
    }
  }

  public void resetCountableUnit(String licensingUnit)
  {
    if (containsCountableUnit(licensingUnit))
    {
      countableLicensedItems.get(licensingUnit).reset();
    }
  }

  /**
   * A per-day unit reads its counter and any other unit reads its item count; an unknown unit
   * gives 0 either way.
   */
  public int getLicensingUnitValue(String licensingUnit)
  {
    if (LicensingUnitsConstants.isPerDayUnit(licensingUnit))
    {
      return getCountableUnitValue(licensingUnit);
    }
    else
    {
      return getLicensedItemsCount(licensingUnit);
    }
  }

  /**
   * Clears item lists and zeroes counters but keeps every key, so containsLicenseUnit stays true
   * and counters keep their lastUpdate.
   */
  public void clean()
  {
    for (String key : namedLicensedItems.keySet())
    {
      cleanLicensedItems(key);
    }

    for (String key : countableLicensedItems.keySet())
    {
      resetCountableUnit(key);
    }
  }
}
