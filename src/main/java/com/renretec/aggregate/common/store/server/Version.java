/*
 * Holds one module version as a mutable bean whose fields mirror the columns of FORMAT. Its
 * content and dependencies columns are nested tables built from the Content and Dependency
 * formats. The list setters swap null for a new empty list, so their getters never return null.
 * Identity rests on the version string alone: equals, hashCode and toString read only that field.
 * The static compare orders version strings part by part, numerically where it can.
 */
package com.renretec.aggregate.common.store.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedList;
import java.util.List;

/**
 * One version of a module: its files, the modules it needs and the scripts run around its
 * installation and removal.
 */
public class Version
{
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    // Field order here fixes the column order of the table format. The nested content and
    // dependencies fields default to empty tables of their own formats.
    FORMAT.addField("<version><S><D=" + Cres.get().getString("version") + ">");
    FORMAT.addField(FieldFormat.create("content", FieldFormat.DATATABLE_FIELD, Cres.get().getString("content"), new SimpleDataTable(Content.FORMAT)));
    FORMAT.addField(FieldFormat.create("dependencies", FieldFormat.DATATABLE_FIELD, Cres.get().getString("dependencies"), new SimpleDataTable(Dependency.FORMAT)));
    FORMAT.addField("<preInstallScript><S><F=N>");
    FORMAT.addField("<postInstallScript><S><F=N>");
    FORMAT.addField("<preUninstallScript><S><F=N>");
    FORMAT.addField("<postUninstallScript><S><F=N>");
  }
  
  private String version;
  private List<Content> content = new LinkedList<Content>();
  private List<Dependency> dependencies = new LinkedList<Dependency>();
  private String preInstallScript;
  private String postInstallScript;
  private String preUninstallScript;
  private String postUninstallScript;
  
  public String getVersion()
  {
    return version;
  }
  
  public void setVersion(String version)
  {
    this.version = version;
  }
  
  public List<Content> getContent()
  {
    return content;
  }
  
  public void setContent(List<Content> content)
  {
    // Stores the caller's list itself, not a copy, so later changes to that list show through
    // getContent.
    this.content = content != null ? content : new LinkedList<Content>();
  }
  
  public List<Dependency> getDependencies()
  {
    return dependencies;
  }
  
  public void setDependencies(List<Dependency> dependencies)
  {
    this.dependencies = dependencies != null ? dependencies : new LinkedList<Dependency>();
  }
  
  public String getPreInstallScript()
  {
    return preInstallScript;
  }
  
  public void setPreInstallScript(String preInstallScript)
  {
    this.preInstallScript = preInstallScript;
  }
  
  public String getPostInstallScript()
  {
    return postInstallScript;
  }
  
  public void setPostInstallScript(String postInstallScript)
  {
    this.postInstallScript = postInstallScript;
  }
  
  public String getPreUninstallScript()
  {
    return preUninstallScript;
  }
  
  public void setPreUninstallScript(String preUninstallScript)
  {
    this.preUninstallScript = preUninstallScript;
  }
  
  public String getPostUninstallScript()
  {
    return postUninstallScript;
  }
  
  public void setPostUninstallScript(String postUninstallScript)
  {
    this.postUninstallScript = postUninstallScript;
  }
  
  /**
   * Orders version strings by their numeric parts: 5.61.21 comes after 5.9.3.
   */
  public static int compare(String v1, String v2)
  {
    // Splits on dots and hyphens. A null string becomes an empty array, so each of its parts reads
    // as "0" below.
    String[] p1 = v1 != null ? v1.split("[.\\-]") : new String[0];
    String[] p2 = v2 != null ? v2.split("[.\\-]") : new String[0];
    for (int i = 0; i < Math.max(p1.length, p2.length); i++)
    {
      // A missing part counts as "0", so "1.0" and "1" compare equal.
      String a = i < p1.length ? p1[i] : "0";
      String b = i < p2.length ? p2[i] : "0";
      int res;
      try
      {
        res = Long.compare(Long.parseLong(a), Long.parseLong(b));
      }
      catch (NumberFormatException ex)
      {
        // Reached when either part is not a number or overflows a long, and both parts are then
        // compared as text. For "1.2-beta" against "1.2", "beta" is set against "0" and sorts
        // after it.
        res = a.compareTo(b);
      }
      // The first unequal part decides and later parts are ignored, so "2.10.0" against "2.9.99"
      // returns positive at the second part.
      if (res != 0)
      {
        return res;
      }
    }
    return 0;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // Compares only the version string and ignores content, dependencies and scripts. compare may
    // return 0 where equals is false, as with "1.0" and "1".
    return obj instanceof Version && (version == null ? ((Version) obj).version == null : version.equals(((Version) obj).version));
  }
  
  @Override
  public int hashCode()
  {
    return version != null ? version.hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    return version;
  }
}
