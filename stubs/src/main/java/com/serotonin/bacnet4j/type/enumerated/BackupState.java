// Stand-in for the BackupState enumeration of the BACnet4J stack (not served by any registry): the backup state of a device.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class BackupState extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final BackupState idle = new BackupState(0);
  public static final BackupState preparingForBackup = new BackupState(1);
  public static final BackupState preparingForRestore = new BackupState(2);
  public static final BackupState performingABackup = new BackupState(3);
  public static final BackupState performingARestore = new BackupState(4);
  public static final BackupState backupFailure = new BackupState(5);
  public static final BackupState restoreFailure = new BackupState(6);
  
  public BackupState(int value)
  {
    super(value);
  }
  
  public BackupState(ByteQueue queue)
  {
    super(queue);
  }
}
