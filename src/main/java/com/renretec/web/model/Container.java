/*
 * Holds Renderable children: add them with or without Constraints, clear them, and list them.
 */
package com.renretec.web.model;

import java.util.List;

public interface Container
{
   public void addChild(Renderable r);
   public void addChild(Renderable r, Constraints cons);
   public void clear();
   public List<Renderable> getChildren();
}
