package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.values.SWbemNamedStringValueSetProperty;
import com.renretec.linkserver.plugin.device.wmi.values.StringProperty;

/**
 * Wraps an object path; each getter reads the named property on each call, so results match the
 * current state of the path.
 */
public class SWbemObjectPath extends WmiObject
{
  public SWbemObjectPath(WmiVariant value)
  {
    super(value);
  }

  /**
   * The class name for the object being pointed to. (Read-only)
   *
   * @return
   * @throws WmiException
   */
  @Override
  public String getClassName() throws WmiException
  {
    return new StringProperty(this, "Class").get();
  }

  /**
   * A customized user interface representation of the object path. (Read-only)
   *
   * @return
   * @throws WmiException
   */
  public String getNamespace() throws WmiException
  {
    return new StringProperty(this, "Namespace").get();
  }

  public String getDisplayName() throws WmiException
  {
    return new StringProperty(this, "DisplayName").get();
  }

  /**
   * A relative Windows Management Instrumentation (WMI) path. (Read-only)
   *
   * @return
   * @throws WmiException
   */
  public String getRelativePath() throws WmiException
  {
    return new StringProperty(this, "Relpath").get();
  }

  /**
   * A modifiable and accurate WMI object path.
   *
   * @return
   * @throws WmiException
   */
  public String getPathProperty() throws WmiException
  {
    return new StringProperty(this, "Path").get();
  }

  /**
   * Keys of an object being pointed to. Note that only key values are considered keys in this collection. For example, if an object has one key and several
   * nonkey qualifiers, only the value of the key is returned in the Key key. (Read-only)
   *
   * @return
   * @throws WmiException
   */
  public SWbemNamedValueSet<String> getKeys() throws WmiException
  {
    // The keys come back as a named value set whose values convert to String.
    return new SWbemNamedStringValueSetProperty(this, "Keys").get();
  }
}
