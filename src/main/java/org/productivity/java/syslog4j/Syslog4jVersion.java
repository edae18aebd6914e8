package org.productivity.java.syslog4j;

/**
 * Contains version of Syslog4j.
 */
public final class Syslog4jVersion {

    /** Current version. */
    public static final String VERSION = "Syslog4j 0.9.36 2010-06-13 18:05:18 builder";

}
