/*
 * Describes one downloadable file of a module version, as a bean matching FORMAT's field names.
 * getMavenCoords joins the module's group and version with this file's artifact, type and optional
 * platform into the coordinates the file is fetched by. file stays null until a download sets it.
 * Platform and path are kept non-null, so the string builders can test platform.isEmpty()
 * directly.
 */
package com.renretec.aggregate.common.store.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * One file of a module version: the Maven artifact it is fetched as, the folder (relative to the
 * server's home) it is installed to, and the platform it is for (empty for every platform).
 */
public class Content
{
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField("<artifactId><S><F=N><D=" + Cres.get().getString("artifact") + ">");
    FORMAT.addField("<type><S><A=jar><D=" + Cres.get().getString("type") + ">");
    FORMAT.addField("<platform><S><A=><D=" + Cres.get().getString("platform") + ">");
    FORMAT.addField("<path><S><A=><D=" + Cres.get().getString("path") + ">");
    FORMAT.addField("<file><A><F=N><D=" + Cres.get().getString("file") + ">");
  }
  
  private String artifactId;
  /**
   * A new Content is a jar for every platform, installed at an empty path.
   */
  private String type = "jar";
  private String platform = "";
  private String path = "";
  private Data file;
  
  public String getArtifactId()
  {
    return artifactId;
  }
  
  public void setArtifactId(String artifactId)
  {
    this.artifactId = artifactId;
  }
  
  public String getType()
  {
    return type;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  /**
   * @return the platform (win64, linux64, ...) or an empty string for every platform
   */
  public String getPlatform()
  {
    return platform;
  }
  
  public void setPlatform(String platform)
  {
    this.platform = platform != null ? platform : "";
  }
  
  public String getPath()
  {
    return path;
  }
  
  public void setPath(String path)
  {
    this.path = path != null ? path : "";
  }
  
  /**
   * @return the downloaded file (its name), or null before it is downloaded
   */
  public Data getFile()
  {
    return file;
  }
  
  public void setFile(Data file)
  {
    this.file = file;
  }
  
  /**
   * Maven coordinates of the archive: groupId:artifactId:type[:platform]:version.
   */
  public String getMavenCoords(String groupId, String version)
  {
    // For example, groupId "grp", artifact "drv", type "jar", platform "win64" and version "1.2"
    // give "grp:drv:jar:win64:1.2". With an empty platform that part is dropped, giving
    // "grp:drv:jar:1.2".
    return groupId + ":" + artifactId + ":" + type + (platform.isEmpty() ? "" : ":" + platform) + ":" + version;
  }
  
  @Override
  public String toString()
  {
    // Gives "drv (win64)", or just "drv" for every platform.
    return artifactId + (platform.isEmpty() ? "" : " (" + platform + ")");
  }
}
