/*
 * Collects the entries of a batch under the object's own lock. getEntries hands out a snapshot
 * list, but the entries in it are shared, so marking one performed is visible to every holder.
 */
package com.renretec.aggregate.common.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions started together on several contexts. An action may do the work of others of the batch
 * (e.g. edit the properties of all contexts in one editor) and mark their entries as performed, so
 * they are not run again.
 */
public class BatchContext
{
  private final List<BatchEntry> entries = new ArrayList<BatchEntry>();
  
  public synchronized void addEntry(BatchEntry entry)
  {
    entries.add(entry);
  }
  
  public synchronized List<BatchEntry> getEntries()
  {
    return new ArrayList<BatchEntry>(entries);
  }
  
  public void markAsPerfomed(BatchEntry entry)
  {
    // Needs no lock on the list, because the flag lives in the entry.
    entry.setPerformed(true);
  }
}
