/*
 * Annotation for methods or fields, kept at run time, with a required title and three optional
 * strings that default to empty.
 */
package com.renretec.web.databinding.access;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD,ElementType.FIELD})
public @interface PropertyDescription
{
   String title();
   String delegateClass() default "";
   String addMethod() default "";
   String liveCollection() default "";

}
