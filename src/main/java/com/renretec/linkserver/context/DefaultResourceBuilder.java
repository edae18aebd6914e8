/*
 * Holds the fixed description of one resource type and turns its container pattern into concrete
 * paths. getContainerPath swaps the placeholder for a session ID, and getPath then joins that
 * container with the name; getPathPattern joins the raw pattern instead. Version notes and
 * dependency paths are gathered after construction through describeVersion and addDependency. They
 * are handed out as the same live collections, so subclasses and callers see every later addition.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A resource builder that keeps its description in fields; subclasses only build. The container
 * pattern holds "%" in place of the user (session) the resource is built for, e.g. "users.%.alerts"
 * gives "users.admin.alerts" for "admin".
 */
public abstract class DefaultResourceBuilder implements ResourceBuilder
{
  /**
   * String.replace substitutes every occurrence, so a pattern holding "%" twice gets the session
   * ID in both places.
   */
  public static final String USER_PLACEHOLDER = "%";
  
  private final int version;
  private final String containerPattern;
  private final String name;
  private final String typeDescription;
  private final String category;
  private final String subcategory;
  private final String description;
  private final boolean autoCreate;
  
  /**
   * A TreeMap returns the notes sorted by ascending version number, whatever order describeVersion
   * was called in.
   */
  private final Map<Integer, String> versionDescriptions = new TreeMap<Integer, String>();
  private final List<String> dependencies = new LinkedList<String>();
  
  /**
   * A builder of the server's core resources: version 1, created automatically.
   */
  public DefaultResourceBuilder(String containerPattern, String name, String typeDescription, String description)
  {
    // Fills in version 1, the "rcCore" category text, no subcategory and automatic creation.
    this(1, containerPattern, name, typeDescription, Cres.get().getString("rcCore"), null, description, true);
  }
  
  public DefaultResourceBuilder(int version, String containerPattern, String name, String typeDescription, String category, String description, boolean autoCreate)
  {
    this(version, containerPattern, name, typeDescription, category, null, description, autoCreate);
  }
  
  public DefaultResourceBuilder(int version, String containerPattern, String name, String typeDescription, String category, String subcategory, String description,
      boolean autoCreate)
  {
    this.version = version;
    this.containerPattern = containerPattern;
    this.name = name;
    this.typeDescription = typeDescription;
    this.category = category;
    this.subcategory = subcategory;
    this.description = description;
    this.autoCreate = autoCreate;
  }
  
  @Override
  public String getPathPattern()
  {
    // Joins the unreplaced pattern with the name, so the result still holds the placeholder;
    // toString returns the same value.
    return ContextUtils.createName(containerPattern, name);
  }
  
  @Override
  public String getContainerPattern()
  {
    return containerPattern;
  }
  
  @Override
  public String getName()
  {
    return name;
  }
  
  @Override
  public String getTypeDescription()
  {
    return typeDescription;
  }
  
  @Override
  public String getCategory()
  {
    return category;
  }
  
  @Override
  public String getSubcategory()
  {
    return subcategory;
  }
  
  @Override
  public String getDescription()
  {
    return description;
  }
  
  @Override
  public boolean isAutoCreate()
  {
    return autoCreate;
  }
  
  @Override
  public String getContainerPath(String sessionID)
  {
    // Example: pattern "users.%.alerts" with session ID "admin" gives "users.admin.alerts"; a
    // pattern without "%" comes back unchanged.
    return containerPattern.replace(USER_PLACEHOLDER, sessionID);
  }
  
  @Override
  public String getPath(String sessionID)
  {
    // Builds on getContainerPath: container "users.%.alerts", name "x" and session "admin" give
    // ContextUtils.createName("users.admin.alerts", "x").
    return ContextUtils.createName(getContainerPath(sessionID), name);
  }
  
  @Override
  public int getVersion()
  {
    return version;
  }
  
  @Override
  public ResourceBuilder describeVersion(int version, String description)
  {
    // A second note for the same version replaces the first; returning this lets calls be chained.
    versionDescriptions.put(version, description);
    return this;
  }
  
  @Override
  public Map<Integer, String> getVersionDescriptions()
  {
    // Returns the internal map itself, so changes made by a caller show up in this builder.
    return versionDescriptions;
  }
  
  @Override
  public void addDependency(String path)
  {
    // Paths keep insertion order and duplicates are not filtered out.
    dependencies.add(path);
  }
  
  @Override
  public List<String> getDependencies()
  {
    return dependencies;
  }
  
  @Override
  public String toString()
  {
    return getPathPattern();
  }
}
