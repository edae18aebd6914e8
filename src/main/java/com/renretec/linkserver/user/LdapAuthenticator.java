/*
 * Authenticates a user against an LDAP directory with a simple bind and maps the user's group
 * membership to a local user name, using settings read from the ldapAuth variable of the config
 * context. authenticate binds with the user's own credentials through buildEnvironment and
 * searches for the account by userPrincipalName under a base built from the domain. It then
 * matches each CN in the memberOf values against the configured group-to-user mappings. It returns
 * null when LDAP auth is disabled, and otherwise either a single mapped user name or a
 * ContextException.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class LdapAuthenticator
{
  
  /**
   * Values of the lookupDomain setting: SERVER searches the configured default domain when one is
   * set, and USERNAME always searches the domain taken from the login name.
   */
  public static int LOOKUP_DOMAIN_SERVER = 0;
  public static int LOOKUP_DOMAIN_USERNAME = 1;
  private static final String RDN_TYPE_UPN = "userPrincipalName";
  private static final String RDN_TYPE_DC = "DC";
  private static final String RDN_TYPE_CN = "CN";
  private static final String ATTRIBUTE_MEMBER_OF = "memberOf";
  
  public static String authenticate (ContextManager cm, String username, String password) throws ContextException
  {
    InitialLdapContext ldapContext = null;
    
    try
    {
      DataRecord ldapSettings = cm.get("config", cm.getCallerController()).getVariable("ldapAuth", cm.getCallerController()).rec();
      
      if (!ldapSettings.getBoolean("enabled"))
      {
        return null;
      }
      
      String address = ldapSettings.getString("address");
      int port = ldapSettings.getInt("port");
      long timeout = ldapSettings.getLong("timeout");
      String rdnPrefix = ldapSettings.getString("rdnPrefix");
      String defaultDomain = ldapSettings.getString("defaultDomain");
      int lookupDomainType = ldapSettings.getInt("lookupDomain");
      
      String authUsername = username;
      if (username.indexOf('@') == -1 && !StringUtils.isEmpty(defaultDomain))
      {
        authUsername = authUsername + "@" + defaultDomain;
      }
      
      // Empty passwords are rejected before any bind is attempted, so no connection is opened for
      // them.
      if (StringUtils.isEmpty(password))
      {
        throw new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
      }
      
      ldapContext = new InitialLdapContext(buildEnvironment(address, port, authUsername, password, timeout), null);
      
      String domainUser, domainName;
      // Splits the login at its first @. With no @ and no default domain the login cannot be
      // resolved, and it fails here, after the bind has already been made.
      if (username.indexOf('@') == -1)
      {
        if (StringUtils.isEmpty(defaultDomain))
        {
          throw new ContextException(Lsres.get().getString("userMustSpecifyDomain"));
        }
        domainUser = username;
        domainName = defaultDomain;
      }
      else
      {
        domainUser = username.substring(0, username.indexOf('@'));
        domainName = username.substring(username.indexOf('@') + 1, username.length());
      }
      
      String lookupDomain;
      if (lookupDomainType == LOOKUP_DOMAIN_SERVER)
      {
        lookupDomain = StringUtils.isEmpty(defaultDomain) ? domainName : defaultDomain;
      }
      else
      {
        lookupDomain = domainName;
      }
      
      // Each dot-separated part becomes a DC component after rdnPrefix, so prefix OU=Users and
      // domain dept.local give OU=Users,DC=dept,DC=local.
      List<String> domainParts = StringUtils.split(lookupDomain, '.');
      String rdn = rdnPrefix;
      for (String domainPart : domainParts)
      {
        rdn += ",DC=" + domainPart;
      }
      
      LdapName context = new LdapName(rdn);
      
      // Filter argument is escaped by the directory context
      NamingEnumeration<SearchResult> res = ldapContext.search("\"" + context.toString() + "\"", RDN_TYPE_UPN + "={0}", new Object[] { domainUser + "@" + domainName }, null);
      List<SearchResult> list = new LinkedList<>();
      while (res.hasMore())
      {
        list.add(res.nextElement());
      }
      
      // Exactly one account must match: none is reported as invalid credentials and several as an
      // error.
      if (list.size() == 0)
      {
        throw new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
      }
      if (list.size() > 1)
      {
        throw new ContextException("More than one user matching the LDAP query was returned");
      }
      
      SearchResult sr = list.get(0);
      
      NamingEnumeration<? extends Attribute> artributes = sr.getAttributes().getAll();
      String user = null;
      while (artributes.hasMore())
      {
        Attribute at = artributes.nextElement();
        // Only the memberOf attribute is examined, and all other returned attributes are skipped.
        if (!Util.equals(at.getID(), ATTRIBUTE_MEMBER_OF))
        {
          continue;
        }
        if (Log.SECURITY.isDebugEnabled())
        {
          Log.SECURITY.debug("Membership for " + domainUser + "@" + domainName + ": " + at);
        }
        
        NamingEnumeration values = at.getAll();
        while (values.hasMore())
        {
          Object value = values.nextElement();
          LdapName memberOf = new LdapName(value.toString());
          List<LdapMapping> mappings = DataTableConversion.beansFromTable(ldapSettings.getDataTable("mappings"), LdapMapping.class, LdapMapping.FORMAT, true);
          
          // For a value such as CN=Operators,OU=Groups, only the CN component is compared against
          // each mapping's group name.
          for (Rdn urdn : memberOf.getRdns())
          {
            if (RDN_TYPE_CN.equals(urdn.getType()))
            {
              for (LdapMapping cur : mappings)
              {
                if (Util.equals(urdn.getValue(), cur.getGroup()))
                {
                  // At most one mapping may match across all groups, and a second match aborts
                  // authentication even if it names the same user.
                  if (user != null)
                  {
                    throw new ContextException(MessageFormat.format(Lsres.get().getString("userLdapMultipleFound"), Cres.get().getString("product")));
                  }
                  else
                  {
                    user = cur.getUser();
                  }
                }
              }
            }
          }
        }
      }
      
      // A user the directory accepts is still refused if none of their groups matches a mapping.
      if (user == null)
      {
        throw new ContextException(MessageFormat.format(Lsres.get().getString("userNoMappedLdapGroups"), Cres.get().getString("product")));
      }

      return user;
    }
    catch (CommunicationException ex)
    {
      // Connection failures report the exception's toString, which includes its class name, while
      // other failures below use only the message.
      throw new ContextException(Lsres.get().getString("userErrDuringLdapAuth") + ex.toString(), ex);
    }
    catch (final Exception ex)
    {
      // Every other failure, including the ContextExceptions thrown above inside the try, is
      // wrapped again with the generic LDAP error prefix.
      throw new ContextException(Lsres.get().getString("userErrDuringLdapAuth") + ex.getMessage(), ex);
    }
    finally
    {
      // The context is closed on every path once the bind has succeeded, and a failure to close is
      // raised as a ContextException.
      if (ldapContext != null)
      {
        try
        {
          ldapContext.close();
        }
        catch (NamingException ex)
        {
          throw new ContextException(ex.getMessage(), ex);
        }
      }
    }
  }
  
  private static Hashtable buildEnvironment (String address, int port, String username, String password, long timeout)
  {
    Hashtable environment = new Hashtable();
    environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    environment.put(Context.SECURITY_AUTHENTICATION, "simple");
    environment.put(Context.SECURITY_PRINCIPAL, username);
    environment.put(Context.SECURITY_CREDENTIALS, password);
    environment.put(Context.PROVIDER_URL, "ldap://" + address + ":" + port);
    environment.put(Context.REFERRAL, "follow");
    environment.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout));
    return environment;
  }
}
