/*
 * Holds the settings of one MIB directory row and, after a load, either the parsed Mibble Mib or
 * the error text of the failed load. The directory drives it: loadIfAbsentAndEnabledInto fills
 * mib, failed and errors, and addToMibDirectoryTable and the logging and event methods then report
 * that state. They therefore show a load's outcome only when called after it. The OID accessors
 * read only the loaded Mib and give empty results before a load.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.device.snmp.Lres;
import com.renretec.linkserver.plugin.device.snmp.SnmpLog;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.type.ObjectIdentifierType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.snmp4j.smi.OID;

/**
 * One row of the MIB directory: a MIB file with its settings, and the parsed MIB once it is loaded
 * (or the errors that kept it from loading).
 */
public class MibDefinition
{
  private final String       fileName;
  private final String       description;
  private final int          variableDescriptionMethod;
  private final boolean      enabled;
  private final Boolean      defaultEnabled;

  /**
   * Null until a load succeeds; once it is set, later load calls skip the file.
   */
  private Mib                mib;
  /**
   * Set together with errors by each load attempt; a success clears both.
   */
  private boolean            failed;
  private String             errors;

  /**
   * @param isDefault null leaves the table's default value of the "default" field
   */
  public MibDefinition(String fileName, String description, int variableDescriptionMethod, boolean enabled, Boolean isDefault)
  {
    // Passes no directory; the six-argument constructor does not keep it anyway.
    this(fileName, description, variableDescriptionMethod, enabled, null, isDefault);
  }

  /**
   * @param directory the directory the definition is built for; loading names the directory it
   *          loads into, so it is not kept
   */
  public MibDefinition(String fileName, String description, int variableDescriptionMethod, boolean enabled, MIBDirectory directory, Boolean isDefault)
  {
    this.fileName = fileName;
    this.description = description;
    this.variableDescriptionMethod = variableDescriptionMethod;
    this.enabled = enabled;
    this.defaultEnabled = isDefault;
  }

  public String getFileName()
  {
    return fileName;
  }

  /**
   * The name of the loaded MIB module, or the file name without its ".mib" extension while none is
   * loaded.
   */
  public String getName()
  {
    if (mib != null)
    {
      return mib.getName();
    }
    // For example "A.mib" gives "A". Other endings such as ".txt", or ".MIB" in upper case, stay,
    // because the check is case-sensitive.
    return fileName.endsWith(".mib") ? fileName.substring(0, fileName.length() - 4) : fileName;
  }

  public String getDescription()
  {
    return description;
  }

  public int getVariableDescriptionMethod()
  {
    return variableDescriptionMethod;
  }

  public Mib getMib()
  {
    return mib;
  }

  public boolean isFailed()
  {
    return failed;
  }

  /**
   * Loads the MIB file from the directory's MIB folder with the directory's loader, unless the
   * definition is disabled or its MIB is loaded already. A failure is kept (isFailed, getErrors)
   * until a later try succeeds.
   * 
   * @return true if the MIB was loaded by this call
   */
  public boolean loadIfAbsentAndEnabledInto(MIBDirectory aDirectory)
  {
    // Also returns false for a MIB that is already loaded, so true marks only the call that loaded
    // it.
    if (!enabled || mib != null)
    {
      return false;
    }
    File file = new File(aDirectory.getMibFullPath(fileName));
    try
    {
      mib = aDirectory.getLoader().load(file);
      // A success after an earlier failure clears the failure state.
      failed = false;
      errors = null;
      SnmpLog.mibs().debug("MIB " + mib.getName() + " loaded from " + file);
      return true;
    }
    catch (MibLoaderException ex)
    {
      failed = true;
      // The loader's whole log text is kept as the error and may list several problems.
      errors = ex.getLog().toString();
    }
    catch (IOException ex)
    {
      failed = true;
      // IO failures keep only the exception's class name and message.
      errors = ex.getClass().getSimpleName() + ": " + ex.getMessage();
    }
    return false;
  }

  public void addToMibDirectoryTable(DataTable aDataTable)
  {
    // Always adds a new row; removing an older row of the same file is up to the caller, as
    // AddMibsAction does.
    DataRecord rec = aDataTable.addRecord();
    rec.setValue(MIBDirectory.VF_MIB_DIRECTORY_MIB_FILE, fileName);
    // A null description or default leaves the table's default in place, while errors is written
    // even when null.
    if (description != null)
    {
      rec.setValue(MIBDirectory.VF_MIB_DIRECTORY_DESCRIPTION, description);
    }
    rec.setValue(MIBDirectory.VF_MIB_DIRECTORY_VARIABLE_DESCRIPTION_METHOD, variableDescriptionMethod);
    rec.setValue(MIBDirectory.VF_MIB_DIRECTORY_ENABLED, enabled);
    if (defaultEnabled != null)
    {
      rec.setValue(MIBDirectory.VF_MIB_DIRECTORY_DEFAULT, defaultEnabled);
    }
    rec.setValue(MIBDirectory.VF_MIB_DIRECTORY_LOADED, mib != null);
    rec.setValue(MIBDirectory.VF_MIB_DIRECTORY_ERRORS, errors);
  }

