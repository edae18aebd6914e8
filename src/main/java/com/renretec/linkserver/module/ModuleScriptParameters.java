/*
 * Mutable holder passing installed paths to a module script; the list is stored and returned as
 * given, and it is null until set.
 */
package com.renretec.linkserver.module;

import java.util.List;

public class ModuleScriptParameters {
  
  private List<String> installedPaths;
  
  public List<String> getInstalledPaths() {
    return installedPaths;
  }
  
  public void setInstalledPaths(List<String> installedPaths) {
    this.installedPaths = installedPaths;
  }
}
