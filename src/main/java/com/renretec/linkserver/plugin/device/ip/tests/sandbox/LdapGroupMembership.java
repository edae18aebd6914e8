/*
 * Command-line probe that binds to a directory server over JNDI, runs one search and prints every
 * attribute of each result, splitting memberOf values into their relative distinguished names.
 * main takes its connection settings from buildEnvironment. It collects the whole search result
 * before printing, so the count comes first. Any failure prints its stack trace instead of being
 * rethrown.
 */
package com.renretec.linkserver.plugin.device.ip.tests.sandbox;

import com.renretec.aggregate.common.util.StringUtils;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class LdapGroupMembership {


    public static void main(String[] args)
    {
        try {
            InitialLdapContext ldapContext = new InitialLdapContext(buildEnvironment(), null);

            NamingEnumeration<SearchResult> res = ldapContext.search("\"CN=Users,DC=contoso,DC=com\"", "CN=Sample User", null);
            System.out.println(res);

            List<SearchResult> list = new LinkedList<>();
            while (res.hasMore()) {
                list.add(res.nextElement());
            }
            System.out.println(list.size() + " items: " + StringUtils.print(list));

            for (SearchResult sr : list) {
                NamingEnumeration<? extends Attribute> artributes = sr.getAttributes().getAll();
                while (artributes.hasMore()) {
                    Attribute at = artributes.nextElement();
                    // at.get() returns only the attribute's first value; multi-valued attributes
                    // are walked in full only for memberOf below.
                    System.out.println(at.getID() + " = " + at.get() + " (" + at.get().getClass().getName() + ")");

                    if (at.getID().equals("memberOf")) {
                        NamingEnumeration values = at.getAll();
                        while (values.hasMore()) {
                            Object value = values.nextElement();
                            LdapName ln = new LdapName(value.toString());
                            // getRdns lists the rightmost RDN first, so CN=G,OU=O,DC=d prints
                            // DC=d, then OU=O, then CN=G.
                            for (Rdn rdn : ln.getRdns()) {
                                System.out.println("RDN: "+rdn.getType()+" = "+rdn.getValue());
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private static Hashtable buildEnvironment() {
        Hashtable environment = new Hashtable();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, "administrator@contoso.com");
        environment.put(Context.SECURITY_CREDENTIALS, "<password>");
        environment.put(Context.PROVIDER_URL, "ldap://192.168.75.150:389");
        // Referrals returned by the server are chased automatically, and the read timeout property
        // is in milliseconds, so a reply slower than ten seconds fails the call.
        environment.put(Context.REFERRAL, "follow");
        environment.put("com.sun.jndi.ldap.read.timeout", String.valueOf(10000));

        return environment;
    }

}
