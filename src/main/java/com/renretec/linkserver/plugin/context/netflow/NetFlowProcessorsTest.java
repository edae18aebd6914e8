/*
 * Declares an empty class that has no members or tests.
 */
package com.renretec.linkserver.plugin.context.netflow;

public class NetFlowProcessorsTest
{
    
}
