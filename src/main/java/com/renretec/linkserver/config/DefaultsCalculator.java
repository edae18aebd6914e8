/*
 * Derives default pool sizes, queue lengths, memory limits and storage-type codes from the JVM's
 * maximum heap, plus one disk limit from free disk space. Each heap-based method compares the
 * heap, in bytes, against descending thresholds and returns the value for the first threshold
 * exceeded. If none is exceeded it falls back to the smallest value. Nothing is cached, so each
 * call reads the current runtime limits.
 */
package com.renretec.linkserver.config;

import java.io.IOException;

import org.apache.commons.io.FileSystemUtils;

public class DefaultsCalculator {

  static int calculateDefaultQueryDataSources() {
    // Thresholds above 2 GiB need long arithmetic, as the 5L provides here; 1024 * 1024 * 1024
    // still fits in an int. Example: a 2 GiB heap fails the 5 GiB test, passes the 1 GiB test and
    // gets 10.
    if (maxMemory() > 5L * 1024 * 1024 * 1024) {
      return 100;
    }
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 10;
    }
    return 1;
  }

  static int calculateDefaultAlertTimers() {
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 10;
    }
    if (maxMemory() > 500 * 1024 * 1024) {
      return 3;
    }
    return 1;
  }

  static int calculateDefaultTrackerTimers() {
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 5;
    }
    if (maxMemory() > 500 * 1024 * 1024) {
      return 2;
    }
    return 1;
  }

  public static int calculateDefaultCoreSyncThreads() {
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 10;
    }
    if (maxMemory() > 500 * 1024 * 1024) {
      return 5;
    }
    return 2;
  }

  public static int calculateMaxCoreSyncThreads() {
    if (maxMemory() > 3 * 1024 * 1024 * 1024L) {
      return 500;
    }
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 200;
    }
    if (maxMemory() > 500 * 1024 * 1024) {
      return 100;
    }
    return 50;
  }

  public static int calculateDefaultSyncTimers() {
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 10;
    }
    if (maxMemory() > 500 * 1024 * 1024) {
      return 3;
    }
    return 1;
  }

  public static int calculateClientCommandThreads() {
    if (maxMemory() > 3 * 1024 * 1024 * 1024L) {
      return 500;
    }
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 200;
    }
    if (maxMemory() > 500 * 1024 * 1024) {
      return 100;
    }
    return 50;
  }

  public static int calculateDefaultContextOperationThreads() {
    if (maxMemory() > 3 * 1024 * 1024 * 1024L) {
      return 200;
    }
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 100;
    }
    if (maxMemory() > 500 * 1024 * 1024) {
      return 25;
    }
    return 10;
  }

  public static int calculateMaxEventQueueLength() {
    // Example: a 4 GiB heap fails the 10 GiB test and passes the 3 GiB test, giving a queue of
    // 1,000,000 events.
    if (maxMemory() > 10 * 1024 * 1024 * 1024L) {
      return 10 * 1000 * 1000;
    }
    if (maxMemory() > 3 * 1024 * 1024 * 1024L) {
      return 1000 * 1000;
    }
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 100 * 1000;
    }
    if (maxMemory() > 500 * 1024 * 1024) {
      return 25 * 1000;
    }
    return 10000;
  }

  public static int proposeConfigurationStorageType() {
    // Returns one of two storage-type codes, switching at a heap of 600 MiB; the event storage
    // type below uses the same threshold.
    if (maxMemory() > 600 * 1024 * 1024) {
      return 2;
    } else {
      return 4;
    }
  }

  public static int proposeEventStorageType()
  {
    if (maxMemory() > 600 * 1024 * 1024) {
      return 3;
    } else {
      return 0;
    }
  }

  public static int proposeBinaryDataStorageType()
  {
    return 4;
  }

  private static long maxMemory() {
    // The largest heap the JVM will try to use, in bytes. It is Long.MAX_VALUE when no limit is
    // set, which passes every threshold.
    return Runtime.getRuntime().maxMemory();
  }

  private static Long freeDiskSize() {
    // Free space in kilobytes for the working directory's drive, or null when it cannot be read.
    try {
      return FileSystemUtils.freeSpaceKb();
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Calculate the number of threads for cleaner pool.
   * 
   * @return number of threads
   */
  public static Integer calculateDefaultCleanerThreads() {
    if (maxMemory() > 2L * 1024 * 1024 * 1024) {
      return 8;
    }
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 5;
    }
    if (maxMemory() > 500 * 1024 * 1024) {
      return 3;
    }
    return 2;
  }

  /**
   * Calculate default threshold in bytes after which the database history is transferred to disk.
   * 
   * @return number of bytes
   */
  public static Integer calculateDefaultByteThreshold() {
    // Example: a 1.5 GiB heap passes only the 1 GiB test and gets 40 MiB.
    if (maxMemory() > 2L * 1024 * 1024 * 1024) {
      return 80 * 1024 * 1024;
    }
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 40 * 1024 * 1024;
    }

    return 20 * 1024 * 1024;
  }

  /**
   * Calculate the maximum amount of memory reserved for history in memory.
   * 
   * @return number of bytes
   */
  public static Integer calculateDefaultKVMemory() {
    if (maxMemory() > 3 * 1024 * 1024 * 1024L) {
      return 250 * 1024 * 1024;
    }
    if (maxMemory() > 1024 * 1024 * 1024) {
      return 150 * 1024 * 1024;
    }
    if (maxMemory() > 500 * 1024 * 1024) {
      return 100 * 1024 * 1024;
    }
    return 50 * 1024 * 1024;
  }

  /**
   * Calculate a recommended maximum of disk memory reserved for temporary disk files (not to be confused with permanent files storage).
   * 
   * Based on available disk space.
   * 
   * @return number of bytes
   */
  public static Long calculateDefaultKVMaxDiskMemory() {
    // Caps the result at 2 GiB, and with less free space than that returns a quarter of what is
    // free. Example: 1,048,576 KB free is 1 GiB, below the cap, so 256 MiB is returned. When free
    // space is unknown, the cap itself is returned.
    Long size = 2L * 1024L * 1024L * 1024L;
    Long freeDisk = freeDiskSize();
    if (freeDisk == null) {
      return size;
    }
    freeDisk = freeDiskSize() * 1024;
    if (freeDisk < size) {
      return freeDisk / (long) 4;
    }
    return size;
  }
}
