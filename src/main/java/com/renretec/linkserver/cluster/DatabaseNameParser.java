/*
 * Parses names as JNDI composite names, split on "/" under standard composite-name syntax, with no
 * rules of its own.
 */
package com.renretec.linkserver.cluster;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class DatabaseNameParser implements NameParser {

    @Override
    public Name parse(String name) throws NamingException {
        return new CompositeName(name);
    }
    
}
