/*
 * Empty marker interface, passed with a child to Container.addChild(Renderable, Constraints).
 */
package com.renretec.web.model;

public interface Constraints
{

}