  public void fireInfoEventIfFailed()
  {
    if (!failed)
    {
      return;
    }
    try
    {
      // Reported at WARNING level; the message gets the file name and the error text as its two
      // arguments.
      EventHelper.fireInfoEvent("", EventLevel.WARNING, MessageFormat.format(Lres.get().getString("mibLoadingFailed"), fileName, errors));
    }
    catch (Exception ex)
    {
      // A failure to fire the event is only logged at debug level, so the caller carries on with
      // the other definitions.
      SnmpLog.mibs().debug("Unable to report MIB loading failure of " + fileName, ex);
    }
  }

  public void logErrorIfFailed()
  {
    if (failed)
    {
      SnmpLog.mibs().warn("Failed to load MIB file " + fileName + ": " + errors);
    }
  }

  /**
   * The OIDs of the MIB's OBJECT-TYPE and OBJECT IDENTIFIER definitions; empty while no MIB is
   * loaded.
   */
  public List<OID> getAllOids()
  {
    List<OID> oids = new ArrayList<OID>();
    for (MibValueSymbol each : getValueSymbols())
    {
      // Unlike getSortedOids, this also takes plain OBJECT IDENTIFIER assignments, and it keeps
      // the MIB's symbol order.
      if (each.getType() instanceof SnmpObjectType || each.getType() instanceof ObjectIdentifierType)
      {
        oids.add(new OID(each.getValue().toString()));
      }
    }
    return oids;
  }

  /**
   * The OIDs of all OBJECT-TYPE definitions of the MIB in ascending order, as a list the caller may
   * change.
   */
  public List<OID> getSortedOids()
  {
    List<OID> oids = new ArrayList<OID>();
    for (MibValueSymbol each : getValueSymbols())
    {
      if (each.getType() instanceof SnmpObjectType)
      {
        oids.add(new OID(each.getValue().toString()));
      }
    }
    // OIDs compare sub-identifier by sub-identifier as numbers, so a last part of 2 sorts before
    // 10, unlike in text order.
    Collections.sort(oids);
    return oids;
  }

  /**
   * The OIDs of the scalars and tables of the MIB in ascending order: the roots of the subtrees a
   * walk of the MIB has to cover. The caller may change the list.
   */
  public List<OID> getWalkSegmentsOids()
  {
    List<OID> oids = new ArrayList<OID>();
    for (MibValueSymbol each : getValueSymbols())
    {
      // A table's entry and columns lie inside the table's subtree, so only the table itself is
      // listed.
      if (each.isScalar() || each.isTable())
      {
        oids.add(new OID(each.getValue().toString()));
      }
    }
    Collections.sort(oids);
    return oids;
  }

  /**
   * Whether the OID is an instance of a scalar or a table column of this MIB, e.g. sysDescr.0 or
   * ifDescr.3.
   */
  public boolean containsTangibleOid(String oidString)
  {
    if (mib == null)
    {
      return false;
    }
    MibValueSymbol symbol = mib.getSymbolByOid(oidString);
    // The found symbol's OID must differ from the string, meaning the string is an instance below
    // it. So sysDescr.0 counts through sysDescr, while sysDescr's own OID does not; tables and
    // entries give false.
    return symbol != null && !symbol.getValue().toString().equals(oidString) && (symbol.isScalar() || symbol.isTableColumn());
  }

  private List<MibValueSymbol> getValueSymbols()
  {
    List<MibValueSymbol> symbols = new ArrayList<MibValueSymbol>();
    if (mib == null)
    {
      return symbols;
    }
    for (MibSymbol each : mib.getAllSymbols())
    {
      // Keeps only value symbols whose value is an OID, dropping type definitions and symbols with
      // other values.
      if (each instanceof MibValueSymbol && ((MibValueSymbol)each).getValue() instanceof ObjectIdentifierValue)
      {
        symbols.add((MibValueSymbol)each);
      }
    }
    return symbols;
  }

  @Override
  public String toString()
  {
    // For example "MibDefinition(A.mib, loaded)" or "MibDefinition(A.mib, failed)".
    return "MibDefinition(" + fileName + (mib != null ? ", loaded" : failed ? ", failed" : "") + ")";
  }
}
