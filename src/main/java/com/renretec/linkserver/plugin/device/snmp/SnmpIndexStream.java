/*
 * Reads the sub-identifiers of an SNMP index OID in sequence. position is the cursor that every
 * read shares: getLengthOf may consume a length prefix, readNext consumes a slice, and setPosition
 * lets callers rewind or skip.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class SnmpIndexStream
{
    OID value;
    int position;
    
    public SnmpIndexStream(String indexString)
    {
        value = new OID(indexString);
        position = 0;
    }
    
    /**
     * For an octet string with no constraint and index "2.10.20", the prefix 2 is read and 10.20
     * is returned and decoded into variable with implied length, since the prefix is already
     * consumed. Other syntaxes read one sub-identifier, and a given constrainedLength reads that
     * many with no prefix.
     */
    public OID readNextAndPutIntoConstrainedBy(Variable variable, Integer constrainedLength)
    {
        if (variable == null)
        {
            return null;
        }
        
        int length = constrainedLength == null ? getLengthOf(variable) : constrainedLength;
        
        OID subIndex = readNext(length);
        
        // An empty slice, which occurs when the stream is already exhausted, is returned without
        // touching variable; a null slice is returned the same way.
        if (subIndex != null && subIndex.getValue().length != 0)
        {
            try
            {
                variable.fromSubIndex(subIndex, true);
            }
            catch (UnsupportedOperationException ex)
            {
                // A type that cannot be filled from a sub-index is only logged; the slice is still
                // returned and position stays advanced.
                SnmpLog.build().debug("Unable to read value of " + variable + ": ", ex);
            }
            
            return subIndex;
        }
        else
        {
            return subIndex;
        }
    }
    
    private int getLengthOf(Variable variable)
    {
        // Past the end the length is 0, so readNext then yields an empty OID rather than null.
        if (position >= value.getValue().length)
        {
            return 0;
        }
        int length = 1;
        
        // Octet strings are prefixed with their length in the index
        if (variable.getSyntax() == SMIConstants.SYNTAX_OCTET_STRING)
        {
            length = value.get(position);
            position++;
        }
        return length;
    }
    
    public OID readNext(int length)
    {
        // When too few sub-identifiers remain, null is returned and position stays unchanged,
        // although a length prefix read just before stays consumed.
        if (position + length > value.getValue().length)
        {
            return null;
        }
        
        OID oid = new OID(value.getValue(), position, length);
        position += length;
        
        return oid;
    }
    
    public void setPosition(int positionInt)
    {
        position = positionInt;
    }
    
    public int getPosition()
    {
        return position;
    }
    
    public boolean startsWith(String aString)
    {
        return value.startsWith(new OID(aString));
    }
    
    public String valueAsString()
    {
        return value.toString();
    }
    
    @Override
    public String toString()
    {
        return value.toString();
    }
}
