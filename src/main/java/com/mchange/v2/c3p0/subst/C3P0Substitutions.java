/*
 * Holds build constants for version, debug flag, trace level and timestamp as strings; the private
 * constructor stops anyone from creating an instance.
 */
package com.mchange.v2.c3p0.subst;

public final class C3P0Substitutions
{
    private C3P0Substitutions() {}

    public final static String VERSION   = "0.9.5-pre8";
    public final static String DEBUG     = "true";
    public final static String TRACE     = "10" ;
    public final static String TIMESTAMP = "04-April-2014 04:20:15 -0700";
}
