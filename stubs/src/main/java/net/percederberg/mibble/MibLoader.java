// Stands in for the MIB parser library's MibLoader: loads MIB modules from files, folders or readers,
// loading the MIBs they import from its search folders first, keeps the loaded MIBs by name and
// unloads those no other loaded MIB imports.
package net.percederberg.mibble;

import net.percederberg.mibble.MibReader.RawImport;
import net.percederberg.mibble.MibReader.RawModule;
import net.percederberg.mibble.type.ObjectIdentifierType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MibLoader
{
  private static final String[] EXTENSIONS = new String[] { "", ".mib", ".my", ".txt", ".MIB", ".MY", ".TXT" };
  private static final String[] ROOT_NAMES = new String[] { "ccitt", "iso", "joint-iso-ccitt" };

  private final List<File> dirs = new ArrayList<File>();
  private final Map<String, Mib> mibs = new LinkedHashMap<String, Mib>();
  private ObjectIdentifierValue[] roots = createRoots();
  private int loadCount;

  /**
   * Adds a folder where the MIBs that loaded MIBs import are looked for.
   */
  public void addDir(File dir)
  {
    if (!dirs.contains(dir))
    {
      dirs.add(dir);
    }
  }

  /**
   * Forgets all loaded MIBs and search folders.
   */
  public void reset()
  {
    dirs.clear();
    mibs.clear();
    roots = createRoots();
  }

  public Mib getMib(String name)
  {
    return mibs.get(name);
  }

  /**
   * Loads the MIB module of the given name from the search folders (as a file named like the module,
   * with or without a .mib, .my or .txt extension), unless it is loaded already.
   */
  public Mib load(String name) throws IOException, MibLoaderException
  {
    Mib mib = mibs.get(name);
    if (mib != null)
    {
      return mib;
    }
    File file = locate(name, null);
    if (file == null)
    {
      throw new MibLoaderException(null, "couldn't find MIB '" + name + "'");
    }
    return load(file);
  }

  /**
   * Loads the MIB module(s) of a file and returns the first. A module already loaded under its name
   * is kept, not read again.
   */
  public Mib load(File file) throws IOException, MibLoaderException
  {
    return load(file, readText(file));
  }

  public Mib load(Reader reader) throws IOException, MibLoaderException
  {
    StringBuilder sb = new StringBuilder();
    char[] buffer = new char[4096];
    int count;
    while ((count = reader.read(buffer)) >= 0)
    {
      sb.append(buffer, 0, count);
    }
    return load(null, sb.toString());
  }

  /**
   * Unloads a MIB; nothing happens for a name that is not loaded.
   * 
   * @throws MibLoaderException if another loaded MIB imports this one
   */
  public void unload(String name) throws MibLoaderException
  {
    Mib mib = mibs.get(name);
    if (mib == null)
    {
      return;
    }
    // The MIB reported is the first of those importing it whose loading was asked for.
    Mib referring = null;
    for (Mib other : mibs.values())
    {
      if (other != mib && other.importsMib(name) && (referring == null || other.getLoadOrder() < referring.getLoadOrder()))
      {
        referring = other;
      }
    }
    if (referring != null)
    {
      throw new MibLoaderException(mib.getFile(), "cannot be unloaded due to reference in " + referring.getName());
    }
    mibs.remove(name);
    mib.unlink();
  }

  ObjectIdentifierValue getRoot(int number)
  {
    return number >= 0 && number < roots.length ? roots[number] : null;
  }

  ObjectIdentifierValue getRoot(String name)
  {
    for (int i = 0; i < ROOT_NAMES.length; i++)
    {
      if (ROOT_NAMES[i].equals(name))
      {
        return roots[i];
      }
    }
    return null;
  }

  private Mib load(File file, String text) throws MibLoaderException
  {
    MibLoaderLog log = new MibLoaderLog();
    Mib mib = loadText(file, text, log, new HashSet<String>());
    if (log.errorCount() > 0 || mib == null)
    {
      if (log.errorCount() == 0)
      {
        log.addError(file, 0, "no MIB loaded");
      }
      throw new MibLoaderException(log);
    }
    return mib;
  }

  private Mib loadText(File file, String text, MibLoaderLog log, Set<String> loading)
  {
    List<RawModule> modules;
    try
    {
      modules = new MibReader(text).read();
    }
    catch (MibReader.ParseException ex)
    {
      log.addError(file, ex.line, ex.getMessage());
      return null;
    }
    Mib first = null;
    for (RawModule each : modules)
    {
      Mib mib = mibs.get(each.name);
      if (mib == null)
      {
        mib = loadModule(each, file, log, loading);
      }
      if (first == null)
      {
        first = mib;
      }
    }
    return first;
  }

  private Mib loadModule(RawModule raw, File file, MibLoaderLog log, Set<String> loading)
  {
    int errors = log.errorCount();
    int order = loadCount++;
    loading.add(raw.name);
    for (RawImport each : raw.imports)
    {
      if (mibs.containsKey(each.module))
      {
        continue;
      }
      if (loading.contains(each.module))
      {
        log.addError(file, each.line, "circular reference to MIB '" + each.module + "'");
        continue;
      }
      File importFile = locate(each.module, file);
      if (importFile == null)
      {
        log.addError(file, each.line, "couldn't find referenced MIB '" + each.module + "'");
        continue;
      }
      try
      {
        loadText(importFile, readText(importFile), log, loading);
      }
      catch (IOException ex)
      {
        log.addError(importFile, 0, "couldn't read file: " + ex.getMessage());
      }
      if (!mibs.containsKey(each.module))
      {
        log.addError(file, each.line, "couldn't load referenced MIB '" + each.module + "'");
      }
    }
    loading.remove(raw.name);
    if (log.errorCount() > errors)
    {
      return null;
    }
    Mib mib = new MibResolver(this, raw, file, log).resolve();
    mib.setLoadOrder(order);
    if (log.errorCount() > errors)
    {
      return null;
    }
    mibs.put(raw.name, mib);
    mib.link();
    return mib;
  }

  /**
   * The file of a MIB module: in the folder of the importing file first, then in the search folders;
   * a file named like the module (any case) with one of the usual extensions.
   */
  private File locate(String name, File importingFile)
  {
    List<File> candidates = new ArrayList<File>();
    if (importingFile != null && importingFile.getAbsoluteFile().getParentFile() != null)
    {
      candidates.add(importingFile.getAbsoluteFile().getParentFile());
    }
    candidates.addAll(dirs);
    for (File dir : candidates)
    {
      for (String extension : EXTENSIONS)
      {
        File file = new File(dir, name + extension);
        if (file.isFile())
        {
          return file;
        }
      }
      String[] names = dir.list();
      if (names == null)
      {
        continue;
      }
      for (String each : names)
      {
        int dot = each.lastIndexOf('.');
        String base = dot > 0 ? each.substring(0, dot) : each;
        if (base.toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH)) && new File(dir, each).isFile())
        {
          return new File(dir, each);
        }
      }
    }
    return null;
  }

  private static String readText(File file) throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
  }

  private static ObjectIdentifierValue[] createRoots()
  {
    ObjectIdentifierValue[] result = new ObjectIdentifierValue[ROOT_NAMES.length];
    for (int i = 0; i < ROOT_NAMES.length; i++)
    {
      result[i] = new ObjectIdentifierValue(null, i, ROOT_NAMES[i]);
      MibValueSymbol symbol = new MibValueSymbol(ROOT_NAMES[i], null, 0);
      symbol.setType(new ObjectIdentifierType("OBJECT IDENTIFIER", new MibTypeTag(MibTypeTag.UNIVERSAL_CATEGORY, 6)));
      symbol.setValue(result[i]);
      result[i].setSymbol(symbol);
    }
    return result;
  }
}
