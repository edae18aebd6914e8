/*
 * Keeps a process-wide registry of loaded MIB modules, keyed by module name and backed by one
 * mibble MibLoader that searches the server's mib folder. A configuration table of MIB files is
 * turned into MibDefinition objects. These are loaded in repeated passes: failed ones are retried
 * while the previous pass still loaded something new. Each loaded definition is saved into the
 * map, which the lookup methods scan to turn OIDs into symbols, names and descriptions.
 * replaceWithMibDefinitions resets the loader and clears the map before loading, then reports
 * every definition back as a row in a new table of the same format.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.snmp.Lres;
import com.renretec.linkserver.plugin.device.snmp.SnmpData;
import com.renretec.linkserver.plugin.device.snmp.SnmpVariableUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;

public class MIBDirectory
{
  /**
   * Ways to build a variable's description: extractDescription switches on these values, and the
   * selection values offer them for the varDescr field.
   */
  public static final int                        BY_SYMBOL_NAME                               = 0;
  public static final int                        BY_FIRST_DESCR_SENTENCE                      = 1;
  public static final int                        BY_FIRST_DESCR_LINE                          = 2;

  public static final int                        DEFAULT_DESCRIPTION_OPTION                       = BY_SYMBOL_NAME;

  /**
   * Integer field defaulting to BY_SYMBOL_NAME; its choices come from
   * getVariableDescriptionMethodSelectionValues.
   */
  public static final FieldFormat                FF_MIB_DIRECTORY_VARIABLE_DESCRIPTION_METHOD = FieldFormat.create("<varDescr><I><A=" + DEFAULT_DESCRIPTION_OPTION + "><D=" + Lres.get().getString("variableDescr") + ">").setSelectionValues(getVariableDescriptionMethodSelectionValues());

  public static final FieldFormat                FF_MIB_DIRECTORY_ERRORS                      = FieldFormat.create("<errors><S><D=" + Lres.get().getString("loadErrors") + "><F=N>").setEditor("textarea").setReadonly(true);

  /**
   * Row format of the mibDirectory table: file name (read-only), a description whose validator
   * rejects the '|' character, description method, enabled and default flags (both default true),
   * and the read-only loaded flag and error text.
   */
  public static final TableFormat                VFT_MIB_DIRECTORY                            = new TableFormat(true)
                                                                                              {
                                                                                                {
                                                                                                  setUnresizable(true);
                                                                                                  addField(FieldFormat.create("<mibFile><S><D=" + Lres.get().getString("mibFileName") + ">").setReadonly(true));
                                                                                                  addField("<description><S><D=" + Cres.get().getString("description") + "><V=<R=[^" + "|" + "]*^^'" + "|" + "' " + Lres.get().getString("symbolDisallowed") + ">>");
                                                                                                  addField(FF_MIB_DIRECTORY_VARIABLE_DESCRIPTION_METHOD);
                                                                                                  addField("<enabled><B><D=" + Cres.get().getString("enabled") + "><A=1>");
                                                                                                  addField("<default><B><D=" + Cres.get().getString("default") + "><A=1>");
                                                                                                  addField("<loaded><B><D=" + Lres.get().getString("loaded") + "><F=R>");
                                                                                                  addField(FF_MIB_DIRECTORY_ERRORS);
                                                                                                }
                                                                                              };

  /**
   * Not final: reset() swaps in a fresh instance, and callers holding the old one keep using it.
   */
  private static MIBDirectory                    INSTANCE                                     = new MIBDirectory();

  /**
   * Base MIB files that loadMibsToDatabase ensures in the table before the files listed from the
   * folder.
   */
  private static final String[]                  ORDER                                        = new String[]
                                                                                              {
      "RFC1155-SMI.mib", "RFC-1212.mib", "RFC1213-MIB.mib", "SNMPv2-SMI.mib", "SNMPv2-TC.mib", "SNMPv2-CONF.mib", "SNMPv2-MIB.mib",
      "SNMP-FRAMEWORK-MIB.mib", "SNA-NAU-MIB.mib", "IANAifType-MIB.mib", "IF-MIB.mib"};

  /**
   * Field names matching those declared in VFT_MIB_DIRECTORY.
   */
  public static final String                     VF_MIB_DIRECTORY_ERRORS                      = "errors";
  public static final String                     VF_MIB_DIRECTORY_LOADED                      = "loaded";
  public static final String                     VF_MIB_DIRECTORY_ENABLED                     = "enabled";

  public static final String                     VF_MIB_DIRECTORY_DEFAULT                     = "default";

  public static final String                     VF_MIB_DIRECTORY_VARIABLE_DESCRIPTION_METHOD = "varDescr";
  public static final String                     VF_MIB_DIRECTORY_MIB_FILE                    = "mibFile";
  public static final String                     VF_MIB_DIRECTORY_DESCRIPTION                 = "description";

  public static MIBDirectory getMibDirectory()
  {
    return INSTANCE;
  }

  private final MibLoader                           loader;
  /**
   * Keyed by MIB module name, or by file name when a definition has no Mib; insertion order
   * decides which module wins in the lookups that return the first match.
   */
  private final Map<String, MibDefinition>       mibDefinitionsByName;
  /**
   * Read only by getMibDirectoryPath; reinitLoader and loadMibsToDatabase read the runtime config
   * directly, so setHomeDirectory does not change them.
   */
  private String                                 homeDirectory;

  /**
   * When set, replaceWithMibsFrom(Context) loads from this table instead of the one read from the
   * context.
   */
  private DataTable                              preconfiguredMibTable;

  public MIBDirectory()
  {
    this.loader = new MibLoader();
    this.mibDefinitionsByName = new LinkedHashMap<String, MibDefinition>();
    this.homeDirectory = Server.getRuntimeConfig().getHomeDirectory();
  }

  public Mib loadMibInMemory(String name, byte[] bts) throws MibLoaderException, IOException
  {
    // The bytes are decoded with the platform default charset, and the result is not saved into
    // mibDefinitionsByName, so the lookup methods will not see it.
    Mib mib = loader.load(new StringReader(new String(bts)));

    Logger.getLogger("ag.device.snmp").debug("Mib '" + name + "' added from byte array");
    return mib;
  }

  /**
   * Each round finds the first pending OID that any remaining MIB resolves, drops that MIB, and
   * assigns it every pending OID whose symbol there is a scalar, a table cell, or (with putTables)
   * a table. Rounds stop when no OID is pending or no remaining MIB resolves one. Example: OIDs A
   * and B, with A only in M1 and B only in M2; round one takes M1 and maps A, round two takes M2
   * and maps B.
   */
  public Map<String, MibValueSymbol> getVariableDescriptions(Collection<String> oids, boolean putTables)
  {
    // Copied so that removals inside the loop leave the caller's collection untouched.
    LinkedList<String> oidsToProcess = new LinkedList<String>(oids);
    Map<String, MibValueSymbol> map = new LinkedHashMap<String, MibValueSymbol>();

    ArrayList<Mib> remainedMibs = new ArrayList<Mib>(getMibs());

    Mib foundMib;

    do
    {
      foundMib = null;

      // The labelled break ends both loops at the first hit.
      search: for (String cOID : oidsToProcess)
      {
        for (Mib curMib : remainedMibs)
        {
          MibValueSymbol symbol = curMib.getSymbolByOid(cOID);

          if (symbol != null)
          {
            foundMib = symbol.getMib();
            break search;
          }
        }
      }

      if (foundMib != null)
      {
        remainedMibs.remove(foundMib);

        // Iterates over a copy because matched OIDs are removed from oidsToProcess inside the
        // loop.
        for (String var : new LinkedList<String>(oidsToProcess))
        {
          MibValueSymbol symb = foundMib.getSymbolByOid(var);
          if (symb != null && (symb.isScalar() || SnmpVariableUtils.isTableCell(symb) || (putTables && symb.isTable())))
          {
            oidsToProcess.remove(var);

            map.put(var, symb);
          }
        }
      }
    }
    while (oidsToProcess.size() > 0 && foundMib != null);

    // OIDs no MIB accepted still get a key, mapped to null, so the result holds every input OID.
    for (String s : oidsToProcess)
    {
      map.put(s, null);
    }
    return map;
  }

  /**
   * Returns at most one symbol per MIB, in map order, keeping only scalars, tables and table
   * columns; the list is empty when nothing matches.
   */
  public List<MibValueSymbol> findSymbolByOid(String oid)
  {
    List<MibValueSymbol> found = new LinkedList<MibValueSymbol>();
    for (MibDefinition mib : mibDefinitionsByName.values())
    {
      MibValueSymbol s = mib.getMib().getSymbolByOid(oid);
      if (s != null && (s.isScalar() || s.isTable() || s.isTableColumn()))
      {
        found.add(s);
      }
    }

    return found;
  }

  /**
   * Returns the symbol from the first MIB in map order that defines the name, or null.
   */
  public MibSymbol findSymbolByName(String name)
  {
    for (MibDefinition mibDefinition : mibDefinitionsByName.values())
    {
      MibSymbol s = mibDefinition.getMib().getSymbol(name);
      if (s != null)
      {
        return s;
      }
    }

    return null;
  }

  /**
   * Among the per-MIB matches, keeps the symbol with the longest OID string. Example: for
   * 1.3.6.1.2.1.1.5.0, a match at 1.3.6.1.2.1.1 (13 chars) loses to one at 1.3.6.1.2.1.1.5 (15
   * chars); on a tie the earlier MIB stays.
   */
  public MibValueSymbol findEqualSymbolByOid(String oid)
  {
    MibValueSymbol maxEqualSymbol = null;
    int maxLength = -1;

    for (MibDefinition mibDefinition : mibDefinitionsByName.values())
    {
      Mib currentMib = mibDefinition.getMib();
      MibValueSymbol currentSymbol = currentMib.getSymbolByOid(oid);

      if (currentSymbol == null)
      {
        continue;
      }

      ObjectIdentifierValue currentOid = SnmpVariableUtils.getOidOf(currentSymbol);

      // The containment test compares strings in either direction, not OID arcs.
      if (currentOid == null || (!currentOid.toString().contains(oid) && !oid.contains(currentOid.toString())))
      {
        continue;
      }

      if (maxEqualSymbol == null || maxLength < currentOid.toString().length())
      {
        maxEqualSymbol = currentSymbol;
        maxLength = currentOid.toString().length();
      }
    }

    return maxEqualSymbol;
  }

  private void reinitLoader()
  {
    // Clears the loader, then re-adds the mib folder as a search directory when it exists.
    loader.reset();

    File mibDir = new File(Server.getRuntimeConfig().getHomeDirectory() + "mib/");

    if (mibDir.exists())
    {
      loader.addDir(mibDir);
    }
  }

  public String getMibDescription(String mibName)
  {
    MibDefinition mibDefinition = mibDefinitionsByName.get(mibName);

    if (mibDefinition == null)
    {
      return null;
    }
    return mibDefinition.getDescription();
  }

  public int getVariableDescriptionMethod(String mibName)
  {
    if (!mibDefinitionsByName.containsKey(mibName))
    {
      // An unknown MIB gets 0, which equals BY_SYMBOL_NAME.
      return 0;
    }

    return mibDefinitionsByName.get(mibName).getVariableDescriptionMethod();
  }

  /**
   * getSymbolByValue needs an exact OID match; the first MIB that has one supplies the name, and
   * otherwise the OID string itself is returned.
   */
  public synchronized String getVariableNameExact(String oid)
  {
    for (MibDefinition mibDefinition : mibDefinitionsByName.values())
    {
      MibValueSymbol symbol = mibDefinition.getMib().getSymbolByValue(oid);

      if (symbol != null)
      {
        return symbol.getName();
      }
    }

    return oid;
  }

  /**
   * Takes the match with the longest OID across all MIBs, names it by its full parent path and
   * appends the remaining arcs. Example: for 1.3.6.1.2.1.1.5.0, with a symbol at 1.3.6.1.2.1.1.5,
   * the known part is 15 chars, the rest ".0" becomes "0", and the result is the full name
   * followed by "0". With no match the OID comes back unchanged.
   */
  public synchronized String getVariableNameRough(String oid)
  {
    String name = oid;
    String knownPart = "";
    String unknownPart = "";

    for (MibDefinition mibDefinition : mibDefinitionsByName.values())
    {
      MibValueSymbol symbol = mibDefinition.getMib().getSymbolByOid(oid);

      if (symbol == null)
      {
        continue;
      }

      ObjectIdentifierValue foundOid = SnmpVariableUtils.getOidOf(symbol);

      if (foundOid == null)
      {
        continue;
      }

      String newKnownPart = foundOid.toString();

      if (newKnownPart.length() > knownPart.length())
      {
        knownPart = newKnownPart;
        int pos = knownPart.length();

        // Assumes the symbol's OID string is a textual prefix of the requested OID.
        unknownPart = oid.substring(pos);

        name = getFullNameOf(symbol);
      }
    }

    // The full name already ends with a dot, so a leading dot on the rest is dropped.
    if (unknownPart.startsWith("."))
    {
      unknownPart = unknownPart.substring(1, unknownPart.length());
    }
    return name + unknownPart;
  }

  /**
   * Walks up the parent chain, prepending each name plus a dot. Example: c under b under a gives
   * "c.", then "b.c.", then "a.b.c.", ending with a dot.
   */
  private String getFullNameOf(MibValueSymbol symbol)
  {
    String name = "";
    MibValueSymbol currentSymbol = symbol;
    while (currentSymbol != null)
    {
      name = currentSymbol.getName() + "." + name;

      currentSymbol = currentSymbol.getParent();
    }

    return name;
  }

  public String getMibFullPath(String mib)
  {
    // Expects a file name, which is appended to the mib folder path.
    return getMibDirectoryPath() + mib;
  }

  /**
   * Returns false when a row already names this file; otherwise it adds a row that is enabled, has
   * method 0 and a null description, and returns true.
   */
  public static boolean ensureRequiredMibExists(DataTable dt, String mib, boolean forceDefaultEnabled)
  {
    for (DataRecord dr : dt.getRecords())
    {
      if (mib.equals(dr.getString(VF_MIB_DIRECTORY_MIB_FILE)))
      {
        return false;
      }
    }

    // When not forced, the default flag is passed as a null Boolean, not false.
    MibDefinition mibDefinition = new MibDefinition(mib, null, 0, true, forceDefaultEnabled ? true : null);
    mibDefinition.addToMibDirectoryTable(dt);

    return true;
  }

  /**
   * Only edits the given table, adding rows for the ORDER files and then for every entry in the
   * mib folder. Failures are logged, not thrown, and nothing is written back to the context here.
   */
  public static void loadMibsToDatabase(Context configContext, DataTable mibDirTable)
  {
    try
    {
      // New rows are marked default only when the table already had rows.
      boolean forceDefaultEnabled = mibDirTable.getRecordCount() > 0;

      File folder = new File(Server.getRuntimeConfig().getHomeDirectory() + "mib/");

      if (folder.exists())
      {
        for (String file : ORDER)
        {
          ensureRequiredMibExists(mibDirTable, file, forceDefaultEnabled);
        }

        for (String res : folder.list())
        {
          ensureRequiredMibExists(mibDirTable, res, forceDefaultEnabled);
        }
      }
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device.snmp").warn("Failed to set value to 'mibDirectory' variable in context: '" + configContext.getPath() + "' :" + ex.getMessage(), ex);
    }

    return;
  }

  /**
   * Reads the context's mibDirectory table and adds rows for missing files. It loads either that
   * table or the preconfigured one, then stores the resulting table back. Any failure is logged
   * and rethrown as ContextException.
   */
  public void replaceWithMibsFrom(Context configContext) throws ContextException
  {
    try
    {
      DataTable mibDirTable = configContext.getVariable("mibDirectory", Server.getCallerController());

      loadMibsToDatabase(configContext, mibDirTable);

      if (preconfiguredMibTable != null)
      {
        mibDirTable = preconfiguredMibTable;
      }

      DataTable newMibDirTable = replaceWithMibsFrom(mibDirTable);

      configContext.setVariable("mibDirectory", Server.getCallerController(), newMibDirTable);
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device.snmp").warn("Unable to load MIBs from directory", ex);
      throw new ContextException("Unable to load MIBs from directory", ex);
    }
  }

  public static Map<Object, String> getVariableDescriptionMethodSelectionValues()
  {
    // The LinkedHashMap keeps the choices in the order they are put.
    Map<Object, String> sv = new LinkedHashMap<Object, String>();
    sv.put(BY_SYMBOL_NAME, Lres.get().getString("bySymbolName"));
    sv.put(BY_FIRST_DESCR_SENTENCE, Lres.get().getString("byFirstSentence"));
    sv.put(BY_FIRST_DESCR_LINE, Lres.get().getString("byFirstLine"));

    return sv;
  }

  /**
   * The method is looked up by the symbol's MIB name. The sentence mode keeps the text before the
   * first '.' ("Host name. Read-only." gives "Host name"), the line mode keeps the text before the
   * first newline, and any other value keeps the name.
   */
  public String extractDescription(MibValueSymbol symbol)
  {
    String description = symbol.getName();

    // Symbols of no SNMP type, such as OBJECT IDENTIFIER values, have no description and keep
    // their name.
    switch (symbol.getType() instanceof SnmpType ? getVariableDescriptionMethod(symbol.getMib().getName()) : BY_SYMBOL_NAME)
    {
      case BY_FIRST_DESCR_SENTENCE:

        description = ((SnmpType)symbol.getType()).getDescription();

        int pos = description.indexOf(".");

        if (pos != -1)
        {
          description = description.substring(0, pos);
        }
        break;

      case BY_FIRST_DESCR_LINE:

        description = ((SnmpType)symbol.getType()).getDescription();

        pos = description.indexOf("\n");

        if (pos != -1)
        {
          description = description.substring(0, pos);
        }
        break;
    }

    return description;
  }

  /**
   * Each pass tries every pending name. Names the loader lacks, or that unload, are dropped from
   * the result and from mibDefinitionsByName, while failures record their exception. A pass with
   * both a failure and a success triggers another, so failures are retried after others were
   * removed. The method returns null when nothing is left unresolved.
   */
  public Map<String, Exception> unloadMibs(Collection<String> mibNames)
  {
    List<String> mibNamesToProcess = new LinkedList<String>(mibNames);
    Map<String, Exception> ununloaded = new LinkedHashMap<String, Exception>();
    for (String each : mibNames)
    {
      // Every name starts as unresolved; the first pass overwrites each entry, either by removing
      // it or by storing the real exception.
      ununloaded.put(each, new MibLoaderException(null, "MIB not found"));
    }
    PASS: while (true)
    {
      boolean errorOccured = false;
      boolean changed = false;
      // Starts with every requested name, so any name no longer held by the loader leaves the
      // pending list after the pass.
      List<String> processed = new LinkedList<String>(mibNames);
      for (String each : mibNamesToProcess)
      {
        if (loader.getMib(each) != null)
        {
          try
          {
            loader.unload(each);
          }
          catch (MibLoaderException ex)
          {
            ununloaded.put(each, ex);
            errorOccured = true;
            continue;
          }
        }

        changed = true;
        ununloaded.remove(each);
        mibDefinitionsByName.remove(each);
        processed.add(each);
      }

      for (String each : processed)
      {
        if (loader.getMib(each) == null)
        {
          mibNamesToProcess.remove(each);
        }
      }

      if (errorOccured && changed)
      {
        continue PASS;
      }

      break;
    }

    return ununloaded.isEmpty() ? null : ununloaded;
  }

  public Map<String, Exception> unloadMibDefinitions(List<MibDefinition> mibDefinitions)
  {
    List<String> names = new LinkedList<String>();
    for (MibDefinition each : mibDefinitions)
    {
      // unloadMibs works on names, so each definition is reduced to its name.
      names.add(each.getName());
    }

    return unloadMibs(names);
  }

  /**
   * Repeats passes until tryToLoad reports none is needed. passCount starts at 1 and is raised
   * before each pass, so a single pass returns 2.
   */
  public synchronized int loadMibDefinitions(Collection<MibDefinition> mibDefinitions)
  {
    Logger.getLogger("ag.device.snmp").debug("Loading " + mibDefinitions.size() + " MIBs");
    int passCount = 1;
    boolean anotherPassNeeded;

    do
    {
      passCount++;

      Logger.getLogger("ag.device.snmp").debug("Loading MIBs - pass " + passCount);
      anotherPassNeeded = tryToLoad(mibDefinitions);
    }
    while (anotherPassNeeded);
    return passCount;
  }

  /**
   * Every definition is attempted on each pass. Another pass is requested only when this one
   * loaded something new and some definition is failed; a pass that loads nothing stops the loop
   * even with failures left.
   */
  private boolean tryToLoad(Collection<MibDefinition> mibDefinitions)
  {
    boolean newLoaded = false;
    boolean errorOccured = false;

    for (MibDefinition each : mibDefinitions)
    {
      boolean loaded = loadAndSaveSingleMibDefinition(each);
      newLoaded |= loaded;
      errorOccured |= each.isFailed();
    }

    if (newLoaded && errorOccured)
    {
      return true;
    }

    return false;
  }

  public boolean loadAndSaveSingleMibDefinition(MibDefinition aMibDefinition)
  {
    // Only a load made by this call is saved into the map.
    boolean loaded = aMibDefinition.loadIfAbsentAndEnabledInto(this);

    if (loaded)
    {
      save(aMibDefinition);
    }

    return loaded;
  }

  public synchronized DataTable replaceWithMibsFrom(DataTable aDataTable)
  {
    Logger.getLogger("ag.device.snmp").debug("Reloading mib files from a data table");

    List<MibDefinition> mibDefinitions = buildMibDefinitions(aDataTable);

    return replaceWithMibDefinitions(mibDefinitions);
  }

  /**
   * The loader is reset and the map cleared first, so modules from an earlier load do not remain.
   * Every definition, failed or not, then becomes a row in input order, and failures raise an
   * event and are logged.
   */
  public DataTable replaceWithMibDefinitions(List<MibDefinition> mibDefinitions)
  {
    long startTime = System.currentTimeMillis();

    reinitLoader();
    mibDefinitionsByName.clear();

    int passCount = loadMibDefinitions(mibDefinitions);

    DataTable resultsTable = new DataTable(VFT_MIB_DIRECTORY);

    for (MibDefinition eachResult : mibDefinitions)
    {
      eachResult.addToMibDirectoryTable(resultsTable);
      eachResult.fireInfoEventIfFailed();
      eachResult.logErrorIfFailed();
    }

    Logger.getLogger("ag.device.snmp").info("SNMP MIBs processed in " + (System.currentTimeMillis() - startTime) + " ms" + " (" + passCount + " passes)");

    return resultsTable;
  }

  /**
   * Adds to what is already loaded, with no reset; each file becomes an enabled definition using
   * BY_SYMBOL_NAME and a null default flag.
   */
  public void loadMibsFromFiles(Collection<String> mibFileNames)
  {
    List<MibDefinition> mibDefinitions = buildMibDefinitions(mibFileNames);

    loadMibDefinitions(mibDefinitions);
  }

  /**
   * Keys the definition by its module name, falling back to the file name with a warning when
   * there is no Mib; a later save under the same key replaces the earlier one.
   */
  private void save(MibDefinition aMibDefinition)
  {
    Mib mib = aMibDefinition.getMib();
    String mibId = aMibDefinition.getFileName();

    if (mib == null)
    {
      Logger.getLogger("ag.device.snmp").warn("Trying to save MibDefinition without MIB for : " + aMibDefinition.getFileName());
    }
    else
    {
      mibId = mib.getName();
    }

    mibDefinitionsByName.put(mibId, aMibDefinition);
  }

  /**
   * Returns a new list in map order, so callers can change it without touching the map.
   */
  public List<MibDefinition> getMibDefinitions()
  {
    List<MibDefinition> mibs = new LinkedList<MibDefinition>();
    for (Map.Entry<String, MibDefinition> eachEntry : mibDefinitionsByName.entrySet())
    {
      mibs.add(eachEntry.getValue());
    }

    return mibs;
  }

  /**
   * One entry per saved definition, in map order, holding whatever getMib returns.
   */
  public List<Mib> getMibs()
  {
    List<Mib> mibs = new LinkedList<Mib>();
    for (MibDefinition each : getMibDefinitions())
    {
      mibs.add(each.getMib());
    }

    return mibs;
  }

  public Mib getMibNamed(String mibNameString)
  {
    // Looked up by module name, not by file name.
    MibDefinition mibDefinition = mibDefinitionsByName.get(mibNameString);
    if (mibDefinition == null)
    {
      return null;
    }
    return mibDefinition.getMib();
  }

  public String getMibDirectoryPath()
  {
    // Uses the homeDirectory field, which setHomeDirectory can change.
    return homeDirectory + "mib/";
  }

  public void setHomeDirectory(String pathString)
  {
    this.homeDirectory = pathString;
  }

  public MibDefinition getMibDefinitionNamed(String mibName)
  {
    return mibDefinitionsByName.get(mibName);
  }

  public Mib findMib(OID anOid)
  {
    String oidString = anOid.toString();

    // putTables is true, so a table symbol also identifies its MIB; null means no MIB accepted the
    // OID.
    Map<String, MibValueSymbol> result = getVariableDescriptions(Collections.singletonList(oidString), true);

    MibValueSymbol mibValueSymbol = result.get(oidString);

    if (mibValueSymbol == null)
    {
      return null;
    }

    return mibValueSymbol.getMib();
  }

  public Map<String, MibValueSymbol> getRecognizedVariableDescriptions(SnmpData allVars)
  {
    Map<String, MibValueSymbol> symbols = getVariableDescriptions(allVars.oids(), true);
    // Iterates over a copy because null entries are removed from symbols inside the loop.
    Map<String, MibValueSymbol> descrs1 = new LinkedHashMap<String, MibValueSymbol>(symbols);
    for (String oid : descrs1.keySet())
    {
      if (descrs1.get(oid) == null)
      {
        symbols.remove(oid);
      }
    }

    return symbols;
  }

  public void unloadAll()
  {
    // The keys are copied because unloadMibs removes entries from mibDefinitionsByName.
    Map<String, Exception> ununloaded = unloadMibs(new LinkedList<String>(mibDefinitionsByName.keySet()));
    if (ununloaded != null)
    {
      Logger.getLogger("ag.device.snmp").debug("Some of MIBs were not unloaded: " + ununloaded);
    }
  }

  public Exception unloadMib(String mibName)
  {
    Map<String, Exception> ununloaded = unloadMibs(Collections.singletonList(mibName));

    // Null on success; otherwise the single entry's exception.
    return ununloaded == null ? null : ununloaded.values().iterator().next();
  }

  public Exception unloadMibFile(String mibFileName)
  {
    // replace strips every ".mib" occurrence, so "IF-MIB.mib" becomes "IF-MIB", which must match
    // the module name used as the key.
    return unloadMib(mibFileName.replace(".mib", ""));
  }

  public List<MibDefinition> buildMibDefinitions(DataTable aDataTable)
  {
    List<MibDefinition> mibDefinitions = new LinkedList<MibDefinition>();
    for (DataRecord eachRecord : aDataTable.getRecords())
    {
      // One definition per row, taking file, description, method and flags from the row and bound
      // to this directory.
      mibDefinitions.add(new MibDefinition(eachRecord.getString(VF_MIB_DIRECTORY_MIB_FILE), eachRecord.getString(VF_MIB_DIRECTORY_DESCRIPTION), eachRecord
          .getInt(VF_MIB_DIRECTORY_VARIABLE_DESCRIPTION_METHOD),
          eachRecord.getBoolean(VF_MIB_DIRECTORY_ENABLED), this, eachRecord.getBoolean(VF_MIB_DIRECTORY_DEFAULT)));
    }

    return mibDefinitions;
  }

  public List<MibDefinition> buildMibDefinitions(Collection<String> mibFileNames)
  {
    List<MibDefinition> mibDefinitions = new LinkedList<MibDefinition>();
    for (String eachFileName : mibFileNames)
    {
      mibDefinitions.add(new MibDefinition(eachFileName, "", BY_SYMBOL_NAME, true, this, null));
    }

    return mibDefinitions;
  }

  public MibLoader getLoader()
  {
    return loader;
  }

  public static void reset() {
    // Drops every loaded MIB only for callers that fetch the instance again.
    INSTANCE = new MIBDirectory();
  }

  public void setPreconfiguredMibTable(DataTable mibsDataTable)
  {
    this.preconfiguredMibTable = mibsDataTable;
  }
}
