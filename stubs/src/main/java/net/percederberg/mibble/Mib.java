// Stands in for the MIB parser library's Mib: one loaded MIB module, its symbols by name and by OID,
// and its imports.
package net.percederberg.mibble;

import net.percederberg.mibble.value.ObjectIdentifierValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Mib
{
  private final String name;
  private final File file;
  private final Map<String, MibSymbol> symbols = new LinkedHashMap<String, MibSymbol>();
  private final Map<String, MibValueSymbol> symbolsByOid = new HashMap<String, MibValueSymbol>();
  private final List<MibImport> imports = new ArrayList<MibImport>();
  private final Set<String> macroNames = new HashSet<String>();
  private final List<ObjectIdentifierValue> ownValues = new ArrayList<ObjectIdentifierValue>();
  private int loadOrder;

  Mib(String name, File file)
  {
    this.name = name;
    this.file = file;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The file the MIB was read from; null for a MIB read from a reader.
   */
  public File getFile()
  {
    return file;
  }

  public MibSymbol getSymbol(String symbolName)
  {
    return symbols.get(symbolName);
  }

  /**
   * The symbols the MIB defines, in the order of the file.
   */
  public Collection<MibSymbol> getAllSymbols()
  {
    return Collections.unmodifiableCollection(symbols.values());
  }

  /**
   * The symbol of this MIB with the longest OID that equals the given OID or starts it, e.g.
   * sysDescr for "1.3.6.1.2.1.1.1.0"; null when no symbol of this MIB lies on the OID's path.
   */
  public MibValueSymbol getSymbolByOid(String oid)
  {
    String current = oid;
    while (current != null && current.length() > 0)
    {
      MibValueSymbol symbol = symbolsByOid.get(current);
      if (symbol != null)
      {
        return symbol;
      }
      int pos = current.lastIndexOf('.');
      current = pos < 0 ? null : current.substring(0, pos);
    }
    return null;
  }

  /**
   * The symbol of this MIB whose OID is exactly the given one, or null.
   */
  public MibValueSymbol getSymbolByValue(String oid)
  {
    return symbolsByOid.get(oid);
  }

  public MibValueSymbol getSymbolByValue(MibValue value)
  {
    return value == null ? null : symbolsByOid.get(value.toString());
  }

  public Collection<MibImport> getAllImports()
  {
    return Collections.unmodifiableList(imports);
  }

  int getLoadOrder()
  {
    return loadOrder;
  }

  void setLoadOrder(int loadOrder)
  {
    this.loadOrder = loadOrder;
  }

  boolean importsMib(String mibName)
  {
    for (MibImport each : imports)
    {
      if (each.getName().equals(mibName))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether the MIB defines the name, as a symbol or as a macro (OBJECT-TYPE, TRAP-TYPE, ...).
   */
  boolean defines(String symbolName)
  {
    return symbols.containsKey(symbolName) || macroNames.contains(symbolName);
  }

  void addSymbol(MibSymbol symbol)
  {
    symbols.put(symbol.getName(), symbol);
  }

  void addSymbolOid(String oid, MibValueSymbol symbol)
  {
    if (!symbolsByOid.containsKey(oid))
    {
      symbolsByOid.put(oid, symbol);
    }
  }

  void addImport(MibImport anImport)
  {
    imports.add(anImport);
  }

  void addMacro(String macroName)
  {
    macroNames.add(macroName);
  }

  void addOwnValue(ObjectIdentifierValue value)
  {
    ownValues.add(value);
  }

  /**
   * Hangs the OID nodes of this MIB under their parents, so the tree shows them once the MIB is
   * loaded.
   */
  void link()
  {
    for (ObjectIdentifierValue each : ownValues)
    {
      if (each.getParent() != null)
      {
        each.getParent().addChild(each);
      }
    }
  }

  void unlink()
  {
    for (ObjectIdentifierValue each : ownValues)
    {
      if (each.getParent() != null)
      {
        each.getParent().removeChild(each);
      }
    }
  }

  @Override
  public String toString()
  {
    return name;
  }
}
