/*
 * Declares a method annotation, kept at run time so reflection can read it, whose one required
 * element is a title string.
 */
package com.renretec.web.databinding.access;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionDescription
{
   String title();
   
}
