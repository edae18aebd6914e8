/*
 * Describes one mount point as a bean whose name, localPath and remotePath properties line up with
 * the three string fields of FORMAT, so it can be built from a DataRecord or from plain values and
 * kept in tables of that format. FORMAT is filled once in the static block, which takes the field
 * descriptions from the resource bundles at class load.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

/**
 * One mount point of a provider: the remote context at remotePath is shown under the local context
 * at localPath with the given name.
 */
public class MountPoint extends AggreGateBean
{
  private static final String FIELD_NAME = "name";
  private static final String FIELD_LOCAL_PATH = "localPath";
  private static final String FIELD_REMOTE_PATH = "remotePath";
  
  public static final TableFormat FORMAT = new TableFormat();
  
  /**
   * The name field carries flag K and gets the name length and syntax validators, and the
   * table-level TableKeyFieldsValidator checks key fields, so a table of mount points is validated
   * on its names. localPath is edited with the context editor, while remotePath is plain text.
   */
  static
  {
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=K><D=" + Cres.get().getString("name") + ">");
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    FORMAT.addField("<" + FIELD_LOCAL_PATH + "><S><D=" + Lres.get().getString("mount") + "><E=context>");
    FORMAT.addField("<" + FIELD_REMOTE_PATH + "><S><D=" + Cres.get().getString("context") + ">");
    
    FORMAT.addTableValidator(new TableKeyFieldsValidator());
  }
  
  private String name;
  private String localPath;
  private String remotePath;
  
  public MountPoint()
  {
    super(FORMAT);
  }
  
  /**
   * Reading the properties from the record is left to AggreGateBean, with FORMAT as the format.
   */
  public MountPoint(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public MountPoint(String name, String localPath, String remotePath)
  {
    // this() sets FORMAT on the bean before the three values are assigned.
    this();
    this.name = name;
    this.localPath = localPath;
    this.remotePath = remotePath;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getLocalPath()
  {
    return localPath;
  }
  
  public void setLocalPath(String localPath)
  {
    this.localPath = localPath;
  }
  
  public String getRemotePath()
  {
    return remotePath;
  }
  
  public void setRemotePath(String remotePath)
  {
    this.remotePath = remotePath;
  }
  
  @Override
  public String toString()
  {
    return "MountPoint [name=" + name + ", localPath=" + localPath + ", remotePath=" + remotePath + "]";
  }
}
